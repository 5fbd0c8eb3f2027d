/*
 * Handles the user side of one-to-one chat over Netty channels. init registers a connected user in
 * USER_GROUP, restores any binding saved in the Redis hash "im.users", and tells every connected
 * staff member the user is online; offline removes the user and writes a live binding back to that
 * hash. For each message, distribution picks the staff channel, save stores the record with the
 * user's current staff ID, send forwards it through sendAndAck, and ack records receipt, may bind
 * the user to the staff in the record, echoes the receipt to the bound staff and caches it in
 * Redis. The staff ID on each UserSocketInfo is the state these steps share.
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
import com.ym.im.service.ChatRecordService;
import com.ym.im.service.ChatService;
import com.ym.im.service.MsgBodyService;
import com.ym.im.service.StaffService;
import com.ym.im.util.JsonUtils;
import com.ym.im.validation.group.ChatRecordReceiveGroup;
import com.ym.im.validation.group.ChatRecordSaveGroup;
import com.ym.im.validation.group.ChatRecordSendGroup;
import com.ym.im.validation.group.MsgBodyGroup;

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

@Service
@Validated
public class UserSingleChatServiceImpl implements ChatService {
    private static final Logger log = LoggerFactory.getLogger(UserSingleChatServiceImpl.class);

    @Resource(name = "myRedisTemplate")
    private RedisTemplate redisTemplate;
    @Autowired
    private StaffService staffService;
    @Autowired
    private MsgBodyService msgBodyService;
    @Autowired
    private ChatRecordService chatRecordService;
    @Autowired
    private ChannelGroupHandler channelGroup;

    /**
     * 初始化用户信息
     *
     * @param ctx ChannelHandlerContext
     */
    @Override
    public void init(ChannelHandlerContext ctx) {
        // 1.获取用户ID
        Long userId = ctx.channel().attr(ChannelAttributeKey.ROLE_ID).get();
        // 2.构建用户信息
        UserSocketInfo userSocketInfo = new UserSocketInfo();
        // ROLE_ID, COL_INFO and TOKEN_INFO must already be set on the channel. The entry has to be
        // put into USER_GROUP before the restore and broadcast steps, because both read it back
        // from there.
        userSocketInfo.setUserId(userId);
        userSocketInfo.setChannel((NioSocketChannel) ctx.channel());
        userSocketInfo.setCol(ctx.channel().attr(ChannelAttributeKey.COL_INFO).get());
        userSocketInfo.setToken(ctx.channel().attr(ChannelAttributeKey.TOKEN_INFO).get());
        userSocketInfo.setPushToken(null);
        // 3.保存用户信息
        channelGroup.USER_GROUP.put(userId, userSocketInfo);
        // 4.恢复员工绑定关系
        restoreBindingRelationship(userId);
        // 5.广播用户上线通知
        broadcastUserOnline(userId);
        log.info("用户: " + userId + " 上线");
    }

    /**
     * 离线用户信息
     *
     * @param ctx ChannelHandlerContext
     */
    @Override
    public void offline(ChannelHandlerContext ctx) {
        Long userId = ctx.channel().attr(ChannelAttributeKey.ROLE_ID).get();
        UserSocketInfo userSocketInfo = channelGroup.USER_GROUP.get(userId);
        if (userSocketInfo == null) {
            return;
        }

        String token = ctx.channel().attr(ChannelAttributeKey.TOKEN_INFO).get();
        // Only the connection whose token is stored may remove the user: after a reconnect, init
        // replaced the entry with the new token, so the old channel going offline leaves the new
        // session in place.
        if (!token.equals(userSocketInfo.getToken())) {
            return;
        }

        // The staff ID is read before the entry is removed, so the binding can still be saved
        // below.
        Long staffId = userSocketInfo.getStaffId();
        channelGroup.USER_GROUP.remove(userId);
        ctx.close();
        // The binding is written to "im.users" only when the bound staff member is still
        // connected; restoreBindingRelationship reads it on the user's next init.
        if (staffId != null) {
            StaffSocketInfo staffSocketInfo = channelGroup.getMerchantStaff(staffId);
            if (staffSocketInfo != null) {
                redisTemplate.opsForHash().put("im.users", userId, staffId);
            }
        }
        log.info("用户: " + userId + " 下线");
    }

    /**
     * 消息分配
     *
     * @param userId  用户ID
     * @param msgBody 消息信息
     * @return 员工Channel
     */
    @Override
    @Validated(value = {MsgBodyGroup.class, ChatRecordSendGroup.class})
    public NioSocketChannel distribution(Long userId, @Valid MsgBody<ChatRecord> msgBody) {
        // 获取商家ID
        Long merchantId = msgBody.getData().getMerchantId();
        UserSocketInfo userSocketInfo = channelGroup.USER_GROUP.get(userId);

        StaffSocketInfo staffSocketInfo;
        Long staffId = userSocketInfo.getStaffId();
        // An unbound user goes to an idle staff member of the merchant; null means none is
        // available and the caller gets null.
        if (staffId == null) {
            staffSocketInfo = staffService.getIdleStaff(merchantId, userId);
            if (staffSocketInfo == null) {
                return null;
            }
        } else {
            staffSocketInfo = channelGroup.getMerchantStaff(staffId);
            // The bound staff member is offline. When the Redis set "staff.userIds: <staffId>" is
            // empty the user is sent to an idle staff member instead; otherwise null is returned
            // and the user stays bound to the offline staff.
            if (staffSocketInfo == null) {
                Set<Long> usersId = redisTemplate.opsForSet().members("staff.userIds: " + staffId);
                if (usersId.size() == 0) {
                    staffSocketInfo = staffService.getIdleStaff(merchantId, userId);
                    return staffSocketInfo == null ? null : staffSocketInfo.getChannel();
                }
                // 绑定的员工不在线, 返回null
                return null;
            }
            // Reached only when the bound staff member is connected, keeping that staff member's
            // user list in step with the binding.
            staffSocketInfo.getUserIds().add(userId);
        }
        return staffSocketInfo.getChannel();
    }

    @Override
    @Validated(value = {MsgBodyGroup.class, ChatRecordSendGroup.class})
    public void save(Long userId, @Valid MsgBody<ChatRecord> msgBody) {
        ChatRecord chatRecord = msgBody.getData();
        // Each record gets a new IdWorker ID, the sender's user ID, the SEND direction and the
        // current time.
        chatRecord.setId(IdWorker.getId()).setUserId(userId).setSendReceive(ChatRecord.SEND)
                .setCreateTime(new Date());
        UserSocketInfo userSocketInfo = channelGroup.USER_GROUP.get(userId);
        // Expects the user to be registered in USER_GROUP; the staff ID stored is the current
        // binding and is null before any staff member has acknowledged.
        chatRecord.setStaffId(userSocketInfo.getStaffId());
        chatRecordService.insertSelective(chatRecord);
        log.info("用户 消息保存:" + chatRecord.getId());
    }

    @Override
    public void send(NioSocketChannel staffChannel, MsgBody<ChatRecord> msgBody) throws JsonProcessingException {
        msgBodyService.sendAndAck(staffChannel, msgBody);
    }

    @Override
    @Validated(value = {MsgBodyGroup.class, ChatRecordReceiveGroup.class, ChatRecordSaveGroup.class})
    public void ack(@Valid MsgBody<ChatRecord> msgBody) throws JsonProcessingException {
        ChatRecord chatRecord = msgBody.getData();
        chatRecord.setModifyTime(new Date());
        // The receive time is recorded even when the user is no longer online.
        chatRecordService.updateReceiveTime(chatRecord);
        UserSocketInfo userSocketInfo = channelGroup.USER_GROUP.get(chatRecord.getUserId());
        if (userSocketInfo != null) {
            // An existing binding is kept; the record's staff ID is used only when the user has
            // none. E.g. unbound and record staff 9 gives binding 9; bound to 5 and record staff 9
            // stays 5.
            userSocketInfo.setStaffId(userSocketInfo.getStaffId() == null ? chatRecord.getStaffId()
                    : userSocketInfo.getStaffId());
            StaffSocketInfo staffSocketInfo = channelGroup.getMerchantStaff(userSocketInfo.getStaffId());
            if (staffSocketInfo != null) {
                staffSocketInfo.writeAndFlush(msgBody);
            }
            // The receipt is cached as JSON in the hash "MSG: <userId>" under the record ID.
            redisTemplate.opsForHash().put("MSG: " + chatRecord.getUserId(), chatRecord.getId(), JsonUtils.obj2Json(msgBody));
        }
        log.info("用户 回执:" + chatRecord.getId());
    }

    /**
     * 恢复员工绑定关系
     */
    private void restoreBindingRelationship(Long userId) {
        if (redisTemplate.opsForHash().hasKey("im.users", userId)) {
            Long staffId = (Long) redisTemplate.opsForHash().get("im.users", userId);
            StaffSocketInfo staffSocketInfo = channelGroup.getMerchantStaff(staffId);
            if (staffSocketInfo != null) {
                // The binding is restored only when the saved staff member is connected; otherwise
                // the user starts unbound and the Redis entry is left as it is.
                channelGroup.USER_GROUP.get(userId).setStaffId(staffId);
                staffSocketInfo.getUserIds().add(userId);
            }
        }
    }

    /**
     * 广播用户上线消息
     */
    private void broadcastUserOnline(Long userId) {
        Long staffId = channelGroup.USER_GROUP.get(userId).getStaffId();
        channelGroup.STAFF_GROUP.forEach((k, v) -> v.values().forEach(staffSocketInfo -> {
            // Every staff member other than the bound one drops the user from its list, so an
            // unbound user (null staff ID) is dropped everywhere. All staff across every inner map
            // of STAFF_GROUP still get the status-4 notice with the staff and user IDs.
            if (!staffSocketInfo.getStaffId().equals(staffId)) {
                staffSocketInfo.getUserIds().remove(userId);
            }
            staffSocketInfo.writeAndFlush(new MsgBody<>().setStatus(4)
                    .setData(new IdModel().setStaffId(staffId).setUserId(userId)));
        }));
    }

}
