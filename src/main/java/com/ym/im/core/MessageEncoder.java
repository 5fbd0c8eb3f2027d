/*
 * Turns each outgoing MsgBody into a WebSocket text frame holding its JSON, so handlers can write
 * MsgBody objects directly. It is marked sharable because the one Spring instance sits in every
 * channel's pipeline.
 */
package com.ym.im.core;

import com.ym.im.entity.MsgBody;
import com.ym.im.util.JsonUtils;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageEncoder;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;

import java.util.List;

import org.springframework.stereotype.Component;

/**
 * MsgBody 以 Json 文本帧写出
 */
@Component
@ChannelHandler.Sharable
public class MessageEncoder extends MessageToMessageEncoder<MsgBody<?>> {

    @Override
    protected void encode(ChannelHandlerContext ctx, MsgBody<?> msgBody, List<Object> out) throws Exception {
        out.add(new TextWebSocketFrame(JsonUtils.obj2Json(msgBody)));
    }
}
