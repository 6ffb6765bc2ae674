/*
 * Keeps hot-update packages on disk as files numbered by version code, with a .meta properties
 * record for each, plus one shared state file that holds the bad list, start attempts, crash
 * times, the active pointer, the safe flag, pid mappings and a one-shot notice. installed()
 * rebuilds the package list from the meta files, newest first, and the selection and health
 * methods combine that list with the state. Every state change goes through update(), which holds
 * a class monitor and a file lock, reads the state, applies a Mutation and writes it back by
 * temp-file rename. At startup selectForMain counts an attempt, markHealthy clears the counts, and
 * recordCrash or scanExits can put a version on the bad list. Package files are deleted only
 * outside update().
 */
package com.sydaria.codeshell;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;

/**
 * 本地包库：所有状态变更都在文件锁保护下「读取→修改→写入」，
 * 状态文件通过临时文件改名原子替换。
 */
public final class CodeStore {

    /**
     * 单包格式。{@link #FORMAT_PLAIN} 是 {@code .apk} 明文包；{@link #FORMAT_ENCRYPTED} 是
     * {@code .chc} 密文包，需配套 {@code .grant}，运行副本放在 {@code no_backup/code-run}。
     */
    static final int FORMAT_PLAIN = 1;
    static final int FORMAT_ENCRYPTED = 2;

    /** 新版本启动计数达到这个数就判定它不可用 */
    static final int MAX_START_FAILURES = 2;
    /** 空底包启动计数达到这个数就进安全模式 */
    static final int MAX_FACTORY_FAILURES = 3;
    /** 运行满这么久才算开机成功 */
    static final long HEALTHY_MS = 30_000;
    /** 时间窗口内崩溃这么多次才判错 */
    static final int MAX_CRASHES = 3;
    /**
     * 24 × 3600 × 1000 = 86,400,000 ms; the L suffix keeps the product in long arithmetic.
     */
    static final long CRASH_WINDOW_MS = 24L * 3600 * 1000;

    /** 空底包：版本 0，没有热包（宿主自身） */
    public static final long FACTORY = 0;

    /**
     * Holds the .apk, .meta, .chc and .grant files plus the state and state.lock files.
     */
    final File dir;
    /**
     * Holds the run copies from runApk() and the KeystoreFull marker file.
     */
    final File runDir;

    public CodeStore(File dataDir) {
        dir = new File(dataDir, "files/code");
        runDir = new File(dataDir, "no_backup/code-run");
    }

    public static CodeStore of(Context context) {
        return new CodeStore(new File(context.getApplicationInfo().dataDir));
    }

    /**
     * File names are the version code plus a suffix, e.g. version 42 maps to 42.apk, 42.meta,
     * 42.chc, 42.grant and code-run/42.apk.
     */
    File apk(long versionCode) {
        return new File(dir, versionCode + ".apk");
    }

    File meta(long versionCode) {
        return new File(dir, versionCode + ".meta");
    }

    File cipher(long versionCode) {
        return new File(dir, versionCode + ".chc");
    }

    File grant(long versionCode) {
        return new File(dir, versionCode + ".grant");
    }

    File runApk(long versionCode) {
        return new File(runDir, versionCode + ".apk");
    }

    public List<Package> installed() {
        List<Package> out = new ArrayList<>();
        // Only names made of digits plus .meta match, so state, state.lock and temp files such as
        // 42.meta.123.tmp are ignored.
        File[] metas = dir.listFiles((d, n) -> n.matches("\\d+\\.meta"));
        // listFiles gives null when the directory is missing or unreadable, which yields an empty
        // list.
        if (metas == null) {
            return out;
        }
        for (File m : metas) {
            Properties p = load(m);
            try {
                // A missing versionCode makes parseLong(null) throw NumberFormatException, which
                // the catch below turns into a skip.
                long versionCode = Long.parseLong(p.getProperty("versionCode"));
                int format = Integer.parseInt(p.getProperty("format",
                        String.valueOf(FORMAT_PLAIN)));
                // The carrier is the .chc file for encrypted packages and the .apk otherwise; a
                // missing size property also throws and skips the entry.
                File carrier = format == FORMAT_ENCRYPTED ? cipher(versionCode) : apk(versionCode);
                // 文件尺寸对不上 = 没写完的残留，按没装处理
                if (!carrier.isFile() || carrier.length() != Long.parseLong(p.getProperty("size"))) {
                    continue;
                }
                if (format == FORMAT_ENCRYPTED && !grant(versionCode).isFile()) {
                    continue;   // 密文与授权必须配对出现，缺任何一边都当没装
                }
                // Unknown formats such as 3 are checked against the .apk first, then dropped here.
                if (format != FORMAT_PLAIN && format != FORMAT_ENCRYPTED) {
                    continue;
                }
                File source = format == FORMAT_ENCRYPTED ? carrier : null;
                // For encrypted packages file points at the run copy, whose existence is not
                // checked here; plainSize falls back to 0 and minShell to 1.
                out.add(new Package(
                        versionCode,
                        p.getProperty("versionName", ""),
                        p.getProperty("sha256", ""),
                        Integer.parseInt(p.getProperty("minShell", "1")),
                        p.getProperty("abis", ""),
                        format == FORMAT_ENCRYPTED ? runApk(versionCode) : carrier,
                        format,
                        source,
                        longOf(p.getProperty("plainSize"))));
            } catch (RuntimeException e) {
                // 元数据坏了就当没装
            }
        }
        // Newest first; selectForMain, markHealthy and rollback rely on this order.
        out.sort((a, b) -> Long.compare(b.versionCode, a.versionCode));
        return out;
    }

    /**
     * Rescans the directory on every call and returns null when that version is not installed.
     */
    Package find(long versionCode) {
        for (Package p : installed()) {
            if (p.versionCode == versionCode) {
                return p;
            }
        }
        return null;
    }

    // ----- 启动流程 -----

    /** 主进程选包：按版本从新到旧挑第一个可用热包，并给它记一次启动尝试 */
    Selection selectForMain(long factoryVersion, int factoryMinShell) {
        // The package list is read before the lock is taken.
        List<Package> packages = installed();
        // A one-element array lets the lambda hand its result out; it stays null if update() fails
        // before running the mutation.
        Selection[] result = new Selection[1];
        // Versions collected here are deleted only after update() returns, outside the lock.
        List<Long> purge = new ArrayList<>();
        update(p -> {
            TreeSet<Long> bad = longs(p.getProperty("bad"));
            for (Package pk : packages) {
                // Skipped: versions not newer than the factory (factoryVersion 100 skips 100 and
                // below), packages whose minShell differs, and bad versions.
                if (pk.versionCode <= factoryVersion || pk.minShell != factoryMinShell
                        || bad.contains(pk.versionCode)) {
                    continue;
                }
                int attempts = intOf(p.getProperty("attempts." + pk.versionCode));
                // With a limit of 2, the first launch raises the count from 0 to 1 and the second
                // from 1 to 2. A third launch with no markHealthy in between sees 2, blacklists
                // the version and falls through to the next older package.
                if (attempts >= MAX_START_FAILURES) {
                    // 前几次启动都没走到「运行稳定」——它不可用，记坏并删掉
                    bad.add(pk.versionCode);
                    purge.add(pk.versionCode);
                    p.remove("attempts." + pk.versionCode);
                    p.setProperty("notice", "新版本 " + pk.versionName
                            + " 连续启动失败，已自动退回上一版");
                    continue;
                }
                // The attempt is recorded before the package runs, so a crash before markHealthy
                // leaves it counted.
                p.setProperty("attempts." + pk.versionCode, String.valueOf(attempts + 1));
                p.setProperty("active", String.valueOf(pk.versionCode));
                p.remove("safe");
                result[0] = new Selection(pk, false);
                break;
            }
            // Written even when nothing changed, so versions blacklisted in the loop persist.
            p.setProperty("bad", join(bad));
            if (result[0] != null) {
                return;
            }
            // 本地没有可用热包：空底包也反复起不来才进安全模式
            int factoryAttempts = intOf(p.getProperty("attempts.0"));
            boolean safeMode = factoryAttempts >= MAX_FACTORY_FAILURES;
            if (safeMode) {
                p.setProperty("safe", "1");
            } else {
                p.setProperty("attempts.0", String.valueOf(factoryAttempts + 1));
                p.remove("safe");
            }
            // selectForOther reads this pointer; 0 means run the host itself.
            p.setProperty("active", "0");
            result[0] = new Selection(null, safeMode);
        });
        for (long versionCode : purge) {
            deletePackage(versionCode);
        }
        return result[0];
    }

    /** 其他进程选包：跟随主进程的 active 指针，不计失败次数 */
    Selection selectForOther(long factoryVersion, int factoryMinShell) {
        // Reads without the lock; because writes replace the file by rename, it sees either the
        // old or the new state file.
        Properties state = load(stateFile());
        long active = longOf(state.getProperty("active"));
        // A missing or garbled active value also parses to 0 and selects the host.
        if (active == FACTORY) {
            return new Selection(null, false);
        }
        Package pk = find(active);
        // Repeats the version and minShell checks of selectForMain but neither reads the bad list
        // nor counts an attempt.
        if (pk == null || pk.versionCode <= factoryVersion || pk.minShell != factoryMinShell) {
            return new Selection(null, false);
        }
        return new Selection(pk, false);
    }

    /** 运行稳定后调：清掉启动计数，并只保留一个更老的可用包作备用 */
    void markHealthy(long hotVersion) {
        // Clears both the hot version's counter and the factory counter, so a healthy run ends any
        // safe-mode countdown.
        update(p -> {
            p.remove("attempts." + hotVersion);
            p.remove("attempts.0");
            p.remove("safe");
        });
        if (hotVersion != FACTORY) {
            // 本次能起来 → 清掉更老的包，比本次新的不动
            TreeSet<Long> bad = badVersions();
            boolean keptOne = false;
            // Because the list is newest first, the first older non-bad package is the one kept.
            // For hot 50 with 60, 50, 40, 30 installed and bad {40}: 60 and 50 are kept, 40 is
            // deleted as bad, and 30 is kept as the spare.
            for (Package pk : installed()) {
                if (pk.versionCode >= hotVersion) {
                    continue;
                }
                if (!keptOne && !bad.contains(pk.versionCode)) {
                    keptOne = true;
                    continue;   // 留一个备用
                }
                deletePackage(pk.versionCode);
            }
        }
    }

    /** 记下 pid 对应的热包版本，供之后按退出记录归因；最多保留 40 条 */
    void recordProcess(int pid, long hotVersion) {
        // The pid maps to a version so scanExits can attribute later exit records.
        update(p -> {
            p.setProperty("pid." + pid, String.valueOf(hotVersion));
            p.setProperty("pidtime." + pid, String.valueOf(System.currentTimeMillis()));
            List<String> keys = new ArrayList<>();
            for (String k : p.stringPropertyNames()) {
                if (k.startsWith("pid.")) {
                    keys.add(k);
                }
            }
            // At 41 pid entries, keys are sorted by pidtime ascending and the oldest is removed
            // with its time. An entry with no pidtime counts as 0 and goes first; substring(4)
            // strips "pid.".
            if (keys.size() > 40) {
                Collections.sort(keys, (a, b) -> Long.compare(
                        longOf(p.getProperty("pidtime." + a.substring(4))),
                        longOf(p.getProperty("pidtime." + b.substring(4)))));
                for (String k : keys.subList(0, keys.size() - 40)) {
                    p.remove(k);
                    p.remove("pidtime." + k.substring(4));
                }
            }
        });
    }

    /** 扫一遍系统记录的进程退出原因，把崩溃/ANR 记到对应热包版本上 */
    void scanExits(Context context, String mainName) {
        // getHistoricalProcessExitReasons exists from API 30 (R) on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return;
        }
        ActivityManager am = context.getSystemService(ActivityManager.class);
        List<ApplicationExitInfo> exits;
        try {
            // A null package means this app's own package, pid 0 means any process, and at most 30
            // records are returned.
            exits = am.getHistoricalProcessExitReasons(null, 0, 30);
        } catch (RuntimeException e) {
            return;
        }
        List<Long> purge = new ArrayList<>();
        update(p -> {
            // exit.checked is a high-water timestamp; records at or before it were handled by an
            // earlier scan and are skipped.
            long checked = longOf(p.getProperty("exit.checked"));
            long newest = checked;
            long now = System.currentTimeMillis();
            TreeSet<Long> bad = longs(p.getProperty("bad"));
            for (ApplicationExitInfo e : exits) {
                if (e.getTimestamp() <= checked) {
                    continue;
                }
                // The mark advances before the process and reason filters, so skipped records are
                // not re-read either.
                newest = Math.max(newest, e.getTimestamp());
                String name = e.getProcessName();
                // Only the main process and its ":black" process count.
                if (!mainName.equals(name) && !(mainName + ":black").equals(name)) {
                    continue;
                }
                int reason = e.getReason();
                if (reason != ApplicationExitInfo.REASON_CRASH
                        && reason != ApplicationExitInfo.REASON_CRASH_NATIVE
                        && reason != ApplicationExitInfo.REASON_ANR
                        && reason != ApplicationExitInfo.REASON_INITIALIZATION_FAILURE) {
                    continue;
                }
                // The pid comes from recordProcess; unmapped pids and factory runs are ignored.
                String pidVer = p.getProperty("pid." + e.getPid());
                if (pidVer == null || longOf(pidVer) == FACTORY) {
                    continue;
                }
                // Keeps stored crash times younger than 24 h and appends this exit's time. With
                // two crashes in the window, the third reaches MAX_CRASHES.
                List<Long> times = new ArrayList<>();
                for (long t : longs(p.getProperty("crashes." + pidVer))) {
                    if (now - t < CRASH_WINDOW_MS) {
                        times.add(t);
                    }
                }
                times.add(e.getTimestamp());
                // An already-bad version just keeps accumulating times in the else branch.
                if (times.size() >= MAX_CRASHES && !bad.contains(longOf(pidVer))) {
                    bad.add(longOf(pidVer));
                    purge.add(longOf(pidVer));
                    p.remove("crashes." + pidVer);
                    p.setProperty("notice", "新版本运行不稳定（24 小时内崩溃 "
                            + times.size() + " 次），下次启动自动退回上一版");
                } else {
                    p.setProperty("crashes." + pidVer, join(times));
                }
            }
            p.setProperty("exit.checked", String.valueOf(newest));
            p.setProperty("bad", join(bad));
        });
        // The version named by that system property is not deleted. When the property is unset
        // longOf gives 0, which never appears here because factory entries were filtered out
        // above.
        for (long vc : purge) {
            if (vc != longOf(System.getProperty("carhome.code.version"))) {
                deletePackage(vc);
            }
        }
    }

    /** 给热包记一次崩溃；窗口内次数到顶就记坏 */
    void recordCrash(long hotOrZero) {
        // Crashes of the host itself are not tracked.
        if (hotOrZero == FACTORY) {
            return;
        }
        // Same 24 h window rule as scanExits, using the current time; this method only blacklists,
        // and selectForMain then skips the version and leaves its files.
        update(p -> {
            long now = System.currentTimeMillis();
            TreeSet<Long> bad = longs(p.getProperty("bad"));
            List<Long> times = new ArrayList<>();
            for (long t : longs(p.getProperty("crashes." + hotOrZero))) {
                if (now - t < CRASH_WINDOW_MS) {
                    times.add(t);
                }
            }
            times.add(now);
            if (times.size() >= MAX_CRASHES && !bad.contains(hotOrZero)) {
                bad.add(hotOrZero);
                p.remove("crashes." + hotOrZero);
                p.setProperty("notice", "新版本运行不稳定（24 小时内崩溃 "
                        + times.size() + " 次），下次启动自动退回上一版");
            } else {
                p.setProperty("crashes." + hotOrZero, join(times));
            }
            p.setProperty("bad", join(bad));
        });
    }

    // ----- 状态查询 -----

    public TreeSet<Long> badVersions() {
        return longs(load(stateFile()).getProperty("bad"));
    }

    public long activeVersion() {
        return longOf(load(stateFile()).getProperty("active"));
    }

    /**
     * Only the exact value "1" counts.
     */
    public boolean safeMode() {
        return "1".equals(load(stateFile()).getProperty("safe"));
    }

    /** 取走通知文案（只显示一次） */
    public String takeNotice() {
        String[] notice = new String[1];
        // Read and removal happen under the lock, so only one caller receives a given notice.
        update(p -> {
            notice[0] = p.getProperty("notice");
            p.remove("notice");
        });
        return notice[0];
    }

    /** 重置到出厂：删光本地热包，清掉启动与崩溃计数 */
    public void resetToFactory() {
        // Files are deleted before the state update; the bad list, pid entries and exit.checked
        // survive the reset.
        for (Package p : installed()) {
            deletePackage(p.versionCode);
        }
        update(p -> {
            // stringPropertyNames returns a set not backed by the Properties, so removing keys
            // during the loop is allowed.
            for (String k : p.stringPropertyNames()) {
                if (k.startsWith("attempts.") || k.startsWith("crashes.")) {
                    p.remove(k);
                }
            }
            p.remove("safe");
            p.setProperty("active", "0");
        });
    }

    /** 退回上一版：记坏并删除指定版本，返回剩下最新的可用包 */
    public Package rollback(long badVersionCode) {
        // FACTORY cannot be blacklisted; passing 0 only runs the lookup below.
        if (badVersionCode != FACTORY) {
            update(p -> {
                TreeSet<Long> bad = longs(p.getProperty("bad"));
                bad.add(badVersionCode);
                p.setProperty("bad", join(bad));
                p.remove("safe");
                p.remove("attempts.0");
            });
            deletePackage(badVersionCode);
        }
        // 启动时本来就会跳过 bad 里的版本，这里不改 active
        TreeSet<Long> bad = badVersions();
        for (Package p : installed()) {
            if (!bad.contains(p.versionCode)) {
                return p;
            }
        }
        return null;   // 没有可用热包
    }

    /** 退出安全模式并清掉空底包的启动计数 */
    public void clearSafeMode() {
        update(p -> {
            p.remove("safe");
            p.remove("attempts.0");
        });
    }

    /** 认可一个版本：移出坏名单，清掉它的启动与崩溃计数 */
    void accept(long versionCode) {
        // Changes state only; package files are left alone.
        update(p -> {
            TreeSet<Long> bad = longs(p.getProperty("bad"));
            bad.remove(versionCode);
            p.setProperty("bad", join(bad));
            p.remove("attempts." + versionCode);
            p.remove("crashes." + versionCode);
            p.remove("safe");
        });
    }

    /** 原子写元数据 */
    void writeMeta(long versionCode, Properties meta) throws IOException {
        writeAtomically(meta(versionCode), meta);
    }

    /**
     * Removes all five file kinds whatever the format; File.delete just returns false for absent
     * files. The meta file goes first, so installed() stops listing the version even if a later
     * delete fails.
     */
    void deletePackage(long versionCode) {
        meta(versionCode).delete();
        apk(versionCode).delete();
        cipher(versionCode).delete();
        grant(versionCode).delete();
        runApk(versionCode).delete();
    }

    File stateFile() {
        return new File(dir, "state");
    }

    // ----- 带文件锁的原子状态更新 -----

    interface Mutation {
        void apply(Properties p);
    }

    void update(Mutation mutation) {
        // Creates the directory so the lock file can be opened.
        dir.mkdirs();
        // The lock is on a separate file because the state file is replaced by rename, and a lock
        // on it would stay attached to the old file. FileLock excludes other processes. Threads of
        // this process take turns on the class first, since a second FileLock inside the same JVM
        // would throw instead of waiting.
        synchronized (CodeStore.class) {
            try (RandomAccessFile raf = new RandomAccessFile(new File(dir, "state.lock"), "rw");
                    FileLock ignored = raf.getChannel().lock()) {
                // A missing or unreadable state file becomes an empty Properties.
                Properties p = load(stateFile());
                mutation.apply(p);
                // The state is rewritten even if the mutation changed nothing. On failure the file
                // keeps its old content, but side effects the lambda already made, such as result
                // arrays, remain.
                writeAtomically(stateFile(), p);
            } catch (IOException | RuntimeException e) {
                // 写不进去只是这次没记上，不能崩掉调用者
                Log.w("CodeShell", "选包状态写入失败", e);
            }
        }
    }

    static Properties load(File file) {
        Properties p = new Properties();
        try (FileInputStream in = new FileInputStream(file)) {
            p.load(in);
        } catch (IOException | IllegalArgumentException e) {
            // 不存在或读不了就按空处理
        }
        return p;
    }

    static void writeAtomically(File target, Properties p) throws IOException {
        // The pid in the temp name keeps two processes from writing the same temp file.
        File tmp = new File(target.getParentFile(),
                target.getName() + "." + android.os.Process.myPid() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            p.store(out, null);
            // The data is forced to disk before the rename, so the new name never points at
            // unflushed content.
            out.getFD().sync();
        }
        // The temp file is removed on failure and the old target stays in place.
        if (!tmp.renameTo(target)) {
            tmp.delete();
            throw new IOException("改名失败：" + target);
        }
    }

    /**
     * Parses comma-separated longs, e.g. "3, x,7,3" gives {3, 7}. Bad pieces are dropped, and
     * TreeSet sorts and removes duplicates.
     */
    static TreeSet<Long> longs(String csv) {
        TreeSet<Long> out = new TreeSet<>();
        if (csv != null) {
            for (String s : csv.split(",")) {
                s = s.trim();
                if (!s.isEmpty()) {
                    try {
                        out.add(Long.parseLong(s));
                    } catch (NumberFormatException ignored) {
                        // 格式坏了的那一段丢掉，别连累别的
                    }
                }
            }
        }
        return out;
    }

    /**
     * Inverse of longs: {3, 7} gives "3,7" and an empty set gives "", which longs reads back as
     * empty.
     */
    static String join(Iterable<Long> values) {
        StringBuilder sb = new StringBuilder();
        for (long v : values) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(v);
        }
        return sb.toString();
    }

    /**
     * Null or non-numeric input gives 0; surrounding spaces are trimmed first.
     */
    static int intOf(String s) {
        if (s == null) {
            return 0;
        }
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Same rules as intOf for long values, so callers cannot tell a missing value from 0.
     */
    static long longOf(String s) {
        if (s == null) {
            return 0;
        }
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * 单个热包。{@link #file} 是本进程可以加载的文件：明文包就是 {@code .apk}，
     * 加密包是 {@code no_backup/code-run/} 下的运行副本；加密包的持久密文在 {@link #source}。
     */
    public static final class Package {
        public final long versionCode;
        public final String versionName;
        public final String sha256;
        /**
         * Must equal the host's factoryMinShell for selectForMain and selectForOther to pick it.
         */
        public final int minShell;
        public final String abis;
        public final File file;
        public final int format;
        /** 加密格式的 .chc 存放位置；{@link CodeStore#FORMAT_PLAIN} 时为 null。 */
        final File source;
        /**
         * Taken from the meta file; 0 when absent or unparseable.
         */
        final long plainSize;

        Package(long versionCode, String versionName, String sha256, int minShell,
                String abis, File file, int format, File source, long plainSize) {
            this.versionCode = versionCode;
            this.versionName = versionName;
            this.sha256 = sha256;
            this.minShell = minShell;
            this.abis = abis;
            this.file = file;
            this.format = format;
            this.source = source;
            this.plainSize = plainSize;
        }

        public boolean encrypted() {
            return format == FORMAT_ENCRYPTED;
        }
    }

    /**
     * Result of package selection; hot is null when the host itself runs.
     */
    static final class Selection {
        final Package hot;
        /** 选中的热包版本；没有热包时为 {@link #FACTORY}。 */
        final long version;
        /**
         * Only selectForMain sets this, when the factory counter has reached MAX_FACTORY_FAILURES.
         */
        final boolean safeMode;

        Selection(Package hot, boolean safeMode) {
            this.hot = hot;
            this.version = hot == null ? FACTORY : hot.versionCode;
            this.safeMode = safeMode;
        }
    }
}
