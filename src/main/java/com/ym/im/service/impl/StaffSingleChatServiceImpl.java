/*
 * ChatService for staff connections. It registers and unregisters a staff channel in
 * ChannelGroupHandler, saves staff-sent chat records, and decides whether a staff message reaches
 * the user directly. A staff's bound users live in the StaffSocketInfo userIds set while the staff
 * is online, and in the Redis set "staff.userIds: <staffId>" while offline: init reads that set
 * back and offline writes it. MsgBodyServiceImpl calls save, then distribution after the sender's
 * receipt, then send for an online recipient, and ack for delivery receipts.
 */
package com.ym.im.service.impl;

import com.baomidou.mybatisplus.core.toolkit.IdWorker;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.ym.im.entity.ChatRecord;
import com.ym.im.entity.MsgBody;
import com.ym.im.entity.StaffSocketInfo;
import com.ym.im.entity.UserSocketInfo;
import com.ym.im.entity.base.ChannelAttributeKey;
import com.ym.im.entity.model.IdModel;
import com.ym.im.handler.ChannelGroupHandler;
import com.ym.im.mq.Queue;
import com.ym.im.service.ChatRecordService;
import com.ym.im.service.ChatService;
import com.ym.im.service.MsgBodyService;
import com.ym.im.util.JsonUtils;
import com.ym.im.validation.group.ChatRecordReceiveGroup;
import com.ym.im.validation.group.ChatRecordSaveGroup;
import com.ym.im.validation.group.ChatRecordSendGroup;
import com.ym.im.validation.group.MsgBodyGroup;
import com.ym.im.validation.group.StaffSendGroup;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.socket.nio.NioSocketChannel;

import java.util.Date;
import java.util.Set;

import javax.annotation.Resource;
import javax.validation.Valid;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Service;
import org.springframework.validation.annotation.Validated;

/**
 * @description: 核心服务 客服聊天
 */
@Service
@Validated
public class StaffSingleChatServiceImpl implements ChatService {
    private static final Logger log = LoggerFactory.getLogger(StaffSingleChatServiceImpl.class);
    @Autowired
    private Queue queue;
    @Resource(name = "myRedisTemplate")
    private RedisTemplate redisTemplate;

    @Autowired
    private ChatRecordService chatRecordService;

    @Autowired
    private MsgBodyService msgBodyService;

    @Autowired
    private ChannelGroupHandler channelGroup;
    /**
     * 注册Channel 连接
     *
     * @param ctx
     */
    @Override
    public void init(ChannelHandlerContext ctx) {
        Long staffId = ctx.channel().attr(ChannelAttributeKey.ROLE_ID).get();
        Long merchantId = ctx.channel().attr(ChannelAttributeKey.MERCHANT_ID).get();
        //此处需要注册 用户链接管理中
        StaffSocketInfo staffSocketInfo = new StaffSocketInfo();
        staffSocketInfo.setStaffId(staffId);
        staffSocketInfo.setToken(ctx.channel().attr(ChannelAttributeKey.TOKEN_INFO).get());
        staffSocketInfo.setChannel((NioSocketChannel) ctx.channel());
        //redis查询是否有客服绑定的用户
        Set<Long> userIds = redisTemplate.opsForSet().members("staff.userIds: "  + staffId);
        staffSocketInfo.setUserIds(userIds);
        // Registered under the merchant, so getIdleStaff and getMerchantStaffGroup can find this
        // staff.
        channelGroup.putMerchantStaff(merchantId, staffSocketInfo);
        log.info("客服: " + staffId + " 上线:");
    }

    @Override
    public void offline(ChannelHandlerContext ctx) {
        Long staffId = ctx.channel().attr(ChannelAttributeKey.ROLE_ID).get();
        Long merchantId = ctx.channel().attr(ChannelAttributeKey.MERCHANT_ID).get();
        // Looked up by merchant and staff id. The token comparison below stops an older connection
        // of the same staff from unregistering a newer StaffSocketInfo that replaced it.
        StaffSocketInfo staffSocketInfo = channelGroup.getMerchantStaff(merchantId, staffId);
        //仅当Token与当前登记的连接一致时下线
        if (ctx.channel().attr(ChannelAttributeKey.TOKEN_INFO).get().equals(staffSocketInfo.getToken())) {
            //已绑定的用户列表 存在Redis中
            Set<Long> userIds = staffSocketInfo.getUserIds();
            // The Redis set is deleted and rewritten so it holds exactly the current userIds. With
            // no bound users, the Redis set is left untouched.
            if (userIds.size() != 0) {
                String userListKey = "staff.userIds: " + staffId;
                //存入Redis中
                redisTemplate.delete(userListKey);
                redisTemplate.opsForSet().add(userListKey, userIds.toArray(new Long[userIds.size()]));
                //存入 延时队列
                queue.staffOfflineQueue(new StaffSocketInfo(staffId, userIds));
            }
            // Removal and close happen only on a token match, so a stale connection's disconnect
            // leaves the registry as it is.
            channelGroup.removeMerchantStaff(merchantId, staffId);
            ctx.close();
            log.info("客服: " + staffId + " 下线:");
        }

    }

    /**
     * 分发消息
     *
     * @param id
     * @param msgBody
     */
    @Override
    @Validated({MsgBodyGroup.class, ChatRecordSendGroup.class, StaffSendGroup.class})
    public NioSocketChannel distribution(Long id, @Valid MsgBody<ChatRecord> msgBody) {
        // Here id is the sending staff's id.
        Long userId = msgBody.getData().getUserId();
        UserSocketInfo userSocketInfo = channelGroup.USER_GROUP.get(userId);
        //目标用户不在线：记录用户对应的客服并推送通知
        if (userSocketInfo == null) {
            // For an offline user, the sending staff id is stored in the "im.users" Redis hash
            // under the userId. Returning null means nothing is written to a user channel.
            redisTemplate.opsForHash().put("im.users", userId, id);
            pushNotifications(userId);
            return null;
        }
        //目标用户在线
        Long currentStaffId = userSocketInfo.getStaffId();
        //如果用户仍旧没有绑定客服
        if (currentStaffId == null) {
            // An online but unbound user is bound to the sender: the user gets status 6 with both
            // ids, and the staff's userIds gains the user. Execution then falls through and
            // returns the user's channel.
            userSocketInfo.setStaffId(id);
            userSocketInfo.writeAndFlush(new MsgBody<>()
                    .setStatus(6)
                    .setData(new IdModel().setStaffId(id).setUserId(userId)));
            channelGroup.getMerchantStaff(id).getUserIds().add(userId);
        }
        //用户已绑定其他客服，通知发送方
        if (currentStaffId != null && !currentStaffId.equals(id)) {
            // Status 7 tells the sending staff which staff already owns the user. The saved record
            // is not delivered to the user.
            channelGroup.getMerchantStaff(id)
                    .writeAndFlush(new MsgBody<>()
                            .setStatus(7)
                            .setData(new IdModel().setStaffId(currentStaffId).setUserId(userId)));
            return null;
        }

        // Reached only when the user was unbound or is already bound to this same staff.
        return userSocketInfo.getChannel();
    }

    @Override
    @Validated({MsgBodyGroup.class, ChatRecordSendGroup.class, StaffSendGroup.class})
    public void save(Long id, @Valid MsgBody<ChatRecord> msgBody) {
        ChatRecord record = msgBody.getData();
        // A fresh IdWorker id is set on the shared record, so the receipt and the delivered
        // message both carry the id that was inserted.
        record.setId(IdWorker.getId())
                .setSendReceive(ChatRecord.RECEIVE)
                .setStaffId(id)
                .setCreateTime(new Date());
        chatRecordService.insertSelective(record);
        log.info("客服 消息保存:" + record.getId());
    }

    @Override
    public void send(NioSocketChannel channel, MsgBody<ChatRecord> msgBody) throws JsonProcessingException {
        // Caching, delay-queueing and writing are delegated to MsgBodyServiceImpl, and the push
        // notification hook is still called for the user.
        msgBodyService.sendAndAck(channel, msgBody);
        pushNotifications(msgBody.getData().getUserId());
    }

    /**
     * 用户ack 返回
     *
     * @param msgBody
     */
    @Override
    @Validated({MsgBodyGroup.class, ChatRecordReceiveGroup.class, ChatRecordSaveGroup.class})
    public void ack(@Valid MsgBody<ChatRecord> msgBody) throws JsonProcessingException {
        ChatRecord record = msgBody.getData();
        // The modify time is stamped before updateReceiveTime persists the receipt.
        record.setModifyTime(new Date());
        chatRecordService.updateReceiveTime(record);
        UserSocketInfo userSocketInfo = channelGroup.USER_GROUP.get(record.getUserId());
        if (userSocketInfo != null) {
            // The status 3 receipt reaches the user only when the user is online, and then the
            // cached "MSG: " entry for the record is overwritten with it. An offline user's cached
            // entry keeps its earlier content.
            userSocketInfo.writeAndFlush(msgBody);
            redisTemplate.opsForHash().put("MSG: " + record.getUserId(), record.getId(), JsonUtils.obj2Json(msgBody));
        }
        log.info("客服 消息回执:" + record.getId());
    }

    //推送通知，当前为空实现
    private void pushNotifications(Long userId){

    }
}
