/*
 * Drives the whole chat flow through real WebSocket clients and REST calls. The statuses seen here
 * are: 1 carries a chat message, and 2 is both the server's reply with the saved record and the
 * receiver's acknowledgement. 3 tells the sender the message was received, 4 tells staff a user
 * connected, 6 announces a binding, 7 answers a staff member writing to another's user, and -1
 * reports an error. The Redis set "staff.userIds: <staffId>" and the hash im.users keep bindings
 * across connections.
 */
package com.ym.im;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;

class ChatServerTest extends ImTest {

    private JsonNode get(String path) {
        return rest.getForObject(path, JsonNode.class);
    }

    /** A user who sent a first message, and so is bound to the staff member. */
    private Client boundUser(long userId, long merchantId, Client staff) throws Exception {
        Client user = connect("user", userId, merchantId);
        user.send(1, message(merchantId, null));
        // Waiting for the staff member's copy ensures the binding exists before the caller goes
        // on.
        staff.await(1);
        return user;
    }

    @Test
    void staffAndUsersConnect() throws Exception {
        long merchantId = newId(), staffId = newId(), userId = newId();
        assertEquals(0, get("/staff/getStaffList?merchantId=" + merchantId).get("data").size());
        Client staff = connect("staff", staffId, merchantId);
        assertEquals(staffId, get("/staff/getStaffList?merchantId=" + merchantId).at("/data/0/staffId").asLong());

        connect("user", userId, merchantId);
        // The user's connection is announced to the staff member with status 4.
        assertEquals(userId, staff.await(4).at("/data/userId").asLong());
    }

    @Test
    void bindingsAreRestoredFromRedis() throws Exception {
        long merchantId = newId(), staffId = newId(), userId = newId();
        // Seeds the binding as an earlier session would leave it.
        redis.opsForSet().add("staff.userIds: " + staffId, userId);
        redis.opsForHash().put("im.users", userId, staffId);
        connect("staff", staffId, merchantId);
        assertEquals(userId, get("/staff/getStaffList?merchantId=" + merchantId).at("/data/0/userIds/0").asLong());

        connect("user", userId, merchantId);
        // Checking with any other staff id returns 409 once the restored binding is in place;
        // eventually retries while the server catches up, and the response data names the bound
        // staff member.
        eventually(() -> assertEquals(409, get("/user/checkBinding?staffId=" + newId() + "&userId=" + userId).get("status").asInt()));
        assertEquals(staffId, get("/user/checkBinding?staffId=" + newId() + "&userId=" + userId).get("data").asLong());
    }

    @Test
    void userMessageIsSavedAndGoesToAnIdleStaffMember() throws Exception {
        long merchantId = newId(), staffId = newId(), userId = newId();
        Client staff = connect("staff", staffId, merchantId);
        Client user = connect("user", userId, merchantId);
        // The message has no userId; the stored row shows the server takes it from the connection.
        user.send(1, message(merchantId, null));

        // await skips other statuses, so the reply with the record id must arrive before the
        // binding notice.
        long id = user.await(2).at("/data/id").asLong();
        assertEquals(staffId, user.await(6).at("/data/staffId").asLong());
        assertEquals(id, staff.await(1).at("/data/id").asLong());
        assertEquals(userId, jdbc.queryForObject("select user_id from chat_record_" + merchantId % 32 + " where id = ?", Long.class, id));
    }

    @Test
    void staffMessageGoesToItsUserButNotToAnotherStaffMembersUser() throws Exception {
        long merchantId = newId(), staffId = newId(), otherStaffId = newId(), userId = newId();
        Client staff = connect("staff", staffId, merchantId);
        Client otherStaff = connect("staff", otherStaffId, merchantId);
        Client user = connect("user", userId, merchantId);
        // Waiting for status 4 ensures the user is registered before the staff member writes.
        staff.await(4);
        staff.send(1, message(merchantId, userId));
        assertEquals(staffId, user.await(6).at("/data/staffId").asLong());
        assertEquals("hello", user.await(1).at("/data/msgInfo").asText());

        otherStaff.send(1, message(merchantId, userId));
        // The second staff member is refused with status 7, which names the staff member who owns
        // the user.
        assertEquals(staffId, otherStaff.await(7).at("/data/staffId").asLong());
    }

    @Test
    void ackRecordsTheReceiveTimeAndTellsTheSender() throws Exception {
        long merchantId = newId(), staffId = newId(), userId = newId();
        Client staff = connect("staff", staffId, merchantId);
        Client user = connect("user", userId, merchantId);
        user.send(1, message(merchantId, null));
        JsonNode record = staff.await(1).get("data");
        ((ObjectNode) record).put("receiveTime", System.currentTimeMillis());
        staff.send(2, record);

        // The original sender is told with status 3, and the row gets its receive time.
        assertEquals(3, user.await(3).get("status").asInt());
        assertEquals(1, jdbc.queryForObject("select count(*) from chat_record_" + merchantId % 32
                + " where id = ? and receive_time is not null", Integer.class, record.get("id").asLong()));
    }

    @Test
    void disconnectsKeepTheBindingsInRedis() throws Exception {
        long merchantId = newId(), staffId = newId(), userId = newId();
        Client staff = connect("staff", staffId, merchantId);
        boundUser(userId, merchantId, staff).close();
        // The user's binding outlives the disconnect in the im.users hash.
        eventually(() -> assertEquals(staffId, redis.opsForHash().get("im.users", userId)));

        staff.close();
        // After the staff member leaves, its user set is still in Redis and it drops out of the
        // staff list.
        eventually(() -> assertTrue(redis.opsForSet().isMember("staff.userIds: " + staffId, userId)));
        eventually(() -> assertEquals(0, get("/staff/getStaffList?merchantId=" + merchantId).get("data").size()));
    }

    @Test
    void textThatIsNotJsonGetsAnError() throws Exception {
        Client user = connect("user", newId(), newId());
        user.socket.sendText("not json", true).join();
        // Text that cannot be parsed is answered with status -1 and a message that quotes it.
        assertEquals("错误的Json格式：not json", user.await(-1).get("message").asText());
    }

    @Test
    void forwardMovesTheUserToAnotherStaffMember() throws Exception {
        long merchantId = newId(), staffId = newId(), otherStaffId = newId(), userId = newId();
        Client staff = connect("staff", staffId, merchantId);
        Client user = boundUser(userId, merchantId, staff);
        Client otherStaff = connect("staff", otherStaffId, merchantId);

        rest.postForObject("/staff/forward", Map.of("staffId", otherStaffId, "userId", userId), JsonNode.class);
        assertEquals(otherStaffId, otherStaff.await(6).at("/data/staffId").asLong());
        // The user must receive two binding notices, one from its first message and one from the
        // forward.
        user.await(6);
        user.await(6);
        // The former staff member now gets 409, because the user belongs to the new one.
        assertEquals(409, get("/user/checkBinding?staffId=" + staffId + "&userId=" + userId).get("status").asInt());
    }

    @Test
    void userListIsHandedOutOnceAndUsersCanBeRemoved() throws Exception {
        long merchantId = newId(), staffId = newId(), userId = newId();
        redis.opsForSet().add("staff.userIds: " + staffId, userId);
        // The first listing hands the user out and empties the list, so the second listing returns
        // nothing.
        assertEquals(userId, get("/user/list?staffId=" + staffId).at("/data/0").asLong());
        assertEquals(0, get("/user/list?staffId=" + staffId).get("data").size());

        Client staff = connect("staff", staffId, merchantId);
        boundUser(userId, merchantId, staff);
        // Removing the binding frees the user: any staff id now checks with 200, and the staff
        // member's user list is empty.
        rest.exchange("/user/list", HttpMethod.DELETE, new HttpEntity<>(Map.of("staffId", staffId, "userId", userId)), JsonNode.class);
        assertEquals(200, get("/user/checkBinding?staffId=" + newId() + "&userId=" + userId).get("status").asInt());
        assertEquals(0, get("/staff/getStaffList?merchantId=" + merchantId).at("/data/0/userIds").size());
    }
}
