package com.sydaria.codeshell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.sydaria.codeshell.stubs.ServerStandIn;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** 救援界面上和服务端打交道的事：首页、检查更新、会员、登录、上传日志，以及出错的路径。 */
@RunWith(RobolectricTestRunner.class)
public class RescueScreenTest {

    /**
     * Replaced for each test. Tests read its orders, smsCodes and logs maps, and post sends raw
     * requests to its url().
     */
    private ServerStandIn server;
    private RescueApi api;

    @Before
    public void setUp() throws Exception {
        server = Host.start();
        api = new RescueApi(Host.app());
        // 装好一版桌面、启动跑上它，救援界面就是首页而不是首次使用
        Host.install(Host.DESKTOP_2);
        Host.startProcess();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void homeShowsVersionMembershipAndStatus() throws Exception {
        // Installed after the process already started on 2.0, so 3.0 shows as downloaded but not
        // yet in effect while 2.0 stays current.
        Host.install(Host.DESKTOP_3);
        RescueActivity activity = Host.open();
        Host.awaitText(activity, "未开通会员");
        String screen = Host.screen(activity);
        assertTrue(screen, screen.contains("当前 2.0"));
        // The screen text puts each label and its value on separate lines, hence the newline
        // inside the expected text.
        assertTrue(screen, screen.contains("已下载待生效\n3.0（3）"));
        assertTrue(screen, screen.contains("状态\n正常"));
    }

    @Test
    public void checkUpdateSaysLatestThenNeedsMembership() throws Exception {
        RescueActivity activity = Host.open();
        Host.tap(activity, "检查更新");
        // With only 2.0 installed and nothing newer published, the check finds no update.
        Host.awaitText(activity, "已是最新版本。");
        // Publishes version 3 on v2-code, the code channel that StartTest derives for this app's
        // package, so the next check finds it.
        server.publish("v2-code", 3, "3.0", 6, "修了几处", true, Host.DESKTOP_3, false);
        Host.tap(activity, "检查更新");
        Host.awaitText(activity, "有新版本 3.0，升级需要有效会员。");
        // No user is signed in, so buying membership leads to the phone login page first.
        Host.tap(activity, "开通会员");
        Host.awaitText(activity, "手机号登录");
    }

    @Test
    public void memberPaysByQrCodeAndPollSeesItPaid() throws Exception {
        // Signing in before opening makes the membership button land on the plans page, not on
        // phone login as in the login test.
        Host.signIn(server);
        RescueActivity activity = Host.open();
        Host.tap(activity, "会员");
        Host.awaitText(activity, "7 天免费试用");
        assertTrue(Host.screen(activity).contains("¥128  限时"));
        Host.tap(activity, "¥99");
        Host.awaitText(activity, "年卡 ¥99");
        // The QR code is taken as the first ImageView holding a BitmapDrawable, and the assert
        // needs a real bitmap behind it.
        ImageView qr = image(activity.getWindow().getDecorView());
        assertNotNull(((BitmapDrawable) qr.getDrawable()).getBitmap());
        // The order created by tapping the ¥99 plan is the first value in the server's order map;
        // setting its status marks it paid on the server side without any real payment.
        ServerStandIn.Order order = server.orders.values().iterator().next();
        order.status = "paid";
        Host.await(() -> {
            // Delayed posts on Robolectric's paused main looper run only when the test moves the
            // clock, so each round advances two seconds until the screen reports the payment.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            return Host.screen(activity).contains("付款成功，会员已生效。");
        });
        Host.awaitText(activity, "会员有效至 ");
    }

    @Test
    public void freeTrialAndRedeemAreRefusedAndEmptyCodeIsCaught() throws Exception {
        Host.signIn(server);
        RescueActivity activity = Host.open();
        Host.tap(activity, "会员");
        Host.awaitText(activity, "免费领取");
        Host.tap(activity, "免费领取");
        // The server refuses the free trial, and its message follows the screen's failure prefix;
        // an empty redeem field is then caught by a local prompt.
        Host.awaitText(activity, "领取失败：免费试用暂时领不了");
        Host.tap(activity, "输入兑换码");
        Host.tap(activity, "兑换");
        Host.awaitText(activity, "请先输入兑换码。");
        type(activity, "兑换码", "abcd-efgh-ijkl");
        Host.tap(activity, "兑换");
        Host.awaitText(activity, "兑换失败：兑换码无效");
        // 登录在服务端失效：兑换被要求登录，转到登录界面
        Host.app().getSharedPreferences("rescue_api", 0).edit().putString("token", "失效").commit();
        Host.tap(activity, "兑换");
        Host.awaitText(activity, "手机号登录");
        Host.awaitText(activity, "请先登录。");
    }

    @Test
    public void loginAtDeviceLimitSignsOutFirstDevice() throws Exception {
        // Two other car units sign in to the same account first, so this device's login meets the
        // device limit.
        loginElsewhere("car-a", "比亚迪", "汉");
        loginElsewhere("car-b", "蔚来", "ET5");
        RescueActivity activity = Host.open();
        Host.tap(activity, "会员");
        Host.awaitText(activity, "手机号登录");
        // Ten digits are rejected before any code is sent.
        type(activity, "11 位手机号", "2380013800");
        Host.tap(activity, "发验证码");
        Host.awaitText(activity, "手机号不对，请填 11 位手机号。");
        type(activity, "11 位手机号", Host.PHONE);
        Host.tap(activity, "发验证码");
        Host.awaitText(activity, "验证码已发到 " + Host.PHONE);
        // Picks a code sure to differ from the one the server issued: 111111 if the real one is
        // 000000, otherwise 000000.
        type(activity, "收到的数字", "000000".equals(server.smsCodes.get(Host.PHONE)) ? "111111" : "000000");
        Host.tap(activity, "登录");
        Host.awaitText(activity, "登录失败：验证码不对");
        type(activity, "收到的数字", server.smsCodes.get(Host.PHONE));
        Host.tap(activity, "登录");
        Host.awaitText(activity, "购买会员");
        // The toast names car-a's brand and model, the first of the two other devices to sign in,
        // as the one signed out.
        assertEquals("这个账号原来在另一台车机（比亚迪 汉）上登录，那一台已退出。", ShadowToast.getTextOfLatestToast());
        assertNotNull(api.userToken());
    }

    @Test
    public void uploadLogShowsReference() throws Exception {
        RescueActivity activity = Host.open();
        Host.tap(activity, "上传日志");
        Host.awaitText(activity, "日志已上传，编号 ");
        // The server keys uploads by reference id, and the screen must quote that id followed by a
        // full stop.
        String id = server.logs.keySet().iterator().next();
        assertTrue(Host.screen(activity).contains("编号 " + id + "。"));
        String log = new String(server.logs.get(id), StandardCharsets.UTF_8);
        // The uploaded log has an installed-code section whose entry starts with version 2 and
        // name 2.0.
        assertTrue(log, log.contains("== code/installed\n2 2.0 "));
    }

    @Test
    public void apiErrorsCarryStatusCodeAndData() throws Exception {
        try {
            // Without a session the order lookup fails with 401 and the code LOGIN_REQUIRED.
            api.order("O1", false);
            fail();
        } catch (RescueApi.ApiException e) {
            assertEquals(401, e.status);
            assertEquals("LOGIN_REQUIRED", e.code);
        }
        loginElsewhere("car-a", "比亚迪", "汉");
        loginElsewhere("car-b", "蔚来", "ET5");
        api.sendSms(Host.PHONE);
        long first;
        try {
            // With the limit reached and 0 as the third argument, login fails with 409, and the
            // error's data lists both signed-in devices.
            api.phoneLogin(Host.PHONE, server.smsCodes.get(Host.PHONE), 0);
            fail();
            return;
        } catch (RescueApi.ApiException e) {
            assertEquals(409, e.status);
            assertEquals("DEVICE_LIMIT_REACHED", e.code);
            assertEquals(2, e.data.getJSONArray("devices").length());
            // The first listed device's id goes into the retry, so the server signs that device
            // out and returns a session.
            first = e.data.getJSONArray("devices").getJSONObject(0).getLong("id");
        }
        api.useSession(api.phoneLogin(Host.PHONE, server.smsCodes.get(Host.PHONE), first), false);
        try {
            // Signed in but without membership, a code grant fails with 403.
            api.codeGrant("v2-code", 3, CodeCrypto.devicePublicKey());
            fail();
        } catch (RescueApi.ApiException e) {
            assertEquals(403, e.status);
            assertEquals("MEMBERSHIP_REQUIRED", e.code);
        }
        // With the server stopped there is no HTTP response, which the error reports as status 0.
        server.stop();
        try {
            api.plans();
            fail();
        } catch (RescueApi.ApiException e) {
            assertEquals(0, e.status);
        }
        api.forgetSession();
        assertNull(api.userToken());
    }

    /** 同一个账号在另一台车机上登录。 */
    private void loginElsewhere(String key, String brand, String model) throws Exception {
        // Sends /sms and then /login as another device, reading in between the code the server
        // recorded for the phone.
        post("/sms", new JSONObject().put("phone", Host.PHONE), key, brand, model);
        post("/login", new JSONObject().put("phone", Host.PHONE).put("code", server.smsCodes.get(Host.PHONE)), key, brand, model);
    }

    private void post(String path, JSONObject body, String key, String brand, String model) throws Exception {
        // Posts JSON outside RescueApi, so the device identity headers can name another car.
        HttpURLConnection http = (HttpURLConnection) new URL(server.url() + path).openConnection();
        http.setRequestMethod("POST");
        http.setDoOutput(true);
        http.setRequestProperty("Content-Type", "application/json");
        http.setRequestProperty("X-Device-Key", key);
        // Brand and model are percent-encoded as UTF-8 because the Chinese names cannot go as raw
        // header text.
        http.setRequestProperty("X-Device-Brand", android.net.Uri.encode(brand));
        http.setRequestProperty("X-Device-Model", android.net.Uri.encode(model));
        try (OutputStream out = http.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, http.getResponseCode());
    }

    /**
     * Throws NullPointerException when no field has the hint, since field returns null in that
     * case.
     */
    private static void type(RescueActivity activity, String hint, String text) {
        EditText field = field(activity.getWindow().getDecorView(), hint);
        field.setText(text);
    }

    /**
     * Depth-first search from the given view, returning the first EditText whose hint equals the
     * given text. String.valueOf turns a missing hint into "null", so the comparison never throws.
     */
    private static EditText field(View view, String hint) {
        if (view instanceof EditText && hint.equals(String.valueOf(((EditText) view).getHint()))) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = field(((ViewGroup) view).getChildAt(i), hint);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * The same depth-first search, for the first ImageView whose drawable is a BitmapDrawable;
     * images with other drawable types are skipped.
     */
    private static ImageView image(View view) {
        if (view instanceof ImageView && ((ImageView) view).getDrawable() instanceof BitmapDrawable) {
            return (ImageView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ImageView found = image(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
