/*
 * Gives Robolectric tests shared helpers. start resets the shell properties, registers
 * KeystoreStandIn, sets an arm64 ABI and points RescueApi at a fresh ServerStandIn. sameSigner
 * makes PackageManager report one signature for the app and for the given archive paths. install,
 * signIn and signInAsMember build installed and account state. await polls the main looper until a
 * condition holds or 15 seconds pass, and screen, find and tap walk the view tree by visible text.
 */
package com.sydaria.codeshell;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sydaria.codeshell.stubs.KeystoreStandIn;
import com.sydaria.codeshell.stubs.ServerStandIn;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

/** 测试里宿主的那一份：替身服务端、Keystore 替身、车机 ABI、签名，以及点按和读屏。 */
final class Host {

    static final File DESKTOP_2 = new File("target/apk/desktop-2.apk");
    static final File DESKTOP_3 = new File("target/apk/desktop-3.apk");
    static final File OTHER = new File("target/apk/other.apk");

    private Host() {}

    /** 每个测试开头：清掉上个测试留下的系统属性，起一个新的替身服务端。 */
    static ServerStandIn start() throws Exception {
        KeystoreStandIn.register();
        // Only these four properties are cleared. The shell API is reset to 6 below, and every
        // other property keeps its value.
        for (String p : new String[] {CodeShell.PROP_VERSION, CodeShell.PROP_VERSION_NAME, CodeShell.PROP_APK,
                CodeShell.PROP_FACTORY_VERSION}) {
            System.clearProperty(p);
        }
        // Level 6 lets the packages the tests publish with minShell 6 pass the shell check;
        // InstallTest lowers it to 5 to get a refusal.
        System.setProperty(CodeShell.PROP_SHELL_API, "6");
        // arm64-v8a is the supported ABI; switching to x86_64 makes the rescue screen show its
        // unsupported message.
        ShadowBuild.setSupportedAbis(new String[] {"arm64-v8a"});
        ServerStandIn server = new ServerStandIn();
        System.setProperty(RescueApi.PROP_SERVER, server.url());
        return server;
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** 本应用和这些路径上的包用同一个签名（Robolectric 读不了 APK 签名）。 */
    static void sameSigner(File source, File... archives) throws Exception {
        PackageManager pm = app().getPackageManager();
        Signature sig = new Signature(new byte[] {0x30, 0x01, 0x02});
        SigningInfo si = new SigningInfo();
        shadowOf(si).setSignatures(new Signature[] {sig});
        // Component and permission flags are requested so the copy installed again below keeps
        // those parts along with the new signature.
        PackageInfo own = pm.getPackageInfo(app().getPackageName(), PackageManager.GET_META_DATA
            | PackageManager.GET_ACTIVITIES | PackageManager.GET_SERVICES | PackageManager.GET_RECEIVERS
            | PackageManager.GET_PROVIDERS | PackageManager.GET_PERMISSIONS);
        own.signatures = new Signature[] {sig};
        own.signingInfo = si;
        shadowOf(pm).installPackage(own);
        for (File archive : archives) {
            // Every archive path gets the info parsed from source, so a path such as the download
            // cache file reports that APK's metadata and the shared signature.
            PackageInfo arch = pm.getPackageArchiveInfo(source.getPath(), PackageManager.GET_META_DATA);
            arch.signatures = new Signature[] {sig};
            arch.signingInfo = si;
            shadowOf(pm).setPackageArchiveInfo(archive.getPath(), arch);
        }
    }

    static final File DESKTOP_4 = new File("target/apk/desktop-4.apk");

    /** 像下载后那样装一个明文包（签名由宿主这一方对上）。 */
    static CodeStore.Package install(File apk) throws Exception {
        sameSigner(apk, apk);
        return CodeShell.install(app(), apk, null);
    }

    /** 再启动一次本进程（Application 的启动）。 */
    static void startProcess() {
        ((CodeShellApp) app()).onCreate();
    }

    static final String PHONE = "13800138000";

    /** 本机用 {@link #PHONE} 登录（登录本身见 RescueScreenTest）。 */
    static void signIn(ServerStandIn server) throws Exception {
        RescueApi api = new RescueApi(app());
        api.sendSms(PHONE);
        // The login code is read from the server's smsCodes map; 0 signs out no other device.
        api.useSession(api.phoneLogin(PHONE, server.smsCodes.get(PHONE), 0), false);
    }

    /** 登录并买一张月卡，由测试把订单改成已付：账号成了会员。 */
    static void signInAsMember(ServerStandIn server) throws Exception {
        signIn(server);
        String id = new RescueApi(app()).createOrder("month", "wx", false).getString("order_id");
        // Setting the order to paid directly in the server's map makes the account a member
        // without any payment step.
        server.orders.get(id).status = "paid";
    }

    static RescueActivity open() {
        return Robolectric.buildActivity(RescueActivity.class).setup().get();
    }

    /** 让后台线程和主线程把活干完，直到 {@code done} 成立。 */
    static void await(BooleanSupplier done) {
        await(null, done);
    }

    static void await(Activity activity, BooleanSupplier done) {
        // The deadline is 15 seconds of wall-clock time. Each round runs pending main-looper work,
        // checks the condition, then sleeps 20 ms so background threads can advance.
        long end = System.currentTimeMillis() + 15_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // The failure message lists the visible text, which is empty when no activity was given.
        fail("等不到，屏上是：\n" + screen(activity));
    }

    static void awaitText(Activity activity, String part) {
        await(activity, () -> screen(activity).contains(part));
    }

    /** 屏上看得见的文字，自上而下。 */
    static String screen(Activity activity) {
        if (activity == null) return "";
        List<String> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out);
        return String.join("\n", out);
    }

    private static void collect(View view, List<String> out) {
        // Views that are not VISIBLE are skipped together with all their children.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() > 0) out.add(text.toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }

    /** 点一下写着 {@code label} 的控件（或包着它的可点的格子）。 */
    static void tap(Activity activity, String label) {
        View view = find(activity.getWindow().getDecorView(), label);
        assertTrue("屏上没有「" + label + "」：\n" + screen(activity), view != null);
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
        // Running the main looper lets work posted by the click finish before the test continues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static <T extends View> T find(View view, String label) {
        if (view.getVisibility() != View.VISIBLE) return null;
        // Matches only the exact whole text and returns the first hit in depth-first order.
        if (view instanceof TextView && label.equals(((TextView) view).getText().toString())) {
            @SuppressWarnings("unchecked") T found = (T) view;
            return found;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** 下一个被启动的 Activity 的 intent。 */
    static Intent started() {
        // Each call removes and returns the oldest recorded start, or null when none is left.
        return shadowOf(app()).getNextStartedActivity();
    }
}
