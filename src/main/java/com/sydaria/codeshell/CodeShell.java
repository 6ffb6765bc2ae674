/*
 * Installs downloaded hot-update packages into CodeStore, reports which code version is running or
 * pending, attaches the running package's resources, and restarts the app's processes. Plain
 * packages are hashed, matched by package name and signers, checked against the factory version
 * and shell API, then copied in through a temp file, which is renamed before the metadata is
 * written. Encrypted packages first need a grant from RescueApi; the key it unwraps decrypts them
 * into run files. Running state comes only from system properties, and installed state only from
 * CodeStore, so nothing installed takes effect until the next start.
 */
package com.sydaria.codeshell;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.loader.ResourcesLoader;
import android.content.res.loader.ResourcesProvider;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONObject;

/**
 * 热更新代码的安装、校验、重启与运行信息。
 * <p>
 * {@link #install} 校验后只把更新包落盘，换代码是下次启动才开始的事。
 */
public final class CodeShell {

  public static final String TAG = "CodeShell";

  /** 救援进程名的后缀，{@link #restart} 不把它算进要重启的进程。 */
  public static final String RESCUE_PROCESS_SUFFIX = ":rescue";

  /** 更新包 manifest 里声明所需壳版本的 meta-data 键。 */
  public static final String META_MIN_SHELL = "carhome.minShellApi";

  /** 值为 "1" 时是空壳，见 {@link #emptyShell}。 */
  static final String PROP_EMPTY = "carhome.shell.empty";

  /** 当前壳的 API 版本。 */
  static final String PROP_SHELL_API = "carhome.shell.api";

  /** 正在运行的代码版本，0 表示出厂代码；以及出厂代码的版本号。 */
  static final String PROP_VERSION = "carhome.code.version";
  static final String PROP_VERSION_NAME = "carhome.code.versionName";
  static final String PROP_FACTORY_VERSION = "carhome.code.factoryVersion";

  /** 平时为空，{@link #codeApkPath} 拿 {@link ApplicationInfo#sourceDir}。 */
  static final String PROP_APK = "carhome.code.apk";

  private CodeShell() {}

  /**
   * Only the exact string "1" counts; a missing property or any other value gives false.
   */
  public static boolean emptyShell() {
    return "1".equals(System.getProperty(PROP_EMPTY));
  }

  /** 按包名取整包更新的通道；热更新代码的通道见 {@link #codeChannel}。 */
  public static String otaChannel(String pkg) {
    // pkg must be non-null, because switching on a null String throws NullPointerException; any
    // unlisted package falls back to "v2".
    switch (pkg) {
      case "com.prinovik.launch" -> {
        return "v2-launch";
      }
      case "com.prinovik.car" -> {
        return "v2-generic";
      }
      case "com.leapmotor.paopao" -> {
        return "v2-launch-leap";
      }
      case "com.leapmotor.mydesktop" -> {
        return "v2-momohome";
      }
      case "com.leapmotor.joydesktop" -> {
        return "v2-joydesktop";
      }
      default  -> {
        return "v2";
      }
    }
  }

  /** 几个整包通道共用的热更新代码通道。 */
  public static final String SHARED_CODE_CHANNEL = "v2-code";

  /** 这些包名之间可以互用同一份热更新代码包。 */
  private static final Set<String> SHARED_CODE_PACKAGES = new HashSet<>(Arrays.asList(
      "com.android.camera2",
      "com.leapmotor.paopao",
      "com.leapmotor.mydesktop",
      "com.leapmotor.joydesktop"));

  /** 由整包通道得出热更新代码的通道。 */
  public static String codeChannel(String ota) {
    // The four listed channels collapse to "v2-code"; any other channel just gains the suffix,
    // e.g. "v2-generic" gives "v2-generic-code". CODE_CHANNEL_SUFFIX is declared further down, but
    // it is a compile-time constant, so it can be used here.
    switch (ota) {
      case "v2", "v2-joydesktop", "v2-momohome", "v2-launch-leap" -> {
        return SHARED_CODE_CHANNEL;
      }
      default -> {
        return ota + CODE_CHANNEL_SUFFIX;
      }
    }
  }

  public static final String CODE_CHANNEL_SUFFIX = "-code";

  /** 下载的包名和本应用相同，或两者都在共用名单里。 */
  static boolean acceptsCodePackage(String own, String downloaded) {
    // Null on either side gives false. For example, "com.leapmotor.paopao" accepts
    // "com.leapmotor.mydesktop", but "com.prinovik.car" accepts only itself.
    return own != null && downloaded != null && (own.equals(downloaded) || SHARED_CODE_PACKAGES.contains(own) && SHARED_CODE_PACKAGES.contains(downloaded));
  }

  /**
   * Unlike checkShellMatch, values below 1 are rejected outright, so 0 is never hot-updatable even
   * when shellApi() also returns 0.
   */
  public static boolean hotUpdatable(int minShellApi) {
    return minShellApi >= 1 && minShellApi == shellApi();
  }

  /** 附在检查更新请求上的壳版本参数。 */
  public static String shellQuery() {
    // Starts with "&", so callers must append it to a URL that already has a query string.
    return "&shell_match=1&shell_api=" + shellApi();
  }

  /** 更新包要求的壳版本必须和当前壳一致。 */
  static void checkShellMatch(int min) throws InstallException {
    // The match must be exact: a package needing a newer shell asks for a full install, and one
    // built for an older shell asks for a fresh update check.
    if (min > shellApi()) {
      throw new InstallException("这一版需要先安装新的完整安装包");
    } else if (min < shellApi()) {
      throw new InstallException("这一版和当前安装包不配套，请重新检查更新");
    }
  }

  /** 当前运行的热更新代码版本，0 表示出厂代码。 */
  public static long runningVersion() {
    return CodeStore.longOf(System.getProperty(PROP_VERSION));
  }

  public static boolean runningFactory() {
    return runningVersion() == CodeStore.FACTORY;
  }

  /** 没设系统属性时按 {@link BuildConfig#SHELL_API} 算。 */
  public static int shellApi() {
    // A set property wins over the build constant; a missing one falls back to
    // BuildConfig.SHELL_API.
    String got = System.getProperty(PROP_SHELL_API);
    return got == null ? BuildConfig.SHELL_API : CodeStore.intOf(got);
  }

  /**
   * Falls back to the installed package's version code, and to 0 if that lookup fails, in which
   * case any positive update version passes the "newer than factory" checks in install.
   */
  public static long factoryVersion(Context context) {
    String got = System.getProperty(PROP_FACTORY_VERSION);
    if (got != null) return CodeStore.longOf(got);
    try {
      return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).getLongVersionCode();
    } catch (PackageManager.NameNotFoundException e) {
      return 0L;
    }
  }

  /** 当前运行代码所在的 APK。 */
  public static String codeApkPath(Context context) {
    String got = System.getProperty(PROP_APK);
    return got != null ? got : context.getApplicationInfo().sourceDir;
  }

  /** 把正在运行的热更新包的资源接到 Context 上；跑出厂代码时不用接。 */
  public static void attachResources(Context context) {
    // Factory code already has its resources on the Context, so there is nothing to attach;
    // otherwise the path in PROP_APK must point at the running package.
    if (runningFactory()) {
      return;
    }
    try {
      File apk = new File(System.getProperty(PROP_APK));
      // Android 11 and later use the public ResourcesLoader API; older releases go through
      // LegacyResources with the plain path.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        Loaders.attach(context, apk);
      } else {
        LegacyResources.attach(context, apk.getPath());
      }
    } catch (IOException | ReflectiveOperationException | RuntimeException e) {
      // Any failure is rethrown unchecked, so a running update without its resources stops startup
      // instead of running on.
      throw new IllegalStateException("热更新包资源加载失败", e);
    }
  }

  public static Set<Long> badVersions(Context context) {
    return CodeStore.of(context).badVersions();
  }

  /** 已装好、下次启动能用上的版本：比运行的新、没被标坏、壳版本相符；没有则为 0。 */
  public static long pendingVersion(Context context) {
    CodeStore store = CodeStore.of(context);
    Set<Long> bad = store.badVersions();
    long running = runningVersion();
    // Returns the first qualifying entry in the order installed() yields it, not necessarily the
    // highest; e.g. running 5 with installed 6 (marked bad) and 7 (matching shell) gives 7.
    for (CodeStore.Package pkg : store.installed()) {
      if (pkg.versionCode > running
          && !bad.contains(pkg.versionCode) && pkg.minShell == shellApi()) return pkg.versionCode;
    }
    return 0L;
  }

  /** 安装已下载的更新包，返回存下的记录。 */
  public static CodeStore.Package install(Context context, File source,
                                          String expectSha256) throws InstallException {
    // Passing expectCode 0 means an encrypted file sent here is always rejected by
    // installEncrypted's version check.
    return install(context, source, expectSha256, 0);
  }

  /** 加密包走 {@link #installEncrypted}；明文包校验包名、签名和版本后落盘，下次启动生效。 */
  public static CodeStore.Package install(Context context, File source,
                                          String expectSha256, long expectCode) throws InstallException {
    // The encrypted check runs before hashing, so an encrypted file is never treated as a plain
    // APK.
    if (CodeCrypto.encrypted(source)) {
      return installEncrypted(context, source, expectSha256, expectCode);
    }
    String sha256;
    try {
      sha256 = sha256(source);
    } catch (IOException e) {
      throw new InstallException("读不了下载的文件");
    }
    // A null or empty expected hash skips the check; the comparison ignores case because hex()
    // always produces lowercase.
    if (expectSha256 != null && !expectSha256.isEmpty()
        && !expectSha256.equalsIgnoreCase(sha256)) {
      throw new InstallException("下载的文件不完整，请重新下载");
    }
    PackageManager pm = context.getPackageManager();
    // Both signing flags are requested because signers() prefers signingInfo and falls back to the
    // legacy signatures; GET_META_DATA is needed to read META_MIN_SHELL.
    PackageInfo pkg = pm.getPackageArchiveInfo(source.getPath(), PackageManager.GET_SIGNING_CERTIFICATES |
            PackageManager.GET_META_DATA | PackageManager.GET_SIGNATURES);
    // The plain path demands the exact package name, unlike the encrypted path, which also accepts
    // the shared-code list.
    if (pkg == null || !context.getPackageName().equals(pkg.packageName)) {
      throw new InstallException("不是本应用的更新包");
    }
    final PackageInfo owner;
    try {
      owner = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES |
              PackageManager.GET_SIGNATURES);
    } catch (PackageManager.NameNotFoundException e) {
      throw new InstallException("读不到本应用信息");
    }
    if (!sameSigners(pkg, owner)) {
      throw new InstallException("更新包签名不对");
    }
    long code = pkg.getLongVersionCode();
    // Equal to the factory version is refused too, so the update must be strictly newer than the
    // installed APK.
    if (code <= factoryVersion(context)) {
      throw new InstallException("这一版不比当前安装包新");
    }
    // A package without meta-data counts as needing shell API 1.
    int minShell = 1;
    if (pkg.applicationInfo != null && pkg.applicationInfo.metaData != null) {
      minShell = pkg.applicationInfo.metaData.getInt(META_MIN_SHELL, 1);
    }
    checkShellMatch(minShell);
    // ABIs are read from the source file before copying; an unreadable zip yields whatever was
    // found so far, possibly "".
    String abis = abis(source);
    CodeStore store = CodeStore.of(context);
    store.dir.mkdirs();
    File target = store.apk(code);
    // Refuses to overwrite the file of the version currently running from this store.
    if (code == runningVersion() && target.isFile()) {
      throw new InstallException("这一版正在运行");
    }
    // The pid in the temp name keeps two processes installing the same version from writing to one
    // staging file.
    File staging = new File(store.dir, code + ".apk." + android.os.Process.myPid() + ".tmp");
    try {
      copy(source, staging);
      if (!staging.setReadOnly()) throw new IOException("设不了只读");
      // The old target is removed first so the rename can take its place; the staging file sits in
      // the same directory, so renameTo stays within one directory.
      target.delete();
      if (!staging.renameTo(target)) throw new IOException("改名失败");
      Properties meta = new Properties();
      meta.setProperty("versionCode", String.valueOf(code));
      meta.setProperty("versionName", pkg.versionName == null ? "" : pkg.versionName);
      meta.setProperty("sha256", sha256);
      meta.setProperty("minShell", String.valueOf(minShell));
      meta.setProperty("abis", abis);
      meta.setProperty("size", String.valueOf(target.length()));
      // Metadata is written only after the APK is in place, so a record never points at a missing
      // file.
      store.writeMeta(code, meta);
    } catch (IOException e) {
      staging.delete();
      // Any I/O failure removes both the staging file and whatever was already stored for this
      // version.
      store.deletePackage(code);
      throw new InstallException("保存更新包失败：" + e.getMessage());
    }
    // accept runs only after the APK and its metadata are both saved.
    store.accept(code);
    compileInBackground(context, target);
    Log.i(TAG, "热更新代码 " + pkg.versionName + "(" + code + ") 已装好，重启后生效");
    // The returned record is read back from the store rather than built here.
    return store.find(code);
  }

  /**
   * 加密更新包：向服务端要授权，解密、校验后落盘。临时文件无论成败都删掉，
   * 解密出错或保存失败时连同已存的这一版一起删。
   */
  private static CodeStore.Package installEncrypted(Context context, File source,
                                                    String expectSha256, long expectCode) throws InstallException {
    // The plaintext version is unknown until decryption, so the grant request and every later
    // check depend on the caller's version code.
    if (expectCode <= 0) throw new InstallException("缺少版本号，请重新检查更新");
    if (expectCode <= factoryVersion(context)) throw new InstallException("这一版不比当前安装包新");
    String cipherSha256;
    try {
      cipherSha256 = sha256(source);
    } catch (IOException e) {
      throw new InstallException("读不了下载的文件");
    }
    if (expectSha256 != null && !expectSha256.isEmpty() && !expectSha256.equalsIgnoreCase(cipherSha256)) {
      throw new InstallException("下载的文件不完整，请重新下载");
    }
    // A previously recorded keystore-full state fails fast, before any network call.
    if (KeystoreFull.check(CodeStore.of(context))) {
      throw new InstallException(KeystoreFull.MESSAGE);
    }
    RescueApi api = new RescueApi(context);
    final JSONObject grant;
    try {
      String key = CodeCrypto.devicePublicKey();
      grant = api.codeGrant(api.codeChannel(), expectCode, key);
    } catch (RescueApi.ApiException e) {
      // A 403 becomes GrantDeniedException carrying the server's code; every other API error
      // becomes a plain InstallException with the server's message.
      if (e.status == 403) throw new GrantDeniedException(e.code, e.getMessage());
      throw new InstallException(e.getMessage());
    } catch (GeneralSecurityException | IOException e) {
      throw new InstallException("这台车的密钥服务暂时不可用，请稍后重试");
    }
    // optLong gives 0 and optString gives "" for missing fields, so a grant without them can never
    // match a positive version or a real hash.
    if (grant.optLong("version_code") != expectCode
        || !cipherSha256.equalsIgnoreCase(grant.optString("sha256"))) {
      throw new InstallException("下载的版本和服务端记录对不上，请重新下载");
    }
    CodeStore store = CodeStore.of(context);
    store.dir.mkdirs();
    store.runDir.mkdirs();
    if (expectCode == runningVersion() && store.find(expectCode) != null) {
      throw new InstallException("这一版正在运行");
    }
    // The decrypted APK is staged in runDir, where it is later renamed to runApk; the grant and
    // cipher copies are staged in dir.
    File apk = new File(store.runDir, expectCode + ".verify." + android.os.Process.myPid() + ".tmp");
    File grantFile = new File(store.dir, expectCode + ".grant." + android.os.Process.myPid() + ".tmp");
    File data = new File(store.dir, expectCode + ".chc." + android.os.Process.myPid() + ".tmp");
    try {
      try {
        Properties props = new Properties();
        props.setProperty("wrapped", grant.optString("wrapped_key"));
        props.setProperty("watermark", grant.optString("watermark"));
        props.setProperty("download", String.valueOf(grant.optLong("download_id")));
        // The unwrapped key is zero-filled in finally, whether or not decryption succeeds.
        byte[] key = CodeCrypto.unwrap(props.getProperty("wrapped"));
        try (InputStream in = new BufferedInputStream(new FileInputStream(source), CodeCrypto.CHUNK_SIZE); OutputStream out = new BufferedOutputStream(new FileOutputStream(apk), CodeCrypto.CHUNK_SIZE)) {
          CodeCrypto.decrypt(key, in, out);
        } finally {
          Arrays.fill(key, (byte) 0);
        }
        // The signature is checked on the decrypted output, not on the ciphertext.
        if (!CodeCrypto.verifySignature(apk)) throw new InstallException("更新包签名不对");
        PackageInfo pkg = context.getPackageManager().getPackageArchiveInfo(apk.getPath(), PackageManager.GET_META_DATA);
        if (pkg == null || !acceptsCodePackage(context.getPackageName(), pkg.packageName)) {
          throw new InstallException("不是本应用的更新包");
        }
        if (pkg.getLongVersionCode() != expectCode) {
          throw new InstallException("更新包版本号对不上");
        }
        int minShell = 1;
        if (pkg.applicationInfo != null && pkg.applicationInfo.metaData != null) {
          minShell = pkg.applicationInfo.metaData.getInt(META_MIN_SHELL, 1);
        }
        checkShellMatch(minShell);
        // ABIs and plainSize are measured before the watermark is written, so plainSize is the
        // decrypted size without the watermark.
        String abis = abis(apk);
        long size = apk.length();
        // A grant without a watermark gives "", which skips writing one.
        if (!props.getProperty("watermark").isEmpty()) {
          CodeCrypto.writeWatermark(apk, props.getProperty("watermark"));
        }
        try (FileOutputStream out = new FileOutputStream(grantFile)) {
          props.store(out, null);
          // sync forces the grant properties to disk before the renames make them visible.
          out.getFD().sync();
        }
        copy(source, data);
        if (!data.setReadOnly() || !apk.setReadOnly()) throw new IOException("设不了只读");
        // Clearing any earlier copy of this version keeps old grant, cipher or run files from
        // mixing with the new ones.
        store.deletePackage(expectCode);
        // The three renames run in order; if one fails, the IOException reaches the outer catch,
        // which deletes the whole version.
        if (!grantFile.renameTo(store.grant(expectCode)) || !data.renameTo(store.cipher(expectCode)) || !apk.renameTo(store.runApk(expectCode))) {
          throw new IOException("改名失败");
        }
        Properties record = new Properties();
        record.setProperty("versionCode", String.valueOf(expectCode));
        record.setProperty("versionName", pkg.versionName == null ? "" : pkg.versionName);
        record.setProperty("sha256", cipherSha256);
        record.setProperty("minShell", String.valueOf(minShell));
        record.setProperty("abis", abis);
        record.setProperty("format", String.valueOf(CodeStore.FORMAT_ENCRYPTED));
        // size is the stored ciphertext's length, while plainSize records the decrypted APK.
        record.setProperty("size", String.valueOf(store.cipher(expectCode).length()));
        record.setProperty("plainSize", String.valueOf(size));
        store.writeMeta(expectCode, record);
        // The version is marked prepared before accept, so an accepted encrypted version already
        // has its run APK in place.
        CodeRuntime.markPrepared(store, expectCode);
        store.accept(expectCode);
        compileInBackground(context, store.runApk(expectCode));
        Log.i(TAG, "热更新代码（加密）" + pkg.versionName + "(" + expectCode + ") 已装好，重启后生效");
        return store.find(expectCode);
      } catch (GeneralSecurityException e) {
        store.deletePackage(expectCode);
        // 安全芯片满负荷单独提示，并记下来
        if (KeystoreFull.is(e)) {
          KeystoreFull.mark(store);
          throw new InstallException(KeystoreFull.MESSAGE);
        }
        throw new InstallException("更新包解不开，请重新下载");
      }
    } catch (IOException e) {
      store.deletePackage(expectCode);
      throw new InstallException("保存更新包失败：" + e.getMessage());
    } finally {
      // After a successful install the temp files have been renamed away, so these deletes simply
      // find nothing.
      apk.delete();
      grantFile.delete();
      data.delete();
    }
  }

  /** 请系统在后台预编译新装的包；排不上只记日志，不影响安装。 */
  private static void compileInBackground(Context context, File apk) {
    // registerDexModule is looked up by reflection together with its callback type, and a null
    // callback is passed; any lookup or invoke failure is only logged.
    try {
      Class<?> callback = Class.forName("android.content.pm.PackageManager$DexModuleRegisterCallback");
      Method register = PackageManager.class.getMethod("registerDexModule", String.class, callback);
      register.invoke(context.getPackageManager(), apk.getPath(), null);
    } catch (ReflectiveOperationException | RuntimeException e) {
      Log.w(TAG, "热更新代码预编译没排上", e);
    }
  }

  /** 打开救援界面。 */
  public static void openRescue(Context context) {
    // NEW_TASK lets a non-Activity Context start the screen.
    context.startActivity(new Intent(context, RescueActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
  }

  /** Android 11 起用 ResourcesLoader 接资源，整个进程只加载一次。 */
  private static final class Loaders {
    /**
     * Double-checked locking on a volatile field builds the loader once per process. The first APK
     * passed in wins, and later calls reuse that loader, even with a different file.
     */
    private static volatile ResourcesLoader resourcesLoader;
    static void attach(Context context, File apk) throws IOException {
      ResourcesLoader loader = resourcesLoader;
      if (loader == null) {
        synchronized (Loaders.class) {
          loader = resourcesLoader;
          if (loader == null) {
            try (ParcelFileDescriptor fd = ParcelFileDescriptor.open(apk, ParcelFileDescriptor.MODE_READ_ONLY)) {
              loader = new ResourcesLoader();
              loader.addProvider(ResourcesProvider.loadFromApk(fd));
            }
            resourcesLoader = loader;
          }
        }
      }
      // This runs on every call, so each Context passed in gets the shared loader added to it.
      context.getResources().addLoaders(loader);
    }
  }

  /** 把本应用除救援进程外的进程号交给 {@link RestartActivity} 去重启。 */
  public static void restart(Context context) {
    ArrayList<Integer> pids = new ArrayList<>();
    List<ActivityManager.RunningAppProcessInfo> processes = context.getSystemService(ActivityManager.class)
        .getRunningAppProcesses();
    if (processes != null) {
      for (ActivityManager.RunningAppProcessInfo info : processes) {
        // Matches every process under this app's uid, the caller's own included, and skips only
        // names ending in the rescue suffix.
        if (info.uid == android.os.Process.myUid() && info.processName != null && !info.processName.endsWith(RESCUE_PROCESS_SUFFIX)) {
          pids.add(info.pid);
        }
      }
    }
    context.startActivity(new Intent(context, RestartActivity.class)
        .putIntegerArrayListExtra("pids", pids)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
  }

  /** 两个包的签名证书集合完全相同；下载的包没有签名时不算相同。 */
  static boolean sameSigners(PackageInfo downloaded, PackageInfo installed) {
    Signature[] a = signers(downloaded);
    Signature[] b = signers(installed);
    // A downloaded package with no signers never matches, even if the installed side is empty too.
    if (a == null || b == null || a.length == 0) return false;
    Set<String> dl = new LinkedHashSet<>();
    Set<String> mine = new LinkedHashSet<>();
    // Certificates are compared as sets of their byte-array strings, so order and duplicates do
    // not matter: [A,B] matches [B,A].
    for (Signature s : a) dl.add(Arrays.toString(s.toByteArray()));
    for (Signature s : b) mine.add(Arrays.toString(s.toByteArray()));
    return dl.equals(mine);
  }

  @SuppressWarnings("deprecation")
  private static Signature[] signers(PackageInfo pkg) {
    // signingInfo is preferred when present; otherwise the deprecated signatures array is used.
    if (pkg.signingInfo != null) return pkg.signingInfo.getApkContentsSigners();
    return pkg.signatures;
  }

  /** 包里 lib/ 下带原生库的 ABI，逗号分隔；读不了包时给出已找到的部分。 */
  static String abis(File apk) {
    Set<String> abis = new LinkedHashSet<>();
    try (ZipFile zip = new ZipFile(apk)) {
      Enumeration<? extends ZipEntry> entries = zip.entries();
      while (entries.hasMoreElements()) {
        String name = entries.nextElement().getName();
        if (name.startsWith("lib/") && name.endsWith(".so")) {
          // "lib/arm64-v8a/libx.so" yields "arm64-v8a", while "lib/x.so" (no second slash, index
          // -1) and "lib//x.so" (index 4) are skipped by the check below.
          int slash = name.indexOf('/', "lib/".length());
          if (slash > "lib/".length()) abis.add(name.substring("lib/".length(), slash));
        }
      }
    } catch (IOException ignore) {
    }
    return String.join(",", abis);
  }

  // ────────────────────────── internals ──────────────────────────

  static String sha256(File file) throws IOException {
    try {
      InputStream in = new FileInputStream(file);
      try {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] buffer = new byte[65536];
        // The loop ends on -1 at end of file; a 0 can only come from an empty buffer, which this
        // fixed 64 KiB buffer never is.
        for (int read; (read = in.read(buffer)) > 0; ) {
          digest.update(buffer, 0, read);
        }
        return hex(digest.digest());
      } finally {
        in.close();
      }
    } catch (NoSuchAlgorithmException e) {
      // A missing SHA-256 provider is reported as an IOException, so callers handle one failure
      // type.
      throw new IOException(e);
    }
  }

  static String hex(byte[] bytes) {
    StringBuilder sb = new StringBuilder();
    // Each byte becomes two lowercase hex digits, with the mask keeping negatives positive: -1
    // gives "ff".
    for (byte b : bytes) sb.append(String.format("%02x", b & 0xff));
    return sb.toString();
  }

  static void copy(File from, File to) throws IOException {
    InputStream in = new FileInputStream(from);
    try {
      FileOutputStream out = new FileOutputStream(to);
      try {
        byte[] buffer = new byte[256 * 1024];
        for (int read; (read = in.read(buffer)) > 0; ) out.write(buffer, 0, read);
        // sync runs before close, so the copy is on disk before any rename that follows; the
        // nested finally blocks close both streams on every path.
        out.getFD().sync();
      } finally {
        out.close();
      }
    } finally {
      in.close();
    }
  }

  /** 服务端拒绝授权（HTTP 403），带上服务端给的代码。 */
  public static final class GrantDeniedException extends InstallException {
    /**
     * The code string the server returned with the 403, kept for the caller alongside the message.
     */
    public final String code;
    GrantDeniedException(String code, String message) {
      super(message);
      this.code = code;
    }
  }

  /** 安装失败。 */
  public static class InstallException extends Exception {
    public InstallException(String message) {
      super(message);
    }
  }
}
