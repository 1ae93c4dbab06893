/*
 * Watches a primary server from a background schedule and raises an alarm when it stays
 * unreachable. A single daemon scheduler thread runs tick every 60 seconds, which pings through
 * StatsReporter.pingPrimary and tracks consecutive failures in static volatile fields. At two
 * failures, alert loops the ringtone file on the alarm stream, posts an ongoing notification and
 * calls a page hook through MainActivity.js. The "on" switch and the "mute" flag persist in
 * SharedPreferences: ack sets mute, and a successful ping or turning the switch off clears it.
 * attach must run first, because tick and stopSound read sApp.
 */
package com.aldaria.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * 统计服务器掉线哨兵。
 * <p>
 * 后台每 60s ping 一次主站，连续 2 次不通就用闹钟流循环播放铃声并弹通知；
 * 点通知或页面确认后停铃并静音，服务器恢复时自动清静音。
 * <p>
 * 开关和静音状态存在 SharedPreferences（srv_watch）。
 * 铃声下载后落到 filesDir/ring/alert.mp3，文件名里的非 ASCII 字符用 URLEncoder 按 UTF-8 编码。
 */
public abstract class ServerWatch {

    // ————————————————————— 状态（进程内 + prefs 持久开关）—————————————————————
    public static volatile boolean sAlerting;      // 正在响铃
    /**
     * Reset to 0 by a successful ping, by ack and by turning the switch off; only tick increments
     * it.
     */
    public static volatile int sFail;             // 连续失败次数
    /**
     * Starts true so the page reports the server as up before any ping has run.
     */
    public static volatile boolean sLastUp = true;
    public static volatile long sLastMs;          // 上次 ping 耗时
    /**
     * Wall-clock milliseconds taken after the ping returns; stays 0 until the first ping.
     */
    public static volatile long sLastAt;          // 上次 ping 的时间戳
    /**
     * Non-null only while a looping alarm is actually sounding, which is why stateJson reports it
     * as "playing" and startSound uses it as its guard.
     */
    public static MediaPlayer sPlayer;            // 报警循环播放
    public static MediaPlayer sPreview;           // 试听播放（不循环）
    /**
     * Set by attach; tick returns early and stopSound cannot reach the AudioManager until it is
     * set.
     */
    public static Context sApp;
    /**
     * Non-null means polling has started; attach never creates a second one.
     */
    public static ScheduledExecutorService sSched;

    public static File ringFile(Context c) {
        // Shared by stateJson, startSound, preview and the download, which writes its temp file in
        // the same directory so the final rename stays inside one folder.
        return new File(new File(c.getFilesDir(), "ring"), "alert.mp3");
    }

    public static SharedPreferences prefs(Context c) {
        // MODE_PRIVATE keeps the prefs file readable only by this app.
        return c.getSharedPreferences("srv_watch", Context.MODE_PRIVATE);
    }

    /**
     * Both default to false, so a fresh install is not watching and not muted.
     */
    public static boolean isOn(Context c) { return prefs(c).getBoolean("on", false); }
    public static boolean isMuted(Context c) { return prefs(c).getBoolean("mute", false); }

    /** 给页面用的当前状态 JSON。 */
    public static String stateJson(Context c) {
        File f = ringFile(c);
        StringBuilder sb = new StringBuilder(160);
        sb.append('{');
        sb.append("\"on\":").append(isOn(c) ? 1 : 0).append(',');
        sb.append("\"mute\":").append(isMuted(c) ? 1 : 0).append(',');
        // "down" means a usable file exists, using the same 10000-byte threshold as startSound; a
        // file of 8000 bytes gives down 0 but size 8000.
        sb.append("\"down\":").append(f.isFile() && f.length() > 10000 ? 1 : 0).append(',');
        sb.append("\"size\":").append(f.isFile() ? f.length() : 0).append(',');
        sb.append("\"playing\":").append(sPlayer != null ? 1 : 0).append(',');
        sb.append("\"fail\":").append(sFail).append(',');
        sb.append("\"up\":").append(sLastUp ? 1 : 0).append(',');
        sb.append("\"at\":").append(sLastAt).append(',');
        sb.append("\"ms\":").append(sLastMs).append(',');
        // Only the host needs quoting, since every other value is a number; JSONObject.quote
        // escapes quotes and backslashes in it.
        sb.append("\"host\":").append(JSONObject.quote(SiteManager.currentHost(c)));
        sb.append('}');
        return sb.toString();
    }

    /**
     * 进程级入口：重复调只认第一次（单进程单轮询）。
     * 轮询总会起，是否真的 ping 由 tick 里的开关决定。
     */
    public static synchronized void attach(Context ctx) {
        // Runs on every call, so sApp is refreshed even when the scheduler already exists.
        sApp = ctx.getApplicationContext();
        if (sSched != null) return;
        sSched = Executors.newSingleThreadScheduledExecutor(r -> {
            // A daemon thread does not keep the JVM alive on its own.
            Thread t = new Thread(r, "srv-watch"); t.setDaemon(true); return t;
        });
        // 首次延后 20s，之后每 60s 一次。
        sSched.scheduleWithFixedDelay(ServerWatch::tick, 20, 60, TimeUnit.SECONDS);
        Log.i("ServerWatch", "watchdog started, on=" + isOn(sApp));
    }

    // 每轮 ping 一次主站：通了清失败计数和静音并停铃，不通就累加失败次数。
    public static void tick() {
        Context c = sApp;
        // When off or not yet attached, the counters and last-ping fields keep their old values.
        if (c == null || !isOn(c)) return;
        long t0 = System.currentTimeMillis();
        boolean up = false;
        try {
            // Any exception from the ping counts as the server being down.
            up = StatsReporter.pingPrimary();
        } catch (Throwable ignored) {}
        // sLastMs covers only the ping call.
        sLastMs = System.currentTimeMillis() - t0;
        sLastAt = System.currentTimeMillis();
        sLastUp = up;
        if (up) {
            sFail = 0;
            // 服务器又活了：清静音 + 停铃。下轮掉线才能再铃。
            if (isMuted(c)) prefs(c).edit().putBoolean("mute", false).apply();
            if (sAlerting) stopAlert(c, true);
        } else {
            // Trace: first miss gives sFail 1 and no alarm; the second gives 2 and rings if not
            // already ringing and not muted; the third gives 3 but does not ring again because
            // sAlerting is true. After ack, misses keep counting silently until a success clears
            // mute.
            sFail++;
            Log.i("ServerWatch", "ping failed x" + sFail);
            // 连续 2 次（约 1-2 分钟）才算真掉线，单次抖动不响。
            if (sFail >= 2 && !sAlerting && !isMuted(c)) alert(c);
        }
    }

    public static void alert(Context c) {
        // The flag and the notification are set even when startSound finds no ringtone file and
        // stays silent.
        sAlerting = true;
        startSound(c);
        notifyDown(c);
        // The state object is spliced in as a JS object literal; the && guard makes the call a
        // no-op when the page has no such hook.
        MainActivity.js("window.__mxSrvAlert&&window.__mxSrvAlert(" + stateJson(c) + ")");
    }

    /** 确认报警：静音到服务器恢复，停铃。 */
    public static synchronized void ack(Context c) {
        // Persisted, so muting survives a process restart until a successful ping or switching off
        // clears it.
        prefs(c).edit().putBoolean("mute", true).apply();
        sFail = 0;
        stopAlert(c, true);
        // The page first gets the 0 call from stopAlert, then this call with 1, which separates an
        // acknowledgement from other stops.
        MainActivity.js("window.__mxSrvAlertOff&&window.__mxSrvAlertOff(1)");
    }

    /** 停铃 + 撤通知；notifyPage 为真时再通知页面。 */
    public static void stopAlert(Context c, boolean notifyPage) {
        // Clearing the flag first lets the next failing tick raise a new alarm.
        sAlerting = false;
        stopSound();
        try {
            NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
            // 1001 is the id notifyDown posts under.
            if (nm != null) nm.cancel(1001);
        } catch (Throwable ignored) {}
        if (notifyPage)
            MainActivity.js("window.__mxSrvAlertOff&&window.__mxSrvAlertOff(0)");
    }

    /** 打开/关闭开关。 */
    public static synchronized void setEnabled(Context c, boolean on) {
        prefs(c).edit().putBoolean("on", on).apply();
        if (!on) {
            sFail = 0;
            if (sAlerting) stopAlert(c, true);
            // Clearing mute makes a later re-enable start without a leftover mute.
            prefs(c).edit().putBoolean("mute", false).apply();
        } else {
            // attach returns early when polling already runs, but it still refreshes sApp.
            attach(c);
            // 开了 3 秒后先验一次。
            if (sSched != null) {
                // An extra one-off tick runs on the same single thread, so it never overlaps a
                // periodic tick.
                try { sSched.schedule(ServerWatch::tick, 3, TimeUnit.SECONDS); } catch (Throwable ignored) {}
            }
        }
    }

    /** 立即校验一次：后台线程 ping 一次，结果经 __mxRingCheck 回给页面。 */
    public static void checkNowAsync(Context c, final int seq) {
        // Runs on its own thread whether or not the switch is on. A failure leaves sFail
        // untouched, and this path never starts or stops ringing. A success resets the count and
        // clears mute but leaves any alarm sounding.
        new Thread(() -> {
            long t0 = System.currentTimeMillis();
            boolean up;
            try { up = StatsReporter.pingPrimary(); } catch (Throwable e) { up = false; }
            long ms = System.currentTimeMillis() - t0;
            sLastUp = up; sLastMs = ms; sLastAt = System.currentTimeMillis();
            if (up) {
                sFail = 0;
                if (isMuted(c)) prefs(c).edit().putBoolean("mute", false).apply();
            }
            // seq is echoed so the page can match the reply to its request.
            MainActivity.js("window.__mxRingCheck&&window.__mxRingCheck("
                    + seq + "," + (up ? 1 : 0) + "," + ms + "," + JSONObject.quote(SiteManager.currentHost(c)) + ")");
        }, "srv-check").start();
    }

    // ————————————————————————— 铃声下载 —————————————————————————

    public static String ringRemoteUrl() {
        // 铃声地址固定；文件名里的中文由 URLEncoder 编码。
        String raw = "https://files.example/ring/\u94c3\u58f0.mp3";
        // Only the part after the last slash is encoded, so the slashes in the directory part stay
        // literal.
        int slash = raw.lastIndexOf('/');
        String dir = raw.substring(0, slash + 1);
        String name = raw.substring(slash + 1);
        try {
            // URLEncoder 把空格编成 +，路径里要 %20，这里替掉。
            return dir + URLEncoder.encode(name, "UTF-8").replace("+", "%20");
        } catch (Exception e) { return raw; }
    }

    public static void downloadRingAsync(Context c, final int seq) {
        new Thread(() -> {
            File dir = new File(c.getFilesDir(), "ring");
            if (!dir.isDirectory() && !dir.mkdirs()) {
                done(seq, false, "建不了目录，检查存储空间");
                return;
            }
            // The download lands in a .part file, so an existing ringtone stays in place until the
            // new file passes the size check.
            File tmp = new File(dir, "alert.mp3.part");
            HttpURLConnection conn = null;
            InputStream in = null; FileOutputStream out = null;
            try {
                String url = ringRemoteUrl();
                int hop = 0, code;
                while (true) {
                    conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setConnectTimeout(15000); conn.setReadTimeout(20000);
                    // Redirects are followed by hand so each Location is resolved against the
                    // current URL and the hop count can be capped.
                    conn.setInstanceFollowRedirects(false);
                    conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 13; Pixel 7) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Mobile Safari/537.36");
                    code = conn.getResponseCode();
                    // hop++ < 5 follows at most five redirects; a sixth 3xx falls through and
                    // fails below as, for example, "HTTP 302".
                    if (code >= 300 && code < 400 && hop++ < 5) {
                        String loc = conn.getHeaderField("Location"); conn.disconnect();
                        if (loc == null) throw new Exception("跳转没给地址");
                        // Resolving against the current URL handles both relative and absolute
                        // Location values.
                        url = new URL(new URL(url), loc).toString();
                        continue;
                    }
                    break;
                }
                if (code != HttpURLConnection.HTTP_OK) throw new Exception("HTTP " + code);
                // -1 when the server sends no length; then no progress is reported.
                int total = conn.getContentLength();
                in = conn.getInputStream();
                out = new FileOutputStream(tmp);
                byte[] buf = new byte[32768];
                long got = 0; int n, lastStep = -1;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n); got += n;
                    if (total > 0) {
                        int pct = (int) (got * 100 / total);
                        // Reports at most once per 4% band. Trace: lastStep starts at -1 and -1/4
                        // is 0 in Java, so pct 2 is skipped; pct 5 reports and lastStep becomes 5;
                        // pct 7 is skipped; pct 8 reports.
                        if (pct / 4 != lastStep / 4) { lastStep = pct;
                            MainActivity.js("window.__mxRingProg&&window.__mxRingProg(" + pct + ")"); }
                    }
                }
                // Streams are nulled after closing so the finally block does not close them again.
                out.flush(); out.close(); out = null; in.close(); in = null;
                // The limit of 100000 bytes is stricter than the 10000 used by stateJson and
                // startSound.
                if (tmp.length() < 100000) throw new Exception("文件太小，可能被风控拦了");
                File dst = ringFile(c);
                if (dst.exists()) dst.delete();
                if (!tmp.renameTo(dst)) throw new Exception("保存失败");
                Log.i("ServerWatch", "ring saved " + dst.length() + " bytes");
                done(seq, true, "");
            } catch (Throwable e) {
                // The exception message goes to the page as the text shown to the user; a generic
                // message replaces a null or empty one.
                String msg = e.getMessage();
                if (msg == null || msg.isEmpty()) msg = "下载失败，稍后再试";
                Log.w("ServerWatch", "ring download: " + e);
                done(seq, false, msg);
            } finally {
                if (out != null) try { out.close(); } catch (Exception ignored) {}
                if (in != null) try { in.close(); } catch (Exception ignored) {}
                if (conn != null) try { conn.disconnect(); } catch (Exception ignored) {}
                // The .part file is removed only when no ringtone file exists; otherwise it stays
                // and the next download's FileOutputStream overwrites it.
                if (tmp.exists() && !ringFile(c).exists()) tmp.delete();
            }
        }, "ring-dl").start();
    }

    public static void done(int seq, boolean ok, String msg) {
        // msg is quoted as a JS string; seq echoes the caller's request number.
        MainActivity.js("window.__mxRingDone&&window.__mxRingDone("
                + seq + "," + (ok ? 1 : 0) + "," + JSONObject.quote(msg) + ")");
    }

    // —————————————————————————— 响铃 ——————————————————————————

    // 用闹钟流（USAGE_ALARM）循环播放铃声，直到停铃。
    public static void startSound(Context c) {
        if (sPlayer != null) return;
        File f = ringFile(c);
        // Under 10000 bytes, the alarm still proceeds with its notification and page call, just
        // without sound.
        if (!f.isFile() || f.length() < 10000) {
            Log.w("ServerWatch", "no ring file, alert without sound");
            return;
        }
        // 闹钟流没到最大就拉满，停铃时在 stopSound 还原。
        try {
            AudioManager am = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
            if (am != null) {
                int max = am.getStreamMaxVolume(AudioManager.STREAM_ALARM);
                int cur = am.getStreamVolume(AudioManager.STREAM_ALARM);
                // Example: cur 3 and max 7 sets the volume to 7 and stores 3 for stopSound to
                // restore; at max it stores -1, meaning nothing to restore.
                if (cur < max) { sPrevAlarmVol = cur; am.setStreamVolume(AudioManager.STREAM_ALARM, max, 0); Log.i("ServerWatch", "alarm volume " + cur + " -> " + max); } else { sPrevAlarmVol = -1; }
                requestFocus(am);
            }
        } catch (Throwable e) { Log.w("ServerWatch", "raise volume failed: " + e); }

        try {
            MediaPlayer mp = new MediaPlayer();
            mp.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build());
            mp.setDataSource(f.getAbsolutePath());
            mp.setLooping(true);
            mp.setVolume(1f, 1f);
            mp.prepare();
            mp.start();
            // Assigned only after start succeeds, so a failure leaves sPlayer null and the next
            // alarm can try again.
            sPlayer = mp;
        } catch (Throwable e) {
            Log.w("ServerWatch", "play failed: " + e);
            sPlayer = null;
        }
    }

    // 申请临时音频焦点，让别的媒体给铃声让路。
    public static void requestFocus(AudioManager am) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                AudioFocusRequest req = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                        .setAudioAttributes(new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_ALARM)
                                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
                        .build();
                // The request is kept because stopSound must abandon this same object on API 26
                // and above.
                sFocus = req;
                am.requestAudioFocus(req);
            } else {
                // Before API 26, focus is requested with the legacy call and no listener.
                am.requestAudioFocus(null, AudioManager.STREAM_ALARM,
                        AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            }
        } catch (Throwable ignored) {}
    }

    public static Object sFocus;         // AudioFocusRequest (API26+) 或 null
    public static int sPrevAlarmVol = -1; // 自动拉满前的闹钟流音量；>=0 表示要在停铃时还原
  /**
   * Releases the player, gives up audio focus, then restores the alarm volume if startSound raised
   * it; each step swallows its own errors so later steps still run.
   */
  public static void stopSound() {
        if (sPlayer != null) {
            try { sPlayer.stop(); } catch (Throwable ignored) {}
            try { sPlayer.release(); } catch (Throwable ignored) {}
            sPlayer = null;
        }
        try { AudioManager am = (AudioManager) sApp.getSystemService(Context.AUDIO_SERVICE);
            if (am != null) {
                // Uses the stored request when there is one; otherwise it falls back to the legacy
                // abandon call with a null listener.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && sFocus != null) am.abandonAudioFocusRequest((AudioFocusRequest) sFocus);
                else am.abandonAudioFocus(null);
            }
        } catch (Throwable ignored) {}
        sFocus = null;
        if (sPrevAlarmVol >= 0 && sApp != null) {
            try { AudioManager am = (AudioManager) sApp.getSystemService(Context.AUDIO_SERVICE);
                if (am != null) am.setStreamVolume(AudioManager.STREAM_ALARM, sPrevAlarmVol, 0); } catch (Throwable ignored) {}
        }
        // Reset so a second stopSound call does not restore the volume again.
        sPrevAlarmVol = -1;
    }

    /** 试听：铃声文件在就用闹钟流播一次。 */
    public static synchronized void preview(Context c) {
        // Stops any earlier preview first, so at most one preview player is held.
        stopPreview();
        File f = ringFile(c);
        // Unlike startSound, there is no minimum size here; any existing file is tried.
        if (!f.isFile()) return;
        try {
            MediaPlayer mp = new MediaPlayer();
            mp.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build());
            mp.setDataSource(f.getAbsolutePath());
            // Plays once without looping and leaves volume and focus alone; the player is held
            // until stopPreview.
            mp.prepare();
            mp.start();
            sPreview = mp;
        } catch (Throwable e) { Log.w("ServerWatch", "preview failed: " + e); }
    }

    public static synchronized void stopPreview() {
        if (sPreview != null) {
            try { sPreview.stop(); } catch (Throwable ignored) {}
            try { sPreview.release(); } catch (Throwable ignored) {}
            sPreview = null;
        }
    }

    // —————————————————————————— 通知 ——————————————————————————

    public static void notifyDown(Context c) {
        try {
            NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Runs on every alert; creating a channel again under the same id is allowed by
                // the platform.
                NotificationChannel ch = new NotificationChannel("srv_alert", "服务器掉线提醒",
                        NotificationManager.IMPORTANCE_HIGH);
                ch.setDescription("统计服务器连不上时提醒（声音由 App 自己放）");
                // The channel is silent, so only the alarm stream from startSound makes sound.
                ch.setSound(null, null);
                ch.enableVibration(false); // 关掉渠道振动，靠 startSound() 里的闹钟流播放
                nm.createNotificationChannel(ch);
            }
            Intent it = new Intent(c, MainActivity.class);
            it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            it.putExtra("srv_ack", true);
            int piFlag = PendingIntent.FLAG_UPDATE_CURRENT;
            // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later.
            piFlag |= PendingIntent.FLAG_IMMUTABLE;
            // FLAG_UPDATE_CURRENT refreshes the extras on an existing PendingIntent with this
            // request code.
            PendingIntent pi = PendingIntent.getActivity(c, 1001, it, piFlag);
            Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? new Notification.Builder(c, "srv_alert") : new Notification.Builder(c);
            b.setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle("统计服务器掉线了")
                    .setContentText("连续 " + sFail + " 次连不上，点开可停止铃声")
                    .setOngoing(true).setAutoCancel(true).setContentIntent(pi);
            // Reusing id 1001 replaces any earlier alert notification instead of stacking a new
            // one.
            nm.notify(1001, b.build());
        } catch (Throwable e) { Log.w("ServerWatch", "notify failed: " + e); }
    }
}
