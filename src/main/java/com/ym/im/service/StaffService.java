package com.ym.im.service;

import com.ym.im.entity.MsgBody;
import com.ym.im.entity.StaffSocketInfo;
import com.ym.im.entity.model.IdModel;

/**
 * <p>
 * 员工信息表 服务类
 * </p>
 *
 */
public interface StaffService {

    /**
     * 获取空闲客服
     *
     * @param merchantId 商户ID
     * @param userId     用户ID
     * @return
     */
    StaffSocketInfo getIdleStaff(Long merchantId, Long userId);

    /**
     * 客服转发至另一客服
     *
     * @param idModel 员工ID
     * @return
     */
    MsgBody forward(IdModel idModel);

    /**
     * 获取商户所有客服
     *
     * @param merchantId
     * @return 客服列表
     */
    MsgBody getMerchantStaffGroup(Long merchantId);
}
