// 替身：壳的服务端（这里拿不到）。JDK 的 com.sun.net.httpserver，只听 127.0.0.1，端口启动时挑。
// 做真实的事，不给写死的答案：按版本和壳 API 回答检查更新、提供下载（代码包可按 CHC1 加密）、
// 短信验证码（印在输出上，代替短信网关）和手机号登录（每个账号最多两台设备）、套餐与订单、
// 会员授权、代码授权（用请求里的设备公钥 RSA-OAEP 包装内容密钥）、收日志。
// 授权与计费一律不放行：没有会员，试用和兑换码都拒，订单永远待付款。
// 只有测试里的代码可以把订单改成已付（Order.status = "paid"），那个账号随之成为会员。
package com.sydaria.codeshell.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ServerStandIn {

    /** 一次发布。 */
    public static final class Release {
        final String channel;
        final long versionCode;
        final String versionName;
        final int minShellApi;
        final String changelog;
        final boolean membersOnly;
        final byte[] served;       // 下载到的字节：明文，或 CHC1 密文
        final byte[] contentKey;   // 加密发布的内容密钥；明文发布为 null

        Release(String channel, long versionCode, String versionName, int minShellApi, String changelog,
                boolean membersOnly, byte[] served, byte[] contentKey) {
            this.channel = channel;
            this.versionCode = versionCode;
            this.versionName = versionName;
            this.minShellApi = minShellApi;
            this.changelog = changelog;
            this.membersOnly = membersOnly;
            this.served = served;
            this.contentKey = contentKey;
        }

        String path() {
            return "/files/" + channel + "/" + versionCode;
        }
    }

    /** 订单；status 只有测试代码会改成 "paid"。 */
    public static final class Order {
        public final String id;
        public final String phone;
        public final JSONObject plan;
        public final long created = System.currentTimeMillis() / 1000;
        public volatile String status = "pending";

        Order(String id, String phone, JSONObject plan) {
            this.id = id;
            this.phone = phone;
            this.plan = plan;
        }
    }

    private final HttpServer http;
    private final List<Release> releases = new ArrayList<>();
    public final Map<String, Order> orders = new LinkedHashMap<>();
    public final Map<String, byte[]> logs = new LinkedHashMap<>();
    /** 短信网关替身的发件箱：手机号 → 最近一次的验证码。 */
    public final Map<String, String> smsCodes = new HashMap<>();
    private final Map<String, String> sessions = new HashMap<>();          // token → 手机号
    private final Map<String, List<Long>> accountDevices = new HashMap<>(); // 手机号 → 设备号
    private final Map<String, Long> deviceIds = new HashMap<>();           // 设备公钥 → 设备号
    private final Map<Long, String[]> deviceNames = new HashMap<>();       // 设备号 → 品牌、型号
    private final AtomicLong ids = new AtomicLong(100);
    private final SecureRandom random = new SecureRandom();

    public ServerStandIn() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** 发布一版；{@code encrypt} 时按 CHC1 加密，内容密钥由这里新生成。 */
    public synchronized void publish(String channel, long versionCode, String versionName, int minShellApi,
                                     String changelog, boolean membersOnly, File file, boolean encrypt) throws Exception {
        byte[] plain = Files.readAllBytes(file.toPath());
        byte[] key = null;
        if (encrypt) {
            key = new byte[32];
            random.nextBytes(key);
        }
        releases.add(new Release(channel, versionCode, versionName, minShellApi, changelog, membersOnly,
            encrypt ? encrypt(key, plain) : plain, key));
    }

    // ---------------------------------------------------------------- 路由

    private void handle(HttpExchange ex) throws IOException {
        try {
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            byte[] raw = ex.getRequestBody().readAllBytes();
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/files/")) {
                download(ex, path);
                return;
            }
            // 日志的正文是原样的字节，别的请求是 JSON
            JSONObject in = raw.length == 0 || path.equals("/log")
                ? new JSONObject() : new JSONObject(new String(raw, StandardCharsets.UTF_8));
            JSONObject out;
            synchronized (this) {
                out = route(ex, path, q, in, raw);
            }
            send(ex, 200, out);
        } catch (Refusal r) {
            fail(ex, r.status, r.code, r.getMessage(), r.data);
        } catch (Exception e) {
            fail(ex, 500, "SERVER_ERROR", String.valueOf(e), null);
        }
    }

    private JSONObject route(HttpExchange ex, String path, Map<String, String> q, JSONObject in, byte[] raw)
            throws Exception {
        String phone = sessions.get(bearer(ex));
        switch (path) {
            case "/ota/check":
                return check(q.get("channel"), Long.parseLong(q.get("version")),
                    Integer.parseInt(q.get("shell_api")), member(phone));
            case "/entitled":
                return new JSONObject().put("entitled", member(phone));
            case "/license": {
                JSONObject payload = new JSONObject().put("tier", "none");
                for (Order o : orders.values()) {
                    if (o.phone.equals(phone) && "paid".equals(o.status)) {
                        int days = o.plan.optInt("duration_days");
                        long end = o.created + (days > 0 ? days : 100 * 365L) * 86400;
                        payload.put("tier", "member").put("entitlement_end",
                            Math.max(end, payload.optLong("entitlement_end")));
                    }
                }
                return new JSONObject().put("payload", payload);
            }
            case "/plans":
                return new JSONObject().put("plans", PLANS);
            case "/order":
                if ("POST".equals(ex.getRequestMethod())) {
                    needLogin(phone);
                    JSONObject plan = plan(in.optString("plan"));
                    Order o = new Order("O" + ids.incrementAndGet(), phone, plan);
                    orders.put(o.id, o);
                    long price = plan.optLong("promo_price_fen", plan.optLong("price_fen"));
                    return new JSONObject().put("order_id", o.id).put("status", o.status)
                        .put("pay_url", url() + "/pay/" + in.optString("method") + "/" + o.id)
                        .put("plan_name", plan.optString("name")).put("amount_fen", price);
                } else {
                    String who = needLogin(phone);
                    Order o = orders.get(q.get("id"));
                    if (o == null || !o.phone.equals(who)) {
                        throw new Refusal(404, "ORDER_NOT_FOUND", "没有这张订单");
                    }
                    return new JSONObject().put("order_id", o.id).put("status", o.status);
                }
            case "/trial":
                needLogin(phone);
                throw new Refusal(403, "TRIAL_REFUSED", "免费试用暂时领不了");
            case "/redeem":
                needLogin(phone);
                throw new Refusal(403, "REDEEM_REFUSED", "兑换码无效");
            case "/sms": {
                String to = in.optString("phone");
                if (!to.matches("1\\d{10}")) throw new Refusal(400, "BAD_PHONE", "手机号不对");
                String code = String.format("%06d", random.nextInt(1_000_000));
                smsCodes.put(to, code);
                System.out.println("[短信替身] 发给 " + to + " 的验证码：" + code);
                return new JSONObject().put("resend_after_s", 60);
            }
            case "/login":
                return login(ex, in);
            case "/code/grant":
                return grant(in, member(needLogin(phone)));
            case "/log": {
                String id = "L" + ids.incrementAndGet();
                logs.put(id, raw);
                return new JSONObject().put("id", id);
            }
            default:
                throw new Refusal(404, "NOT_FOUND", "没有这个接口");
        }
    }

    private JSONObject check(String channel, long version, int shellApi, boolean member) throws Exception {
        Release newest = null;
        Release matching = null;
        for (Release r : releases) {
            if (!r.channel.equals(channel) || r.versionCode <= version) continue;
            if (newest == null || r.versionCode > newest.versionCode) newest = r;
            if (r.minShellApi == shellApi && (matching == null || r.versionCode > matching.versionCode)) matching = r;
        }
        if (newest == null) return new JSONObject().put("update_available", false);
        Release r = matching != null ? matching : newest;
        JSONObject out = new JSONObject().put("update_available", true)
            .put("version_code", r.versionCode).put("version_name", r.versionName)
            .put("min_shell_api", r.minShellApi).put("changelog", r.changelog)
            .put("member_required", r.membersOnly && !member)
            .put("download_path", r.path()).put("sha256", hex(sha256(r.served)));
        if (newest.minShellApi > shellApi) out.put("shell_upgrade_api", newest.minShellApi);
        return out;
    }

    private JSONObject login(HttpExchange ex, JSONObject in) throws Exception {
        String phone = in.optString("phone");
        String code = smsCodes.get(phone);
        if (code == null || !code.equals(in.optString("code"))) {
            throw new Refusal(400, "BAD_CODE", "验证码不对");
        }
        long device = device(ex);
        List<Long> devices = accountDevices.computeIfAbsent(phone, p -> new ArrayList<>());
        if (!devices.contains(device)) {
            devices.remove(Long.valueOf(in.optLong("sign_out_device")));
            if (devices.size() >= 2) {
                JSONArray list = new JSONArray();
                for (long id : devices) {
                    String[] name = deviceNames.get(id);
                    list.put(new JSONObject().put("id", id).put("brand", name[0]).put("model", name[1]));
                }
                throw new Refusal(409, "DEVICE_LIMIT_REACHED", "这个账号登录的车机已满两台",
                    new JSONObject().put("devices", list));
            }
            devices.add(device);
        }
        smsCodes.remove(phone);
        String token = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
        sessions.put(token, phone);
        return new JSONObject().put("token", token).put("phone", phone);
    }

    private JSONObject grant(JSONObject in, boolean member) throws Exception {
        if (!member) throw new Refusal(403, "MEMBERSHIP_REQUIRED", "需要有效会员");
        for (Release r : releases) {
            if (r.channel.equals(in.optString("channel")) && r.versionCode == in.optLong("version_code")
                    && r.contentKey != null) {
                Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
                rsa.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.getMimeDecoder().decode(in.optString("public_key")))));
                long download = ids.incrementAndGet();
                return new JSONObject().put("version_code", r.versionCode).put("sha256", hex(sha256(r.served)))
                    .put("wrapped_key", Base64.getEncoder().encodeToString(rsa.doFinal(r.contentKey)))
                    .put("watermark", "download:" + download).put("download_id", download);
            }
        }
        throw new Refusal(404, "NOT_FOUND", "没有这一版");
    }

    private void download(HttpExchange ex, String path) throws IOException {
        Release found = null;
        synchronized (this) {
            for (Release r : releases) if (r.path().equals(path)) found = r;
            if (found != null && found.membersOnly && !member(sessions.get(bearer(ex)))) {
                fail(ex, 403, "MEMBERSHIP_REQUIRED", "需要有效会员", null);
                return;
            }
        }
        if (found == null) {
            fail(ex, 404, "NOT_FOUND", "没有这个文件", null);
            return;
        }
        ex.sendResponseHeaders(200, found.served.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(found.served);
        }
    }

    // ---------------------------------------------------------------- 账号

    private boolean member(String phone) {
        for (Order o : orders.values()) {
            if (o.phone.equals(phone) && "paid".equals(o.status)) return true;
        }
        return false;
    }

    private static String needLogin(String phone) throws Refusal {
        if (phone == null) throw new Refusal(401, "LOGIN_REQUIRED", "请先登录");
        return phone;
    }

    private long device(HttpExchange ex) {
        String key = ex.getRequestHeaders().getFirst("X-Device-Key");
        return deviceIds.computeIfAbsent(key, k -> {
            long id = ids.incrementAndGet();
            deviceNames.put(id, new String[] {decode(ex.getRequestHeaders().getFirst("X-Device-Brand")),
                decode(ex.getRequestHeaders().getFirst("X-Device-Model"))});
            return id;
        });
    }

    private static final JSONArray PLANS = new JSONArray()
        .put(new JSONObject(Map.of("code", "trial", "name", "免费试用", "free", true, "claimable", true,
            "duration_days", 7)))
        .put(new JSONObject(Map.of("code", "month", "name", "月卡", "price_fen", 1500, "duration_days", 30)))
        .put(new JSONObject(Map.of("code", "year", "name", "年卡", "price_fen", 12800, "promo_price_fen", 9900,
            "promo_name", "限时", "duration_days", 365)))
        .put(new JSONObject(Map.of("code", "forever", "name", "永久", "price_fen", 29900)));

    private static JSONObject plan(String code) throws Refusal {
        for (int i = 0; i < PLANS.length(); i++) {
            JSONObject p = PLANS.optJSONObject(i);
            if (p.optString("code").equals(code) && !p.optBoolean("free")) return p;
        }
        throw new Refusal(404, "PLAN_NOT_FOUND", "没有这个套餐");
    }

    // ---------------------------------------------------------------- CHC1

    /** CodeCrypto.decrypt 的逆运算：同样的头、1MB 分块、逐块 nonce 与 AAD。 */
    public static byte[] encrypt(byte[] key, byte[] plain) throws Exception {
        int chunk = 1 << 20;
        ByteBuffer header = ByteBuffer.allocate(28).put("CHC1".getBytes(StandardCharsets.US_ASCII)).putInt(chunk);
        byte[] nonce = new byte[12];
        new SecureRandom().nextBytes(nonce);
        byte[] h = header.put(nonce).putLong(plain.length).array();
        long chunks = plain.length == 0 ? 1 : (plain.length + chunk - 1) / chunk;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(h);
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        for (long i = 0; i < chunks; i++) {
            byte[] n = nonce.clone();
            ByteBuffer.wrap(n, 4, 8).putLong(ByteBuffer.wrap(nonce, 4, 8).getLong() ^ i);
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, n));
            c.updateAAD(ByteBuffer.allocate(37).put(h).putLong(i).put((byte) (i == chunks - 1 ? 1 : 0)).array());
            int from = (int) (i * chunk);
            out.write(c.doFinal(plain, from, Math.min(chunk, plain.length - from)));
        }
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- HTTP

    private static String bearer(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        return auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : "";
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) out.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
        }
        return out;
    }

    private static String decode(String s) {
        return s == null ? "" : URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange ex, int status, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void fail(HttpExchange ex, int status, String code, String message, JSONObject data)
            throws IOException {
        Map<String, Object> error = new HashMap<>(Map.of("code", code, "message", message));
        if (data != null) error.put("data", data);
        send(ex, status, new JSONObject(error));
    }

    private static byte[] sha256(byte[] data) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(data);
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }

    /** 服务端的拒绝：HTTP 状态、code、message，和可选的 data。 */
    private static final class Refusal extends Exception {
        final int status;
        final String code;
        final JSONObject data;

        Refusal(int status, String code, String message) {
            this(status, code, message, null);
        }

        Refusal(int status, String code, String message, JSONObject data) {
            super(message);
            this.status = status;
            this.code = code;
            this.data = data;
        }
    }
}
