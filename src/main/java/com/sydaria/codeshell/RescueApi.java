/*
 * Every request goes through open, which reads the device public key and builds a connection with
 * device headers and any saved bearer token. call then sends an optional JSON body and parses a
 * JSON object reply, while download streams the reply to a file. Failures become ApiException:
 * status 0 when no HTTP reply came, -1 for device key errors, and otherwise the HTTP status with
 * the server's code, message and data. The session token lives in a private SharedPreferences
 * file, so it is shared by every instance.
 */
package com.sydaria.codeshell;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 壳和服务端之间的客户端：检查更新、会员、登录、下载、日志与代码授权。
 * 服务端地址取系统属性 {@link #PROP_SERVER}；每个请求都带上本机的设备公钥。
 */
public final class RescueApi {

    /** 服务端地址，例如 {@code http://127.0.0.1:8080}。 */
    public static final String PROP_SERVER = "carhome.server";

    private final Context context;
    private final SharedPreferences prefs;

    public RescueApi(Context context) {
        // Holding the application context keeps a long-lived client from retaining an Activity.
        this.context = context.getApplicationContext();
        this.prefs = this.context.getSharedPreferences("rescue_api", Context.MODE_PRIVATE);
    }

    /** 本应用整包更新的通道。 */
    public String channel() {
        return CodeShell.otaChannel(context.getPackageName());
    }

    /** 本应用热更新代码的通道。 */
    public String codeChannel() {
        return CodeShell.codeChannel(channel());
    }

    /** 装着的安装包版本号。 */
    public long installedVersion() {
        return CodeShell.factoryVersion(context);
    }

    public JSONObject otaCheck(String channel, long version) throws ApiException {
        // The channel is URL-encoded, the version goes in as a plain number, and shellQuery
        // appends the shell's own parameters.
        return call("GET", "/ota/check?channel=" + Uri.encode(channel) + "&version=" + version
            + CodeShell.shellQuery(), null);
    }

    /** 当前账号能不能下载这个文件。 */
    public boolean entitled(String downloadPath) throws ApiException {
        // optBoolean gives false when the field is missing, so a reply without it counts as not
        // entitled.
        return call("GET", "/entitled?path=" + Uri.encode(downloadPath), null).optBoolean("entitled");
    }

    public JSONObject license() throws ApiException {
        return call("GET", "/license", null);
    }

    public JSONObject plans() throws ApiException {
        return call("GET", "/plans", null);
    }

    public JSONObject order(String id, boolean activation) throws ApiException {
        return call("GET", "/order?id=" + Uri.encode(id) + "&activation=" + activation, null);
    }

    public JSONObject createOrder(String plan, String method, boolean activation) throws ApiException {
        return call("POST", "/order", body("plan", plan, "method", method, "activation", activation));
    }

    public JSONObject claimTrial(String code, boolean activation) throws ApiException {
        return call("POST", "/trial", body("code", code, "activation", activation));
    }

    public JSONObject redeem(String code, boolean activation) throws ApiException {
        return call("POST", "/redeem", body("code", code, "activation", activation));
    }

    public JSONObject sendSms(String phone) throws ApiException {
        return call("POST", "/sms", body("phone", phone));
    }

    /** 手机号登录；{@code signOutDevice} 不为 0 时顺带退出那台设备。 */
    public JSONObject phoneLogin(String phone, String code, long signOutDevice) throws ApiException {
        return call("POST", "/login", body("phone", phone, "code", code, "sign_out_device", signOutDevice));
    }

    /** 记下登录拿到的会话，应用重启后仍然有效，直到 {@link #forgetSession}。 */
    public void useSession(JSONObject session, boolean activation) {
        // commit writes to disk before returning, so the token survives the process being killed
        // right after login.
        prefs.edit().putString("token", session.optString("token")).commit();
    }

    public void forgetSession() {
        prefs.edit().remove("token").commit();
    }

    /** 会话令牌；没登录时为 null。 */
    public String userToken() {
        return prefs.getString("token", null);
    }

    /** 下载进度回调。 */
    public interface Progress {
        void update(long done, long total);
    }

    /** 把 {@code path}（相对服务端地址，或完整网址）下载到 {@code target}。 */
    public void download(String path, File target, Progress progress) throws ApiException {
        // Any path starting with "http" (which includes https) is used as a full URL; every other
        // path is appended to the server address.
        HttpURLConnection http = open("GET", path.startsWith("http") ? path : server() + path);
        try {
            int status = http.getResponseCode();
            // failure reads the error body here, before the finally block disconnects.
            if (status >= 400) throw failure(status, http);
            // This is -1 when the server sends no length, and progress receives it unchanged.
            long total = http.getContentLengthLong();
            try (InputStream in = http.getInputStream(); OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[64 * 1024];
                long done = 0;
                // The loop stops at end of stream; progress is called once per buffer written.
                for (int read; (read = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, read);
                    done += read;
                    progress.update(done, total);
                }
            }
        } catch (IOException e) {
            // Any IOException, including one from writing the target file, is reported as a
            // status-0 NETWORK error.
            throw offline(e);
        } finally {
            http.disconnect();
        }
    }

    public JSONObject uploadLog(String name, String versionName, byte[] bytes) throws ApiException {
        return call("POST", "/log?name=" + Uri.encode(name) + "&version=" + Uri.encode(versionName), bytes);
    }

    /** 向服务端要这一版加密代码的授权（用设备公钥包装的内容密钥）。 */
    public JSONObject codeGrant(String channel, long versionCode, String devicePublicKey) throws ApiException {
        return call("POST", "/code/grant", body("channel", channel, "version_code", versionCode,
            "public_key", devicePublicKey));
    }

    // ---------------------------------------------------------------- HTTP

    private static String server() {
        // With the property unset, URLs are bare paths, which new URL rejects with
        // MalformedURLException; since that is an IOException, the caller gets an offline error.
        return System.getProperty(PROP_SERVER, "");
    }

    /**
     * Arguments alternate key and value, so the count must be even. For example, body("phone", p)
     * yields {"phone":p} as UTF-8 bytes.
     */
    private static byte[] body(Object... pairs) {
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i < pairs.length; i += 2) json.put((String) pairs[i], pairs[i + 1]);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return json.toString().getBytes(StandardCharsets.UTF_8);
    }

    private HttpURLConnection open(String method, String url) throws ApiException {
        String device;
        try {
            // The key is read before any connection is made, so a Keystore failure surfaces
            // without touching the network.
            device = CodeCrypto.devicePublicKey();
        } catch (GeneralSecurityException | IOException e) {
            if (KeystoreFull.is(e)) {
                KeystoreFull.mark(context);
                // Status -1 tells local key errors apart from network errors (0) and HTTP
                // statuses.
                throw new ApiException(-1, "KEYSTORE_FULL", KeystoreFull.MESSAGE);
            }
            throw new ApiException(-1, "DEVICE_KEY", "读不了车机密钥：" + e.getMessage());
        }
        try {
            HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
            http.setRequestMethod(method);
            http.setConnectTimeout(15_000);
            http.setReadTimeout(30_000);
            http.setRequestProperty("X-Device-Key", device);
            // Brand and model are URL-encoded so that non-ASCII values can travel in a header.
            http.setRequestProperty("X-Device-Brand", Uri.encode(Build.BRAND));
            http.setRequestProperty("X-Device-Model", Uri.encode(Build.MODEL));
            String token = userToken();
            if (token != null) http.setRequestProperty("Authorization", "Bearer " + token);
            return http;
        } catch (IOException e) {
            throw offline(e);
        }
    }

    private JSONObject call(String method, String path, byte[] body) throws ApiException {
        HttpURLConnection http = open(method, server() + path);
        try {
            if (body != null) {
                // Output must be enabled before getOutputStream. The body is written before
                // getResponseCode, which is what sends the request.
                http.setDoOutput(true);
                http.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = http.getOutputStream()) {
                    out.write(body);
                }
            }
            int status = http.getResponseCode();
            if (status >= 400) throw failure(status, http);
            // A success reply must be a JSON object; anything else raises JSONException, which is
            // reported as BAD_RESPONSE with status 500.
            return new JSONObject(read(http.getInputStream()));
        } catch (IOException e) {
            throw offline(e);
        } catch (JSONException e) {
            throw new ApiException(500, "BAD_RESPONSE", "服务器返回的内容看不懂");
        } finally {
            http.disconnect();
        }
    }

    /** 服务端的错误：带上它给的 code、message 和 data。 */
    private static ApiException failure(int status, HttpURLConnection http) {
        JSONObject error;
        try {
            // getErrorStream can return null; read then throws NullPointerException, which falls
            // into the empty-object branch below.
            error = new JSONObject(read(http.getErrorStream()));
        } catch (IOException | JSONException | NullPointerException e) {
            error = new JSONObject();
        }
        ApiException e = new ApiException(status, error.optString("code"),
            error.optString("message", "服务器出错（" + status + "）"));
        e.data = error.optJSONObject("data");
        return e;
    }

    private static ApiException offline(IOException e) {
        return new ApiException(0, "NETWORK", "连不上服务器：" + e.getMessage());
    }

    /**
     * Closes the stream it is given and decodes the whole body as UTF-8.
     */
    private static String read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = stream.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }

    /** 服务端的拒绝或错误；status 为 0 表示没拿到 HTTP 应答。 */
    public static final class ApiException extends Exception {
        public final int status;
        public final String code;
        /** 服务端附带的数据，没有时为 null。 */
        public JSONObject data;

        public ApiException(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }
}
