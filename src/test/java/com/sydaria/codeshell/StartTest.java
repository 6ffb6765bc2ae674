package com.sydaria.codeshell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;

import com.sydaria.codeshell.stubs.ServerStandIn;

import java.io.File;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/** 启动，以及救援界面上的重启、回退、还原和清缓存。 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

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
    }

    @Test
    public void emptyShellOpensRescueAndFailedFactoryStartsEndInSafeMode() {
        // 应用刚创建时就已经是一次启动：空壳无代码可跑，打开了救援界面
        assertEquals(RescueActivity.class.getName(), Host.started().getComponent().getClassName());
        assertEquals("1", System.getProperty(CodeShell.PROP_EMPTY));
        assertEquals("6", System.getProperty(CodeShell.PROP_SHELL_API));
        assertFalse(store.safeMode());
        Host.startProcess();
        Host.startProcess();
        Host.startProcess();
        // Three more starts with no code to run turn on safe mode, and a start still launches
        // something afterwards.
        assertTrue(store.safeMode());
        assertNotNull(Host.started());
    }

    @Test
    public void picksNewestVersionAndPublishesIt() throws Exception {
        Host.install(Host.DESKTOP_2);
        Host.install(Host.DESKTOP_3);
        Host.startProcess();
        assertEquals(3, CodeShell.runningVersion());
        assertEquals("3.0", System.getProperty(CodeShell.PROP_VERSION_NAME));
        // With 2 and 3 installed the newest wins: the version, name, APK path, active version and
        // the pid.<pid> entry in the state file all give 3.
        assertEquals(store.apk(3).getPath(), CodeShell.codeApkPath(Host.app()));
        assertEquals(3, store.activeVersion());
        assertEquals("3", CodeStore.load(store.stateFile()).getProperty("pid." + Process.myPid()));
    }

    @Test
    public void twoFailedStartsMarkVersionBadAndNoticeShowsOnce() throws Exception {
        Host.install(Host.DESKTOP_2);
        Host.startProcess();
        // Two starts that never reach the healthy time still run 2.0; the third marks 2 bad,
        // removes its package and shows the notice.
        Host.startProcess();
        assertEquals(2, CodeShell.runningVersion());
        Host.startProcess();
        assertTrue(store.badVersions().contains(2L));
        assertNull(store.find(2));
        assertEquals("新版本 2.0 连续启动失败，已自动退回上一版", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        // The notice is not shown again on the next start.
        Host.startProcess();
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void healthyAfterThirtySecondsKeepsOneOlderSpare() throws Exception {
        Host.install(Host.DESKTOP_2);
        Host.install(Host.DESKTOP_3);
        Host.install(Host.DESKTOP_4);
        Host.startProcess();
        // One second short of HEALTHY_MS version 2 is still present. At HEALTHY_MS only 3 stays,
        // as the one older spare behind 4, and the attempt count for 4 is cleared.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(CodeStore.HEALTHY_MS - 1000));
        assertNotNull(store.find(2));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertNull(store.find(2));
        assertNotNull(store.find(3));
        assertNull(CodeStore.load(store.stateFile()).getProperty("attempts.4"));
    }

    @Test
    public void threeCrashesMarkRunningVersionBad() throws Exception {
        Host.install(Host.DESKTOP_2);
        // Cleared first, so the handler read after the start is the one the start installed;
        // cleared again at the end, so it does not carry into other tests.
        Thread.setDefaultUncaughtExceptionHandler(null);
        Host.startProcess();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Two crashes leave 2.0 good, and the third marks it bad.
        for (int i = 0; i < 2; i++) handler.uncaughtException(Thread.currentThread(), new RuntimeException("boom"));
        assertFalse(store.badVersions().contains(2L));
        handler.uncaughtException(Thread.currentThread(), new RuntimeException("boom"));
        assertTrue(store.badVersions().contains(2L));
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    @Test
    public void restartClearsSafeModeAndEndsAllButRescueProcess() throws Exception {
        Host.install(Host.DESKTOP_2);
        store.update(p -> p.setProperty("safe", "1"));
        ActivityManager am = Host.app().getSystemService(ActivityManager.class);
        // Main, black and rescue processes of this app; the restart intent must list every pid
        // except the rescue one, that is 101 and 102.
        shadowOf(am).setProcesses(Arrays.asList(process(101, "com.sydaria.codeshell"),
            process(102, "com.sydaria.codeshell:black"), process(103, "com.sydaria.codeshell:rescue")));
        RescueActivity activity = Host.open();
        Host.tap(activity, "重启桌面");
        assertFalse(store.safeMode());
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(RestartActivity.class.getName(), restart.getComponent().getClassName());
        assertEquals(Arrays.asList(101, 102), restart.getIntegerArrayListExtra("pids"));

        // RestartActivity 结束这些进程，再按启动入口拉起应用
        RestartActivity restarting = Robolectric.buildActivity(RestartActivity.class, restart).setup().get();
        assertTrue(ShadowProcess.wasKilled(101));
        assertTrue(ShadowProcess.wasKilled(102));
        assertFalse(ShadowProcess.wasKilled(103));
        Intent launch = shadowOf(restarting).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, launch.getAction());
        assertEquals(RescueActivity.class.getName(), launch.getComponent().getClassName());
        assertTrue(restarting.isFinishing());
    }

    @Test
    public void rollbackMarksActiveBadAndRestarts() throws Exception {
        Host.install(Host.DESKTOP_2);
        Host.install(Host.DESKTOP_3);
        Host.startProcess();
        RescueActivity activity = Host.open();
        Host.tap(activity, "退回上一版");
        // The first tap opens a confirmation that names the version to disable, 3.0. The second
        // tap confirms it, after which 3 is bad and removed while 2 remains.
        Host.awaitText(activity, "退回上一版：停用 3.0");
        Host.tap(activity, "退回并重启");
        assertTrue(store.badVersions().contains(3L));
        assertNull(store.find(3));
        assertNotNull(store.find(2));
        assertEquals(RestartActivity.class.getName(),
            shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void downloadAgainRemovesEveryVersionAndRestarts() throws Exception {
        Host.install(Host.DESKTOP_2);
        Host.install(Host.DESKTOP_3);
        Host.startProcess();
        RescueActivity activity = Host.open();
        Host.tap(activity, "重新下载桌面");
        // Open, then confirm: every installed version is removed, the active version becomes 0 and
        // a restart follows.
        Host.tap(activity, "重新下载");
        assertTrue(store.installed().isEmpty());
        assertEquals(0, store.activeVersion());
        assertEquals(RestartActivity.class.getName(),
            shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void clearCacheSaysHowMuchItFreed() throws Exception {
        Host.install(Host.DESKTOP_2);
        File dir = new File(Host.app().getCacheDir(), "pics");
        dir.mkdirs();
        try (RandomAccessFile f = new RandomAccessFile(new File(dir, "a"), "rw")) {
            // 2 << 20 bytes is 2 MB in the cache dir; with 1 << 20, that is 1 MB, in the code
            // cache, the screen reports 3 MB, and the pics folder itself must be gone.
            f.setLength(2 << 20);
        }
        try (RandomAccessFile f = new RandomAccessFile(new File(Host.app().getCodeCacheDir(), "b"), "rw")) {
            f.setLength(1 << 20);
        }
        RescueActivity activity = Host.open();
        Host.tap(activity, "清理缓存");
        Host.awaitText(activity, "已清理 3 MB 缓存");
        assertFalse(dir.exists());
    }

    @Test
    public void channelsAndSharedCodePackages() {
        // The app's own package maps to the code channel v2-code, and the launch package maps to
        // v2-launch-code.
        assertEquals("v2-code", CodeShell.codeChannel(CodeShell.otaChannel("com.sydaria.codeshell")));
        assertEquals("v2-launch-code", CodeShell.codeChannel(CodeShell.otaChannel("com.prinovik.launch")));
        // One package accepts another package's code while a different package does not;
        // hotUpdatable gives true for 6 and false for 5.
        assertTrue(CodeShell.acceptsCodePackage("com.leapmotor.paopao", "com.leapmotor.mydesktop"));
        assertFalse(CodeShell.acceptsCodePackage("com.prinovik.car", "com.leapmotor.mydesktop"));
        assertTrue(CodeShell.hotUpdatable(6));
        assertFalse(CodeShell.hotUpdatable(5));
    }

    private static ActivityManager.RunningAppProcessInfo process(int pid, String name) {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(name, pid, null);
        // Each fake process gets this app's uid, and its package list is left null.
        info.uid = Process.myUid();
        return info;
    }
}
