package com.ym.im.service;

import com.ym.im.entity.MsgBody;
import com.ym.im.entity.model.IdModel;

/**
 * <p>
 * 商户用户表 服务类
 * </p>
 *
 */
public interface UserService {

    /**
     * 获取客户端用户列表
     */
    MsgBody getUserList(Long merchantId);

    /**
     * 根据用户id 删除用户列表
     */
    MsgBody deleteUserFromList(IdModel idModel);

    /**
     * 校验是否绑定了客服
     *
     * @param idModel
     * @return
     */
    MsgBody checkBinding(IdModel idModel);

}
