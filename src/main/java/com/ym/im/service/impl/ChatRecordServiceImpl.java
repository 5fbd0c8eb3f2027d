/*
 * Stores and reads chat records in sharded tables: each call derives the table index from the
 * merchant id and passes it to the mapper along with the arguments.
 */
package com.ym.im.service.impl;

import com.ym.im.entity.ChatRecord;
import com.ym.im.entity.MsgBody;
import com.ym.im.entity.PullChatRecord;
import com.ym.im.entity.enums.ResultStatus;
import com.ym.im.mapper.ChatRecordMapper;
import com.ym.im.service.ChatRecordService;

import java.util.List;
import java.util.stream.Collectors;

import javax.validation.Valid;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * <p>
 * 聊天记录表服务实现类：按商户ID分表 chat_record_(merchantId % NUMBER_OF_TABLE)
 * </p>
 */
@Service
public class ChatRecordServiceImpl implements ChatRecordService {

    @Autowired
    private ChatRecordMapper chatRecordMapper;

    private static int index(Long merchantId) {
        // Java's % keeps the sign, so a negative merchant id gives a negative index, and a null id
        // fails unboxing. With 32 tables, merchant 70 maps to 70 % 32 = 6.
        return (int) (merchantId % NUMBER_OF_TABLE);
    }

    @Override
    public int insert(ChatRecord chatRecord) {
        return chatRecordMapper.insert(chatRecord, index(chatRecord.getMerchantId()));
    }

    @Override
    public int insertSelective(@Valid ChatRecord chatRecord) {
        return chatRecordMapper.insertSelective(chatRecord, index(chatRecord.getMerchantId()));
    }

    @Override
    public int updateById(ChatRecord entity) {
        return chatRecordMapper.updateById(entity, index(entity.getMerchantId()));
    }

    @Override
    public int updateByIdSelective(ChatRecord chat) {
        return chatRecordMapper.updateByIdSelective(chat, index(chat.getMerchantId()));
    }

    @Override
    public int updateReceiveTime(ChatRecord chat) {
        return chatRecordMapper.updateReceiveTime(chat, index(chat.getMerchantId()));
    }

    @Override
    public ChatRecord selectById(Long id, Long merchantId) {
        return chatRecordMapper.selectById(id, index(merchantId));
    }

    @Override
    public MsgBody<PullChatRecord> getChatRecord(PullChatRecord pull) {
        // Fills the request object with the page and returns it wrapped with the success code.
        pull.setChatRecords(chatRecordMapper.getChatRecord(pull, index(pull.getMerchantId())));
        return new MsgBody<PullChatRecord>().setStatus(ResultStatus.SUCCESS.getCode()).setData(pull);
    }

    @Override
    public MsgBody<List<ChatRecord>> updateReceiveTime(List<ChatRecord> chats) {
        // Groups the records by table so each table gets one batch update; with 32 tables,
        // merchants 5 and 37 share table 5 and one batch.
        chats.stream().collect(Collectors.groupingBy(chat -> index(chat.getMerchantId())))
                .forEach((index, records) -> chatRecordMapper.updateBatchReceiveTimeById(records, index));
        // Returns the input list as sent, not re-read from the tables.
        return new MsgBody<List<ChatRecord>>().setStatus(ResultStatus.SUCCESS.getCode()).setData(chats);
    }
}
