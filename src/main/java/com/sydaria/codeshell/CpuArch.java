package com.sydaria.codeshell;

import android.os.Build;

import java.util.Locale;

/**
 * CPU 架构判定的唯一入口，依据系统报告的 ABI 列表。
 */
public final class CpuArch {

    private CpuArch() {}

    /**
     * 本设备支持的 ABI 列表，逗号分隔，按系统偏好排序。
     */
    public static String abis() {
        // SUPPORTED_ABIS is in the system's preference order. Forcing only prepends x86_64, so it
        // can appear twice.
        String abis = String.join(",", Build.SUPPORTED_ABIS);
        // 调试强开 x86 时往列表首加 x86_64
        return forcedX86() ? "x86_64," + abis : abis;
    }

    /**
     * 本设备最优先的 ABI 是不是 x86 系
     */
    public static boolean x86() {
        // 调试强开：按 x86 处理
        if (forcedX86()) {
            return true;
        }
        // Only the primary ABI decides. An empty list gives "", which is not x86.
        String primary = (Build.SUPPORTED_ABIS.length > 0
                ? Build.SUPPORTED_ABIS[0] : "").toLowerCase(Locale.ROOT);
        return primary.startsWith("x86") || primary.equals("i686") || primary.equals("amd64");
    }

    /**
     * 调试用的强开 x86 开关，读系统属性 {@code debug.carhome.force_x86}。
     * <p>
     * 系统属性只能经反射读取；取不到属性就当没设。
     */
    public static boolean forcedX86() {
        try {
            // SystemProperties is not public API, hence reflection. Only "1" or "true" switch it
            // on, and any other value or failure means off.
            Object value = Class.forName("android.os.SystemProperties")
                    .getMethod("get", String.class)
                    .invoke(null, "debug.carhome.force_x86");
            return "1".equals(value) || "true".equals(value);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return false;
        }
    }
}
