package com.ym.im.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.ym.im.entity.ChatRecord;
import com.ym.im.entity.MsgBody;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.socket.nio.NioSocketChannel;

import javax.validation.Valid;

/**
 * @description: 核心服务 聊天
 */
public interface ChatService {


    /**
     * 注册Channel 连接
     * @param ctx
     */
    void init(ChannelHandlerContext ctx);

    /**
     * 发送消息
     *
     * @param channel
     * @param msgBody
     */
    void send(NioSocketChannel channel, MsgBody<ChatRecord> msgBody) throws JsonProcessingException;

    /**
     * 用户下线
     *
     * @param ctx
     */
    void offline(ChannelHandlerContext ctx);

    /**
     * 用户ack 返回
     *  @param msgBody
     */
    void ack(@Valid MsgBody<ChatRecord> msgBody) throws JsonProcessingException;

    /**
     * 保存聊天记录
     * @param id
     * @param msgBody
     */
    void save(Long id, @Valid MsgBody<ChatRecord> msgBody);

    /**
     * 分发消息
     *
     * @param id
     * @param msgBody
     */
    NioSocketChannel distribution(Long id, @Valid MsgBody<ChatRecord> msgBody);
}
