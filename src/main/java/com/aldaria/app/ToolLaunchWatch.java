/*
 * Watches for one tool link at a time with a Runnable that reposts itself every second on the
 * main-thread Handler. The caller must call setBackground when the app leaves or returns to the
 * foreground, and onFocusBack when the window regains focus. These methods and run share bgAt,
 * bgStaySince, lastLaunchAt and tries. Each tick either counts screen-on background time toward a
 * report, or, in the foreground with focus, tries to launch the installed tool app. report sets
 * reported and stops, so each watch chain reports at most once; a timeout stops it without
 * reporting.
 */
package com.aldaria.app;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

/**
 * 点了工具包（夸克 / 迅雷）链接后的监测 + 上报。
 *
 * <p>每秒查一次：本 App 在前台且有焦点、工具 App 已装时尝试拉起工具 App（最多 2 次，间隔至少 6 秒）；
 * 切到后台且屏幕亮着累计满 {@link #BG_THRESHOLD_MS}，或回前台时离开满 {@link #BG_THRESHOLD_MS}，
 * 算一次有效下载 → 上报 {@link StatsReporter#reportDownloadValid}，只报一次。
 * 从开始起超过 {@link #STAGE_TIMEOUT_MS} 还没上报就停止监测，不报。</p>
 */
public class ToolLaunchWatch implements Runnable {

    /** 挂后台满这么久才算一次有效下载。 */
    private static final long BG_THRESHOLD_MS = 5_000;
    /** 监测的总时长上限，超过就停止不报。 */
    private static final long STAGE_TIMEOUT_MS = 600_000;

    /**
     * Tried in order by launchToolApp and isInstalled. start compares the first entry to decide
     * whether a click belongs to the same chain.
     */
    public static final String[] QUARK_PKGS = {
            "com.quark.clouddrive", "com.quark.browser",
    };
    public static final String[] THUNDER_PKGS = {
            "com.xunlei.downloadprovider", "com.xunlei.downloadprovider.lite", "com.xunlei.thunder",
    };

    public final Activity act;
    /**
     * Main looper, so run, which uses the activity, executes on the UI thread.
     */
    public final Handler h = new Handler(Looper.getMainLooper());

    public String[] pkgs;        // 本次要拉起的工具包（quark / xunlei）
    public String item;          // 上报 item（点的那条链接）
    public String url;           // 上报 url
    public long startedAt;       // 监测开始时刻
    public int tries;            // 已尝试拉起次数
    public long bgAt;            // 这段后台的起点（不在后台时为 0）
    public volatile boolean background = false;  // 是否在后台
    public long bgStaySince;     // 「切走已满 5s」累积起点（首次切走记起，回前台清）
    public long lastLaunchAt;    // 上次拉起工具 App 的时刻
    public boolean running;
    public boolean reported;

    public ToolLaunchWatch(Activity a) {
        this.act = a;
    }

    /** 点了工具包链接时调：起监测，每秒检查一次。 */
    public void start(String url, String itemName, boolean alreadyLaunched) {
        String[] targets = pick(url);
        if (targets == null) return;       // 不是工具包链接，不监测
        // pick returns these shared arrays, so comparing pkgs[0] identifies the tool. A repeat
        // click on the same tool while a watch is unreported updates only item and url and keeps
        // the timers and tries.
        boolean sameChain = running && !reported && pkgs != null && pkgs[0].equals(targets[0]);
        this.pkgs = targets;
        this.item = itemName != null && !itemName.trim().isEmpty() ? itemName.trim() : url;
        this.url = url;
        if (sameChain) return;             // 同一工具的监测还在跑，别重置计时
        this.startedAt = SystemClock.uptimeMillis();
        // An earlier launch counts as the first of two tries and starts the 6-second gap.
        this.lastLaunchAt = alreadyLaunched ? this.startedAt : 0;
        this.tries = alreadyLaunched ? 1 : 0;
        // 已在后台就从现在起算后台时长
        this.bgAt = background ? this.startedAt : 0;
        this.bgStaySince = 0;
        this.reported = false;
        this.running = true;
        Log.i("AldariaDl", "watch start " + targets[0]
                + " launched=" + alreadyLaunched + " item=" + this.item);
        // The pending tick is removed before posting, so only one tick chain runs.
        h.removeCallbacks(this);
        h.postDelayed(this, 1000);
    }

    /** 停止监测。 */
    public void stop() {
        running = false;
        h.removeCallbacks(this);
    }

    public static String[] pick(String url) {
        if (url == null) return null;
        String l = url.toLowerCase();
        // Quark is checked first; "uc.cn" also selects the quark packages.
        if (l.contains("quark") || l.contains("qklink") || l.contains("uc.cn")) return QUARK_PKGS;
        if (l.contains("xunlei") || l.contains("thunder")) return THUNDER_PKGS;
        return null;
    }

    /** 记录本 App 进入 / 离开后台。 */
    public void setBackground(boolean background) {
        if (background) {
            this.background = true;
            // Every entry into the background restarts bgAt.
            this.bgAt = SystemClock.uptimeMillis();
        } else {
            // 回前台：离开满 5s 就上报，否则不计。
            long bgFor = bgAt == 0 ? 0 : SystemClock.uptimeMillis() - bgAt;
            // For example, 7,000 ms away reports "away=7000ms"; 3,000 ms reports nothing and the
            // counters reset.
            this.background = false;
            this.bgAt = 0;
            this.bgStaySince = 0;
            if (bgFor >= BG_THRESHOLD_MS && running && !reported) report("away=" + bgFor + "ms");
        }
    }

    /** 焦点回到本 App 时调：没在后台就放行下一次拉起。 */
    public void onFocusBack() {
        if (!running || reported || pkgs == null) return;
        // This only lifts the 6-second gap; the cap of two tries still applies.
        if (!background && tries < 2) {
            lastLaunchAt = 0;    // 下一个 tick 不受间隔限制，再拉一次
            Log.i("AldariaDl", "focus back but not opened -> retry once");
        }
    }

    @Override
    public void run() {
        if (!running || reported || pkgs == null) return;
        long now = SystemClock.uptimeMillis();
        // 600,000 ms is 10 minutes of uptimeMillis, which does not advance during deep sleep.
        if (now - startedAt > STAGE_TIMEOUT_MS) {    // 超时 → 停止不报
            Log.i("AldariaDl", "window over, not opened (tries=" + tries + ")");
            stop();
            return;
        }
        // Background time with the screen off goes to the else branch and resets bgStaySince.
        // Counting starts at the first screen-on tick, so a report comes at least 5 s after that
        // tick.
        if (background && screenOn()) {
            // 切走累计满 5s 才上报（中途回前台 setBackground 里已清零）。
            if (bgStaySince == 0) bgStaySince = now;
            if (now - bgStaySince >= BG_THRESHOLD_MS) {
                report("bg=" + (now - bgStaySince) + "ms");
                // No repost, because report already stopped the watch.
                return;
            }
        } else {
            bgStaySince = 0;
            // 在前台且有焦点时才拉起工具 App。
            if (!background && act.hasWindowFocus()
                    && isInstalled(pkgs) && tries < 2
                    && now - lastLaunchAt >= 6_000) {
                lastLaunchAt = now;
                tries++;
                Log.i("AldariaDl", "launch try=" + tries + " -> " + launchToolApp());
            }
        }
        // Reposted every tick until report, stop or the timeout ends the chain.
        h.postDelayed(this, 1000);
    }

    public final void report(String why) {
        // reported is set before the reporter call, so run and setBackground cannot report again.
        reported = true;
        Log.i("AldariaDl", "valid download " + why + " item=" + item);
        StatsReporter.reportDownloadValid(item, url);
        stop();
    }

    /** 拉起工具 App（夸克 / 迅雷）。返回是否成功发出启动。 */
    public final boolean launchToolApp() {
        PackageManager pm = act.getPackageManager();
        for (String pkg : pkgs) {
            try {
                Intent it = pm.getLaunchIntentForPackage(pkg);
                // A null intent means the package is not installed or has no launcher activity,
                // and the next package is tried.
                if (it == null) continue;
                // FLAG_ACTIVITY_NEW_TASK opens the tool in its own task.
                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                act.startActivity(it);
                return true;
            } catch (Throwable t) {
                Log.i("AldariaDl", "launch fail " + pkg + " " + t);
            }
        }
        return false;
    }

    public boolean toolInstalled() {
        return pkgs != null && isInstalled(pkgs);
    }

    public final boolean isInstalled(String[] pkgs) {
        PackageManager pm = act.getPackageManager();
        for (String pkg : pkgs) {
            try {
                // getPackageInfo throws when the package is absent; any throwable is treated as
                // not installed.
                pm.getPackageInfo(pkg, 0);
                return true;
            } catch (Throwable ignore) {
            }
        }
        return false;
    }

    public final boolean screenOn() {
        try {
            PowerManager pm = (PowerManager) act.getSystemService(Activity.POWER_SERVICE);
            // A null manager or an exception counts as screen on, so background time still counts.
            return pm == null || pm.isInteractive();
        } catch (Throwable t) {
            return true;
        }
    }
}
