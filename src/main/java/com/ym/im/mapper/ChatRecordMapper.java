package com.ym.im.mapper;

import com.ym.im.entity.ChatRecord;
import com.ym.im.entity.PullChatRecord;

import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * <p>
 * 聊天记录表 Mapper 接口
 * </p>
 *
 */
public interface ChatRecordMapper {

    /**
     * 插入一条记录
     *
     * @param chat 实体对象
     */
    int insert(@Param("chat") ChatRecord chat, @Param("index") int index);

    /**
     * 插入一条记录
     *
     * @param chat 实体对象
     */
    int insertSelective(@Param("chat") ChatRecord chat, @Param("index") int index);

    /**
     * 根据 ID 修改
     *
     * @param entity 实体对象
     */
    int updateById(@Param("chat") ChatRecord entity, @Param("index") int index);

    /**
     * 根据 ID 选择性修改
     *
     * @param chat 实体对象
     */
    int updateByIdSelective(@Param("chat") ChatRecord chat, @Param("index") int index);

    /**
     * 根据id批量更新接收时间
     *
     * @param chats 实体列表
     */
    int updateBatchReceiveTimeById(@Param("chats") List<ChatRecord> chats, @Param("index") int index);

    /**
     * 更新接收时间
     *
     * @param chat 修改后的实体对象
     */
    int updateReceiveTime(@Param("chat") ChatRecord chat, @Param("index") int index);

    /**
     * 根据id查询数据
     */
    ChatRecord selectById(@Param("id") Long id, @Param("index") int index);

    /**
     * @param pull
     * @return 获取聊天记录
     * @description:
     */
    List<ChatRecord> getChatRecord(@Param("pull") PullChatRecord pull, @Param("index") int index);


}
