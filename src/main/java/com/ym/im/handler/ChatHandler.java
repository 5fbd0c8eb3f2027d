/*
 * Entry point for each WebSocket connection. When the handshake completes, it copies the query
 * parameters onto the channel as attributes and asks the chat service for that role to set up the
 * connection. Every later decoded message goes to MsgBodyService.
 */
package com.ym.im.handler;

import com.ym.im.entity.ChatRecord;
import com.ym.im.entity.MsgBody;
import com.ym.im.entity.base.ChannelAttributeKey;
import com.ym.im.factory.SingleChatFactory;
import com.ym.im.service.MsgBodyService;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler.HandshakeComplete;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 握手完成后按 role 注册连接，之后处理收到的消息
 */
@Component
@ChannelHandler.Sharable
public class ChatHandler extends BaseHandler<MsgBody<ChatRecord>> {

    @Autowired
    private SingleChatFactory singleChatFactory;

    @Autowired
    private MsgBodyService msgBodyService;

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        if (evt instanceof HandshakeComplete) {
            // requestUri still holds the query string, so role, id, merchantId, token and col are
            // read from it.
            Map<String, List<String>> params = new QueryStringDecoder(((HandshakeComplete) evt).requestUri()).parameters();
            Channel channel = ctx.channel();
            channel.attr(ChannelAttributeKey.ROLE_TYPE).set(param(params, "role"));
            channel.attr(ChannelAttributeKey.ROLE_ID).set(toLong(param(params, "id")));
            channel.attr(ChannelAttributeKey.MERCHANT_ID).set(toLong(param(params, "merchantId")));
            channel.attr(ChannelAttributeKey.TOKEN_INFO).set(param(params, "token"));
            channel.attr(ChannelAttributeKey.COL_INFO).set(param(params, "col"));
            // The attributes are set before init so the service can read them from the channel; a
            // missing role produces a bean name that does not exist.
            singleChatFactory.getService(channel.attr(ChannelAttributeKey.ROLE_TYPE).get()).init(ctx);
        }
        // Every event, the handshake included, is passed on to the superclass.
        super.userEventTriggered(ctx, evt);
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, MsgBody<ChatRecord> msgBody) throws Exception {
        msgBodyService.msgBodyHandle(ctx, msgBody);
    }

    private static String param(Map<String, List<String>> params, String name) {
        List<String> values = params.get(name);
        // Takes the first value when a name repeats, e.g. ?id=1&id=2 gives 1; a missing name gives
        // null.
        return values == null ? null : values.get(0);
    }

    private static Long toLong(String value) {
        // A non-numeric value makes Long.valueOf throw NumberFormatException.
        return value == null ? null : Long.valueOf(value);
    }
}
