/*
 * Adds an APK's resources to a Context by calling AssetManager.addAssetPath through reflection and
 * turns its zero cookie into an IllegalStateException. Lookup and invocation errors reach the
 * caller as ReflectiveOperationException.
 */
package com.sydaria.codeshell;

import android.content.Context;
import android.content.res.AssetManager;

/**
 * Android 11 以前没有 ResourcesLoader：经反射把 APK 路径加进 Context 的 AssetManager。
 */
final class LegacyResources {

    private LegacyResources() {}

    static void attach(Context context, String apkPath) throws ReflectiveOperationException {
        AssetManager assets = context.getResources().getAssets();
        Object cookie = AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, apkPath);
        // addAssetPath 失败时返回 0
        if (Integer.valueOf(0).equals(cookie)) {
            throw new IllegalStateException("加不上资源：" + apkPath);
        }
    }
}
