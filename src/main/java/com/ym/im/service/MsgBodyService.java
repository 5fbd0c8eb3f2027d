/*
 * Contract for handling a message read from a channel and for pushing a message to a channel with
 * acknowledgement tracking.
 */
package com.ym.im.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.ym.im.entity.ChatRecord;
import com.ym.im.entity.MsgBody;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.socket.nio.NioSocketChannel;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

/**
 * @description: 接收MsgBody
 */
public interface MsgBodyService {

    /**
     * 处理消息
     *
     * @param ctx     上下文
     * @param msgBody 消息
     */
    void msgBodyHandle(@NotNull ChannelHandlerContext ctx, @Valid MsgBody<ChatRecord> msgBody) throws JsonProcessingException;

    /**
     * Pushes a message to the given channel. MsgBodyServiceImpl also caches and delay-queues it
     * before the write.
     */
    void sendAndAck(NioSocketChannel channel, MsgBody<ChatRecord> msgBody) throws JsonProcessingException;
}
