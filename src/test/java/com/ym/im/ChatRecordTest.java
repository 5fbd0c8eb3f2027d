/*
 * Checks chat record storage against the running server and database. Records land in the table
 * chosen by merchant id modulo 32, and pulls page backwards by id. Receive times are updated in
 * each record's own table, and missing fields are rejected with their resolved message texts.
 */
package com.ym.im;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.baomidou.mybatisplus.core.toolkit.IdWorker;
import com.fasterxml.jackson.databind.JsonNode;
import com.ym.im.entity.ChatRecord;
import com.ym.im.service.ChatRecordService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.validation.ConstraintViolationException;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

class ChatRecordTest extends ImTest {

    @Autowired
    ChatRecordService chatRecordService;

    /**
     * Saves a complete record through the service so it goes to its merchant's table, each with a
     * new IdWorker id.
     */
    private ChatRecord saved(long userId, long merchantId) {
        ChatRecord record = new ChatRecord().setId(IdWorker.getId()).setUserId(userId).setMerchantId(merchantId)
                .setMsgType(1).setMsgInfo("hello").setSendReceive(0).setSendTime(new Date()).setCreateTime(new Date());
        chatRecordService.insertSelective(record);
        return record;
    }

    private List<Long> pulledIds(String query) {
        List<Long> ids = new ArrayList<>();
        // A response without that path yields an empty list, since at() returns a missing node.
        rest.getForObject("/chatRecord/pull?" + query, JsonNode.class).at("/data/chatRecords").forEach(r -> ids.add(r.get("id").asLong()));
        return ids;
    }

    @Test
    void pullReturnsTheUsersRecordsNewestFirstFromTheMerchantsTable() {
        long userId = newId(), merchantId = newId();
        ChatRecord older = saved(userId, merchantId), newer = saved(userId, merchantId);
        // Raw SQL confirms the shard: both rows sit in chat_record_(merchantId % 32).
        assertEquals(2, jdbc.queryForObject("select count(*) from chat_record_" + merchantId % 32 + " where user_id = ?", Integer.class, userId));

        String query = "userId=" + userId + "&merchantId=" + merchantId;
        // Without a cursor, the newest record comes first; with the newer id as cursor, only the
        // older one remains.
        assertEquals(List.of(newer.getId(), older.getId()), pulledIds(query));
        assertEquals(List.of(older.getId()), pulledIds(query + "&chatRecordId=" + newer.getId()));
    }

    @Test
    void checkSetsTheReceiveTimeOfEachRecordInItsOwnTable() {
        long userId = newId(), merchantId = newId();
        // Consecutive merchant ids always map to different tables, so one request must update two
        // tables.
        ChatRecord first = saved(userId, merchantId), second = saved(userId, merchantId + 1);
        List<Map<String, Object>> body = List.of(
                Map.of("id", first.getId(), "merchantId", merchantId, "receiveTime", 1_700_000_000_000L),
                Map.of("id", second.getId(), "merchantId", merchantId + 1, "receiveTime", 1_700_000_000_000L));
        // The body carries only id, merchantId and receiveTime in epoch milliseconds; merchantId
        // is what picks the table.
        rest.exchange("/chatRecord/check", HttpMethod.PUT, new HttpEntity<>(body), JsonNode.class);

        for (ChatRecord record : List.of(first, second)) {
            assertEquals(1_700_000_000_000L, jdbc.queryForObject("select receive_time from chat_record_" + record.getMerchantId() % 32
                    + " where id = ?", Date.class, record.getId()).getTime());
        }
    }

    @Test
    void pullWithoutUserIdIsRejectedWithTheMessageText() {
        ResponseEntity<JsonNode> response = rest.getForEntity("/chatRecord/pull?merchantId=1", JsonNode.class);
        assertEquals(400, response.getStatusCodeValue());
        // The error.user_id_empty key comes back resolved to its text, not as the key itself.
        assertEquals("user id must not be empty", response.getBody().at("/errors/0/defaultMessage").asText());
    }

    @Test
    void saveRejectsARecordThatLacksAFieldOfItsGroup() {
        ChatRecord record = new ChatRecord().setId(IdWorker.getId()).setUserId(newId()).setMerchantId(1L)
                .setMsgType(1).setSendReceive(0).setSendTime(new Date());
        // The record lacks msgInfo and createTime; the first violation reported must be the
        // create-time one.
        ConstraintViolationException e = assertThrows(ConstraintViolationException.class, () -> chatRecordService.insertSelective(record));
        assertEquals("create time must not be empty", e.getConstraintViolations().iterator().next().getMessage());
    }
}
