/*
 * Answers staff-side queries about which users belong to a staff member and whether a user is
 * bound to another staff member. getUserList reads a Redis set of user IDs for a staff ID and
 * clears it once read. deleteUserFromList and checkBinding work only on the in-memory registries
 * in ChannelGroupHandler (getMerchantStaff and USER_GROUP), so they see only connected users and
 * staff. Each result is a MsgBody carrying a ResultStatus code.
 */
package com.ym.im.service.impl;

import com.ym.im.entity.MsgBody;
import com.ym.im.entity.StaffSocketInfo;
import com.ym.im.entity.UserSocketInfo;
import com.ym.im.entity.enums.ResultStatus;
import com.ym.im.entity.model.IdModel;
import com.ym.im.handler.ChannelGroupHandler;
import com.ym.im.service.UserService;

import java.util.Set;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.SetOperations;
import org.springframework.stereotype.Service;

@Service
public class UserServiceImpl implements UserService {

    private static final Logger log = LoggerFactory.getLogger(UserServiceImpl.class);
    @Resource(name = "myRedisTemplate")
    private RedisTemplate redisTemplate;
    @Autowired
    private ChannelGroupHandler channelGroup;

    /**
     * 查询用户列表
     *
     * @param staffId 员工ID
     */
    @Override
    public MsgBody getUserList(Long staffId) {
        // The key keeps the colon and space before the ID, e.g. staff 7 gives "staff.userIds: 7";
        // it must match the key read in UserSingleChatServiceImpl.distribution.
        String redisKey = "staff.userIds: " + staffId;
        SetOperations<String, Long> opsForSet = redisTemplate.opsForSet();
        Set<Long> usersId = opsForSet.members(redisKey);
        // The set is deleted once it has been read with members, so the list is handed out once
        // and a second call for the same staff finds nothing left.
        if (usersId.size() > 0) {
            redisTemplate.delete(redisKey);
        }
        return new MsgBody<>().setStatus(ResultStatus.SUCCESS.getCode()).setData(usersId);
    }

    /**
     * 删除用户列表中的用户
     *
     * @param idModel 用户ID与员工ID对应关系
     */
    @Override
    public MsgBody deleteUserFromList(IdModel idModel) {
        // When the staff member is not connected, REQUEST_ERROR is returned and nothing is
        // changed.
        StaffSocketInfo staffSocketInfo = channelGroup.getMerchantStaff(idModel.getStaffId());
        if (staffSocketInfo == null) {
            return new MsgBody<>().setStatus(ResultStatus.REQUEST_ERROR.getCode()).setMessage(ResultStatus.REQUEST_ERROR.getMessage());
        }
        staffSocketInfo.getUserIds().remove(idModel.getUserId());

        UserSocketInfo userSocketInfo = channelGroup.USER_GROUP.get(idModel.getUserId());
        // The user's binding is cleared only when it still points at this staff member, so
        // removing the user from one list never undoes a binding to a different staff member.
        if (userSocketInfo != null && idModel.getStaffId().equals(userSocketInfo.getStaffId())) {
            userSocketInfo.setStaffId(null);
        }
        return new MsgBody<>().setStatus(ResultStatus.SUCCESS.getCode());
    }

    @Override
    public MsgBody checkBinding(IdModel idModel) {
        // Fails only when the user is online and bound to a different staff member; e.g. a user
        // bound to 5 checked against staff 7 gets CHECK_FAILURE with data 5. An offline, unbound
        // or same-staff user gets SUCCESS.
        UserSocketInfo userSocketInfo = channelGroup.USER_GROUP.get(idModel.getUserId());
        if (userSocketInfo != null && !idModel.getStaffId().equals(userSocketInfo.getStaffId())) {
            if (userSocketInfo.getStaffId() != null) {
                return new MsgBody<>().setStatus(ResultStatus.CHECK_FAILURE.getCode()).setData(userSocketInfo.getStaffId());
            }
        }
        return new MsgBody<>().setStatus(ResultStatus.SUCCESS.getCode());
    }
}
