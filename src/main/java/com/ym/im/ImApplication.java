/*
 * Boots the Spring application; the mapper scan registers the MyBatis mapper interfaces in
 * com.ym.im.mapper as beans.
 */
package com.ym.im;

import org.mybatis.spring.annotation.MapperScan;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
@MapperScan("com.ym.im.mapper")
public class ImApplication {

    public static void main(String[] args) {
        SpringApplication.run(ImApplication.class, args);
    }
}
