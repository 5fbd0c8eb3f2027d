/*
 * Checks that a message key such as error.user_id_empty is turned into its bundle text in two
 * places: in the body of the exception that Assert.notNull throws, and in the defaultMessage of a
 * 400 response from /staff/forward.
 */
package com.ym.im;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fasterxml.jackson.databind.JsonNode;
import com.ym.im.exception.IMessageException;
import com.ym.im.util.Assert;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.ResponseEntity;

class MessagesTest extends ImTest {

    @Test
    void errorsReadAsTheBundlesText() {
        IMessageException e = assertThrows(IMessageException.class, () -> Assert.notNull(null, "error.user_id_empty"));
        assertEquals(-1, e.getMsgBody().getStatus());
        assertEquals("user id must not be empty", e.getMsgBody().getMessage());

        // The request body carries only staffId, and the expected text is read from the first
        // entry of the response's errors array.
        ResponseEntity<JsonNode> response = rest.postForEntity("/staff/forward", Map.of("staffId", 1), JsonNode.class);
        assertEquals(400, response.getStatusCodeValue());
        assertEquals("user id must not be empty", response.getBody().at("/errors/0/defaultMessage").asText());
    }
}
