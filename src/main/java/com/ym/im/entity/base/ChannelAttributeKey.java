/*
 * Typed keys for the handshake query values stored on each channel; AttributeKey.valueOf returns
 * one key per name, so every caller reads the same attribute.
 */
package com.ym.im.entity.base;

import io.netty.util.AttributeKey;

/**
 * 握手时写入 Channel 的连接信息
 */
public interface ChannelAttributeKey {

    AttributeKey<String> ROLE_TYPE = AttributeKey.valueOf("role");

    AttributeKey<Long> ROLE_ID = AttributeKey.valueOf("id");

    AttributeKey<Long> MERCHANT_ID = AttributeKey.valueOf("merchantId");

    AttributeKey<String> TOKEN_INFO = AttributeKey.valueOf("token");

    AttributeKey<String> COL_INFO = AttributeKey.valueOf("col");
}
