package standin;

import static java.nio.charset.StandardCharsets.UTF_8;

import android.content.Context;
import android.util.Base64;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the long-connection server (TCP) that app.conn / conn.core talk to, which is not
 * served. Frames as InkeProtocolEncoder/Decoder write them; handshake 0x4013 read with this
 * stand-in's own RSA key pair (made at start) and answered with a fresh RC4 session key; login
 * 0x4003 (gid), heartbeat 0x4002, subscribe/unsubscribe/resubscribe 0x4C04, push 0x4005 with and
 * without ACK (0x4011 answered by 0x4012), history sync 0x4020, logout 0x4004, and any other
 * command answered on its seq as a business send. Bodies are RC4'd with the session key except
 * 0x4003, 0x4C04, 0x4020 upstream and 0x4003, 0x4C04 downstream, as the client's codecs do.
 */
public class TcpStandIn {
    public static final int DEFAULT_PORT = 18481;
    public static final int PUBLIC_ID = 2;
    static final int HANDSHAKE = 0x4013, HEARTBEAT = 0x4002, LOGIN = 0x4003, LOGOUT = 0x4004, PUSH = 0x4005,
            PUSH_ACK = 0x4011, PUSH_ACK_REPLY = 0x4012, SUBSCRIBE = 0x4C04, SYNC = 0x4020;

    private final KeyPair keys;
    private final Set<String> sessionKeys = ConcurrentHashMap.newKeySet();
    private final List<Client> clients = new CopyOnWriteArrayList<>();
    private final List<Frame> received = new CopyOnWriteArrayList<>();
    private final List<Frame> pushed = new CopyOnWriteArrayList<>();
    private final List<String> acked = new CopyOnWriteArrayList<>();
    /** Largest msg-id sent or reported by a client as "max-id", so a new id is never taken as a repeat. */
    private final AtomicLong lastMsgId = new AtomicLong();
    private final SecureRandom random = new SecureRandom();
    private volatile ServerSocket server;
    volatile int port = DEFAULT_PORT;

    public TcpStandIn() throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        keys = generator.generateKeyPair();
    }

    public void start() throws IOException {
        start(DEFAULT_PORT);
    }

    public void start(int port) throws IOException {
        this.port = port;
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress("127.0.0.1", port));
        daemon("tcp-standin", () -> {
            try {
                while (true) {
                    Socket socket = server.accept();
                    daemon("tcp-standin-" + socket.getPort(), () -> serve(socket));
                }
            } catch (IOException closed) {
                // stop() closed the server socket
            }
        });
    }

    public void stop() throws IOException {
        if (server != null) {
            server.close();
        }
        drop();
    }

    /** Closes every client connection; the server keeps accepting new ones. */
    public void drop() {
        clients.forEach(Client::close);
    }

    /** Every frame received; text is the body as read (decrypted; decoded to JSON for 0x4013 and 0x4C04). */
    public List<Frame> received() {
        return received;
    }

    /** Task ids the clients acknowledged (0x4011) for pushes sent with needAck. */
    public List<String> acked() {
        return acked;
    }

    /**
     * Pushes one JSON (an object or {"bus_buf":obj|[obj..]}) as 0x4005 to every logged-in client;
     * with needAck the frame has basic=1 and its items marked "needack" wait for the client's ACK.
     * It is kept for the HTTP backup and the history sync. Returns the number of clients reached.
     */
    public int push(String json, boolean needAck) throws IOException {
        Frame plain = new Frame(PUSH, 0, 0, json.getBytes(UTF_8));
        plain.header = "{\"msg-id\":" + lastMsgId.incrementAndGet() + "}";
        pushed.add(plain);
        List<String> taskIds = new ArrayList<>();
        for (JsonObject item : items(json)) {
            if (needAck && item.has("needack") && item.get("needack").getAsBoolean() && item.has("taskid")) {
                taskIds.add(item.get("taskid").getAsString());
            }
        }
        int reached = 0;
        for (Client c : clients) {
            if (c.uid != null) {
                c.pending.addAll(taskIds);
                Frame f = new Frame(PUSH, 0, c.session, c.seal(plain.body));
                f.basic = needAck ? 1 : 0;
                f.header = plain.header;
                c.send(f);
                reached++;
            }
        }
        return reached;
    }

    /** The pushed frames (plain bodies, basic 0) with a msg-id above maxId, back to back, for the HTTP backup. */
    byte[] pushedAfter(long maxId) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Frame f : pushed) {
            if (json(f.header).get("msg-id").getAsLong() > maxId) {
                byte[] frame = f.toBytes();
                out.write(frame, 0, frame.length);
            }
        }
        return out.toByteArray();
    }

    /**
     * Writes this stand-in's public key into the app's "RSA-PREF" preferences as RsaKeyStore reads
     * them: PUBLIC_KEY = Base64 (DEFAULT) of the X.509 key with letters shifted +10 within their
     * case (RsaCipher.unshiftKey shifts them back), PUBLIC_ID = the id the handshake names.
     */
    public void writeRsaPref(Context context) {
        StringBuilder key = new StringBuilder();
        for (char ch : Base64.encodeToString(keys.getPublic().getEncoded(), Base64.DEFAULT).toCharArray()) {
            key.append(ch >= 'a' && ch <= 'z' ? (char) ('a' + (ch - 'a' + 10) % 26)
                    : ch >= 'A' && ch <= 'Z' ? (char) ('A' + (ch - 'A' + 10) % 26) : ch);
        }
        context.getSharedPreferences("RSA-PREF", Context.MODE_PRIVATE).edit()
                .putString("PUBLIC_KEY", key.toString()).putInt("PUBLIC_ID", PUBLIC_ID).commit();
    }

    private void serve(Socket socket) {
        Client c = new Client(socket);
        clients.add(c);
        try (DataInputStream in = new DataInputStream(socket.getInputStream())) {
            while (true) {
                answer(c, Frame.read(in));
            }
        } catch (IOException closed) {
            // client gone or dropped
        } finally {
            clients.remove(c);
            c.close();
        }
    }

    private void answer(Client c, Frame f) throws IOException {
        c.session = f.session;
        if (f.header != null && json(f.header).has("max-id")) {
            lastMsgId.accumulateAndGet(json(f.header).get("max-id").getAsLong(), Math::max);
        }
        if (f.cmd == HANDSHAKE) {
            handshake(c, f);
            return;
        }
        boolean plainUp = f.cmd == LOGIN || f.cmd == SUBSCRIBE || f.cmd == SYNC;
        f.text = f.cmd == SUBSCRIBE ? subscription(f.body).toString() : new String(plainUp ? f.body : c.seal(f.body), UTF_8);
        log(f);
        JsonObject reply = new JsonObject();
        switch (f.cmd) {
            case LOGIN:
                c.uid = json(f.text).get("uid").getAsLong();
                reply.addProperty("gid", "g" + c.uid);
                reply.addProperty("retcode", 0);
                c.send(f.reply(reply.toString().getBytes(UTF_8)));
                return;
            case LOGOUT:
                reply.addProperty("uid", c.uid);
                reply.addProperty("retcode", 0);
                c.uid = null;
                break;
            case HEARTBEAT:
                c.send(f.reply(new byte[0]));
                return;
            case SUBSCRIBE:
                c.send(f.reply(f.text.getBytes(UTF_8)));
                return;
            case SYNC:
                JsonArray history = new JsonArray();
                pushed.forEach(p -> items(new String(p.body, UTF_8)).forEach(history::add));
                reply.add("liveid", json(f.header).get("liveid"));
                reply.add("bus_buf", history);
                break;
            case PUSH_ACK:
                JsonArray released = new JsonArray();
                for (JsonObject item : items(f.text)) {
                    if (c.pending.remove(item.get("taskid").getAsString())) {
                        acked.add(item.get("taskid").getAsString());
                        released.add(item);
                    }
                }
                reply.add("bus_buf", released);
                c.send(new Frame(PUSH_ACK_REPLY, f.seq, f.session, c.seal(reply.toString().getBytes(UTF_8))));
                return;
            default:
                // a business send: answered on its cmd and seq with what it carried
                reply.add("uid", json(f.text).get("uid"));
                reply.add("bus_buf", json(f.text).get("bus_buf"));
        }
        c.send(f.reply(c.seal(reply.toString().getBytes(UTF_8))));
    }

    /**
     * Body: u16 1 | u8 public_id | RSA[u16 n sign | u16 n nonce]. On a new connection the client
     * still RC4s it with the session key it got before, so each key issued is tried as well.
     * Answer: RC4(nonce, {"key": new session key}); rescode 1 when the body can't be read.
     */
    private void handshake(Client c, Frame f) throws IOException {
        List<String> tries = new ArrayList<>(sessionKeys);
        tries.add(0, null);
        for (String key : tries) {
            byte[] body = key == null ? f.body : rc4(f.body, key);
            DataInputStream secret;
            try {
                if (body.length < 4 || body[0] != 0 || body[1] != 1 || (body[2] & 0xff) != PUBLIC_ID) {
                    continue;
                }
                Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                rsa.init(Cipher.DECRYPT_MODE, keys.getPrivate());
                secret = new DataInputStream(new ByteArrayInputStream(rsa.doFinal(Arrays.copyOfRange(body, 3, body.length))));
            } catch (GeneralSecurityException notThisKey) {
                continue;
            }
            JsonObject read = new JsonObject();
            read.addProperty("public_id", PUBLIC_ID);
            read.addProperty("sign", string(secret));
            read.addProperty("nonce", string(secret));
            f.text = read.toString();
            log(f);
            StringBuilder sessionKey = new StringBuilder();
            while (sessionKey.length() < 16) {
                sessionKey.append((char) ('a' + random.nextInt(26)));
            }
            c.key = sessionKey.toString();
            sessionKeys.add(c.key);
            JsonObject reply = new JsonObject();
            reply.addProperty("key", c.key);
            c.send(f.reply(rc4(reply.toString().getBytes(UTF_8), read.get("nonce").getAsString())));
            return;
        }
        log(f);
        Frame refused = f.reply(new byte[0]);
        refused.rescode = 1;
        c.send(refused);
    }

    private void log(Frame f) {
        received.add(f);
        System.out.println("tcp-standin <- " + f);
    }

    /** 0x4C04 body: u16 action | u16 n domain | u16 n group | u16 n topic | u16 n liveid. */
    static JsonObject subscription(byte[] body) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
        JsonObject sub = new JsonObject();
        sub.addProperty("action", in.readUnsignedShort());
        for (String name : new String[]{"domain", "group", "topic", "liveid"}) {
            sub.addProperty(name, string(in));
        }
        return sub;
    }

    private static String string(DataInputStream in) throws IOException {
        byte[] bytes = new byte[in.readUnsignedShort()];
        in.readFully(bytes);
        return new String(bytes, UTF_8);
    }

    static JsonObject json(String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }

    /** The objects of a bus_buf array or object, else the JSON object itself (as ConnUtils.parseJson). */
    static List<JsonObject> items(String text) {
        JsonElement bus = json(text).get("bus_buf");
        List<JsonObject> items = new ArrayList<>();
        if (bus != null && bus.isJsonArray()) {
            bus.getAsJsonArray().forEach(e -> items.add(e.getAsJsonObject()));
        } else {
            items.add(bus != null && bus.isJsonObject() ? bus.getAsJsonObject() : json(text));
        }
        return items;
    }

    /** Standard RC4, restarted for every body, keyed by the key string's bytes (as Rc4Cipher). */
    static byte[] rc4(byte[] data, String key) {
        try {
            Cipher cipher = Cipher.getInstance("ARCFOUR");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(UTF_8), "ARCFOUR"));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void daemon(String name, Runnable task) {
        Thread thread = new Thread(task, name);
        thread.setDaemon(true);
        thread.start();
    }

    /** One connection: its RC4 session key, logged-in uid and pushes awaiting ACK. */
    private static class Client {
        final Socket socket;
        final Set<String> pending = ConcurrentHashMap.newKeySet();
        volatile String key;
        volatile Long uid;
        volatile int session;

        Client(Socket socket) {
            this.socket = socket;
        }

        /** RC4 with the session key (symmetric: seals and opens); identity before a handshake. */
        byte[] seal(byte[] body) {
            return key == null || body.length == 0 ? body : rc4(body, key);
        }

        synchronized void send(Frame f) throws IOException {
            socket.getOutputStream().write(f.toBytes());
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * u8 mark | u16 version | u8 basic | u16 cmd | u16 seq | u32 uid | u32 session | u16 rescode |
     * u16 bodyLen | body, then u32 headLen | JSON header when the mark has bit 7 (0x89, else 0x09).
     */
    public static class Frame {
        public final int cmd;
        public final int seq;
        public int basic;
        public int session;
        public int rescode;
        public byte[] body;
        /** The JSON header, null when there is none. */
        public String header;
        /** The body as the stand-in read it. */
        public String text = "";

        Frame(int cmd, int seq, int session, byte[] body) {
            this.cmd = cmd;
            this.seq = seq;
            this.session = session;
            this.body = body;
        }

        static Frame read(DataInputStream in) throws IOException {
            int mark = in.readUnsignedByte();
            in.readUnsignedShort();
            int basic = in.readUnsignedByte();
            int cmd = in.readUnsignedShort();
            int seq = in.readUnsignedShort();
            in.readInt();
            int session = in.readInt();
            int rescode = in.readUnsignedShort();
            Frame f = new Frame(cmd, seq, session, new byte[in.readUnsignedShort()]);
            in.readFully(f.body);
            f.basic = basic;
            f.rescode = rescode;
            if ((mark & 0x80) != 0) {
                byte[] header = new byte[in.readInt()];
                in.readFully(header);
                f.header = new String(header, UTF_8);
            }
            return f;
        }

        /** The answer to this frame: same cmd, seq and session, rescode 0, no header. */
        Frame reply(byte[] body) {
            return new Frame(cmd, seq, session, body);
        }

        byte[] toBytes() {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            try {
                out.writeByte(header == null ? 0x09 : 0x89);
                out.writeShort(3);
                out.writeByte(basic);
                out.writeShort(cmd);
                out.writeShort(seq);
                out.writeInt(0);
                out.writeInt(session);
                out.writeShort(rescode);
                out.writeShort(body.length);
                out.write(body);
                if (header != null) {
                    out.writeInt(header.getBytes(UTF_8).length);
                    out.write(header.getBytes(UTF_8));
                }
            } catch (IOException impossible) {
                throw new IllegalStateException(impossible);
            }
            return bytes.toByteArray();
        }

        @Override
        public String toString() {
            return String.format("0x%04X seq=%d rescode=%d basic=%d header=%s text=%s", cmd, seq, rescode, basic, header, text);
        }
    }
}
