/*
 * Consumes the two delayed queues. A retry message checks the Redis copy of a chat message and
 * then resends it, queues it again or drops the copy. A staff-offline message deletes that staff
 * member's user set if the staff member has not reconnected.
 */
package com.ym.im.mq;

import com.ym.im.entity.ChatRecord;
import com.ym.im.entity.MsgBody;
import com.ym.im.entity.StaffSocketInfo;
import com.ym.im.entity.UserSocketInfo;
import com.ym.im.handler.ChannelGroupHandler;
import com.ym.im.service.MsgBodyService;
import com.ym.im.util.JsonUtils;

import io.netty.channel.socket.nio.NioSocketChannel;

import java.io.IOException;

import javax.annotation.Resource;

import org.springframework.amqp.rabbit.annotation.RabbitListener;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Component;

/**
 * 延时队列消费：未回执消息重发，客服下线超时释放用户
 */
@Component
public class QueueConsumer {

    @Resource(name = "myRedisTemplate")
    private RedisTemplate redisTemplate;

    @Autowired
    private MsgBodyService msgBodyService;

    @Autowired
    private ChannelGroupHandler channelGroup;

    @Autowired
    private Queue queue;

    @Value("${im.max-retry}")
    private int maxRetry;

    @RabbitListener(queues = "${spring.rabbitmq.delay-queue-name}")
    public void retry(MsgBody<ChatRecord> msgBody) throws IOException {
        ChatRecord record = msgBody.getData();
        // One hash per user holds the pending messages by record id, whichever side sent them.
        String key = "MSG: " + record.getUserId();
        String cached = (String) redisTemplate.opsForHash().get(key, record.getId());
        // The type is built with ChatRecord as its parameter; without it, data would come back as
        // a map.
        MsgBody<ChatRecord> cachedBody = cached == null ? null : JsonUtils.json2Obj(cached, MsgBody.class, ChatRecord.class);
        //仍未回执且未超过重试次数：接收方在线则重发，否则继续等待
        if (cachedBody != null && cachedBody.getStatus() == 1 && record.getRetryCount() < maxRetry) {
            // Each pass, whether it resends or requeues, uses one retry. With maxRetry 2, a
            // message is handled at counts 0 and 1, and when it arrives with count 2 its copy is
            // deleted.
            record.setRetryCount(record.getRetryCount() + 1);
            NioSocketChannel channel = receiver(record);
            if (channel != null) {
                msgBodyService.sendAndAck(channel, msgBody);
            } else {
                queue.delaysQueue(msgBody);
            }
            return;
        }
        // Reached when the copy is gone, its status is no longer 1, or the retries are used up.
        redisTemplate.opsForHash().delete(key, record.getId());
    }

    @RabbitListener(queues = "${spring.rabbitmq.staff-offline-queue-name}")
    public void staffOffline(StaffSocketInfo staffSocketInfo) {
        //客服仍未上线：释放其用户
        if (channelGroup.getMerchantStaff(staffSocketInfo.getStaffId()) == null) {
            redisTemplate.delete("staff.userIds: " + staffSocketInfo.getStaffId());
        }
    }

    private NioSocketChannel receiver(ChatRecord record) {
        UserSocketInfo user = ChannelGroupHandler.USER_GROUP.get(record.getUserId());
        if (record.getSendReceive() == ChatRecord.RECEIVE) {
            return user == null ? null : user.getChannel();
        }
        // A message to staff goes to the staff member that the connected user is bound to now, and
        // only otherwise to the record's staffId. For example, a user bound to 7 with record
        // staffId 5 sends it to 7.
        Long staffId = user != null && user.getStaffId() != null ? user.getStaffId() : record.getStaffId();
        StaffSocketInfo staff = staffId == null ? null : channelGroup.getMerchantStaff(staffId);
        return staff == null ? null : staff.getChannel();
    }
}
