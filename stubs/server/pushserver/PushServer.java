// Replacement for the push server (the client's counterpart, which can't be had), built on okhttp's
// MockWebServer: app tokens, channel negotiation, online/offline, alias and tag over HTTP, and the long
// connection at /wss speaking the client's binary frames (4-byte header with the type, 4-byte random, UTF-8
// JSON). A test fixture, and a program of its own:
//   PushServer [port]   (app key local-app-key, secret local-app-secret; POST /admin/push?reg_id=…
//                        with a message JSON pushes it, POST /admin/kick?reg_id=… kicks the client off)
package pushserver;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ServerSocketFactory;

import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.internal.ws.RealWebSocket;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.ByteString;

public class PushServer extends Dispatcher {
    public static final int NO_VENDOR_CHANNEL = 8;
    private static final int HAND_SHAKE = 1;
    private static final int KICK_OFF = 2;
    private static final int MESSAGE = 3;

    /** A type-3 frame the client sent back. */
    public static final class Reply {
        public final int random;
        public final String message;

        Reply(int random, String message) {
            this.random = random;
            this.message = message;
        }
    }

    /** What a device put online with: its vendor token and channel. */
    public static final class Online {
        public final String thirdRegId;
        public final int channelNo;

        Online(String thirdRegId, int channelNo) {
            this.thirdRegId = thirdRegId;
            this.channelNo = channelNo;
        }
    }

    private final String appKey;
    private final String appSecret;
    private final MockWebServer server = new MockWebServer();
    private final Gson gson = new Gson();
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final Set<String> regIds = ConcurrentHashMap.newKeySet();
    private final Map<String, WebSocket> sockets = new ConcurrentHashMap<>();
    private final Map<String, Online> online = new ConcurrentHashMap<>();
    private final Map<String, String> aliases = new ConcurrentHashMap<>();
    private final Map<String, Set<String>> tags = new ConcurrentHashMap<>();
    private final List<Reply> replies = Collections.synchronizedList(new ArrayList<>());
    private final AtomicInteger nextId = new AtomicInteger(1);
    /** Vendor channels served for the app (1 Huawei, 2 Xiaomi, 3 vivo, 4 OPPO); none by default. */
    public final Set<Integer> servedChannels = ConcurrentHashMap.newKeySet();
    /** When set, /client/online answers a failure. */
    public volatile boolean refuseOnline;

    /** Connections kicked off whose client has not answered yet. */
    private final Set<WebSocket> kicked = ConcurrentHashMap.newKeySet();

    /** Every connection accepted, so a test can drop them as a failing network would. */
    private final Set<Socket> accepted = ConcurrentHashMap.newKeySet();

    public PushServer(String appKey, String appSecret) {
        this.appKey = appKey;
        this.appSecret = appSecret;
        server.setDispatcher(this);
        server.setServerSocketFactory(new ServerSocketFactory() {
            @Override
            public ServerSocket createServerSocket() throws IOException {
                return new ServerSocket() {
                    @Override
                    public Socket accept() throws IOException {
                        Socket socket = super.accept();
                        accepted.add(socket);
                        return socket;
                    }
                };
            }

            @Override
            public ServerSocket createServerSocket(int port) {
                throw new UnsupportedOperationException();
            }

            @Override
            public ServerSocket createServerSocket(int port, int backlog) {
                throw new UnsupportedOperationException();
            }

            @Override
            public ServerSocket createServerSocket(int port, int backlog, InetAddress address) {
                throw new UnsupportedOperationException();
            }
        });
    }

    /** Closes every connection at the TCP level, without a frame, as a network failure would. */
    public void dropConnections() throws IOException {
        for (Socket socket : accepted) {
            socket.close();
        }
        accepted.clear();
        sockets.clear();
    }

    public void start(int port) throws IOException {
        server.start(InetAddress.getByName("127.0.0.1"), port);
    }

    public void stop() throws IOException {
        server.shutdown();
    }

    public int port() {
        return server.getPort();
    }

    public String httpUrl() {
        return "http://127.0.0.1:" + server.getPort();
    }

    public String wsUrl() {
        return "ws://127.0.0.1:" + server.getPort() + "/wss";
    }

    public boolean knows(String regId) {
        return regIds.contains(regId);
    }

    public boolean connected(String regId) {
        return sockets.containsKey(regId);
    }

    public int connectedCount() {
        return sockets.size();
    }

    public Online onlineOf(String regId) {
        return online.get(regId);
    }

    public String aliasOf(String regId) {
        return aliases.get(regId);
    }

    public Set<String> tagsOf(String regId) {
        return tags.getOrDefault(regId, Collections.emptySet());
    }

    public List<Reply> replies() {
        synchronized (replies) {
            return new ArrayList<>(replies);
        }
    }

    /** Sends a type-3 frame with the message JSON to the client under regId; answers the frame's random. */
    public int push(String regId, String messageJson) {
        int random = Math.abs(UUID.randomUUID().hashCode() % 1_000_000_000);
        send(regId, MESSAGE, random, messageJson);
        return random;
    }

    /**
     * Sends the kick-off frame (type 2), then ends the server's side of the connection once the frame is out. The
     * socket itself closes when the connection's reader next wakes: on the client's answer to the kick-off.
     */
    public void kickOff(String regId, String reason) throws InterruptedException {
        kicked.add(sockets.get(regId));
        send(regId, KICK_OFF, 0, gson.toJson(Collections.singletonMap("reason", reason)));
        WebSocket socket = sockets.remove(regId);
        for (int i = 0; socket.queueSize() > 0 && i < 100; i++) {
            Thread.sleep(10);
        }
        ((RealWebSocket) socket).failWebSocket(new IOException("kicked off"), null);
    }

    private void send(String regId, int type, int random, String json) {
        WebSocket socket = sockets.get(regId);
        if (socket == null) {
            throw new IllegalStateException("no connection for " + regId);
        }
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        ByteBuffer frame = ByteBuffer.allocate(8 + body.length);
        frame.putInt((1 << 28) | (1 << 20) | type).putInt(random).put(body);
        socket.send(ByteString.of(frame.array()));
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        String path = url == null ? "" : url.encodedPath();
        if (path.equals("/wss")) {
            return new MockResponse().withWebSocketUpgrade(new Connection());
        }
        if (path.equals("/api/center/token/app")) {
            String secret = url.queryParameter("secret");
            String timestamp = url.queryParameter("timestamp");
            if (!appKey.equals(url.queryParameter("app_key")) || !secretMatches(secret, timestamp)) {
                return answer(1001, "app key or secret refused", null);
            }
            String token = UUID.randomUUID().toString();
            tokens.add(token);
            return answer(0, "ok", Collections.singletonMap("token", token));
        }
        if (path.startsWith("/admin/")) {
            String regId = url.queryParameter("reg_id");
            if (!sockets.containsKey(regId)) {
                return answer(1004, "no connection for " + regId, null);
            }
            if (path.equals("/admin/push")) {
                return answer(0, "ok", Collections.singletonMap("random", push(regId, request.getBody().readUtf8())));
            }
            try {
                kickOff(regId, "kicked off by the server");
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return answer(0, "ok", null);
        }
        if (!tokens.contains(request.getHeader("token"))) {
            return answer(401, "token missing or unknown", null);
        }
        JsonObject body = request.getBodySize() > 0
                ? gson.fromJson(request.getBody().readUtf8(), JsonObject.class) : new JsonObject();
        switch (path) {
            case "/api/center/client/negotiate": {
                int requested = body.get("channel_no").getAsInt();
                int channel = servedChannels.contains(requested) ? requested : NO_VENDOR_CHANNEL;
                return answer(0, "ok", Collections.singletonMap("channel_no", channel));
            }
            case "/api/center/client/online": {
                if (refuseOnline) {
                    return answer(1002, "online refused", null);
                }
                String regId = newRegId();
                online.put(regId, new Online(body.get("third_reg_id").getAsString(), body.get("channel_no").getAsInt()));
                return answer(0, "ok", Collections.singletonMap("reg_id", regId));
            }
            case "/api/center/client/offline":
                return forget(body.get("reg_id").getAsString());
            case "/api/center/client/offline2":
                if (!appKey.equals(body.get("app_key").getAsString())
                        || !secretMatches(body.get("secret").getAsString(), body.get("timestamp").getAsString())) {
                    return answer(1001, "app key or secret refused", null);
                }
                return forget(body.get("reg_id").getAsString());
            case "/api/center/client/device/alias": {
                String regId = body.get("reg_id").getAsString();
                if (!regIds.contains(regId)) {
                    return answer(1003, "unknown reg_id", null);
                }
                aliases.put(regId, body.get("alias").getAsString());
                return answer(0, "ok", null);
            }
            case "/api/center/client/device/tag": {
                Set<String> ids = new HashSet<>();
                body.getAsJsonArray("reg_ids").forEach(id -> ids.add(id.getAsString()));
                if (ids.isEmpty() || !regIds.containsAll(ids)) {
                    return answer(1003, "unknown reg_id", null);
                }
                for (String id : ids) {
                    tags.computeIfAbsent(id, key -> ConcurrentHashMap.newKeySet()).add(body.get("tag").getAsString());
                }
                return answer(0, "ok", null);
            }
            default:
                return new MockResponse().setResponseCode(404);
        }
    }

    private String newRegId() {
        String regId = "reg-" + nextId.getAndIncrement();
        regIds.add(regId);
        return regId;
    }

    private MockResponse forget(String regId) {
        if (!regIds.remove(regId)) {
            return answer(1003, "unknown reg_id", null);
        }
        online.remove(regId);
        WebSocket socket = sockets.remove(regId);
        if (socket != null) {
            socket.close(1000, "offline");
        }
        return answer(0, "ok", null);
    }

    private MockResponse answer(int code, String msg, Object data) {
        JsonObject json = new JsonObject();
        json.addProperty("code", code);
        json.addProperty("msg", msg);
        json.add("data", gson.toJsonTree(data));
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(gson.toJson(json));
    }

    /**
     * The client's secret is the hex AES/CBC ciphertext of the timestamp; the key is the lowercase hex MD5 of
     * the app secret taken as bytes, the IV its first 16 bytes. Checked by decrypting.
     */
    private boolean secretMatches(String secret, String timestamp) {
        if (secret == null || timestamp == null) {
            return false;
        }
        try {
            StringBuilder md5 = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(appSecret.getBytes(StandardCharsets.UTF_8))) {
                md5.append(String.format("%02x", b));
            }
            byte[] key = md5.toString().getBytes(StandardCharsets.UTF_8);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(key, 0, 16));
            byte[] plain = cipher.doFinal(ByteString.decodeHex(secret).toByteArray());
            return timestamp.equals(new String(plain, StandardCharsets.UTF_8));
        } catch (Exception e) {
            return false;
        }
    }

    /** One client's long connection: its first frame, the handshake, names it; then its type-3 replies are recorded. */
    private final class Connection extends WebSocketListener {
        private String regId;

        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {
            if (kicked.remove(webSocket)) {
                // Failed on its reader's thread, so the reader stops and the socket closes even when the answer came
                // before kickOff failed the connection.
                ((RealWebSocket) webSocket).failWebSocket(new IOException("kicked off"), null);
                return;
            }
            if (bytes.size() < 8) {
                return;
            }
            ByteBuffer frame = bytes.asByteBuffer();
            int type = frame.getInt() & 0xFFFFF;
            int random = frame.getInt();
            String json = bytes.substring(8).utf8();
            if (type == HAND_SHAKE && regId == null) {
                JsonObject handShake = gson.fromJson(json, JsonObject.class);
                boolean ok = handShake != null && handShake.has("app_key") && handShake.has("secret") && handShake.has("timestamp")
                        && appKey.equals(handShake.get("app_key").getAsString())
                        && secretMatches(handShake.get("secret").getAsString(), handShake.get("timestamp").getAsString());
                if (!ok) {
                    webSocket.close(1008, "handshake refused");
                    return;
                }
                regId = newRegId();
                sockets.put(regId, webSocket);
                send(regId, HAND_SHAKE, random, gson.toJson(Collections.singletonMap("reg_id", regId)));
            } else if (type == MESSAGE) {
                replies.add(new Reply(random, json));
            }
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            webSocket.close(1000, null);
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            if (regId != null) {
                sockets.remove(regId, webSocket);
            }
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            if (regId != null) {
                sockets.remove(regId, webSocket);
            }
        }
    }

    public static void main(String[] args) throws Exception {
        PushServer server = new PushServer("local-app-key", "local-app-secret");
        server.start(args.length > 0 ? Integer.parseInt(args[0]) : 6061);
        System.out.println("push server replacement at " + server.httpUrl() + " and " + server.wsUrl());
        Thread.sleep(Long.MAX_VALUE);
    }
}
