/*
 * Socket session of one staff member, holding the staff and merchant ids, the ids of the users
 * that staff serves, and the channel inherited from BaseSocketInfo.
 */
package com.ym.im.entity;

import com.ym.im.entity.base.BaseSocketInfo;

import io.netty.channel.socket.nio.NioSocketChannel;

import java.util.HashSet;
import java.util.Set;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 员工 - 用户
 */
@Data
@Accessors(chain = true)
public class StaffSocketInfo extends BaseSocketInfo {
    // 员工（客服）ID
    private Long staffId;

    // 用户ID
    private Set<Long> userIds;

    // 商户ID
    private Long merchantId;

    /**
     * 获取用户Id
     *
     * @return userIds，未设置时为空集合
     */
    public Set<Long> getUserIds() {
        // When unset, a fresh empty set is returned but not stored, so ids added to it leave this
        // object unchanged; use setUserIds to attach a set.
        return this.userIds != null ? this.userIds : new HashSet<>();
    }

    public void setUserIds(Set<Long> userIds) {
        this.userIds = userIds;
    }

    public StaffSocketInfo() {

    }

    public StaffSocketInfo(Long staffId, Set<Long> userIds) {
        this.staffId = staffId;
        this.userIds = userIds;
    }

    public StaffSocketInfo(Long staffId, NioSocketChannel nioSocketChannel, Set<Long> userIds) {
        this.staffId = staffId;
        // The channel field belongs to BaseSocketInfo, so this constructor fills it directly.
        this.channel = nioSocketChannel;
        this.userIds = userIds;
    }

}
