/*
 * Assigns users to a merchant's staff using the in-memory STAFF_GROUP and USER_GROUP maps of
 * ChannelGroupHandler. getIdleStaff picks the staff with the fewest bound users, and forward moves
 * a user from one staff to another. Both update the staff's userIds set and the user's staffId
 * together, then notify over the channels with status 6. getMerchantStaffGroup only lists a
 * merchant's online staff.
 */
package com.ym.im.service.impl;

import com.ym.im.entity.MsgBody;
import com.ym.im.entity.StaffSocketInfo;
import com.ym.im.entity.UserSocketInfo;
import com.ym.im.entity.enums.ResultStatus;
import com.ym.im.entity.model.IdModel;
import com.ym.im.handler.ChannelGroupHandler;
import com.ym.im.service.StaffService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * <p>
 * 员工信息表 服务实现类
 * </p>
 *
 */
@Service
public class StaffServiceImpl implements StaffService {

    @Autowired
    private ChannelGroupHandler channelGroup;

    @Override
    public StaffSocketInfo getIdleStaff(Long merchantId, Long userId) {
        //按已绑定用户数升序排列，取用户最少的客服
        LinkedHashMap<Long, StaffSocketInfo> collect = channelGroup.STAFF_GROUP.getOrDefault(merchantId, Collections.emptyMap())
                .entrySet()
                .stream()
                .sorted(Map.Entry.comparingByValue(new Comparator<StaffSocketInfo>() {
                    @Override
                    public int compare(StaffSocketInfo o1, StaffSocketInfo o2) {
                        return Integer.valueOf(o1.getUserIds().size())
                                .compareTo(Integer.valueOf(o2.getUserIds().size()));
                    }
                }))
                .collect(Collectors.toMap(e -> e.getKey(), e -> e.getValue(), (e1, e2) -> e2,
                        LinkedHashMap::new));
        // No staff is online for the merchant, so the user's binding is cleared and null is
        // returned. A later staff message can then bind the user in distribution.
        if (collect.size() == 0) {
            UserSocketInfo userSocketInfo = channelGroup.USER_GROUP.get(userId);
            if (userSocketInfo != null) {
                userSocketInfo.setStaffId(null);
            }
            return null;
        }
        // Example: staff A with 3 users and staff B with 1 put B first, so B takes the user and
        // now has 2.
        StaffSocketInfo staffSocketInfo = collect.entrySet().iterator().next().getValue();
        // The user is added to the staff's set even when the user is not online in USER_GROUP.
        staffSocketInfo.getUserIds().add(userId);
        Long staffId = staffSocketInfo.getStaffId();
        UserSocketInfo userSocketInfo = channelGroup.USER_GROUP.get(userId);
        if (userSocketInfo != null) {
            userSocketInfo.setStaffId(staffId);
            userSocketInfo.writeAndFlush(new MsgBody<>()
                    .setStatus(6)
                    .setData(new IdModel().setStaffId(staffId).setUserId(userId)));
        }
        return staffSocketInfo;
    }

    @Override
    public MsgBody forward(IdModel idModel) {
        UserSocketInfo userSocketInfo = channelGroup.USER_GROUP.get(idModel.getUserId());
        StaffSocketInfo staffSocketInfo = channelGroup.getMerchantStaff(idModel.getStaffId());
        if (staffSocketInfo != null && userSocketInfo != null) {
            Long previousStaffId = userSocketInfo.getStaffId();
            // The old staff is looked up by staffId alone, and the user is removed from its set
            // only if that staff is still online.
            StaffSocketInfo previousStaff = previousStaffId == null ? null : channelGroup.getMerchantStaff(previousStaffId);
            if (previousStaff != null) {
                previousStaff.getUserIds().remove(idModel.getUserId());
            }
            staffSocketInfo.getUserIds().add(idModel.getUserId());
            userSocketInfo.setStaffId(idModel.getStaffId());
            MsgBody<IdModel> msgBody = new MsgBody<>()
                    .setStatus(6)
                    .setData(idModel);
            userSocketInfo.writeAndFlush(msgBody);
            staffSocketInfo.writeAndFlush(msgBody);
            return new MsgBody<>().setData(ResultStatus.SUCCESS.getCode());
        }
        // Status 7 with a failure message is returned when either the target staff or the user is
        // not online.
        return new MsgBody<>().setStatus(7).setMessage(ResultStatus.FORWARD_FAILURE.getMessage());
    }

    @Override
    public MsgBody getMerchantStaffGroup(Long merchantId) {
        List<StaffSocketInfo> staffs = new ArrayList<>();
        channelGroup.STAFF_GROUP.getOrDefault(merchantId, Collections.emptyMap())
                .forEach((k, v) -> staffs.add(v));
        return new MsgBody<>().setStatus(ResultStatus.SUCCESS.getCode()).setData(staffs);
    }
}
