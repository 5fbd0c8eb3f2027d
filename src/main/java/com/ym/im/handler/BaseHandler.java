/*
 * Base Netty inbound handler that takes a channel offline both on disconnect and on any caught
 * exception. It picks the ChatService through SingleChatFactory by the ROLE_TYPE stored on the
 * channel.
 */
package com.ym.im.handler;

import com.ym.im.entity.base.ChannelAttributeKey;
import com.ym.im.factory.SingleChatFactory;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import org.springframework.beans.factory.annotation.Autowired;

/*
 * @description: 自定义Handler
 */
public abstract class BaseHandler<T> extends SimpleChannelInboundHandler<T> {

    @Autowired
    private SingleChatFactory singleChatFactory;

    /**
     * 客户端断开连接
     *
     * @param ctx
     * @throws Exception
     */
    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        // The role-specific service does the cleanup, so the lookup depends on ROLE_TYPE having
        // been set on the channel before it closes.
        singleChatFactory.getService(ctx.channel().attr(ChannelAttributeKey.ROLE_TYPE).get()).offline(ctx);
    }

    /**
     * 客户端断开连接异常捕获
     *
     * @param ctx 上下文
     */
    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        // The exception is neither rethrown nor logged here, and the channel is treated exactly
        // like a disconnect.
        singleChatFactory.getService(ctx.channel().attr(ChannelAttributeKey.ROLE_TYPE).get()).offline(ctx);
    }


}
