/*
 * Registry of live connections kept in static concurrent maps, so every instance and every static
 * caller shares it. Staff entries are grouped by merchant, while users are keyed by user id alone.
 */
package com.ym.im.handler;

import com.ym.im.entity.StaffSocketInfo;
import com.ym.im.entity.UserSocketInfo;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

/**
 * 在线连接：商户ID -> (员工ID -> 员工连接)，用户ID -> 用户连接
 */
@Component
public class ChannelGroupHandler {

    public static final Map<Long, Map<Long, StaffSocketInfo>> STAFF_GROUP = new ConcurrentHashMap<>();

    public static final Map<Long, UserSocketInfo> USER_GROUP = new ConcurrentHashMap<>();

    /**
     * 在所有商户中查找员工
     */
    public StaffSocketInfo getMerchantStaff(Long staffId) {
        // Scans every merchant's map and returns the first match, or null when the staff member is
        // connected nowhere.
        return STAFF_GROUP.values().stream().map(staffs -> staffs.get(staffId))
                .filter(Objects::nonNull).findFirst().orElse(null);
    }

    public StaffSocketInfo getMerchantStaff(Long merchantId, Long staffId) {
        Map<Long, StaffSocketInfo> staffs = STAFF_GROUP.get(merchantId);
        return staffs == null ? null : staffs.get(staffId);
    }

    public void putMerchantStaff(Long merchantId, StaffSocketInfo staffSocketInfo) {
        // computeIfAbsent creates the merchant's map atomically; putting the same staff id again
        // replaces the older connection.
        STAFF_GROUP.computeIfAbsent(merchantId, k -> new ConcurrentHashMap<>()).put(staffSocketInfo.getStaffId(), staffSocketInfo);
    }

    public void removeMerchantStaff(Long merchantId, Long staffId) {
        // The merchant's map must already exist, because it is read without a null check. A map
        // that becomes empty stays in place.
        STAFF_GROUP.get(merchantId).remove(staffId);
    }
}
