/*
 * Kills each pid passed in the "pids" extra, then restarts the app from its launch intent and
 * finishes itself. If no launch intent exists, it only kills the processes and closes.
 */
package com.sydaria.codeshell;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;

import java.util.ArrayList;

/**
 * 重启桌面：结束 {@link CodeShell#restart} 交来的进程，再按启动入口把应用拉起来。
 */
public final class RestartActivity extends Activity {

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        ArrayList<Integer> pids = getIntent().getIntegerArrayListExtra("pids");
        if (pids != null) {
            for (int pid : pids) {
                Process.killProcess(pid);
            }
        }
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launch != null) {
            // NEW_TASK together with CLEAR_TASK discards the activities of the old task, so the
            // app comes back at its entry activity.
            startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        }
        finish();
    }
}
