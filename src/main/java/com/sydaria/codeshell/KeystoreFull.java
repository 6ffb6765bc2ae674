/*
 * Detects Android Keystore TOO_MANY_OPERATIONS failures, records them as a marker file in the
 * CodeStore run directory, and re-tests on demand. The marker stores the computed boot time and
 * the elapsed realtime; marked() honours it only within the same boot and deletes it otherwise.
 * check() does a real RSA-OAEP round trip through CodeCrypto and marks or clears depending on
 * whether it fails with that error. simulate() lets a debug system property inject the failure.
 */
package com.sydaria.codeshell;

import android.content.Context;
import android.os.SystemClock;
import android.util.Base64;

import java.io.File;
import java.security.KeyFactory;
import java.security.KeyStoreException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

/**
 * 安卓 Keystore 操作数爆满（TOO_MANY_OPERATIONS）的识别、标记与重测。
 * 标记只对本次开机有效。
 */
public final class KeystoreFull {

    private KeystoreFull() {}

    /** Keystore 里「操作数过多」的错误码 */
    private static final int TOO_MANY_OPERATIONS = -31;

    /**
     * 这是安卓 Keystore 操作数爆满么？沿异常因果链最多查 12 层，
     * 看消息文本或 android.security.KeyStoreException 的错误码。
     */
    public static boolean is(Throwable t) {
        // Walks at most 12 links of the cause chain, so a cyclic chain cannot loop forever.
        for (int i = 0; t != null && i < 12; i++, t = t.getCause()) {
            String m = t.getMessage();
            if (m != null && (m.contains("Too many operations")
                    || m.contains("TOO_MANY_OPERATIONS"))) {
                return true;
            }
            // The class is matched by name, and its numeric code is read through errorCode().
            if (t.getClass().getName().equals("android.security.KeyStoreException")
                    && errorCode(t) == TOO_MANY_OPERATIONS) {
                return true;
            }
            // Stops early if a cause reports itself as its own cause.
            if (t.getCause() == t) {
                break;
            }
        }
        return false;
    }

    /**
     * 通过反射取异常的错误码；取不到就返回 0。
     */
    private static int errorCode(Throwable t) {
        // Tries getErrorCode, then getNumericErrorCode; the first one returning an Integer wins.
        for (String name : new String[]{"getErrorCode", "getNumericErrorCode"}) {
            try {
                Object code = t.getClass().getMethod(name).invoke(t);
                if (code instanceof Integer) {
                    return (Integer) code;
                }
            } catch (Throwable ignored) {
                // 方法不存在或调用失败就试下一个
            }
        }
        // 0 never equals -31, so an unreadable code counts as not full.
        return 0;
    }

    /**
     * 调试用：系统属性 {@code debug.carhome.force_keystore_full} 打开时模拟一次爆满
     */
    public static void simulate() throws KeyStoreException {
        try {
            Object value = Class.forName("android.os.SystemProperties")
                    .getMethod("get", String.class)
                    .invoke(null, "debug.carhome.force_keystore_full");
            if (!"1".equals(value) && !"true".equals(value)) {
                return;
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return;
        }
        // The message text is one that is() matches, so callers treat it like a real Keystore
        // failure.
        throw new KeyStoreException("Too many operations");
    }

    /**
     * 记下本次开机撞过 Keystore 爆满。
     */
    public static void mark(Context context) {
        mark(CodeStore.of(context));
    }

    static void mark(CodeStore store) {
        // 记下开机时刻（墙钟减去开机以来时长）和当前开机以来时长，用来识别是不是同一次开机
        long realtime = SystemClock.elapsedRealtime();
        Properties meta = new Properties();
        // For example, wall clock 1,000,000,000 ms with elapsed 400,000 stores boot 999,600,000.
        meta.setProperty("boot", String.valueOf(System.currentTimeMillis() - realtime));
        meta.setProperty("elapsed", String.valueOf(realtime));
        try {
            store.runDir.mkdirs();
            // Reuses CodeStore's temp-file rename; any failure is ignored.
            CodeStore.writeAtomically(new File(store.runDir, MARKER), meta);
        } catch (Exception e) {
            // 写不进去就算了，标记只是提示
        }
    }

    /**
     * 本次开机已经撞过 Keystore 爆满么？不是本次开机留下的标记会被删掉
     */
    static boolean marked(CodeStore store) {
        File marker = new File(store.runDir, MARKER);
        if (!marker.isFile()) {
            return false;
        }
        Properties meta = CodeStore.load(marker);
        long realtime = SystemClock.elapsedRealtime();
        long boot = CodeStore.longOf(meta.getProperty("boot"));
        long elapsed = CodeStore.longOf(meta.getProperty("elapsed"));
        // 开机时刻对得上、开机以来时长没有倒退，才算本次开机
        boolean thisBoot = boot != 0
                && realtime >= elapsed
                && Math.abs(System.currentTimeMillis() - realtime - boot) < BOOT_TOLERANCE_MS;
        if (!thisBoot) {
            marker.delete();
        }
        return thisBoot;
    }

    /** 删除标记 */
    static void clear(CodeStore store) {
        new File(store.runDir, MARKER).delete();
    }

    /**
     * 手动重测：用设备公钥加密一段随机数，再交给 Keystore 解开。
     * 撞上爆满则打标记并返回 true，否则清掉标记并返回 false
     */
    static boolean check(CodeStore store) {
        // A fresh 32-byte random value for each test.
        byte[] nonce = new byte[32];
        new SecureRandom().nextBytes(nonce);
        byte[] root = null;
        try {
            // The device public key from CodeCrypto is Base64 X.509 data.
            PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(CodeCrypto.devicePublicKey(), Base64.DEFAULT)));
            // OAEP with SHA-1 and MGF1-SHA1 is set explicitly rather than left to provider
            // defaults.
            Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPPadding");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey, new OAEPParameterSpec("SHA-1",
                    "MGF1", MGF1ParameterSpec.SHA1,
                    PSource.PSpecified.DEFAULT));
            // Only whether unwrap throws matters; its result is never compared with the nonce and
            // is only zeroed.
            root = CodeCrypto.unwrap(Base64.encodeToString(cipher.doFinal(nonce), Base64.NO_WRAP));
            // 没被 Keystore 爆满拦下，收掉可能残留的标记
            clear(store);
            return false;
        } catch (Throwable t) {
            // Other failures return false and leave any existing marker untouched.
            if (!is(t)) {
                return false;
            }
            mark(store);
            return true;
        } finally {
            // 不论哪条出路都把明文清零
            Arrays.fill(nonce, (byte) 0);
            if (root != null) {
                Arrays.fill(root, (byte) 0);
            }
        }
    }

    /**
     * 标记文件名，放在 runDir 下。
     */
    private static final String MARKER = "keystore-full";

    /**
     * 比对开机时刻时允许的误差
     */
    private static final long BOOT_TOLERANCE_MS = 120_000L;

    /**
     * Keystore 爆满时给用户的提示
     */
    public static final String MESSAGE = "车机的安全芯片暂时满负荷，跑跑桌面读不了授权。"
            + "请重启车机（熄火锁车不算，要在原车设置里重启，或长按电源键重启），"
            + "重启后再打开即可。不需要重新下载，也不要退出登录。";
}
