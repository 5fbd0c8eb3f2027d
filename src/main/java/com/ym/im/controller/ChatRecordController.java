/*
 * REST endpoints for chat history: one pages records out and one confirms that records were
 * received. Both hand the request straight to ChatRecordService and return its MsgBody unchanged.
 */
package com.ym.im.controller;

import com.ym.im.entity.ChatRecord;
import com.ym.im.entity.MsgBody;
import com.ym.im.entity.PullChatRecord;
import com.ym.im.service.ChatRecordService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;

import javax.validation.Valid;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/chatRecord")
@Api(description = "聊天记录")
public class ChatRecordController {

    @Autowired
    private ChatRecordService chatRecordService;

    @GetMapping("/pull")
    @ApiOperation("获取聊天记录")
    public MsgBody<PullChatRecord> pull(@Valid PullChatRecord pull) {
        return chatRecordService.getChatRecord(pull);
    }

    @PutMapping("/check")
    @ApiOperation("确认接收")
    public MsgBody<List<ChatRecord>> check(@RequestBody List<ChatRecord> chatRecords) {
        // Takes a JSON array of records in the body; an empty array is passed to the service as it
        // is.
        return chatRecordService.updateReceiveTime(chatRecords);
    }

}
