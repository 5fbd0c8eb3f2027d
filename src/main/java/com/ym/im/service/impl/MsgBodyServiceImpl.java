/*
 * Routes each incoming MsgBody by its status field to the ChatService chosen from the channel's
 * ROLE_TYPE. It also provides the send path, which caches and delay-queues an outgoing message. A
 * client message with status 1 is saved and echoed to the sender as status 2. Only after that
 * write completes is it distributed to the recipient as status 1. A client message with status 2
 * becomes status 3 and goes to ack. The same MsgBody instance is mutated at each step, so it
 * carries each status in turn.
 */
package com.ym.im.service.impl;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.ym.im.entity.ChatRecord;
import com.ym.im.entity.MsgBody;
import com.ym.im.entity.base.ChannelAttributeKey;
import com.ym.im.factory.SingleChatFactory;
import com.ym.im.mq.Queue;
import com.ym.im.service.ChatService;
import com.ym.im.service.MsgBodyService;
import com.ym.im.util.JsonUtils;
import com.ym.im.validation.group.MsgBodyGroup;

import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.socket.nio.NioSocketChannel;

import javax.annotation.Resource;
import javax.validation.Valid;
import javax.validation.constraints.NotNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Service;
import org.springframework.validation.annotation.Validated;

/**
 * @description: 接收MsgBody
 */
@Service
@Validated(value = {MsgBodyGroup.class})
public class MsgBodyServiceImpl implements MsgBodyService {
    private static final Logger log = LoggerFactory.getLogger(MsgBodyServiceImpl.class);
    @Autowired
    private Queue queue;
    @Autowired
    private SingleChatFactory singleChatFactory;

    @Resource(name = "myRedisTemplate")
    private RedisTemplate redisTemplate;

    /**
     * 处理消息
     *
     * @param ctx     上下文
     * @param msgBody 消息
     */
    @Override
    public void msgBodyHandle(@NotNull ChannelHandlerContext ctx, @Valid MsgBody<ChatRecord> msgBody) throws JsonProcessingException {
        ChatService chatService = singleChatFactory.getService(ctx.channel().attr(ChannelAttributeKey.ROLE_TYPE).get());
        // Any status other than 1 or 2 is ignored without a reply.
        switch (msgBody.getStatus()) {
            case 1:
                //收到推送的消息
                Long id = ctx.channel().attr(ChannelAttributeKey.ROLE_ID).get();


                //保存消息并回执发送方，回执写出后再分发给接收方的Channel
                chatService.save(id, msgBody);
                // The listener runs when the write finishes, whether it succeeded or failed, so
                // distribution happens even if the sender's receipt was not delivered. A null
                // channel from distribution means the recipient is not written to here.
                ctx.channel().writeAndFlush(msgBody.setStatus(2)).addListener((ChannelFutureListener) future -> {
                    NioSocketChannel channel = chatService.distribution(id, msgBody);
                    if (channel != null) {
                        chatService.send(channel, msgBody.setStatus(1));
                    }
                });
                break;
            case 2:
                msgBody.setStatus(3);
                //消息已送达向服务器回执
                chatService.ack(msgBody);

                break;
            default:
                break;
        }


    }

    @Override
    public void sendAndAck(NioSocketChannel channel, MsgBody<ChatRecord> msgBody) throws JsonProcessingException {
        // Status 1 is set before serializing, so the Redis copy, the delayed-queue entry and the
        // written frame all carry it.
        msgBody.setStatus(1);
        //Redis缓存消息
        redisTemplate.opsForHash().put("MSG: " + msgBody.getData().getUserId(), msgBody.getData().getId(), JsonUtils.obj2Json(msgBody));
        // The cache entry uses the key "MSG: " plus userId, with the record id as the hash field.
        // The write to the channel comes last, after caching and queuing.
        queue.delaysQueue(msgBody);

        channel.writeAndFlush(msgBody);
    }


}
