package com.ym.im.service;

import com.ym.im.entity.ChatRecord;
import com.ym.im.entity.MsgBody;
import com.ym.im.entity.PullChatRecord;
import com.ym.im.validation.group.ChatRecordSaveGroup;

import java.util.List;

import javax.validation.Valid;

import org.springframework.validation.annotation.Validated;

/**
 * <p>
 * 聊天记录表服务类
 * </p>
 *
 */
@Validated
public interface ChatRecordService {

    /**
     * 表长度
     */
    static final int NUMBER_OF_TABLE = 32;


    /**
     * 根据实体对象插入数据
     *
     * @param chatRecord 实体对象
     */
    @Validated(value = {ChatRecordSaveGroup.class})
    int insert(ChatRecord chatRecord);

    /**
     * 保存聊天记录对象
     *
     * @param chatRecord 保存内容
     */
    @Validated(value = {ChatRecordSaveGroup.class})
    int insertSelective(@Valid ChatRecord chatRecord);

    /**
     * 根据实体对象修改数据
     *
     * @param entity 修改后的实体对象
     */
    int updateById(ChatRecord entity);


    /**
     * 根据实体对象修改数据
     *
     * @param chat 修改后的实体对象
     */
    int updateByIdSelective(ChatRecord chat);

    /**
     * 更新消息接收时间
     *
     * @param chat 修改后的实体对象
     */
    int updateReceiveTime(ChatRecord chat);

    /**
     * 根据id查询数据
     */
    ChatRecord selectById(Long id, Long merchantId);

    /**
     * 获取用户聊天记录
     *
     * @param pull 请求内容
     * @return 返回聊天记录
     */
    MsgBody<PullChatRecord> getChatRecord(PullChatRecord pull);

    /**
     * 更新消息收到时间
     *
     * @param chats
     */
    MsgBody<List<ChatRecord>> updateReceiveTime(List<ChatRecord> chats);
}
