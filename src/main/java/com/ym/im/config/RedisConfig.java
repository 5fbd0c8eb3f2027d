/*
 * Defines two RedisTemplate beans with string keys and Jackson JSON values. They differ in the
 * ObjectMapper they use and in how hash keys are written. Both have the same type, so a class that
 * needs one of them must select it by bean name or qualifier.
 */
package com.ym.im.config;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.GenericJackson2JsonRedisSerializer;
import org.springframework.data.redis.serializer.RedisSerializer;
import org.springframework.data.redis.serializer.StringRedisSerializer;

@Configuration
public class RedisConfig {
    @Bean
    public RedisTemplate<Object, Object> redisTemplate(RedisConnectionFactory redisConnectionFactory, ObjectMapper objectMapper) {
        RedisSerializer stringSerializer = new StringRedisSerializer();
        // Uses the application's shared ObjectMapper, so its settings (modules, date formats) also
        // shape what is stored in Redis.
        GenericJackson2JsonRedisSerializer jsonRedisSerializer = new GenericJackson2JsonRedisSerializer(objectMapper);
        RedisTemplate<Object, Object> redisTemplate = new RedisTemplate<>();
        // Plain string keys keep entries readable from other Redis clients and match keys written
        // as raw strings.
        redisTemplate.setKeySerializer(stringSerializer);
        redisTemplate.setValueSerializer(jsonRedisSerializer);
        redisTemplate.setHashKeySerializer(stringSerializer);
        redisTemplate.setHashValueSerializer(jsonRedisSerializer);
        redisTemplate.setDefaultSerializer(jsonRedisSerializer);
        // Spring calls afterPropertiesSet on the returned template, and that step needs the
        // connection factory set here.
        redisTemplate.setConnectionFactory(redisConnectionFactory);
        return redisTemplate;
    }

    @Bean
    public RedisTemplate<Object, Object> myRedisTemplate(RedisConnectionFactory redisConnectionFactory) {
        // A private mapper in which JSON integers read into an untyped target come back as Long,
        // so a stored 5 is read as 5L, not an Integer.
        ObjectMapper objectMapper = new ObjectMapper().enable(DeserializationFeature.USE_LONG_FOR_INTS);
        RedisSerializer stringSerializer = new StringRedisSerializer();
        GenericJackson2JsonRedisSerializer jsonRedisSerializer = new GenericJackson2JsonRedisSerializer(objectMapper);
        RedisTemplate<Object, Object> redisTemplate = new RedisTemplate<>();
        redisTemplate.setKeySerializer(stringSerializer);
        redisTemplate.setValueSerializer(jsonRedisSerializer);
        // Hash keys are JSON-encoded here, unlike in redisTemplate, so the String key abc is
        // stored as "abc" with quotes, and the two templates cannot read each other's hash fields.
        redisTemplate.setHashKeySerializer(jsonRedisSerializer);
        redisTemplate.setHashValueSerializer(jsonRedisSerializer);
        redisTemplate.setDefaultSerializer(jsonRedisSerializer);
        redisTemplate.setConnectionFactory(redisConnectionFactory);
        return redisTemplate;
    }

}
