/*
 * Stand-in for RabbitMQ's delayed-message exchange plugin, which the broker on this machine lacks.
 * An AMQP 0-9-1 proxy between the program and the real broker:
 *     java stubs/DelayedMessageProxy.java <listen-port> <broker-host> <broker-port>
 * It passes every frame through, except that an exchange declared with type "x-delayed-message" is
 * declared with the type named in its x-delayed-type argument, and a publish whose headers carry
 * x-delay (its method, header and body frames, kept together) is held that many milliseconds before
 * it is passed on. Held publishes live in this process only.
 */
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class DelayedMessageProxy {

    private static final int METHOD = 1, HEADER = 2, BODY = 3;
    private static final int EXCHANGE_DECLARE = 40 << 16 | 10, BASIC_PUBLISH = 60 << 16 | 40;
    private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor();

    /** A publish being collected on one channel. */
    private static class Publish {
        final ByteArrayOutputStream frames = new ByteArrayOutputStream();
        long remaining;
        long delay;
    }

    public static void main(String[] args) throws IOException {
        try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress())) {
            while (true) {
                Socket client = server.accept();
                Socket broker = new Socket(args[1], Integer.parseInt(args[2]));
                new Thread(() -> brokerToClient(broker, client)).start();
                new Thread(() -> clientToBroker(client, broker)).start();
            }
        }
    }

    private static void brokerToClient(Socket broker, Socket client) {
        try {
            broker.getInputStream().transferTo(client.getOutputStream());
        } catch (IOException ignored) {
        }
        close(broker, client);
    }

    private static void clientToBroker(Socket client, Socket broker) {
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(client.getInputStream()));
            OutputStream out = broker.getOutputStream();
            byte[] protocolHeader = new byte[8];
            in.readFully(protocolHeader);
            write(out, protocolHeader);
            Map<Integer, Publish> publishes = new HashMap<>();
            while (true) {
                int type = in.readUnsignedByte();
                int channel = in.readUnsignedShort();
                byte[] payload = new byte[in.readInt()];
                in.readFully(payload);
                in.readUnsignedByte();
                int method = type == METHOD ? ByteBuffer.wrap(payload).getInt() : 0;
                Publish publish = publishes.get(channel);
                if (method == BASIC_PUBLISH) {
                    publish = new Publish();
                    publish.frames.write(frame(type, channel, payload));
                    publishes.put(channel, publish);
                } else if (publish != null && (type == HEADER || type == BODY)) {
                    publish.frames.write(frame(type, channel, payload));
                    if (type == HEADER) {
                        readContentHeader(payload, publish);
                    } else {
                        publish.remaining -= payload.length;
                    }
                    if (publish.remaining == 0) {
                        publishes.remove(channel);
                        byte[] frames = publish.frames.toByteArray();
                        // Any publish with a positive x-delay is held here, whichever exchange it
                        // is sent to. The plugin delays only publishes to an exchange of type
                        // x-delayed-message; on any other exchange type the header is an ordinary
                        // header and the message is routed at once.
                        if (publish.delay > 0) {
                            TIMER.schedule(() -> write(out, frames), publish.delay, TimeUnit.MILLISECONDS);
                        } else {
                            write(out, frames);
                        }
                    }
                } else {
                    write(out, frame(type, channel, method == EXCHANGE_DECLARE ? declareDelayedType(payload) : payload));
                }
            }
        } catch (IOException ignored) {
        }
        close(client, broker);
    }

    /** Body size and x-delay header of a Basic content header. */
    private static void readContentHeader(byte[] payload, Publish publish) {
        ByteBuffer b = ByteBuffer.wrap(payload);
        b.position(4);
        publish.remaining = b.getLong();
        int flags = b.getShort() & 0xFFFF;
        if ((flags & 0x8000) != 0) {
            shortString(b);
        }
        if ((flags & 0x4000) != 0) {
            shortString(b);
        }
        Object delay = (flags & 0x2000) != 0 ? table(b).get("x-delay") : null;
        publish.delay = delay == null ? 0 : Long.parseLong(delay.toString().trim());
    }

    /** Exchange.Declare with type x-delayed-message becomes a declare of its x-delayed-type. */
    private static byte[] declareDelayedType(byte[] payload) {
        ByteBuffer b = ByteBuffer.wrap(payload);
        b.position(6);
        shortString(b);
        int typeStart = b.position();
        // The broker records the exchange under the type named in x-delayed-type, such as direct,
        // so the broker reports that type for it rather than x-delayed-message, which is what the
        // plugin reports.
        if (!"x-delayed-message".equals(shortString(b))) {
            return payload;
        }
        int typeEnd = b.position();
        b.get();
        byte[] type = ((String) table(b).get("x-delayed-type")).getBytes(StandardCharsets.UTF_8);
        ByteBuffer rewritten = ByteBuffer.allocate(payload.length - (typeEnd - typeStart) + 1 + type.length);
        rewritten.put(payload, 0, typeStart).put((byte) type.length).put(type).put(payload, typeEnd, payload.length - typeEnd);
        return rewritten.array();
    }

    private static String shortString(ByteBuffer b) {
        byte[] s = new byte[b.get() & 0xFF];
        b.get(s);
        return new String(s, StandardCharsets.UTF_8);
    }

    private static Map<String, Object> table(ByteBuffer b) {
        Map<String, Object> table = new HashMap<>();
        int end = b.getInt() + b.position();
        while (b.position() < end) {
            table.put(shortString(b), value(b));
        }
        return table;
    }

    /** A field value: numbers as Long, strings as String; arrays, tables and byte arrays are skipped as text. */
    private static Object value(ByteBuffer b) {
        switch (b.get()) {
            case 't': case 'b': case 'B':
                return (long) b.get();
            case 's': case 'u':
                return (long) b.getShort();
            case 'I': case 'i':
                return (long) b.getInt();
            case 'l': case 'T':
                return b.getLong();
            case 'f':
                return (long) b.getFloat();
            case 'd':
                return (long) b.getDouble();
            case 'D':
                b.get();
                return (long) b.getInt();
            case 'V':
                return null;
            default:
                byte[] s = new byte[b.getInt()];
                b.get(s);
                return new String(s, StandardCharsets.UTF_8);
        }
    }

    private static byte[] frame(int type, int channel, byte[] payload) {
        return ByteBuffer.allocate(payload.length + 8).put((byte) type).putShort((short) channel)
                .putInt(payload.length).put(payload).put((byte) 0xCE).array();
    }

    private static void write(OutputStream out, byte[] bytes) {
        synchronized (out) {
            try {
                out.write(bytes);
                out.flush();
            } catch (IOException ignored) {
            }
        }
    }

    private static void close(Socket a, Socket b) {
        try {
            a.close();
            b.close();
        } catch (IOException ignored) {
        }
    }
}
