/*
 * Tests redelivery and staff reassignment against live client connections and Redis, using the
 * delay settings named on the class. Each test creates a fresh merchant, connects a staff member
 * and a user, and has the user send with code 1. It then watches which code-1 frames reach the
 * staff client and which Redis keys are left. An unanswered message is resent with a rising
 * retryCount, while a code-2 reply stops the resends. A staff member who stays disconnected past
 * the offline delay loses its staff.userIds set, unless it reconnects first.
 */
package com.ym.im;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.jupiter.api.Test;

/** With im.retry-delay=700, im.max-retry=2 and im.staff-offline-delay=1500. */
class QueueTest extends ImTest {

    @Test
    void unackedMessageIsDeliveredAgainUpToTheMaximum() throws Exception {
        long merchantId = newId(), userId = newId();
        Client staff = connect("staff", newId(), merchantId);
        connect("user", userId, merchantId).send(1, message(merchantId, null));
        JsonNode first = staff.await(1);

        // The first delivery is followed by copies with retryCount 1 and 2, so with im.max-retry=2
        // there are two resends after the original.
        assertEquals(1, staff.await(1).at("/data/retryCount").asInt());
        assertEquals(2, staff.await(1).at("/data/retryCount").asInt());
        // The 2000 ms window spans more than two 700 ms retry delays, so a third copy would have
        // shown up here.
        assertFalse(staff.receives(1, 2000));
        // Once the retries are used up, the user's "MSG: " hash no longer holds the message under
        // its id.
        assertNull(redis.opsForHash().get("MSG: " + userId, first.at("/data/id").asLong()));
    }

    @Test
    void ackedMessageIsNotDeliveredAgain() throws Exception {
        long merchantId = newId();
        Client staff = connect("staff", newId(), merchantId);
        connect("user", newId(), merchantId).send(1, message(merchantId, null));
        ObjectNode record = (ObjectNode) staff.await(1).get("data");
        // The staff member returns the received record under code 2, with receiveTime set, which
        // counts as the acknowledgement.
        staff.send(2, record.put("receiveTime", System.currentTimeMillis()));

        // As in the test above, 2000 ms is long enough for any resend to arrive.
        assertFalse(staff.receives(1, 2000));
    }

    @Test
    void staffMemberWhoStaysAwayLosesItsUsers() throws Exception {
        long merchantId = newId(), staffId = newId();
        Client staff = connect("staff", staffId, merchantId);
        Client user = connect("user", newId(), merchantId);
        user.send(1, message(merchantId, null));
        staff.await(1);
        staff.close();

        // The check is polled through eventually rather than made once, because the set is only
        // checked after the close.
        eventually(() -> assertTrue(redis.hasKey("staff.userIds: " + staffId)));
        // 2500 ms exceeds the 1500 ms staff-offline delay with 1000 ms to spare.
        Thread.sleep(2500);
        assertFalse(redis.hasKey("staff.userIds: " + staffId));
        //the user's next message, still saved with the departed staff member, goes to an idle one
        Client otherStaff = connect("staff", newId(), merchantId);
        user.send(1, message(merchantId, null));
        // The record reaching otherStaff still carries the departed member's staffId.
        assertEquals(staffId, otherStaff.await(1).at("/data/staffId").asLong());
    }

    @Test
    void staffMemberWhoComesBackKeepsItsUsers() throws Exception {
        long merchantId = newId(), staffId = newId(), userId = newId();
        Client staff = connect("staff", staffId, merchantId);
        connect("user", userId, merchantId).send(1, message(merchantId, null));
        staff.await(1);
        staff.close();
        eventually(() -> assertTrue(redis.hasKey("staff.userIds: " + staffId)));
        // The same staffId reconnects well before the 1500 ms offline delay has run out.
        connect("staff", staffId, merchantId);

        Thread.sleep(2500);
        // After waiting past that delay, the user is still a member of the returning staff
        // member's set.
        assertTrue(redis.opsForSet().isMember("staff.userIds: " + staffId, userId));
    }
}
