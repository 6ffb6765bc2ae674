/*
 * Produces the plaintext APK at p.file from an encrypted package, decrypting at most once per
 * device boot. prepare and markPrepared share run.state in runDir, guarded by an exclusive lock on
 * run.lock, and record for each version code the estimated boot moment and the elapsed time at
 * which the plaintext was produced. decryptTo reads that version's grant, unwraps the key through
 * CodeCrypto, streams the decryption and then writes the watermark, which must happen before
 * prepare makes the file read-only.
 */
package com.sydaria.codeshell;

import android.os.SystemClock;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Properties;

/**
 * 把加密的代码包解成系统能加载的明文 APK，并在同一次开机内复用已解出的明文。
 */
final class CodeRuntime {

    private CodeRuntime() {}

    /**
     * Allowed drift between boot moments computed at different times, so wall-clock adjustments
     * under two minutes don't force another decryption.
     */
    private static final long BOOT_TOLERANCE_MS = 120_000;

    /**
     * 返回可加载的代码包文件。未加密的原样返回；加密的在本次开机尚未解出
     * （或明文缺失、大小不符）时解密、设只读并改名到位，否则直接复用。
     */
    static File prepare(CodeStore store, CodeStore.Package p) throws IOException, GeneralSecurityException {
        if (!p.encrypted()) {
            return p.file;
        }
        store.runDir.mkdirs();
        long elapsed = SystemClock.elapsedRealtime();
        long boot = System.currentTimeMillis() - elapsed;   // 本次开机的时刻

        File state = new File(store.runDir, "run.state");
        // 跨进程互斥
        try (RandomAccessFile lockRaf = new RandomAccessFile(new File(store.runDir, "run.lock"), "rw");
             FileLock lock = lockRaf.getChannel().lock()) {
            Properties s = CodeStore.load(state);
            String vc = String.valueOf(p.versionCode);
            long recordedBoot = CodeStore.longOf(s.getProperty("boot." + vc));
            long recordedElapsed = CodeStore.longOf(s.getProperty("elapsed." + vc));
            // For example, a recorded boot of 1,000,000 against a current 1,090,000 differs by
            // 90,000, which is under 120,000, so it counts as the same boot; a zero record never
            // matches.
            boolean sameBoot = recordedBoot != 0 && Math.abs(boot - recordedBoot) < BOOT_TOLERANCE_MS;
            // elapsedRealtime restarts at each boot, so a value smaller than the recorded one
            // reveals a reboot even when the boot estimates happen to match.
            boolean monotonic = elapsed >= recordedElapsed;

            if (sameBoot && monotonic && p.file.isFile() && p.file.length() == p.plainSize) {
                // 本次开机已解出且大小相符，直接复用。
                return p.file;
            }

            long t0 = SystemClock.elapsedRealtime();
            // 临时文件名带进程号，避免不同进程互相覆盖。
            File tmp = new File(store.runDir, p.versionCode + ".apk." + android.os.Process.myPid() + ".tmp");
            try {
                decryptTo(store, p.versionCode, p.source, tmp);
                // The length is checked before the file is made read-only and renamed, so a
                // wrong-sized result never replaces p.file.
                if (tmp.length() != p.plainSize) throw new IOException("解出的大小不对");
                if (!tmp.setReadOnly()) throw new IOException("设不了只读");
                if (!tmp.renameTo(p.file)) throw new IOException("改名失败");
            } finally {
                // After a successful rename tmp no longer exists and this does nothing; on failure
                // it removes the partial file.
                tmp.delete(); // 失败时清掉残留的临时文件
            }
            // State is recorded only after the plaintext is in place, so a failed run leaves the
            // old records and the next call decrypts again.
            s.setProperty("boot." + vc, String.valueOf(boot));
            s.setProperty("elapsed." + vc, String.valueOf(elapsed));
            CodeStore.writeAtomically(state, s);
            long dt = SystemClock.elapsedRealtime() - t0;
            Log.i("CodeShell", "本次开机解出代码 " + p.versionName + "，耗时 " + dt + "ms");
            return p.file;
        }
    }

    /** 记下某版本的明文在本次开机已就绪；失败只记日志。 */
    static void markPrepared(CodeStore store, long versionCode) {
        // Uses the same keys and boot estimate as prepare, so a later prepare in the same boot
        // reuses the plaintext without decrypting.
        long elapsed = SystemClock.elapsedRealtime();
        File state = new File(store.runDir, "run.state");
        try (RandomAccessFile lockRaf = new RandomAccessFile(new File(store.runDir, "run.lock"), "rw");
             FileLock lock = lockRaf.getChannel().lock()) {
            Properties s = CodeStore.load(state);
            String vc = String.valueOf(versionCode);
            s.setProperty("boot." + vc, String.valueOf(System.currentTimeMillis() - elapsed));
            s.setProperty("elapsed." + vc, String.valueOf(elapsed));
            CodeStore.writeAtomically(state, s);
        } catch (IOException | RuntimeException e) {
            Log.w("CodeShell", "记录明文状态失败（下次开机会重解）", e);
        }
    }

    /**
     * 用该版本授权里的包装密钥把 {@code source} 解密到 {@code target}，
     * 有水印时再写入水印。
     */
    static void decryptTo(CodeStore store, long versionCode, File source, File target)
            throws IOException, GeneralSecurityException {
        // The version's grant supplies the wrapped key token and an optional watermark string.
        Properties s = CodeStore.load(store.grant(versionCode));
        String wrapped = s.getProperty("wrapped", "");
        String wm = s.getProperty("watermark", "");
        if (wrapped.isEmpty()) throw new IOException("缺少这一版的密钥");
        byte[] key = CodeCrypto.unwrap(wrapped);
        try (InputStream in = new BufferedInputStream(new FileInputStream(source), CodeCrypto.CHUNK_SIZE);
             OutputStream out = new BufferedOutputStream(new FileOutputStream(target), CodeCrypto.CHUNK_SIZE)) {
            CodeCrypto.decrypt(key, in, out);
        } finally {
            // 用完即清零内容密钥。
            Arrays.fill(key, (byte) 0);
        }
        // 写入水印（prepare 在此之后才设只读）
        if (!wm.isEmpty()) {
            // The streams are already closed here, so writeWatermark can reopen target for
            // writing; a target without a valid placeholder makes it throw, and prepare then
            // deletes the temporary file.
            CodeCrypto.writeWatermark(target, wm);
        }
    }
}
