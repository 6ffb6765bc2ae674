/*
 * Runs at the start of every process. It publishes the shell API level and the empty-shell flag as
 * system properties. Except in the rescue process, it asks CodeStore for a selection and, when a
 * hot package was picked, prepares it with CodeRuntime and publishes that package's version, name
 * and APK path. Every non-rescue process records its pid with the version it runs and wraps the
 * default crash handler. Only the main process goes on to scan exit records, schedule the healthy
 * mark, show a pending notice and possibly open the rescue screen.
 */
package com.sydaria.codeshell;

import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;

/**
 * 每个进程的启动：选出要跑的热包并公布在系统属性里，记进程号、扫退出记录、
 * 运行稳定后记健康、记崩溃；安全模式或空壳无代码可跑时打开救援界面。
 */
public class CodeShellApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        System.setProperty(CodeShell.PROP_SHELL_API, String.valueOf(BuildConfig.SHELL_API));
        if (emptyShellManifest()) {
            System.setProperty(CodeShell.PROP_EMPTY, "1");
        }
        String process = getProcessName();
        // 救援进程什么都不选，下载的代码坏了也能打开救援界面
        if (process.endsWith(CodeShell.RESCUE_PROCESS_SUFFIX)) {
            return;
        }
        boolean main = process.equals(getPackageName());
        CodeStore store = CodeStore.of(this);
        long factory = CodeShell.factoryVersion(this);
        CodeStore.Selection picked = main
                ? store.selectForMain(factory, CodeShell.shellApi())
                : store.selectForOther(factory, CodeShell.shellApi());
        // Stays FACTORY unless preparation succeeds, so the version recorded and blamed for
        // crashes is the one actually loaded, not merely the one picked.
        long running = CodeStore.FACTORY;
        if (picked.hot != null) {
            try {
                File apk = CodeRuntime.prepare(store, picked.hot);
                // These properties are set only after prepare returns a file, so a failed
                // preparation leaves none of them describing a package that never loaded.
                System.setProperty(CodeShell.PROP_VERSION, String.valueOf(picked.version));
                System.setProperty(CodeShell.PROP_VERSION_NAME, picked.hot.versionName);
                System.setProperty(CodeShell.PROP_APK, apk.getPath());
                running = picked.version;
            } catch (IOException | GeneralSecurityException e) {
                // 解不出来就不带热包跑；Keystore 爆满时记下，救援界面会请用户重启车机
                if (KeystoreFull.is(e)) {
                    KeystoreFull.mark(store);
                }
                Log.w(CodeShell.TAG, "热更新代码准备失败，这次用出厂代码", e);
            }
        }
        store.recordProcess(android.os.Process.myPid(), running);
        // Copied into an effectively final local so both lambdas below can capture it.
        long hot = running;
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            store.recordCrash(hot);
            if (KeystoreFull.is(error)) {
                KeystoreFull.mark(store);
            }
            // Handing on to the earlier handler keeps the normal crash handling after the crash
            // has been recorded.
            if (previous != null) {
                previous.uncaughtException(thread, error);
            }
        });
        if (!main) {
            return;
        }
        store.scanExits(this, process);
        new Handler(Looper.getMainLooper()).postDelayed(() -> store.markHealthy(hot), CodeStore.HEALTHY_MS);
        String notice = store.takeNotice();
        if (notice != null) {
            Toast.makeText(this, notice, Toast.LENGTH_LONG).show();
        }
        // && binds tighter than ||, so rescue opens either for safe mode or for an empty shell
        // that is running FACTORY code.
        if (picked.safeMode || CodeShell.emptyShell() && hot == CodeStore.FACTORY) {
            CodeShell.openRescue(this);
        }
    }

    /** manifest 的 meta-data {@code carhome.shell.empty} 为 true 时是空壳。 */
    private boolean emptyShellManifest() {
        try {
            Bundle meta = getPackageManager()
                    .getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData;
            return meta != null && meta.getBoolean(CodeShell.PROP_EMPTY);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
