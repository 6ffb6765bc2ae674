/*
 * Robolectric tests of installing hot code through CodeShell.install and RescueActivity. They
 * cover a plain package stored read-only as pending, the distinct refusal of each plain check,
 * encrypted packages that need membership and a grant, the Keystore-full path, decryption at
 * start-up once per boot, the update and first-run flows of the rescue screen, and a newer shell
 * handed to PackageInstaller. Every test starts with Host.start and a CodeStore for the app, and
 * ends by stopping the server and resetting the forced Keystore-full property.
 */
package com.sydaria.codeshell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.sydaria.codeshell.stubs.ServerStandIn;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipFile;

import javax.crypto.Cipher;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSystemProperties;

/** 装包：明文、加密、首次使用一路到底、Keystore 爆满、完整安装包。 */
@RunWith(RobolectricTestRunner.class)
public class InstallTest {

    private ServerStandIn server;
    private CodeStore store;

    @Before
    public void setUp() throws Exception {
        server = Host.start();
        store = CodeStore.of(Host.app());
    }

    @After
    public void tearDown() {
        server.stop();
        // Resetting to "0" keeps a test that forces a full Keystore from affecting the tests after
        // it.
        ShadowSystemProperties.override("debug.carhome.force_keystore_full", "0");
    }

    @Test
    public void plainPackageIsStoredReadOnlyAndWaitsForNextStart() throws Exception {
        CodeStore.Package p = Host.install(Host.DESKTOP_2);
        assertEquals(2, p.versionCode);
        // The stored file has no owner write bit, so the package cannot be altered in place.
        assertFalse(Files.getPosixFilePermissions(p.file.toPath()).contains(PosixFilePermission.OWNER_WRITE));
        // Version 2 is pending while the running version stays 0, because an install only takes
        // effect at the next process start.
        assertEquals(2, CodeShell.pendingVersion(Host.app()));
        assertEquals(0, CodeShell.runningVersion());
    }

    @Test
    public void plainPackageChecksEachRefuseWithTheirOwnMessage() throws Exception {
        Host.sameSigner(Host.DESKTOP_2, Host.DESKTOP_2);
        Host.sameSigner(Host.OTHER, Host.OTHER);
        // A checksum of "00" cannot match the real digest, so the file is treated as an incomplete
        // download.
        refused(Host.DESKTOP_2, "00", "下载的文件不完整，请重新下载");
        refused(Host.OTHER, null, "不是本应用的更新包");
        // A factory version of 2 equals DESKTOP_2's versionCode, so the package is not newer. The
        // property is cleared afterwards so later checks are not refused for this reason.
        System.setProperty(CodeShell.PROP_FACTORY_VERSION, "2");
        refused(Host.DESKTOP_2, null, "这一版不比当前安装包新");
        System.clearProperty(CodeShell.PROP_FACTORY_VERSION);
        // Lowering the shell API to 5 makes the same package call for a new full install; it is
        // set back to 6 before the signature check.
        System.setProperty(CodeShell.PROP_SHELL_API, "5");
        refused(Host.DESKTOP_2, null, "这一版需要先安装新的完整安装包");
        System.setProperty(CodeShell.PROP_SHELL_API, "6");
        // 另一个签名
        PackageManager pm = Host.app().getPackageManager();
        PackageInfo arch = pm.getPackageArchiveInfo(Host.DESKTOP_3.getPath(), PackageManager.GET_META_DATA);
        // DESKTOP_3 got no sameSigner call, and its archive info now reports a signature different
        // from the app's.
        arch.signatures = new Signature[] {new Signature(new byte[] {0x30, 0x09})};
        shadowOf(pm).setPackageArchiveInfo(Host.DESKTOP_3.getPath(), arch);
        refused(Host.DESKTOP_3, null, "更新包签名不对");
        // None of the refused attempts may leave a package stored.
        assertTrue(store.installed().isEmpty());
    }

    @Test
    public void encryptedPackageDecryptsThenFailsTheMakersSignatureCheck() throws Exception {
        Host.signInAsMember(server);
        File chc = publishEncrypted();
        // The code is the expected versionCode 2. The grant and decryption succeed, but the
        // decrypted package lacks the maker's signature, so the signature check refuses it.
        refused(chc, CodeShell.sha256(chc), 2, "更新包签名不对");
        assertTrue(store.installed().isEmpty());
    }

    @Test
    public void encryptedPackageWithoutMembershipIsDeniedByTheServer() throws Exception {
        Host.signIn(server);
        File chc = publishEncrypted();
        try {
            // Signed in but not a member, the grant request is denied and the server's code is
            // carried in GrantDeniedException.
            CodeShell.install(Host.app(), chc, CodeShell.sha256(chc), 2);
            fail();
        } catch (CodeShell.GrantDeniedException e) {
            assertEquals("MEMBERSHIP_REQUIRED", e.code);
        }
    }

    @Test
    public void keystoreFullGivesRebootMessageAndMarksThisBoot() throws Exception {
        Host.signInAsMember(server);
        File chc = publishEncrypted();
        // Forcing the property makes Keystore operations report full, which turns the refusal into
        // the reboot message and marks this boot in the store.
        ShadowSystemProperties.override("debug.carhome.force_keystore_full", "1");
        refused(chc, CodeShell.sha256(chc), 2, KeystoreFull.MESSAGE);
        assertTrue(KeystoreFull.marked(store));
    }

    @Test
    public void encryptedPackageIsDecryptedOncePerBootByTheStart() throws Exception {
        // 按安装的样子放好密文、授权和记录（造不出带厂家签名的包，装不进来）
        byte[] key = new byte[32];
        // A random 32-byte content key encrypts the plain APK in the same format
        // ServerStandIn.encrypt produces for the store's cipher file.
        new SecureRandom().nextBytes(key);
        byte[] plain = Files.readAllBytes(Host.DESKTOP_2.toPath());
        store.dir.mkdirs();
        Files.write(store.cipher(2).toPath(), ServerStandIn.encrypt(key, plain));
        // The grant wraps that key with RSA OAEP under the device public key, decoded from Base64
        // X.509 form, as a server grant would.
        Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(
            new X509EncodedKeySpec(Base64.decode(CodeCrypto.devicePublicKey(), Base64.DEFAULT))));
        Properties grant = new Properties();
        grant.setProperty("wrapped", Base64.encodeToString(rsa.doFinal(key), Base64.NO_WRAP));
        grant.setProperty("watermark", "download:42");
        CodeStore.writeAtomically(store.grant(2), grant);
        Properties meta = new Properties();
        meta.setProperty("versionCode", "2");
        meta.setProperty("versionName", "2.0");
        meta.setProperty("minShell", "6");
        meta.setProperty("format", "2");
        // size must match the cipher file and plainSize the plain APK, and format 2 marks the
        // encrypted layout.
        meta.setProperty("size", String.valueOf(store.cipher(2).length()));
        meta.setProperty("plainSize", String.valueOf(plain.length));
        store.writeMeta(2, meta);

        // Starting the process decrypts version 2 into runApk(2) and publishes that path as the
        // code APK.
        Host.startProcess();
        assertEquals(2, CodeShell.runningVersion());
        assertEquals(store.runApk(2).getPath(), CodeShell.codeApkPath(Host.app()));
        try (ZipFile zip = new ZipFile(store.runApk(2))) {
            byte[] wm = zip.getInputStream(zip.getEntry(CodeCrypto.WATERMARK_ENTRY)).readAllBytes();
            // The watermark entry starts with the grant's watermark followed by a NUL byte.
            assertTrue(new String(wm, StandardCharsets.US_ASCII).startsWith("download:42\0"));
        }
        // 同一次开机再启动：不再解密（密文坏了也照样用已解出的明文）
        Files.write(store.cipher(2).toPath(), new byte[(int) store.cipher(2).length()]);
        System.clearProperty(CodeShell.PROP_VERSION);
        Host.startProcess();
        assertEquals(2, CodeShell.runningVersion());
    }

    @Test
    public void checkUpdateDownloadsInstallsAndOffersRestart() throws Exception {
        Host.install(Host.DESKTOP_2);
        Host.startProcess();
        Host.signInAsMember(server);
        // Code version 3 needs shell 6, which the test shell meets, so the rescue screen offers it
        // as a plain code update.
        server.publish("v2-code", 3, "3.0", 6, "修了几处", true, Host.DESKTOP_3, false);
        RescueActivity activity = Host.open();
        // The download lands in the cache file, which is given DESKTOP_3's info and signature so
        // the install checks pass.
        Host.sameSigner(Host.DESKTOP_3, new File(Host.app().getCacheDir(), "code-download.apk"));
        Host.tap(activity, "检查更新");
        Host.awaitText(activity, "有新版本 3.0\n修了几处");
        Host.tap(activity, "下载并安装");
        Host.awaitText(activity, "新版本 3.0 已装好，重启桌面后生效。");
        assertEquals(3, CodeShell.pendingVersion(Host.app()));
        Host.tap(activity, "立即重启桌面");
        // Restarting the desktop goes through RestartActivity.
        assertEquals(RestartActivity.class.getName(),
            shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void firstRunDownloadsTheDesktopAndRestarts() throws Exception {
        Host.signInAsMember(server);
        server.publish("v2-code", 2, "2.0", 6, "第一版", true, Host.DESKTOP_2, false);
        Host.sameSigner(Host.DESKTOP_2, new File(Host.app().getCacheDir(), "code-download.apk"));
        // The rescue screen is built from the oldest start intent recorded for the application.
        RescueActivity shown = Robolectric.buildActivity(RescueActivity.class, Host.started()).setup().get();
        Host.awaitText(shown, "桌面 2.0 已下载好，正在启动…");
        // Login and membership show as done, and downloading the desktop is the third step.
        assertTrue(Host.screen(shown).contains("✓ 登录\n✓ 开通会员\n3 下载桌面"));
        // Idling 800 ms lets the delayed restart after the download fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        Intent next;
        // Skips any other recorded starts until the RestartActivity one, which ends up null if it
        // was never started.
        do {
            next = shadowOf(shown).getNextStartedActivity();
        } while (next != null && !RestartActivity.class.getName().equals(next.getComponent().getClassName()));
        assertTrue(next != null);
        assertEquals(2, store.installed().get(0).versionCode);
    }

    @Test
    public void firstRunRefusesX86AndSaysWhenNothingIsPublished() throws Exception {
        // On an x86_64 ABI the screen only shows the unsupported message.
        ShadowBuild.setSupportedAbis(new String[] {"x86_64"});
        RescueActivity activity = Host.open();
        Host.awaitText(activity, RescueActivity.UNSUPPORTED_MESSAGE);
        ShadowBuild.setSupportedAbis(new String[] {"arm64-v8a"});
        Host.signInAsMember(server);
        activity = Host.open();
        // A member with nothing published is told there is no version for this car yet; the Retry
        // after publishing then downloads version 2.
        Host.awaitText(activity, "服务器上还没有适用于这台车的桌面版本，请稍后再试。");
        server.publish("v2-code", 2, "2.0", 6, "第一版", true, Host.DESKTOP_2, false);
        Host.sameSigner(Host.DESKTOP_2, new File(Host.app().getCacheDir(), "code-download.apk"));
        Host.tap(activity, "重试");
        Host.awaitText(activity, "桌面 2.0 已下载好，正在启动…");
    }

    @Test
    public void firstRunOffersRetryOrDownloadAgainForAVersionThatFailedBefore() throws Exception {
        Host.signInAsMember(server);
        server.publish("v2-code", 2, "2.0", 6, "第一版", true, Host.DESKTOP_2, false);
        // Rolling back marks version 2 as bad, so the screen reports that it failed to start
        // before.
        store.rollback(2);
        RescueActivity activity = Host.open();
        Host.awaitText(activity, "最新版本 2.0 在这台车上没能启动。");
        Host.sameSigner(Host.DESKTOP_2, new File(Host.app().getCacheDir(), "code-download.apk"));
        Host.tap(activity, "再下载一次");
        Host.awaitText(activity, "桌面 2.0 已下载好，正在启动…");
        // Downloading it again removes version 2 from the bad list.
        assertFalse(store.badVersions().contains(2L));
    }

    @Test
    public void firstRunWithoutNetworkRetriesByItselfAfter15Seconds() throws Exception {
        // With the server stopped, the screen asks for a network connection.
        server.stop();
        RescueActivity activity = Host.open();
        Host.awaitText(activity, "请先让车机连上网络，连上后会自动继续。");
        // Host.start brings up a new server and resets the properties. After 15 seconds of idle
        // time the screen retries by itself and reaches the server's "nothing published" answer.
        server = Host.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        Host.awaitText(activity, "服务器上还没有适用于这台车的桌面版本");
    }

    @Test
    public void keystoreFullRecordedAsksForRebootAndRetryChecksAgain() throws Exception {
        Host.install(Host.DESKTOP_2);
        // A boot already marked as Keystore-full makes the screen ask for a reboot at once.
        KeystoreFull.mark(store);
        RescueActivity activity = Host.open();
        Host.awaitText(activity, KeystoreFull.MESSAGE);
        ShadowSystemProperties.override("debug.carhome.force_keystore_full", "1");
        // Retrying while Keystore is still forced full keeps both the message and the mark.
        Host.tap(activity, "重试");
        Host.awaitText(activity, KeystoreFull.MESSAGE);
        assertTrue(KeystoreFull.marked(store));
        ShadowSystemProperties.override("debug.carhome.force_keystore_full", "0");
        // Once Keystore works again, a retry clears the mark and tells the user the desktop can be
        // restarted.
        Host.tap(activity, "重试");
        Host.awaitText(activity, "车机安全芯片已恢复，点「重启桌面」即可。");
        assertFalse(KeystoreFull.marked(store));
    }

    @Test
    public void newerShellIsDownloadedCheckedAndHandedToTheInstaller() throws Exception {
        Host.install(Host.DESKTOP_2);
        Host.startProcess();
        Host.signInAsMember(server);
        // Code 3 needs shell 7 while the test shell is 6, and a shell package that needs 7 is also
        // published, so the screen offers the full package first.
        server.publish("v2-code", 3, "3.0", 7, "要新壳", true, Host.DESKTOP_3, false);
        server.publish("v2", 2, "壳 2.0", 7, "新壳", false, Host.DESKTOP_4, false);
        RescueActivity activity = Host.open();
        Host.tap(activity, "检查更新");
        Host.awaitText(activity, "有新版本，需要先更新安装包（壳 2.0）");
        List<Integer> sessions = new ArrayList<>();
        // Counts the installer sessions created, so the test can see that the downloaded shell
        // reached PackageInstaller.
        Host.app().getPackageManager().getPackageInstaller().registerSessionCallback(
            new PackageInstaller.SessionCallback() {
                @Override public void onCreated(int id) { sessions.add(id); }
                @Override public void onBadgingChanged(int id) { }
                @Override public void onActiveChanged(int id, boolean active) { }
                @Override public void onProgressChanged(int id, float progress) { }
                @Override public void onFinished(int id, boolean success) { }
            }, new Handler(Looper.getMainLooper()));
        Host.tap(activity, "下载并安装");
        Host.awaitText(activity, "正在安装，请在系统弹窗里确认…");
        Host.await(activity, () -> sessions.size() == 1);
        // Simulates the installer reporting failure with a message, which the screen shows after
        // its own prefix.
        activity.onNewIntent(new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
            .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "空间不足"));
        Host.awaitText(activity, "安装没成功：空间不足");
    }

    /** 发布一版加密的桌面，并像救援界面那样把它下载下来。 */
    private File publishEncrypted() throws Exception {
        // The final true publishes the version encrypted, so the downloaded file holds ciphertext
        // that needs a grant.
        server.publish("v2-code", 2, "2.0", 6, "加密版", false, Host.DESKTOP_2, true);
        File chc = new File(Host.app().getCacheDir(), "code-download.apk");
        // The path is relative to the server address; progress callbacks are ignored.
        new RescueApi(Host.app()).download("/files/v2-code/2", chc, (done, total) -> { });
        return chc;
    }

    private void refused(File apk, String sha256, String message) {
        // Code 0 is passed where no expected version code applies.
        refused(apk, sha256, 0, message);
    }

    private void refused(File apk, String sha256, long code, String message) {
        try {
            CodeShell.install(Host.app(), apk, sha256, code);
            // fail throws an AssertionError, which the InstallException catch below does not
            // catch, so an install that succeeds fails the test.
            fail("装上了：" + apk);
        } catch (CodeShell.InstallException e) {
            assertEquals(message, e.getMessage());
        }
    }
}
