/*
 * Plain Lombok data holder pairing a push token with its push type.
 */
package com.ym.im.entity.model;

import lombok.Data;

@Data
public class PushToken {

    /**
     * 推送token
     */
    private String pushToken;

    /**
     * 推送类型
     */
    private String pushType;
}
