/*
 * Connection state shared by both roles: the Netty channel and the token.
 */
package com.ym.im.entity.base;

import com.fasterxml.jackson.annotation.JsonIgnore;

import io.netty.channel.ChannelFuture;
import io.netty.channel.socket.nio.NioSocketChannel;

import lombok.Data;

@Data
public class BaseSocketInfo {

    /**
     * Kept out of JSON, so the object can be serialised without the live channel.
     */
    @JsonIgnore
    protected NioSocketChannel channel;

    protected String token;

    public ChannelFuture writeAndFlush(Object msg) {
        return channel.writeAndFlush(msg);
    }
}
