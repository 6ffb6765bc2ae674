/*
 * Runs a first-time activation path and a rescue menu inside one Activity. The activation path
 * asks the server for a desktop release, signs in by SMS and gets a membership by trial, QR
 * payment or redeem code, then downloads and installs the desktop. The rescue menu offers update,
 * rollback, reset, cache clearing and log upload. Each show method calls enter(), which rebuilds
 * both panes and bumps screenSerial, and results coming back from the single worker thread through
 * the ui Handler are dropped once that serial has moved on. The busy flag lets one job run at a
 * time, and say(), offer(), showProgress() and hideProgress() post to the UI thread and skip views
 * the current screen lacks.
 */
package com.sydaria.codeshell;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Outline;
import android.graphics.Typeface;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.style.StrikethroughSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Rescue and first-run activation screen: status, updates, rollback,
 * membership and phone login.
 */
public final class RescueActivity extends Activity {

    // Each screen change bumps screenSerial; a result that comes back for a
    // screen already left is dropped instead of painted on the new one.
    private static final int SCREEN_HOME = 0;
    /**
     * In activation mode enter() maps LOGIN, MEMBER and DOWNLOAD to steps 1 to 3 of the header
     * stepper; HOME and STATUS map to 0, so no step is highlighted.
     */
    private static final int SCREEN_STATUS = 1;
    private static final int SCREEN_LOGIN = 2;
    private static final int SCREEN_MEMBER = 3;
    private static final int SCREEN_DOWNLOAD = 4;

    /**
     * Shown when CpuArch.x86() is true before any server call, and also for a
     * CODE_UNSUPPORTED_DEVICE error code in explain() and in the grant-denied branch of
     * downloadCode.
     */
    static final String UNSUPPORTED_MESSAGE =
        "跑跑桌面只支持车机，不能在模拟器上使用。";
    /**
     * Returned for the CODE_DOWNLOAD_SUSPENDED error code, both by explain() and by the
     * grant-denied branch of downloadCode.
     */
    private static final String SUSPENDED_MESSAGE =
        "账号异常，桌面下载已暂停，请联系客服。";

    /**
     * ARGB palette. button() compares its fill against RAISED by value to decide whether to draw a
     * border, so RAISED must stay distinct from the other fill colours passed to button().
     */
    private static final int BG = 0xFF0B0E13;
    private static final int FIELD = 0xFF0B0E13;
    private static final int CARD = 0xFF161B23;
    private static final int RAISED = 0xFF1F2631;
    private static final int LINE = 0xFF232B37;
    private static final int FIELD_LINE = 0xFF3A4556;
    private static final int RAISED_LINE = 0xFF2C3644;

    private static final int TEXT = 0xFFEEF2F7;
    private static final int MUTED = 0xFF93A0B4;
    private static final int DIM = 0xFF6F7C90;
    private static final int HINT = 0xFF5F6B7D;

    private static final int ACCENT = 0xFF3B82F6;
    private static final int SELECTED = 0xFF16233A;

    private static final int GOOD = 0xFF5FD38D;
    private static final int GOOD_CARD = 0xFF132A1F;
    private static final int GOOD_FILL = 0xFF22A061;
    private static final int GOOD_LINE = 0xFF22603F;
    private static final int GOOD_DIM = 0xFF173A28;
    private static final int WARN = 0xFFFFB86B;
    private static final int WARN_LINE = 0xFF6B4A22;

    // Design units are for a 2560×1440 screen; px() scales them.
    private float scale = 1f;

    /**
     * store and api are set in onCreate before any screen is built, and both are used from the UI
     * thread and the worker thread.
     */
    private CodeStore store;
    private RescueApi api;
    /**
     * Fixed for the life of the activity. It picks the title texts, the stepper chips, where
     * granted() and login() lead, whether downloads restart the desktop at once, and whether
     * failures offer a retry.
     */
    private boolean activation;

    private LinearLayout leftPane;       // the job
    private LinearLayout rightPane;      // what is going on
    private LinearLayout chips;          // status chips over the title
    private TextView subtitle;
    private TextView memberChip;
    private TextView message;
    private ProgressBar progress;
    private TextView progressText;
    /**
     * The click listener built in statusBlock reads primaryAction at click time, so offer() only
     * swaps this field and the label; when it is null a click does nothing.
     */
    private TextView primary;
    private Runnable primaryAction;
    private TextView secondary;
    private Runnable secondaryAction;
    /**
     * Non-null only on the home screen, which is the only screen whose status card has rows;
     * refreshStatus() returns early on every other screen.
     */
    private LinearLayout statusRows;

    private LinearLayout planArea;       // inside SCREEN_MEMBER
    private LinearLayout payPanel;
    /**
     * Cards built by planCard for the current member screen; selectPlan and showRedeem repaint
     * their borders, and enter() empties the list.
     */
    private final List<View> planCards = new ArrayList<>();
    /**
     * Compared by identity when an order reply arrives, so a reply for a plan that is no longer
     * selected is thrown away.
     */
    private JSONObject selectedPlan;
    /**
     * Not reset by enter(), so the last payment method picked carries over to later orders in the
     * same activity.
     */
    private String payMethod = "wx";
    /**
     * Non-null while a payment code is on screen; pollOrder stops when it is null and ignores
     * replies for any other id.
     */
    private String orderId;
    /**
     * Written from the worker thread in promoCard; 0 means the plan list has no free plan, and
     * login() sets it back to -1 so the next promo card reads the plans again.
     */
    private int trialDays = -1;          // -1 until the server has spoken
    private EditText redeemInput;
    private EditText phoneInput;
    private EditText codeInput;

    /**
     * Changed only on the UI thread, either directly or from a posted runnable, so checks made on
     * the UI thread see a consistent value.
     */
    private boolean busy;
    /**
     * Once set by the "download again" button, it stays true for this activity, and later
     * activate() calls no longer stop at a version marked bad.
     */
    private boolean retryBad;
    /**
     * -1 until the first enter(); activate() and retryActivation compare it with SCREEN_STATUS.
     */
    private int screen = -1;

    /**
     * One thread, so background jobs run one after another in submission order; onDestroy shuts it
     * down.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Every view change made on behalf of the worker goes through this main-looper handler, and
     * onDestroy removes everything still queued on it.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    /**
     * Polls the current order every 2 seconds until it is paid, closed or refunded, or the session
     * has expired. id and epoch are captured before the worker runs, and a reply is ignored if the
     * screen has changed or a newer order has replaced this one. Any other status, including the
     * empty string left by a non-401 error, schedules another poll.
     */
    private final Runnable pollOrder = new Runnable() {
        @Override
        public void run() {
            String id = orderId;
            int epoch = screenSerial;
            if (id == null || isFinishing()) return;
            worker.execute(() -> {
                String status = "";
                try {
                    JSONObject order = api.order(id, activation);
                    status = order.optString("status");
                } catch (RescueApi.ApiException error) {
                    // A 401 is turned into the pseudo-status "login" so the UI branch below can
                    // send the user back to sign in; other API errors leave the status empty and
                    // polling goes on.
                    if (error.status == 401) status = "login";
                }
                final String result = status;
                ui.post(() -> {
                    if (epoch != screenSerial || !id.equals(orderId)) return;
                    if ("paid".equals(result)) {
                        orderId = null;
                        // orderId is cleared before granted() so this poll chain stops; granted()
                        // posts its own navigation and clears busy.
                        granted("付款成功");
                    } else if ("closed".equals(result) || "refunded".equals(result)) {
                        orderId = null;
                        showPayHint("这张单已关闭，请重新点套餐");
                    } else if ("login".equals(result)) {
                        orderId = null;
                        showLogin();
                        say("登录已过期，请重新登录。");
                    } else {
                        // Re-arms by posting itself; enter(), createOrder() and showRedeem()
                        // remove it with ui.removeCallbacks(pollOrder).
                        ui.postDelayed(pollOrder, 2000);
                    }
                });
            });
        }
    };

    /**
     * Posted 15 seconds after a no-network failure. The checks make it do nothing if the user has
     * left the status screen, a job is running, or the activity is closing.
     */
    private final Runnable retryActivation = () -> {
        if (activation && !busy && !isFinishing() && screen == SCREEN_STATUS) activate();
    };
    private int screenSerial;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // store must exist before hasUsableCode() below, and activation must be decided before
        // buildLayout(), which picks the title and subtitle from it.
        store = CodeStore.of(this);
        api = new RescueApi(this);
        // First-run activation only applies to an empty shell that has no
        // usable downloaded desktop yet.
        activation = CodeShell.emptyShell() && !hasUsableCode();
        // buildLayout() creates chips, leftPane and rightPane, which enter() clears, so it must
        // run before any show method.
        setContentView(buildLayout());

        // A full keystore was recorded earlier: ask for a reboot first.
        if (KeystoreFull.marked(store)) {
            // The return below skips activate(), so nothing is downloaded until recheckKeystore
            // finds the keystore usable again.
            if (activation) showStatus(); else showHome();
            say(KeystoreFull.MESSAGE);
            // offer() posts its work, so it runs after the screen built just above exists and
            // primary is non-null.
            offer("重试", this::recheckKeystore);
            return;
        }
        if (activation) {
            activate();
            return;
        }
        showHome();
        // Outside activation the home screen opens with a hint that depends on whether
        // store.safeMode() is set.
        if (store.safeMode()) {
            say("桌面连续几次没能启动，已进入安全模式。\n可以先「检查更新」，或「重新下载桌面」，再点「重启桌面」重试。");
        } else {
            say("这里可以检查更新、退回上一版或重新下载桌面。桌面出问题时也能从跑跑工具里「跑跑桌面」的「救援」进来。");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Repaints the status rows, for example after coming back from the system installer
        // dialog; it does nothing on screens without statusRows.
        refreshStatus();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops queued posts such as pollOrder, retryActivation and pending say() calls, so none
        // run against views of a destroyed activity; shutdownNow then stops the worker from taking
        // further jobs.
        ui.removeCallbacksAndMessages(null);
        worker.shutdownNow();
    }

    // ---------------------------------------------------------------- chrome

    private View buildLayout() {
        DisplayMetrics m = new DisplayMetrics();
        // Real metrics include system bars, so the scale follows the full panel size and not only
        // the usable area.
        getWindowManager().getDefaultDisplay().getRealMetrics(m);
        // For example, a 1920×1080 screen gives min(0.75, 0.75) = 0.75, so the root padding px(80)
        // becomes 60 pixels; the smaller ratio is taken so the design fits both ways.
        scale = Math.min(m.widthPixels / 2560f, m.heightPixels / 1440f);

        // Panning instead of resizing keeps the two-pane layout intact when the soft keyboard
        // opens over the login or redeem fields.
        getWindow().setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        LinearLayout root = column();
        root.setBackgroundColor(BG);
        root.setPadding(px(80), px(64), px(80), px(64));

        // Header: status chips on the left, title and icon on the right.
        LinearLayout top = row();
        top.setGravity(Gravity.CENTER_VERTICAL);

        chips = row();
        chips.setGravity(Gravity.CENTER_VERTICAL);
        // Width 0 with weight 1 gives the chip row all the space left over, which pushes the title
        // block and the icon to the right edge.
        top.addView(chips, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        LinearLayout head = column();
        // In activation the title is the application label; otherwise a fixed rescue title is
        // shown.
        TextView title = text(activation ? String.valueOf(getApplicationInfo().loadLabel(getPackageManager())) : "跑跑桌面救援", 60, TEXT);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setGravity(Gravity.END);
        head.addView(title, matchWrap(0));
        subtitle = text(activation ? "首次使用需要联网下载桌面，只需一次" : "桌面出问题时从这里修", 32, MUTED);
        subtitle.setGravity(Gravity.END);
        head.addView(subtitle, matchWrap(4));
        top.addView(head, wrap());

        ImageView brand = new ImageView(this);
        // If loading the icon throws, the image view simply stays empty.
        try {
            brand.setImageDrawable(getApplicationInfo().loadIcon(getPackageManager()));
        } catch (RuntimeException ignored) { }
        // The outline rounds the icon's corners with a px(30) radius, and setClipToOutline below
        // makes the drawing follow it.
        brand.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), px(30));
            }
        });
        brand.setClipToOutline(true);
        LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams(px(128), px(128));
        logoParams.leftMargin = px(32);
        top.addView(brand, logoParams);
        root.addView(top, matchWrap(0));

        // Body: two columns, the job on the left and the status on the right.
        LinearLayout body = row();
        // Without this, the two panes would be shifted vertically to line up the text baselines of
        // their first children.
        body.setBaselineAligned(false);
        leftPane = column();
        // Weights 62 and 38 split the width between the job pane and the status pane, with px(56)
        // between them.
        body.addView(leftPane, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 62f));
        rightPane = column();
        LinearLayout.LayoutParams right = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 38f);
        right.leftMargin = px(56);
        body.addView(rightPane, right);
        LinearLayout.LayoutParams bodyParams =
            new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
        bodyParams.topMargin = px(56);
        root.addView(body, bodyParams);
        return root;
    }

    /**
     * Clears both panes and the header chips for a new screen, and bumps
     * screenSerial so late results for the old screen are dropped.
     */
    private void enter(int next) {
        screen = next;
        screenSerial++;
        // The old payment panel is about to be removed, so polling for its order stops and orderId
        // is cleared.
        ui.removeCallbacks(pollOrder);
        orderId = null;
        hideKeyboard();
        leftPane.removeAllViews();
        rightPane.removeAllViews();
        // Nulling these fields makes late say(), offer() and showProgress() posts, which check for
        // null, skip screens that do not build these views.
        message = null;
        progress = null;
        progressText = null;
        primary = null;
        secondary = null;
        primaryAction = null;
        secondaryAction = null;
        statusRows = null;
        planArea = null;
        payPanel = null;
        planCards.clear();
        selectedPlan = null;
        redeemInput = null;
        chips.removeAllViews();
        memberChip = null;
        if (activation) {
            // Example: SCREEN_MEMBER gives active = 2, so step 1 is drawn as done with a check
            // mark, step 2 is highlighted, and step 3 is drawn dimmed.
            int active = next == SCREEN_LOGIN ? 1 : next == SCREEN_MEMBER ? 2 : next == SCREEN_DOWNLOAD ? 3 : 0;
            String[] names = {"登录", "开通会员", "下载桌面"};
            for (int i = 0; i < 3; i++) {
                if (active > i + 1) chip("✓ " + names[i], GOOD_DIM, GOOD);
                else if (active == i + 1) chip((i + 1) + " " + names[i], ACCENT, 0xFFFFFFFF);
                else chip((i + 1) + " " + names[i], RAISED, DIM);
            }
            // Activation screens show only the stepper; the version, member and safe-mode chips
            // below are for the rescue menu.
            return;
        }
        long active = store.activeVersion();
        // store.activeVersion() equal to CodeStore.FACTORY means no downloaded version is active;
        // the label then depends on whether the shell has factory code at all.
        chip(active == CodeStore.FACTORY ? (CodeShell.emptyShell() ? "桌面还没下载" : "出厂代码") : "当前 " + describe(active), RAISED, TEXT);
        // This placeholder chip is kept in memberChip and filled in later by loadMemberChip().
        memberChip = chip("会员 …", RAISED, MUTED);
        if (store.safeMode()) chip("安全模式", 0xFF3A2A16, WARN);
        loadMemberChip();
    }

    private TextView chip(String label, int fill, int color) {
        TextView view = text(label, 34, color);
        view.setTypeface(Typeface.DEFAULT_BOLD);
        view.setSingleLine(true);
        view.setPadding(px(32), px(14), px(32), px(14));
        // The radius px(999) is far larger than half the chip height, so the shape is drawn as a
        // pill.
        view.setBackground(rounded(fill, 999));
        LinearLayout.LayoutParams params = wrap();
        params.rightMargin = px(16);
        chips.addView(view, params);
        return view;
    }

    private void loadMemberChip() {
        // The serial is captured here, so a reply that arrives after the user has left this screen
        // is not painted on a later screen's chips.
        int epoch = screenSerial;
        worker.execute(() -> {
            String label;
            int color;
            int fill;
            try {
                JSONObject license = api.license().optJSONObject("payload");
                String tier = license == null ? "" : license.optString("tier");
                long end = license == null ? 0 : license.optLong("entitlement_end");
                // entitlement_end is read as seconds and multiplied by 1000 for Date; the date is
                // formatted with Locale.ROOT so the digits do not depend on the device locale.
                String date = end > 0 ? new SimpleDateFormat("yyyy-MM-dd",
                    Locale.ROOT).format(new Date(end * 1000)) : "";
                if ("member".equals(tier)) {
                    // More than 50 years left counts as permanent.
                    label = end > 0 && end * 1000 - System.currentTimeMillis() > 50L * 365 * 86400000L
                        ? "永久会员" : "会员有效至 " + date;
                    color = GOOD;
                    fill = GOOD_DIM;
                } else if ("trial".equals(tier)) {
                    label = "免费试用至 " + date;
                    color = GOOD;
                    fill = GOOD_DIM;
                } else {
                    label = "未开通会员";
                    color = WARN;
                    fill = 0xFF3A2A16;
                }
            } catch (RescueApi.ApiException error) {
                label = "会员状态读取失败";
                color = MUTED;
                fill = RAISED;
            }
            final String text = label;
            final int textColor = color;
            final int background = fill;
            ui.post(() -> {
                // memberChip stays null on activation screens, so a reply must not be applied
                // there.
                if (epoch != screenSerial || memberChip == null) return;
                memberChip.setText(text);
                memberChip.setTextColor(textColor);
                memberChip.setBackground(rounded(background, 999));
            });
        });
    }

    /** Message, progress and the two action buttons of a screen. */
    private void statusBlock(LinearLayout panel, int size, int top) {
        // Screens that call this get message, progress and both buttons, so say(), offer() and
        // showProgress() can reach them; screens that do not call it leave primary null and offers
        // are ignored.
        message = text("", size, TEXT);
        message.setLineSpacing(0, 1.4f);
        panel.addView(message, matchWrap(top));

        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        // A maximum of 1000 gives tenths of a percent; showProgress() scales done/total into this
        // range.
        progress.setMax(1000);
        progress.setProgressDrawable(progressDrawable());
        progress.setVisibility(View.GONE);
        LinearLayout.LayoutParams bar = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, px(28));
        bar.topMargin = px(40);
        panel.addView(progress, bar);

        progressText = text("", 36, MUTED);
        progressText.setVisibility(View.GONE);
        panel.addView(progressText, matchWrap(20));

        LinearLayout buttons = row();
        // The click reads primaryAction when it happens rather than capturing it now, so later
        // offer() calls take effect without rebuilding the button.
        primary = button("", ACCENT, 0xFFFFFFFF, () -> { if (primaryAction != null) primaryAction.run(); });
        primary.setVisibility(View.GONE);
        buttons.addView(primary, new LinearLayout.LayoutParams(0, px(136), 1));
        secondary = button("", RAISED, TEXT, () -> { if (secondaryAction != null) secondaryAction.run(); });
        secondary.setVisibility(View.GONE);
        LinearLayout.LayoutParams second = new LinearLayout.LayoutParams(0, px(136), 1);
        second.leftMargin = px(24);
        buttons.addView(secondary, second);
        panel.addView(buttons, matchWrap(40));
    }

    // ---------------------------------------------------------------- screens

    private void showHome() {
        enter(SCREEN_HOME);

        section(leftPane, "常用", 0);
        // grid() lays these out three per row, giving one row here and, for the four repair tiles
        // below, two rows with the second row padded by blanks.
        grid(leftPane, 3,
            tile("检查更新", "下载最新桌面", true, false, this::checkUpdate),
            tile("重启桌面", "回到桌面", false, false, this::restartDesktop),
            tile("会员", "续费 · 兑换码 · 换账号", false, false, this::showMember));

        section(leftPane, "修复", 28);
        grid(leftPane, 3,
            tile("退回上一版", "新版有问题时用", false, false, this::rollback),
            tile(CodeShell.emptyShell() ? "重新下载桌面" : "还原出厂代码", "会员和设置保留", false, true, this::resetFactory),
            tile("清理缓存", "会员和设置保留", false, false, this::clearCache),
            tile("上传日志", "发给客服排查", false, false, this::uploadLog));

        // The spacer takes the remaining height, which pushes the close button to the bottom of
        // the left pane.
        leftPane.addView(spacer());
        leftPane.addView(button("关闭", RAISED, TEXT, this::finish),
            new LinearLayout.LayoutParams(px(400), px(128)));

        LinearLayout panel = card();
        statusRows = column();
        panel.addView(statusRows, matchWrap(0));
        statusBlock(panel, 40, 24);
        rightPane.addView(panel, fill());
        // Called after statusRows has been created, because refreshStatus() returns early while it
        // is null.
        refreshStatus();
    }

    /**
     * The activation screen for server checks and errors; activate() switches to it whenever it is
     * not already showing.
     */
    private void showStatus() {
        enter(SCREEN_STATUS);
        LinearLayout panel = card();
        panel.setGravity(Gravity.CENTER_VERTICAL);
        statusBlock(panel, 46, 0);
        leftPane.addView(panel, fill());

        LinearLayout tools = row();
        tools.addView(button("上传日志", RAISED, TEXT, this::uploadLog),
            new LinearLayout.LayoutParams(px(400), px(128)));
        leftPane.addView(tools, matchWrap(28));

        rightPane.addView(promoCard(), fill());
    }

    /**
     * Membership pitch; shows the free-trial length once the plans have been
     * read.
     */
    private View promoCard() {
        LinearLayout panel = card();
        panel.setGravity(Gravity.CENTER_VERTICAL);
        panel.setBackground(bordered(GOOD_CARD, 40, GOOD_LINE, 2));
        TextView head = text("开通会员即可使用", 60, TEXT);
        head.setTypeface(Typeface.DEFAULT_BOLD);
        panel.addView(head, matchWrap(0));
        TextView detail = text("登录后可以领免费试用、扫码开通会员或输入兑换码。\n已经是会员的，登录后直接下载桌面。", 36, MUTED);
        detail.setLineSpacing(0, 1.5f);
        panel.addView(detail, matchWrap(24));

        // trialDays < 0 means the plans have not been read yet.
        int epoch = screenSerial;
        // Both a fresh read and a cached value go through this closure. The epoch check drops a
        // read that finishes after the screen changed, and trialDays <= 0 keeps the general text
        // when there is no free plan.
        Runnable paint = () -> {
            if (epoch != screenSerial || trialDays <= 0) return;
            head.setText("新用户免费用 " + trialDays + " 天");
            detail.setText("登录后就能领取，全部功能可用。\n已经是会员的，登录后直接下载桌面。");
        };
        if (trialDays >= 0) {
            paint.run();
        } else {
            worker.execute(() -> {
                try {
                    // trialDays is written on the worker thread and only read after the post, so
                    // later promo cards reuse the value without asking again.
                    trialDays = freeTrialDays(api.plans());
                    ui.post(paint);
                } catch (RescueApi.ApiException error) {
                    // Keep the generic text.
                }
            });
        }
        return panel;
    }

    /**
     * Returns the length of the first free plan, with at least 1 day, or 0 when no free plan
     * exists. For example, a free plan with duration_days 0 gives max(1, 0) = 1. Unlike fillPlans,
     * the claimable flag is not checked here.
     */
    private static int freeTrialDays(JSONObject plans) {
        JSONArray list = plans.optJSONArray("plans");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject plan = list.optJSONObject(i);
            if (plan != null && plan.optBoolean("free")) {
                return Math.max(1, plan.optInt("duration_days", 1));
            }
        }
        return 0;
    }

    private void showLogin() {
        // Returning while busy is something memberFailed() and downloadCode() take into account:
        // they clear busy before calling this.
        if (busy) return;
        enter(SCREEN_LOGIN);

        LinearLayout panel = card();
        TextView head = text("手机号登录", 52, TEXT);
        head.setTypeface(Typeface.DEFAULT_BOLD);
        panel.addView(head, matchWrap(0));
        TextView detail = text("没有账号会自动注册", 32, MUTED);
        panel.addView(detail, matchWrap(10));

        panel.addView(label("手机号"), matchWrap(40));
        // The LengthFilter inside input() stops the field at 11 characters; phone() later strips
        // everything that is not a digit.
        phoneInput = input("11 位手机号", InputType.TYPE_CLASS_PHONE, 11);
        LinearLayout.LayoutParams phoneParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, px(136));
        panel.addView(phoneInput, phoneParams);

        panel.addView(label("短信验证码"), matchWrap(32));
        codeInput = input("收到的数字", InputType.TYPE_CLASS_NUMBER, 8);
        // The keyboard's done key submits the login directly from the code field.
        codeInput.setImeOptions(codeInput.getImeOptions() | EditorInfo.IME_ACTION_DONE);
        codeInput.setOnEditorActionListener((view, action, event) -> {
            if (action != EditorInfo.IME_ACTION_DONE) return false;
            login();
            return true;
        });
        LinearLayout codeRow = row();
        codeRow.addView(button("发验证码", RAISED, TEXT, this::sendCode),
            new LinearLayout.LayoutParams(px(340), px(136)));
        LinearLayout.LayoutParams codeParams = new LinearLayout.LayoutParams(
            0, px(136), 1);
        codeParams.leftMargin = px(24);
        codeRow.addView(codeInput, codeParams);
        panel.addView(codeRow, matchWrap(0));

        LinearLayout actions = row();
        actions.addView(button("登录", ACCENT, 0xFFFFFFFF, this::login),
            new LinearLayout.LayoutParams(0, px(144), 1));
        // Activation has no home screen to go back to, so only the rescue menu gets a back button.
        if (!activation) {
            actions.addView(button("返回", RAISED, TEXT, this::showHome), backParams());
        }
        panel.addView(actions, matchWrap(44));
        // statusBlock() gives this screen the message line that say() writes into, placed below
        // the action buttons.
        statusBlock(panel, 36, 28);
        leftPane.addView(panel, fill());
        rightPane.addView(promoCard(), fill());

        say("填手机号，点「发验证码」；收到短信后填验证码，点「登录」。");
        focus(phoneInput);
    }

    private void showMember() {
        if (busy) return;
        // Plans are only shown once there is a signed-in session.
        busy = true;
        // The token is checked on the worker thread while busy is held, so a second tap is ignored
        // until the answer has been posted and busy cleared.
        worker.execute(() -> {
            boolean signed = api.userToken() != null;
            ui.post(() -> {
                busy = false;
                if (signed) showMemberScreen();
                else showLogin();
            });
        });
    }

    private void showMemberScreen() {
        enter(SCREEN_MEMBER);
        planArea = column();
        leftPane.addView(planArea, matchWrap(0));
        // This screen does not use statusBlock(), so message is set up by hand and primary stays
        // null; offer() calls are ignored here.
        message = text("正在读取套餐…", 36, MUTED);
        message.setLineSpacing(0, 1.4f);
        leftPane.addView(message, matchWrap(28));
        leftPane.addView(spacer());

        LinearLayout actions = row();
        actions.addView(button("输入兑换码", RAISED, TEXT, this::showRedeem),
            new LinearLayout.LayoutParams(px(400), px(128)));
        LinearLayout.LayoutParams switchUser = new LinearLayout.LayoutParams(px(400), px(128));
        switchUser.leftMargin = px(24);
        actions.addView(button("换个账号", RAISED, TEXT, () -> {
            if (busy) return;
            // The session is dropped on the UI thread before the login screen is shown, so the
            // next login starts from scratch.
            api.forgetSession();
            showLogin();
        }), switchUser);
        LinearLayout.LayoutParams close = new LinearLayout.LayoutParams(px(400), px(128));
        close.leftMargin = px(24);
        // In activation there is no home screen, so this third button uploads logs instead.
        actions.addView(button(activation ? "上传日志" : "返回", RAISED, TEXT,
            activation ? this::uploadLog : this::showHome), close);
        leftPane.addView(actions, matchWrap(28));

        payPanel = card();
        payPanel.setGravity(Gravity.CENTER_HORIZONTAL);
        rightPane.addView(payPanel, fill());
        showPayHint("点左边的套餐，这里出付款码");

        int epoch = screenSerial;
        worker.execute(() -> {
            try {
                JSONObject plans = api.plans();
                ui.post(() -> {
                    // fillPlans() writes into planArea, which exists only while this screen's
                    // serial is current.
                    if (epoch != screenSerial) return;
                    fillPlans(plans);
                });
            } catch (RescueApi.ApiException error) {
                say("套餐读取失败：" + error.getMessage());
                ui.post(() -> {
                    if (epoch != screenSerial || planArea == null) return;
                    // The retry button rebuilds the whole member screen, which gives a new serial
                    // and a new read of the plans.
                    planArea.addView(button("重新读取", ACCENT, 0xFFFFFFFF, this::showMemberScreen),
                        new LinearLayout.LayoutParams(px(400), px(136)));
                });
            }
        });
    }

    /**
     * Splits the plan list into at most one trial banner and a grid of paid plans. For example,
     * [free claimable, paid A, free claimable, paid B] gives a banner for the first free plan and
     * a two-card grid; the second free plan is skipped.
     */
    private void fillPlans(JSONObject plans) {
        JSONArray data = plans.optJSONArray("plans");
        final List<JSONObject> paid = new ArrayList<>();
        JSONObject trial = null;
        for (int i = 0; data != null && i < data.length(); i++) {
            JSONObject plan = data.optJSONObject(i);
            if (plan == null) continue;
            // The first claimable free plan becomes the trial banner; paid
            // plans go to the grid.
            if (plan.optBoolean("free")) {
                if (trial == null && plan.optBoolean("claimable")) trial = plan;
            } else paid.add(plan);
        }
        if (trial != null) planArea.addView(trialBanner(trial), matchWrap(0));
        if (!paid.isEmpty()) {
            // The top margin is 40 only when a trial banner sits above the heading.
            section(planArea, "购买会员", trial == null ? 0 : 40);
            List<View> cards = new ArrayList<>();
            for (JSONObject plan : paid) cards.add(planCard(plan));
            grid(planArea, 3, cards.toArray(new View[0]));
        }
        if (trial == null && paid.isEmpty()) {
            say("现在没有可开通的套餐，可以输入兑换码。");
        } else {
            say(activation ? "开通后会自动下载桌面。" : "开通或续费后马上生效。");
        }
        // With no paid plans the payment panel can never show a code, so it points to redeem codes
        // instead.
        if (paid.isEmpty()) showPayHint("暂时不能在车上购买，可以用兑换码开通");
    }

    private View trialBanner(JSONObject trial) {
        LinearLayout panel = row();
        panel.setGravity(Gravity.CENTER_VERTICAL);
        panel.setPadding(px(48), px(44), px(56), px(44));
        panel.setBackground(bordered(GOOD_CARD, 40, GOOD_LINE, 2));

        // The button passes the plan's code string to claimTrial(); with no code field it passes
        // an empty string.
        panel.addView(button("免费领取", GOOD_FILL, 0xFFFFFFFF,
                () -> claimTrial(trial.optString("code"))),
            new LinearLayout.LayoutParams(px(520), px(160)));

        LinearLayout textColumn = column();
        textColumn.setGravity(Gravity.END);
        // The banner shows at least 1 day, using the same rule as freeTrialDays().
        TextView head = text(Math.max(1, trial.optInt("duration_days", 1)) + " 天免费试用", 56, TEXT);
        head.setTypeface(Typeface.DEFAULT_BOLD);
        head.setGravity(Gravity.END);
        textColumn.addView(head, matchWrap(0));
        TextView detail = text("全部功能可用 · 每个手机号一次", 32, MUTED);
        detail.setGravity(Gravity.END);
        textColumn.addView(detail, matchWrap(10));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        params.leftMargin = px(40);
        panel.addView(textColumn, params);
        return panel;
    }

    private View planCard(JSONObject plan) {
        LinearLayout panel = column();
        panel.setPadding(px(44), px(40), px(44), px(40));
        panel.setBackground(pressable(bordered(CARD, 40, LINE, 2)));
        // The plan object is stored as the card's tag; selection itself goes through the click
        // listener below.
        panel.setTag(plan);
        TextView name = text(plan.optString("name"), 40, TEXT);
        panel.addView(name, matchWrap(0));

        // The promo price, if any, is the big number; the normal price is
        // struck through below it.
        long promo = plan.optLong("promo_price_fen");
        long price = plan.optLong("price_fen");
        TextView amount = text("¥" + yuan(promo > 0 ? promo : price), 72, TEXT);
        amount.setTypeface(Typeface.DEFAULT_BOLD);
        amount.setSingleLine(true);
        panel.addView(amount, matchWrap(12));
        TextView term;
        if (promo > 0) {
            term = text("¥" + yuan(price) + "  " + plan.optString("promo_name", "限时"), 30, DIM);
            SpannableString struck = new SpannableString(term.getText());
            // The span length is computed from the same prefix text, so the strike ends exactly
            // after the old price and the promo name stays plain.
            struck.setSpan(new StrikethroughSpan(), 0, ("¥" + yuan(price)).length(), 0);
            term.setText(struck);
        } else {
            int days = plan.optInt("duration_days", 0);
            // A plan with no duration, or 0 days, is labelled as long-term.
            term = text(days > 0 ? days + " 天" : "长期有效", 30, DIM);
        }
        panel.addView(term, matchWrap(8));

        panel.setOnClickListener(view -> selectPlan(plan, panel));
        planCards.add(panel);
        return panel;
    }

    private static String yuan(long fen) {
        // Whole yuan without decimals, otherwise only as many as needed.
        if (fen % 100 == 0) return String.valueOf(fen / 100);
        // Examples: 2000 fen gives "20", 1990 gives "19.9" and 1999 gives "19.99".
        return String.format(Locale.ROOT, fen % 10 == 0 ? "%.1f" : "%.2f", fen / 100.0);
    }

    private void selectPlan(JSONObject plan, View chosen) {
        if (busy) return;
        selectedPlan = plan;
        // All cards are repainted so that only the chosen card has the accent border and width 4;
        // the others go back to the plain border.
        for (View card : planCards) {
            boolean on = card == chosen;
            card.setBackground(pressable(bordered(on ? SELECTED : CARD, 40, on ? ACCENT : LINE, on ? 4 : 2)));
        }
        // Selecting a plan creates an order at once; createOrder() returns without doing anything
        // while a job is running.
        createOrder();
    }

    private void showPayHint(String text) {
        // pollOrder may call this after the member screen is gone, so a missing panel is skipped.
        if (payPanel == null) return;
        payPanel.removeAllViews();
        payPanel.setGravity(Gravity.CENTER);
        TextView hint = text(text, 40, MUTED);
        hint.setGravity(Gravity.CENTER);
        hint.setLineSpacing(0, 1.4f);
        payPanel.addView(hint, matchWrap(0));
    }

    private void showPayCode(JSONObject order) {
        if (payPanel == null) return;
        payPanel.removeAllViews();
        payPanel.setGravity(Gravity.CENTER_HORIZONTAL);

        // Both method buttons are rebuilt with every code, so the highlighted button always
        // matches payMethod.
        LinearLayout methods = row();
        methods.addView(methodButton("wx", "微信"), new LinearLayout.LayoutParams(0, px(112), 1));
        LinearLayout.LayoutParams ali = new LinearLayout.LayoutParams(0, px(112), 1);
        ali.leftMargin = px(16);
        methods.addView(methodButton("alipay", "支付宝"), ali);
        payPanel.addView(methods, matchWrap(0));

        String qr = order.optString("qr_code");
        // An order without qr_code falls back to pay_url as the text to encode.
        if (qr.isEmpty()) qr = order.optString("pay_url");
        ImageView image = new ImageView(this);
        int edge = px(600);
        try {
            image.setImageBitmap(qrBitmap(QrCode.encode(qr), edge));
        } catch (IllegalArgumentException tooLong) {
            say("付款码生成失败，请换一种支付方式。");
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(edge, edge);
        params.topMargin = px(44);
        payPanel.addView(image, params);

        TextView desc = text(order.optString("plan_name") + " ¥" + yuan(order.optLong("amount_fen")), 44, TEXT);
        desc.setTypeface(Typeface.DEFAULT_BOLD);
        desc.setGravity(Gravity.CENTER);
        payPanel.addView(desc, matchWrap(36));

        // The scan hint names the app that matches payMethod and, in activation, says the desktop
        // download follows payment.
        TextView tip = text("用手机" + ("wx".equals(payMethod) ? "微信" : "支付宝") + "扫码支付，"
            + (activation ? "付款后自动下载桌面" : "付款后自动开通"), 32, MUTED);
        tip.setGravity(Gravity.CENTER);
        payPanel.addView(tip, matchWrap(12));
    }

    private View methodButton(String id, String label) {
        boolean on = id.equals(payMethod);
        TextView view = button(label, on ? GOOD_FILL : RAISED, on ? 0xFFFFFFFF : TEXT, () -> {
            // Tapping the method already active does nothing; switching sets payMethod first, so
            // the new order uses it.
            if (busy || id.equals(payMethod)) return;
            payMethod = id;
            createOrder();
        });
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, px(36));
        return view;
    }

    /**
     * Draws the code with a 4-module blank border and a whole number of pixels per module. For
     * example, a 25-module code with edge 600 gives 33 modules, 18 pixels each and a 594-pixel
     * square, slightly smaller than edge.
     */
    private static Bitmap qrBitmap(QrCode code, int edge) {
        int quiet = 4;
        int modules = code.size + quiet * 2;
        int scale = Math.max(1, edge / modules);
        int size = modules * scale;
        int[] pixels = new int[size * size];
        for (int y = 0; y < size; y++) {
            int cy = y / scale - quiet;
            for (int x = 0; x < size; x++) {
                int cx = x / scale - quiet;
                // Pixels that fall in the border, outside 0..size-1, are white.
                boolean dark = cx >= 0 && cy >= 0 && cx < code.size && cy < code.size
                    && code.dark(cx, cy);
                pixels[y * size + x] = dark ? 0xFF000000 : 0xFFFFFFFF;
            }
        }
        return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888);
    }

    private void showRedeem() {
        if (busy || payPanel == null) return;
        // The redeem form replaces the payment code, so polling stops and the order id is dropped.
        ui.removeCallbacks(pollOrder);
        orderId = null;
        for (View card : planCards) {
            card.setBackground(pressable(bordered(CARD, 40, LINE, 2)));
        }
        selectedPlan = null;
        payPanel.removeAllViews();
        payPanel.setGravity(Gravity.NO_GRAVITY);

        TextView head = text("输入兑换码", 48, TEXT);
        head.setTypeface(Typeface.DEFAULT_BOLD);
        payPanel.addView(head, matchWrap(0));
        payPanel.addView(text("12 位，字母不分大小写", 32, MUTED), matchWrap(10));
        // The field caps letters as they are typed and allows up to 24 characters; redeem()
        // removes separators before sending.
        redeemInput = input("兑换码", InputType.TYPE_CLASS_TEXT
            | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
            | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS, 24);
        redeemInput.setImeOptions(redeemInput.getImeOptions() | EditorInfo.IME_ACTION_DONE);
        redeemInput.setOnEditorActionListener((view, action, event) -> {
            if (action != EditorInfo.IME_ACTION_DONE) return false;
            redeem();
            return true;
        });
        LinearLayout.LayoutParams field = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, px(136));
        field.topMargin = px(40);
        payPanel.addView(redeemInput, field);

        LinearLayout actions = row();
        actions.addView(button("兑换", ACCENT, 0xFFFFFFFF, this::redeem),
            new LinearLayout.LayoutParams(0, px(136), 1));
        // Cancel shows the payment hint again but does not re-select any plan.
        actions.addView(button("取消", RAISED, TEXT, () -> {
            if (busy) return;
            hideKeyboard();
            showPayHint("点左边的套餐，这里出付款码");
        }), backParams());
        payPanel.addView(actions, matchWrap(32));
        focus(redeemInput);
    }

    private void showDownload(String version) {
        // Activation gets its own download screen, so downloadCode()'s progress and messages land
        // in this statusBlock.
        enter(SCREEN_DOWNLOAD);
        LinearLayout panel = card();
        panel.setGravity(Gravity.CENTER_VERTICAL);
        TextView head = text("正在下载桌面 " + version, 64, TEXT);
        head.setTypeface(Typeface.DEFAULT_BOLD);
        panel.addView(head, matchWrap(0));
        statusBlock(panel, 34, 0);
        progress.setVisibility(View.VISIBLE);
        // The bar spins until the first showProgress() call with a known total.
        progress.setIndeterminate(true);
        leftPane.addView(panel, fill());

        LinearLayout ticket = card();
        ticket.setGravity(Gravity.CENTER_VERTICAL);
        TextView line = text("✓ 会员有效", 40, GOOD);
        ticket.addView(line, matchWrap(0));
        ticket.addView(text("下载完会自动进入桌面，不用再点。", 34, MUTED),
            matchWrap(24));
        rightPane.addView(ticket, fill());

        int epoch = screenSerial;
        worker.execute(() -> {
            try {
                JSONObject state = api.license();
                JSONObject payload = state.optJSONObject("payload");
                // Without a payload, the default text in the ticket card stays.
                if (payload == null) return;
                long end = payload.optLong("entitlement_end");
                String date = new SimpleDateFormat("yyyy-MM-dd",
                    Locale.ROOT).format(new Date(end * 1000));
                // Trial shows its end date; a member with more than about 50 years left is shown
                // as permanent, as in loadMemberChip().
                final String status = "trial".equals(payload.optString("tier"))
                    ? "✓ 免费试用至 " + date
                    : end * 1000 - System.currentTimeMillis() > 50L * 365 * 86400000L
                        ? "✓ 永久会员" : "✓ 会员有效至 " + date;
                ui.post(() -> {
                    if (epoch == screenSerial) {
                        line.setText(status);
                    }
                });
            } catch (RescueApi.ApiException error) {
            }
        });
    }

    private void claimTrial(String code) {
        if (busy) return;
        // busy is set on the UI thread before the worker starts. granted() clears it on success,
        // end() on failure.
        busy = true;
        say("正在领取…");
        worker.execute(() -> {
            try {
                api.claimTrial(code, activation);
                // granted() posts the navigation and clears busy itself. No end() follows it, since
                // that would clear busy while the activation it may start still runs.
                granted("免费试用已领取");
            } catch (RescueApi.ApiException error) {
                // memberFailed() may send the user to login (clearing busy there); end() then
                // posts busy = false as well.
                memberFailed("领取失败", error);
                end();
            }
        });
    }

    private void createOrder() {
        // The plan and method are captured before the worker runs, so a later tap cannot change
        // what this order is for.
        JSONObject plan = selectedPlan;
        if (plan == null || busy) return;
        busy = true;
        ui.removeCallbacks(pollOrder);
        orderId = null;
        int epoch = screenSerial;
        String method = payMethod;
        showPayHint("正在生成付款码…");
        worker.execute(() -> {
            try {
                JSONObject order = api.createOrder(plan.optString("code"), method, activation);
                ui.post(() -> {
                    // A reply is dropped if the screen changed or another plan was chosen
                    // meanwhile; since busy is held during the request, a plan change can only
                    // come from showRedeem clearing selectedPlan.
                    if (epoch != screenSerial || selectedPlan != plan) return;
                    orderId = order.optString("order_id");
                    showPayCode(order);
                    say("扫码付款后这里会自动刷新，不用再点。");
                    // The first status poll starts 2 seconds after the code is shown.
                    ui.postDelayed(pollOrder, 2000);
                });
            } catch (RescueApi.ApiException error) {
                ui.post(() -> showPayHint("付款码没生成出来"));
                memberFailed("下单失败", error);
            } finally {
                // end() posts after the result post above on the same handler, so busy is cleared
                // only after the code or the error hint is on screen.
                end();
            }
        });
    }

    private void redeem() {
        if (redeemInput == null || busy) return;
        // Keeps only letters and digits, upper-cased; for example "abcd-efgh ijkl" becomes
        // "ABCDEFGHIJKL".
        String code = redeemInput.getText().toString().replaceAll("[^0-9A-Za-z]", "").toUpperCase(Locale.ROOT);
        if (code.isEmpty()) {
            say("请先输入兑换码。");
            return;
        }
        busy = true;
        hideKeyboard();
        say("正在兑换…");
        worker.execute(() -> {
            try {
                api.redeem(code, activation);
                granted("兑换成功");
            } catch (RescueApi.ApiException error) {
                memberFailed("兑换失败", error);
                end();
            }
        });
    }

    /** Membership granted: continue activation, or go back home. */
    private void granted(String title) {
        // Called from the worker, so it posts. busy is cleared first because activate() and
        // showMember() would return at once while it is set.
        ui.post(() -> {
            busy = false;
            if (activation) {
                activate();
                say(title + "，正在准备下载桌面…");
            } else {
                showHome();
                say(title + "，会员已生效。");
            }
        });
    }

    private void memberFailed(String prefix, RescueApi.ApiException error) {
        // An expired session sends the user to the login screen and shows the server's message
        // there; any other error is only written to the current message line.
        if ("LOGIN_REQUIRED".equals(error.code)) {
            ui.post(() -> {
                // busy is cleared first, because showLogin() returns while busy and the caller's
                // end() posts after this.
                busy = false;
                showLogin();
                say(error.getMessage() + "。");
            });
            return;
        }
        say(prefix + "：" + error.getMessage());
    }

    // ---------------------------------------------------------------- layout

    private LinearLayout card() {
        // The standard panel: card fill, 2-unit border and 40-unit corners, with the design
        // padding scaled by px().
        LinearLayout panel = column();
        panel.setPadding(px(56), px(52), px(56), px(52));
        panel.setBackground(bordered(CARD, 40, LINE, 2));
        return panel;
    }

    private LinearLayout.LayoutParams fill() {
        // Height 0 with weight 1 makes a card fill the height left in its pane.
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
    }

    private View spacer() {
        View gap = new View(this);
        // Width 1 and weight 1 on height let the spacer take free height, while the minimum height
        // keeps at least px(28) of gap.
        gap.setLayoutParams(new LinearLayout.LayoutParams(1, 0, 1));
        gap.setMinimumHeight(px(28));
        return gap;
    }

    private LinearLayout.LayoutParams backParams() {
        // A fixed 300-unit width for back and cancel buttons, as tall as the row, with a gap to
        // the main button.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(px(300), ViewGroup.LayoutParams.MATCH_PARENT);
        params.leftMargin = px(24);
        return params;
    }

    private EditText input(String hint, int type, int max) {
        EditText field = new EditText(this);
        field.setTextSize(TypedValue.COMPLEX_UNIT_PX, px(56));
        field.setTypeface(Typeface.DEFAULT_BOLD);
        field.setTextColor(0xFFFFFFFF);
        // Letter spacing keeps digits apart.
        field.setLetterSpacing(0.06f);
        field.setHint(hint);
        field.setHintTextColor(HINT);
        field.setHighlightColor(0x663B82F6);
        field.setInputType(type);
        field.setSingleLine(true);
        // LengthFilter limits both typed and pasted text to max characters.
        field.setFilters(new InputFilter[] { new InputFilter.LengthFilter(max) });
        // No fullscreen or extract UI for the soft keyboard.
        field.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN
            | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        field.setGravity(Gravity.CENTER_VERTICAL);
        field.setPadding(px(44), 0, px(44), 0);
        // The focused state comes first because a StateListDrawable uses the first matching entry;
        // the empty state set matches everything else.
        StateListDrawable state = new StateListDrawable();
        state.addState(new int[] { android.R.attr.state_focused },
                bordered(FIELD, 28, ACCENT, 5));
        state.addState(new int[0], bordered(FIELD, 28, FIELD_LINE, 3));
        field.setBackground(state);
        // setTextCursorDrawable exists only from API 29, so older systems keep the default cursor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            GradientDrawable cursor = new GradientDrawable();
            cursor.setColor(0xFFFFFFFF);
            cursor.setSize(px(5), px(64));
            field.setTextCursorDrawable(cursor);
        }
        return field;
    }

    private TextView label(String text) {
        TextView value = text(text, 32, MUTED);
        value.setPadding(px(4), 0, 0, px(14));
        return value;
    }

    private void section(LinearLayout parent, String title, int top) {
        TextView heading = text(title, 32, MUTED);
        heading.setPadding(px(4), 0, 0, px(20));
        parent.addView(heading, matchWrap(top));
    }

    private void grid(LinearLayout parent, int columns, View... tiles) {
        // Example: four tiles with three columns give two rows; in the second, positions 4 and 5
        // are blank views.
        for (int i = 0; i < tiles.length; i += columns) {
            LinearLayout line = row();
            line.setBaselineAligned(false);
            for (int j = 0; j < columns; j++) {
                int pos = i + j;
                boolean blank = pos >= tiles.length;
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    0, blank ? 0 : ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                if (j > 0) params.leftMargin = px(28);
                line.addView(blank ? new View(this) : tiles[pos], params);
            }
            parent.addView(line, matchWrap(i == 0 ? 0 : 28));
        }
    }

    private View tile(String title, String hint, boolean primary, boolean warn, Runnable invoke) {
        LinearLayout panel = column();
        panel.setGravity(Gravity.CENTER_VERTICAL);
        panel.setMinimumHeight(px(196));
        panel.setPadding(px(48), px(36), px(36), px(36));
        panel.setBackground(pressable(primary
            ? bordered(SELECTED, 40, ACCENT, 4)
            : bordered(CARD, 40, warn ? WARN_LINE : LINE, 2)));
        TextView head = text(title, 44, warn ? WARN : TEXT);
        head.setTypeface(Typeface.DEFAULT_BOLD);
        panel.addView(head, matchWrap(0));
        panel.addView(text(hint, 30, MUTED), matchWrap(10));
        // The whole tile, not just its title, is the touch target.
        panel.setOnClickListener(view -> invoke.run());
        return panel;
    }

    private TextView button(String label, int fill, int ink, Runnable invoke) {
        TextView view = text(label, 44, ink);
        view.setTypeface(Typeface.DEFAULT_BOLD);
        view.setGravity(Gravity.CENTER);
        view.setSingleLine(true);
        // Only RAISED buttons get a border; any other fill is a plain rounded shape. Both are
        // wrapped in a ripple.
        view.setBackground(pressable(fill == RAISED
            ? bordered(RAISED, 28, RAISED_LINE, 2) : rounded(fill, 28)));
        view.setOnClickListener(target -> invoke.run());
        return view;
    }

    private LinearLayout column() {
        LinearLayout value = new LinearLayout(this);
        value.setOrientation(LinearLayout.VERTICAL);
        return value;
    }

    private LinearLayout row() {
        LinearLayout value = new LinearLayout(this);
        value.setOrientation(LinearLayout.HORIZONTAL);
        return value;
    }

    private TextView text(String value, int size, int color) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, px(size));
        view.setTextColor(color);
        return view;
    }

    private GradientDrawable rounded(int color, int radius) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.setCornerRadius(px(radius));
        return shape;
    }

    private GradientDrawable bordered(int color, int radius, int line, int stroke) {
        GradientDrawable shape = rounded(color, radius);
        // At least 1 pixel, so a thin border does not vanish when the scale makes px(stroke) round
        // to 0.
        shape.setStroke(Math.max(1, px(stroke)), line);
        return shape;
    }

    /** Wraps a background in a ripple for touch feedback. */
    private Drawable pressable(Drawable base) {
        return new RippleDrawable(ColorStateList.valueOf(0x40FFFFFF), base, null);
    }

    private Drawable progressDrawable() {
        // Layer 0 is the track and layer 1 a clip of the accent bar; the ids below let ProgressBar
        // find the clip layer and set its level from the progress.
        LayerDrawable layer = new LayerDrawable(new Drawable[] {
            rounded(FIELD, 14),
            new ClipDrawable(rounded(ACCENT, 14),
                Gravity.START, ClipDrawable.HORIZONTAL)
        });
        layer.setId(0, android.R.id.background);
        layer.setId(1, android.R.id.progress);
        return layer;
    }

    private LinearLayout.LayoutParams matchWrap(int top) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = px(top);
        return params;
    }

    private static LinearLayout.LayoutParams wrap() {
        return new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private int px(int design) {
        // Rounded to the nearest pixel; for example, px(28) at scale 0.75 gives 21.
        return Math.round(design * scale);
    }

    // ---------------------------------------------------------------- state

    /**
     * Whether a downloaded version that is not marked bad and matches this
     * shell's API is installed.
     */
    private boolean hasUsableCode() {
        Set<Long> bad = store.badVersions();
        for (CodeStore.Package p : store.installed()) {
            // The shell API must match exactly, not just be at least minShell; a bad or mismatched
            // version does not count.
            if (!bad.contains(p.versionCode) && p.minShell == CodeShell.shellApi()) {
                return true;
            }
        }
        return false;
    }

    private void refreshStatus() {
        if (statusRows == null) return;
        statusRows.removeAllViews();
        long active = store.activeVersion();
        Set<Long> bad = store.badVersions();
        // An empty shell has no factory code to fall back on.
        if (CodeShell.emptyShell()) {
            row("安装包", versionName(), TEXT);
            row("桌面在用", active == CodeStore.FACTORY ? "还没下载" : describe(active), TEXT);
        } else {
            row("安装包", versionName() + "（" + CodeShell.factoryVersion(this) + "）", TEXT);
            row("桌面在用", active == CodeStore.FACTORY ? "出厂代码" : describe(active), TEXT);
        }
        // Only the first newer version in store.installed() order that is not marked bad is shown,
        // then the loop stops.
        for (CodeStore.Package p : store.installed()) {
            // A newer, not-bad downloaded version is a pending update.
            if (p.versionCode > active && !bad.contains(p.versionCode)) {
                row("已下载待生效", p.versionName + "（" + p.versionCode + "）", TEXT);
                break;
            }
        }
        // Shows how many versions are marked bad, not which ones.
        if (!bad.isEmpty()) row("已停用", bad.size() + " 个版本", WARN);
        row("状态", store.safeMode() ? "安全模式" : "正常",
            store.safeMode() ? WARN : GOOD);
        View rule = new View(this);
        rule.setBackgroundColor(LINE);
        LinearLayout.LayoutParams ruleParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, px(2)));
        ruleParams.topMargin = px(8);
        statusRows.addView(rule, ruleParams);
    }

    /**
     * Not the same as row() with no arguments, which only makes a horizontal layout; this one adds
     * a name and value line to statusRows.
     */
    private void row(String name, String value, int color) {
        LinearLayout line = row();
        line.setPadding(0, px(10), 0, px(10));
        line.addView(text(name, 32, MUTED), wrap());
        TextView end = text(value, 32, color);
        end.setGravity(Gravity.END);
        line.addView(end, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        statusRows.addView(line, matchWrap(0));
    }

    /** Version name for a code, or the code itself if it is not installed. */
    private String describe(long code) {
        CodeStore.Package p = store.find(code);
        // Falls back to the raw version code when the store has no package with that code.
        return p == null ? String.valueOf(code) : p.versionName;
    }

    private String versionName() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException error) {
            // The package always exists at runtime, but the checked exception must still be
            // handled; an empty name is returned.
            return "";
        }
    }

    // ---------------------------------------------------------------- UI glue

    private void say(String value) {
        // Posted, so it can be called from the worker; on screens without a message line it only
        // refreshes the status rows.
        ui.post(() -> {
            if (message != null) message.setText(value);
            refreshStatus();
        });
    }

    private void showProgress(long done, long total) {
        ui.post(() -> {
            if (progress == null) return;
            progress.setVisibility(View.VISIBLE);
            // A total of 0 or less means unknown length, so the bar spins. For example, 5 MiB of
            // 20 MiB gives progress 250 of 1000 and "25%  5.0 / 20.0 MB".
            progress.setIndeterminate(total <= 0);
            if (total > 0) {
                progress.setProgress((int) (done * 1000 / total));
                progressText.setVisibility(View.VISIBLE);
                progressText.setText(String.format(Locale.ROOT,
                    "%d%%　%.1f / %.1f MB", done * 100 / total, done / 1048576f,
                    total / 1048576f));
            }
        });
    }

    private void hideProgress() {
        ui.post(() -> {
            if (progress == null) return;
            progress.setVisibility(View.GONE);
            progressText.setVisibility(View.GONE);
        });
    }

    /** Shows the primary button with the given label and action. */
    private void offer(String label, Runnable invoke) {
        ui.post(() -> {
            if (primary == null) return;
            primaryAction = invoke;
            primary.setText(label);
            // A null label hides the button.
            primary.setVisibility(label == null ? View.GONE : View.VISIBLE);
        });
    }

    private void offerAlso(String label, Runnable invoke) {
        ui.post(() -> {
            if (secondary == null) return;
            secondaryAction = invoke;
            secondary.setText(label);
            secondary.setVisibility(label == null ? View.GONE : View.VISIBLE);
        });
    }

    /** Everything a single job decided to offer, withdrawn in one place. */
    private void resetPanel() {
        if (progress != null) progress.setVisibility(View.GONE);
        if (progressText != null) progressText.setVisibility(View.GONE);
        if (primary != null) primary.setVisibility(View.GONE);
        primaryAction = null;
        if (secondary != null) secondary.setVisibility(View.GONE);
        secondaryAction = null;
        hideKeyboard();
    }

    private void hideKeyboard() {
        View focused = getCurrentFocus();
        if (focused != null) {
            getSystemService(InputMethodManager.class)
                .hideSoftInputFromWindow(focused.getWindowToken(), 0);
        }
    }

    /** Put the panel back to the state this screen opened with. */
    private void closeForm() {
        if (busy) return;
        resetPanel();
        // In activation the message points back to the retry button; otherwise it repeats the
        // general rescue hint.
        say(activation ? "点「重试」继续。" : "这里可以检查更新、退回上一版或重新下载桌面。");
    }

    /** Focuses the field and asks for the soft keyboard. */
    private void focus(EditText field) {
        field.requestFocus();
        getSystemService(InputMethodManager.class).showSoftInput(field, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Called on the UI thread. When busy it only shows a wait message and returns false; otherwise
     * it takes busy, withdraws the previous offers and shows the new status.
     */
    private boolean begin(String doing) {
        if (busy) {
            say("正在处理上一个操作，请稍等…");
            return false;
        }
        busy = true;
        resetPanel();
        say(doing);
        return true;
    }

    private void end() {
        // Posted, so busy is cleared only after the posts the job made before it, such as its
        // final say() and offer().
        ui.post(() -> busy = false);
    }

    /**
     * A two-step action: the warning goes in the message line, the confirm button runs the action,
     * and cancel restores the screen's opening text.
     */
    private void confirm(String warning, String action, Runnable invoke) {
        if (busy) return;
        resetPanel();
        say(warning);
        offer(action, invoke);
        offerAlso("取消", this::closeForm);
    }

    // ---------------------------------------------------------------- actions

    private void restartDesktop() {
        // The safe-mode flag is cleared before CodeShell.restart() is called.
        store.clearSafeMode();
        say("正在重启桌面…");
        CodeShell.restart(this);
    }

    private void rollback() {
        long active = store.activeVersion();
        // With the factory code active there is nothing older to roll back to; the message depends
        // on whether factory code exists.
        if (active == CodeStore.FACTORY) {
            resetPanel();
            say(CodeShell.emptyShell()
                ? "还没有下载过桌面，没有更早的版本可退。"
                : "桌面已经在用出厂代码，没有更早的版本可退。");
            return;
        }
        confirm("退回上一版：停用 " + describe(active) + "，改用之前那一版，然后重启桌面。",
            "退回并重启",
            () -> { store.rollback(active); restartDesktop(); });
    }

    private void resetFactory() {
        // An empty shell has no factory code, so the reset means downloading again.
        if (CodeShell.emptyShell()) {
            confirm("重新下载桌面：删除所有已下载的版本，马上重新联网下载。\n会员和设置都保留，下载约需一分钟。",
                "重新下载", () -> { store.resetToFactory(); restartDesktop(); });
            return;
        }
        confirm("还原出厂代码：删除所有已下载的新版本，桌面回到安装包自带的版本，然后重启桌面。\n会员和设置都保留。",
            "还原并重启", () -> { store.resetToFactory(); restartDesktop(); });
    }

    private void clearCache() {
        if (!begin("正在清理缓存…")) return;
        worker.execute(() -> {
            // Both the cache and the code cache directories are emptied; the directories
            // themselves stay. The message divides with integers, so anything under 1 MiB is
            // reported as 0 MB.
            long freed = deleteChildren(getCacheDir()) + deleteChildren(getCodeCacheDir());
            say("已清理 " + (freed / 1024 / 1024) + " MB 缓存（会员、设置、已下载的应用都保留）。");
            end();
        });
    }

    /**
     * Deletes depth-first so a directory is empty when its own delete() runs. Its length() is read
     * after its children are gone and counted only if the delete succeeds; a null or unreadable
     * directory counts as 0.
     */
    private static long deleteChildren(File directory) {
        if (directory == null) return 0;
        File[] children = directory.listFiles();
        if (children == null) return 0;
        long freed = 0;
        for (File child : children) {
            if (child.isDirectory()) freed += deleteChildren(child);
            long size = child.length();
            if (child.delete()) freed += size;
        }
        return freed;
    }

    private void checkUpdate() {
        if (!begin("正在检查更新…")) return;
        worker.execute(() -> {
            try {
                // Reports the higher of the active and factory version codes, so the server does
                // not offer something older than what the package already ships.
                long serving = Math.max(store.activeVersion(), CodeShell.factoryVersion(this));
                JSONObject newest = api.otaCheck(api.codeChannel(), serving);
                final String version = newest.optString("version_name");

                // A needed shell upgrade is checked first; when offerNewShell() makes an offer,
                // nothing else is shown.
                if (offerNewShell(newest)) {
                    return;
                }

                if (needsMembership(newest)) {
                    say("有新版本 " + version + "，升级需要有效会员。");
                    offer("开通会员", this::showMember);
                    return;
                }
                if (!newest.optBoolean("update_available")) {
                    say("已是最新版本。");
                    return;
                }
                // A newest version marked bad on this device is not offered again; the user is
                // told to wait for the next one.
                if (store.badVersions().contains(newest.optLong("version_code"))) {
                    say("最新版本 " + version + " 在这台车上启动失败过，已自动退回；等下一个版本再更新。");
                    return;
                }
                // A release needing a newer shell API cannot be installed as desktop code, so
                // offerShell() offers a full package update instead.
                if (!CodeShell.hotUpdatable(newest.optInt("min_shell_api"))) {
                    offerShell(version);
                    return;
                }
                say("有新版本 " + version + "\n" + newest.optString("changelog"));
                offer("下载并安装", () -> downloadCode(newest));
            } catch (RescueApi.ApiException error) {
                say(explain(error));
            } finally {
                // Runs on every early return too, so busy is always released.
                end();
            }
        });
    }

    /** Whether downloading this release needs a membership. */
    private boolean needsMembership(JSONObject info) throws RescueApi.ApiException {
        if (info.optBoolean("member_required")) {
            return true;
        }
        // May call api.entitled() for the release's download path, so it must run on the worker
        // thread; a release with no update is never counted as needing membership here.
        return info.optBoolean("update_available") && !api.entitled(downloadPath(info));
    }

    /**
     * Offers a newer shell APK when the desktop release asks for a newer
     * shell API and a published shell provides it. Returns whether an offer
     * was made.
     */
    private boolean offerNewShell(JSONObject codeRelease) throws RescueApi.ApiException {
        // Returns false quickly when the desktop release does not ask for a shell API above the
        // current one, leaving the caller to go on.
        int latest = codeRelease.optInt("shell_upgrade_api");
        if (latest <= CodeShell.shellApi()) {
            return false;
        }

        JSONObject shellRelease = api.otaCheck(api.channel(), api.installedVersion());
        int compatible = shellRelease.optInt("min_shell_api");
        boolean member = shellRelease.optBoolean("member_required");
        // Without a membership gate, only a published shell that raises the
        // API, but no further than the desktop asks for, is offered.
        if (!member && (!shellRelease.optBoolean("update_available")
                || compatible <= CodeShell.shellApi() || compatible > latest)) {
            return false;
        }

        if (!member && !needsMembership(shellRelease)) {
            say("有新版本，需要先更新安装包（" + shellRelease.optString("version_name")
                + "），装完再打开会自动下载桌面。");
            offer("下载并安装", () -> downloadFull(shellRelease));
        } else {
            // The button leads to login when there is no session, and to the member screen
            // otherwise.
            boolean signed = api.userToken() != null;
            say("有新版本 " + shellRelease.optString("version_name") + "，升级需要"
                + (signed ? "有效会员。" : "先登录并开通会员。"));
            offer(signed ? "开通会员" : "登录", signed ? this::showMember : this::showLogin);
        }
        return true;
    }

    private void offerShell(String version) throws RescueApi.ApiException {
        // Asks the shell channel with the installed package version, rather than the desktop
        // channel.
        JSONObject shell = api.otaCheck(api.channel(), api.installedVersion());
        if (needsMembership(shell)) {
            say("新版本 " + version + " 需要有效会员。");
            offer("开通会员", this::showMember);
            return;
        }
        if (!shell.optBoolean("update_available")) {
            say("新版本 " + version + " 需要先更新安装包，新的安装包还没发布，请稍后再试。");
            if (activation) offer("重试", this::activate);
            return;
        }
        say("新版本 " + version + " 需要先更新安装包（" + shell.optString("version_name")
            + "），装完再打开会自动下载桌面。");
        offer("下载并安装", () -> downloadFull(shell));
    }

    /**
     * First run: ask the server for the desktop, then sign in, pay or
     * download as needed.
     */
    private void activate() {
        // Any scheduled automatic retry is cancelled first, so a manual retry and the timer do not
        // both start a check.
        ui.removeCallbacks(retryActivation);
        if (busy) return;
        // Switching screens happens before the CPU check, so the unsupported message has a message
        // line to land in.
        if (screen != SCREEN_STATUS) showStatus();
        if (CpuArch.x86()) {
            say(UNSUPPORTED_MESSAGE);
            return;
        }
        if (!begin("正在连接服务器…")) return;
        worker.execute(() -> {
            Runnable next = null;
            try {
                // Version 0 is sent as the current version because nothing usable is installed
                // yet.
                JSONObject code = api.otaCheck(api.codeChannel(), 0);

                if (offerNewShell(code)) {
                    return;
                }

                if (needsMembership(code)) {
                    // Sign in first if there is no session yet.
                    next = api.userToken() == null ? this::showLogin : this::showMember;
                    return;
                }
                if (!code.optBoolean("update_available")) {
                    say("服务器上还没有适用于这台车的桌面版本，请稍后再试。");
                    offer("重试", this::activate);
                    return;
                }
                if (store.badVersions().contains(code.optLong("version_code")) && !retryBad) {
                    say("最新版本 " + code.optString("version_name") + " 在这台车上没能启动。\n"
                        + "可以等下一个版本（发布后点「重试」），也可以再下载一次试试。");
                    offer("重试", this::activate);
                    offerAlso("再下载一次", () -> { retryBad = true; activate(); });
                    return;
                }
                if (!CodeShell.hotUpdatable(code.optInt("min_shell_api"))) {
                    offerShell(code.optString("version_name"));
                    return;
                }
                // The download is not started here: downloadCode() calls begin(), which would
                // refuse while busy, so it is handed to the finally block and runs after busy is
                // cleared.
                next = () -> downloadCode(code);
            } catch (RescueApi.ApiException error) {
                // A status of 0 is treated as no network and schedules an automatic retry in 15
                // seconds; other errors go through explain().
                if (error.status == 0) {
                    // No network: try again automatically after a while.
                    say(error.getMessage() + "\n请先让车机连上网络，连上后会自动继续。");
                    ui.postDelayed(retryActivation, 15_000);
                } else {
                    say(explain(error));
                }
                // A KEYSTORE_FULL error gets a keystore check as its retry instead of a new server
                // check.
                offer("重试", "KEYSTORE_FULL".equals(error.code) ? this::recheckKeystore : this::activate);
                return;
            } finally {
                // The finally block always posts: busy is cleared first, then next runs if one was
                // chosen, even when the try block returned early.
                final Runnable then = next;
                ui.post(() -> {
                    busy = false;
                    if (then != null) then.run();
                });
            }
        });
    }

    private void recheckKeystore() {
        if (!begin("正在检查车机安全芯片…")) return;
        worker.execute(() -> {
            // KeystoreFull.check(store) runs on the worker thread; its answer decides whether to
            // show the reboot message again, go on with activation, or offer a desktop restart.
            boolean full = KeystoreFull.check(store);
            ui.post(() -> {
                busy = false;
                if (full) {
                    say(KeystoreFull.MESSAGE);
                    offer("重试", this::recheckKeystore);
                } else if (activation) {
                    activate();
                } else {
                    say("车机安全芯片已恢复，点「重启桌面」即可。");
                    offer("重启桌面", this::restartDesktop);
                }
            });
        });
    }

    /**
     * Known error codes are checked before the 403 status, so a suspended or unsupported device
     * gets its own text even if the server also sent 403.
     */
    private String explain(RescueApi.ApiException error) {
        if ("CODE_DOWNLOAD_SUSPENDED".equals(error.code)) {
            return SUSPENDED_MESSAGE;
        }
        if ("CODE_UNSUPPORTED_DEVICE".equals(error.code)) {
            return UNSUPPORTED_MESSAGE;
        }
        if (error.status == 403) {
            return "升级需要有效会员，可以点「会员」开通。";
        }
        return error.getMessage();
    }

    private static String downloadPath(JSONObject payload) {
        String path = payload.optString("download_path");
        // download_path is preferred, and download_url is used when the path is missing or empty.
        return path.isEmpty() ? payload.optString("download_url") : path;
    }

    private void downloadCode(JSONObject info) {
        if (CpuArch.x86()) {
            say(UNSUPPORTED_MESSAGE);
            return;
        }
        // The download screen is built before begin(), so begin()'s say() and later progress posts
        // reach its statusBlock.
        if (activation) showDownload(info.optString("version_name"));
        // In activation the message starts empty because the heading already names the version.
        if (!begin(activation ? "" : "正在下载 " + info.optString("version_name") + "…")) return;
        if (activation) {
            // begin() hid the bar through resetPanel(), so it is shown again here, spinning until
            // sizes are known.
            progress.setVisibility(View.VISIBLE);
            progress.setIndeterminate(true);
        }
        worker.execute(() -> {
            // A fixed file name in the cache directory; the finally block deletes it whether the
            // install worked or not.
            File apk = new File(getCacheDir(), "code-download.apk");
            try {
                // A keystore still full would make the install fail; ask
                // for a reboot before downloading.
                if (KeystoreFull.marked(store) && KeystoreFull.check(store)) {
                    say(KeystoreFull.MESSAGE);
                    offer("重试", this::recheckKeystore);
                    return;
                }
                api.download(downloadPath(info), apk, this::showProgress);
                say("正在校验…");
                CodeStore.Package installed =
                    CodeShell.install(this, apk, info.optString("sha256"), info.optLong("version_code"));
                if (activation) {
                    say("桌面 " + installed.versionName + " 已下载好，正在启动…");
                    // A short delay lets the "starting" message show before the desktop restarts.
                    ui.postDelayed(this::restartDesktop, 800);
                } else {
                    say("新版本 " + installed.versionName + " 已装好，重启桌面后生效。");
                    offer("立即重启桌面", this::restartDesktop);
                }
            } catch (RescueApi.ApiException error) {
                downloadFailed(explain(error));
            } catch (CodeShell.GrantDeniedException error) {
                if ("MEMBERSHIP_REQUIRED".equals(error.code)) {
                    if (activation) {
                        // busy is cleared in the same post before showMember(), which returns
                        // while busy; the finally end() posts busy = false again.
                        ui.post(() -> { busy = false; showMember(); });
                        return;
                    }
                    say("下载需要有效会员。");
                    offer("开通会员", this::showMember);
                    return;
                }
                String reason = "CODE_DOWNLOAD_SUSPENDED".equals(error.code) ? SUSPENDED_MESSAGE
                    : "CODE_UNSUPPORTED_DEVICE".equals(error.code) ? UNSUPPORTED_MESSAGE
                    : error.getMessage();
                downloadFailed(reason);
            } catch (CodeShell.InstallException error) {
                // The install failed because the keystore is full: ask for a reboot.
                if (KeystoreFull.MESSAGE.equals(error.getMessage())) {
                    say(KeystoreFull.MESSAGE);
                    offer("重试", this::recheckKeystore);
                } else {
                    downloadFailed("安装失败：" + error.getMessage());
                }
            } finally {
                //noinspection ResultOfMethodCallIgnored
                apk.delete();
                hideProgress();
                end();
            }
        });
    }

    private void downloadFailed(String reason) {
        say(reason);
        // In activation a retry button is added; in the rescue menu the user starts again from a
        // tile.
        if (activation) offer("重试", this::activate);
    }

    /**
     * Downloads a full shell APK and hands it to the system package
     * installer, which asks the user to confirm.
     */
    private void downloadFull(JSONObject info) {
        if (!begin("正在下载完整安装包 " + info.optString("version_name") + "…")) return;
        worker.execute(() -> {
            File apk = new File(getCacheDir(), "full-download.apk");
            try {
                api.download(downloadPath(info), apk, this::showProgress);
                String want = info.optString("sha256");
                // An empty sha256 skips the check; otherwise the case-insensitive comparison turns
                // a mismatch into an ApiException with status 0 and the "incomplete download"
                // message.
                if (!want.isEmpty() && !want.equalsIgnoreCase(CodeShell.sha256(apk))) {
                    throw new RescueApi.ApiException(0, "", "下载的文件不完整，请重新下载");
                }
                say("正在安装，请在系统弹窗里确认…");
                installPackage(apk);
            } catch (RescueApi.ApiException error) {
                say(explain(error));
            } catch (Exception error) {
                say("安装失败：" + error.getMessage());
            } finally {
                //noinspection ResultOfMethodCallIgnored
                apk.delete();
                hideProgress();
                end();
            }
        });
    }

    /**
     * Writes the APK into a PackageInstaller session and commits it; the system then asks the user
     * to confirm. The session id doubles as the PendingIntent request code, so each session gets
     * its own PendingIntent.
     */
    private void installPackage(File apk) throws Exception {
        PackageInstaller installer = getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params =
            new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        // Restricts the session to this app's own package name.
        params.setAppPackageName(getPackageName());
        int id = installer.createSession(params);
        try (PackageInstaller.Session session = installer.openSession(id)) {
            try (InputStream in = new FileInputStream(apk);
                 OutputStream sink = session.openWrite("base.apk", 0, apk.length())) {
                byte[] buffer = new byte[256 * 1024];
                int count;
                // Copies in 256 KiB chunks until read() returns 0 or -1.
                while ((count = in.read(buffer)) > 0) {
                    sink.write(buffer, 0, count);
                }
                // fsync makes sure the written bytes are persisted before the session is
                // committed.
                session.fsync(sink);
            }
            // The installer result comes back through onNewIntent.
            Intent callback = new Intent(this, RescueActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent done = PendingIntent.getActivity(this, id, callback,
                PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            session.commit(done.getIntentSender());
        } catch (Exception error) {
            // A session that was not committed is dropped, so it does not linger in the installer.
            installer.abandonSession(id);
            throw error;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Integer.MIN_VALUE marks an intent without an installer status, so it is ignored.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, Integer.MIN_VALUE);
        // A pending user action carries the system confirmation intent, which is started in a new
        // task so the user can approve the install.
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirm != null) {
                startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        } else if (status != Integer.MIN_VALUE && status != PackageInstaller.STATUS_SUCCESS) {
            say("安装没成功：" + intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
        }
    }

    private String phone() {
        // Keeps only digits, so "138 0013 8000" becomes "13800138000".
        return phoneInput == null ? "" : phoneInput.getText().toString().replaceAll("[^0-9]", "");
    }

    private void sendCode() {
        String phone = phone();
        // Requires 11 digits starting with 1; the check comes before the busy test, so a wrong
        // number is reported even while a job runs.
        if (!phone.matches("1\\d{10}")) {
            say("手机号不对，请填 11 位手机号。");
            return;
        }
        if (busy) return;
        busy = true;
        say("正在发送验证码…");
        worker.execute(() -> {
            try {
                JSONObject result = api.sendSms(phone);
                say("验证码已发到 " + phone + "，填好后点「登录」。\n"
                    + "没收到的话 " + result.optInt("resend_after_s", 60) + " 秒后可以再发。");
                ui.post(() -> {
                    // The code field is focused only if the login screen is still showing.
                    if (codeInput != null && screen == SCREEN_LOGIN) focus(codeInput);
                });
            } catch (RescueApi.ApiException error) {
                say("验证码没发出去：" + error.getMessage());
            } finally {
                end();
            }
        });
    }

    private void login() {
        String phone = phone();
        String code = codeInput == null ? "" : codeInput.getText().toString().replaceAll("[^0-9]", "");
        if (!phone.matches("1\\d{10}") || code.isEmpty()) {
            say("请先填手机号和短信验证码。");
            return;
        }
        if (busy) return;
        busy = true;
        resetPanel();
        say("正在登录…");
        worker.execute(() -> {
            try {
                String notice = null;
                JSONObject session;
                try {
                    // 0 as the third argument means no device is to be signed out on this first
                    // try.
                    session = api.phoneLogin(phone, code, 0);
                } catch (RescueApi.ApiException limit) {
                    // Device limit reached: sign out the first listed device
                    // and tell the user which one it was.
                    JSONArray devices = limit.data == null
                        ? null : limit.data.optJSONArray("devices");
                    // Only the first device in the error's list is signed out, and only for
                    // DEVICE_LIMIT_REACHED; any other error, or an empty list, is rethrown to the
                    // outer catch.
                    JSONObject oldest = devices == null ? null : devices.optJSONObject(0);
                    if (!"DEVICE_LIMIT_REACHED".equals(limit.code) || oldest == null) {
                        throw limit;
                    }
                    String who = (oldest.optString("brand") + " "
                        + oldest.optString("model")).trim();
                    // Retries with that device's id; a failure here also reaches the outer catch
                    // as a login failure.
                    session = api.phoneLogin(phone, code, oldest.optLong("id"));
                    notice = "这个账号原来在另一台车机" + (who.isEmpty() ? "" : "（" + who + "）") + "上登录，那一台已退出。";
                }
                api.useSession(session, activation);
                // The new account may have different trial rights, so the cached trial length is
                // dropped.
                trialDays = -1;
                final String warning = notice;
                ui.post(() -> {
                    // busy is cleared in the same post before navigating, because activate() and
                    // showMember() return while busy.
                    busy = false;
                    if (warning != null) {
                        Toast.makeText(this, warning, Toast.LENGTH_LONG).show();
                    }
                    if (activation) activate();
                    else showMember();
                });
            } catch (RescueApi.ApiException error) {
                say("登录失败：" + error.getMessage());
                end();
            }
        });
    }

    // ---------------------------------------------------------------- logs

    private void uploadLog() {
        if (!begin("正在收集并上传日志…")) return;
        worker.execute(() -> {
            try {
                String log = collectLog();
                byte[] bytes = log.getBytes(StandardCharsets.UTF_8);
                // The file name uses the local time down to the second, formatted with
                // Locale.ROOT.
                String name = "rescue-" + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT)
                    .format(new Date()) + ".log";
                JSONObject uploaded = api.uploadLog(name, versionName(), bytes);
                // The reference may come back as id or as log_id.
                String reference = uploaded.optString("id", uploaded.optString("log_id"));
                say("日志已上传" + (reference.isEmpty() ? "。" : "，编号 " + reference + "。")
                    + "把编号告诉客服即可。");
            } catch (RescueApi.ApiException error) {
                say("上传失败：" + error.getMessage());
            } finally {
                end();
            }
        });
    }

    /**
     * Support log: package and shell versions, code state, installed
     * versions, recent process exits and the logcat buffer.
     */
    private String collectLog() {
        // Sections are written in a fixed order: header, state file, installed packages, process
        // exits, then logcat. Each section that can fail writes its error text instead of stopping
        // the log.
        StringBuilder out = new StringBuilder();
        out.append("== 救援页日志 ").append(new Date()).append('\n');
        out.append("package=").append(getPackageName())
            .append(" factory=").append(CodeShell.factoryVersion(this))
            .append(" shellApi=").append(CodeShell.shellApi())
            .append('\n');

        out.append("== code/state\n")
            .append(readText(store.stateFile()))
            .append("\n== code/installed\n");
        for (CodeStore.Package pkg : store.installed()) {
            out.append(pkg.versionCode).append(' ').append(pkg.versionName)
                .append(' ').append(pkg.sha256).append('\n');
        }

        out.append("== exits\n");
        // getHistoricalProcessExitReasons exists from API 30, so older systems get an empty exits
        // section.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                ActivityManager am = getSystemService(ActivityManager.class);
                // A null package name means this app; pid 0 means all processes, and at most 30
                // entries are returned.
                List<ApplicationExitInfo> exits = am.getHistoricalProcessExitReasons(null, 0, 30);
                for (ApplicationExitInfo exit : exits) {
                    out.append(new Date(exit.getTimestamp())).append(' ')
                        .append(exit.getProcessName()).append(" pid=").append(exit.getPid())
                        .append(" reason=").append(exit.getReason())
                        .append(' ').append(exit.getDescription()).append('\n');
                }
            } catch (RuntimeException error) {
                out.append(error).append('\n');
            }
        }

        out.append("== logcat\n");
        try {
            // -d dumps and exits instead of following the log, -t 4000 keeps the last 4000 lines,
            // and threadtime adds thread and time columns; stderr is merged into the same stream.
            Process logcat = new ProcessBuilder("logcat", "-d", "-t", "4000", "-v", "threadtime")
                .redirectErrorStream(true).start();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(logcat.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    out.append(line).append('\n');
                }
            }
        } catch (Exception error) {
            out.append(error).append('\n');
        }
        return out.toString();
    }

    private static String readText(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (Exception error) {
            // Any read failure, such as a missing state file, becomes a fixed placeholder so the
            // log still builds.
            return "(无)";
        }
    }
}
