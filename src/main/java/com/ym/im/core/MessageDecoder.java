/*
 * Netty decoder that turns each text WebSocket frame into a MsgBody carrying a ChatRecord for the
 * handlers after it. If the JSON does not parse, it writes an error MsgBody back to the same
 * channel and passes nothing on, so the frame is dropped. It keeps no per-channel state, which
 * lets one shared instance serve every pipeline.
 */
package com.ym.im.core;

import com.ym.im.entity.ChatRecord;
import com.ym.im.entity.MsgBody;
import com.ym.im.util.JsonUtils;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageDecoder;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;

import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
@ChannelHandler.Sharable
public class MessageDecoder extends MessageToMessageDecoder<TextWebSocketFrame> {

    private static final Logger log = LoggerFactory.getLogger(MessageDecoder.class);

    @Override
    protected void decode(ChannelHandlerContext ctx, TextWebSocketFrame textWebSocketFrame, List out) throws Exception {
        String jsonStr = textWebSocketFrame.text();
        // Status -1 marks failure; this object is used only when parsing fails, because a
        // successful parse replaces it.
        MsgBody<ChatRecord> msgBody = (new MsgBody<ChatRecord>()).setStatus(-1);

        try {
            // Only IOException is caught; any other exception from parsing propagates to the
            // pipeline's exceptionCaught.
            msgBody = JsonUtils.json2Obj(jsonStr, MsgBody.class, ChatRecord.class);
        } catch (IOException e) {
            log.error("Json转{}异常：\r\nJson原串：{}\r\n===异常栈信息===", "MsgBody.class", jsonStr, e);
            msgBody.setStatus(-1);
            msgBody.setMessage("错误的Json格式：" + jsonStr);
            ctx.channel().writeAndFlush(msgBody);
            // Returning without adding to out means no MsgBody reaches later handlers for this
            // frame.
            return;
        }

        out.add(msgBody);
    }
}
