/*
 * Connection state of one user: its id, the staff member it is bound to, and the channel and token
 * from BaseSocketInfo.
 */
package com.ym.im.entity;

import com.ym.im.entity.base.BaseSocketInfo;
import com.ym.im.entity.model.PushToken;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 用户 - 员工
 */
@Data
@Accessors(chain = true)
public class UserSocketInfo extends BaseSocketInfo {
    // 用户ID
    private Long userId;

    // 绑定的员工（客服）ID
    private Long staffId;

    private String col;

    private PushToken pushToken;
}
