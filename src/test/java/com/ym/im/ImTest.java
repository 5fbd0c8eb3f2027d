/*
 * Base for the integration tests. Boots the full application on a random HTTP port, with the
 * WebSocket server on 19090 and short retry and offline delays. Gives subclasses REST, JDBC and
 * Redis access, unique ids, a retrying assertion helper and a WebSocket client that queues each
 * received JSON message.
 */
package com.ym.im;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The whole server against MariaDB, Redis and RabbitMQ behind the delayed-message stand-in, with short delays.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
        "im.websocket-port=19090", "im.retry-delay=700", "im.max-retry=2", "im.staff-offline-delay=1500"})
abstract class ImTest {

    static final ObjectMapper MAPPER = new ObjectMapper();

    // Seeded with the start time times 1000, so a later run's ids overlap an earlier run's only if
    // that run drew 1000 or more ids for each millisecond between the two starts. Being static, it
    // gives all test classes distinct ids.
    private static final AtomicLong IDS = new AtomicLong(System.currentTimeMillis() * 1000);

    @Autowired
    TestRestTemplate rest;

    @Autowired
    JdbcTemplate jdbc;

    @Resource(name = "myRedisTemplate")
    RedisTemplate redis;

    static long newId() {
        return IDS.incrementAndGet();
    }

    static Map<String, Object> message(long merchantId, Object userId) {
        // Map.of rejects null values, so user messages, which have no userId, get a separate map.
        return userId == null
                ? Map.of("merchantId", merchantId, "msgType", 1, "msgInfo", "hello", "sendTime", System.currentTimeMillis())
                : Map.of("userId", userId, "merchantId", merchantId, "msgType", 1, "msgInfo", "hello", "sendTime", System.currentTimeMillis());
    }

    static void eventually(Runnable assertion) throws InterruptedException {
        // Makes up to 51 attempts 100 ms apart, about five seconds. The last AssertionError is
        // rethrown, and any other exception escapes at once.
        for (int i = 0; ; i++) {
            try {
                assertion.run();
                return;
            } catch (AssertionError e) {
                if (i == 50) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    /** A connected client; a staff member is connected once the server lists it. */
    Client connect(String role, long id, long merchantId) throws InterruptedException {
        Client client = new Client();
        // Port 19090 and the path /ws match the test properties; col is not sent, and the token is
        // "t" followed by the id.
        client.socket = HttpClient.newHttpClient().newWebSocketBuilder().buildAsync(URI.create(
                "ws://127.0.0.1:19090/ws?role=" + role + "&id=" + id + "&merchantId=" + merchantId + "&token=t" + id), client).join();
        if (role.equals("staff")) {
            // Staff registration finishes after the handshake, so this waits until the staff list
            // shows the id; users are returned at once.
            eventually(() -> assertTrue(rest.getForObject("/staff/getStaffList?merchantId=" + merchantId, String.class)
                    .contains("\"staffId\":" + id)));
        }
        return client;
    }

    static class Client implements WebSocket.Listener {
        final BlockingQueue<JsonNode> received = new LinkedBlockingQueue<>();
        private final StringBuilder text = new StringBuilder();
        WebSocket socket;

        @Override
        public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
            // Fragments are joined until the last one arrives, then parsed as one message.
            text.append(data);
            if (last) {
                received.add(read(text.toString()));
                text.setLength(0);
            }
            // The socket delivers another message only after request, so this asks for the next
            // one. Returning null lets the socket reuse the data at once, which is fine because
            // the text was already copied.
            webSocket.request(1);
            return null;
        }

        private static JsonNode read(String json) {
            try {
                return MAPPER.readTree(json);
            } catch (Exception e) {
                // onText cannot throw checked exceptions, so parse failures are rethrown
                // unchecked.
                throw new IllegalStateException(e);
            }
        }

        /** The next message with this status; others before it are passed over. */
        JsonNode await(int status) throws InterruptedException {
            // Each poll waits up to 5 seconds; a message with no status field makes asInt fail
            // with NullPointerException.
            for (JsonNode m; (m = received.poll(5, TimeUnit.SECONDS)) != null; ) {
                if (m.get("status").asInt() == status) {
                    return m;
                }
            }
            throw new AssertionError("no message with status " + status);
        }

        /** Whether a message with this status arrives within the time. */
        boolean receives(int status, long millis) throws InterruptedException {
            long end = System.currentTimeMillis() + millis;
            // The remaining time shrinks on each pass; once it reaches zero or less, poll returns
            // only what is already queued.
            for (JsonNode m; (m = received.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; ) {
                if (m.get("status").asInt() == status) {
                    return true;
                }
            }
            return false;
        }

        void send(int status, Object data) throws Exception {
            socket.sendText(MAPPER.writeValueAsString(Map.of("status", status, "data", data)), true).join();
        }

        void close() {
            // Sends a normal-closure frame, code 1000, and waits until it has been sent.
            socket.sendClose(WebSocket.NORMAL_CLOSURE, "").join();
        }
    }
}
