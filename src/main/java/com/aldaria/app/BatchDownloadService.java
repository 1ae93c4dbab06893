/*
 * Runs a batch of song downloads as a foreground service. start passes a JSON array of items, and
 * onStartCommand parses it and hands it to one worker thread, which calls downloadOne for each
 * item with up to three attempts. Progress goes out three ways: the notification with id 48 via
 * notifyProgress, JSON events through the static sink via emit, and a snapshot in shared
 * preferences via saveState. The running flag turns away a second batch while one is active, and
 * lastErr carries the failure reason from downloadOne back to the worker.
 */
package com.aldaria.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/** Background song download with a foreground notification (per-song retry + failure list). */
public class BatchDownloadService extends Service {

    /** Optional live sink for progress lines. */
    public static volatile Consumer<String> sink = null;

    /**
     * Counts for the current batch, reset when a batch starts. Otherwise only the worker thread
     * changes them, and each progress event and saved state reports them.
     */
    public int okN, failN;
    /**
     * Set in onStartCommand and cleared by the worker thread when its batch ends; volatile so the
     * main thread sees the worker's reset and accepts the next batch.
     */
    public volatile boolean running = false;

    /**
     * The JSON text travels unparsed in the intent. On API 26 and later this must be a
     * foreground-service start, which is why the accepted path in onStartCommand calls
     * startForeground before the worker begins.
     */
    public static void start(Context c, String itemsJson) {
        Intent i = new Intent(c, BatchDownloadService.class);
        i.putExtra("items", itemsJson);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) c.startForegroundService(i);
        else c.startService(i);
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    /**
     * Creates the low-importance channel that build targets on API 26 and later; older versions
     * have no channels and build uses the channel-less builder.
     */
    @Override public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ch =
                new NotificationChannel("music_dl", "歌曲下载", NotificationManager.IMPORTANCE_LOW);
            ch.setShowBadge(false);
            NotificationManager nm = getSystemService(NotificationManager.class);
            if (nm != null) nm.createNotificationChannel(ch);
        }
    }

    /**
     * A prog of 0 or less gives an indeterminate bar, so (0, 12) animates while (5, 12) shows 5 of
     * 12; a max of 0 omits the bar, which the start and final notifications rely on.
     */
    public final Notification build(String title, String text, int prog, int max, boolean ongoing) {
        Notification.Builder b = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            ? new Notification.Builder(this, "music_dl")
            : new Notification.Builder(this);
        b.setContentTitle(title).setContentText(text)
         .setSmallIcon(R.mipmap.ic_launcher)
         .setOngoing(ongoing).setOnlyAlertOnce(true)
         .setColor(Color.parseColor("#4F7CFF"));
        if (max > 0) b.setProgress(max, prog, prog <= 0);
        return b.build();
    }

    /**
     * Uses id 48, the id given to startForeground, so each call replaces the service's own
     * notification instead of adding another.
     */
    public final void notifyProgress(String title, String text, int prog, int max) {
        NotificationManager nm =
            (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm != null) nm.notify(48, build(title, text, prog, max, true));
    }

    /**
     * Reads the volatile sink once into a local so a concurrent reset to null cannot slip in
     * between the check and the call; consumer exceptions are swallowed so they never break the
     * download loop.
     */
    public final void emit(JSONObject o) {
        Consumer<String> s = sink;
        if (s == null) return;
        try { s.accept(o.toString()); } catch (Exception ignored) {}
    }

    /** Persist the latest progress to shared preferences. */
    public final void saveState(String phase, int total, int ok, int fail, String cur) {
        // Stores one JSON string under dl_state, e.g.
        // {"phase":"running","total":5,"ok":2,"fail":0,"cur":"a.mp3","ts":...}; each call
        // overwrites the previous snapshot, and apply writes asynchronously.
        try {
            JSONObject o = new JSONObject();
            o.put("phase", phase); o.put("total", total);
            o.put("ok", ok); o.put("fail", fail);
            o.put("cur", cur == null ? "" : cur);
            o.put("ts", System.currentTimeMillis());
            getSharedPreferences("site_meta", MODE_PRIVATE)
                .edit().putString("dl_state", o.toString()).apply();
        } catch (Exception ignored) {}
    }

    /**
     * Written by downloadOne on every failing attempt and read after the last attempt, so the
     * reported reason comes from the final attempt.
     */
    public String lastErr = "unknown";

    /**
     * A null intent, missing items, an already running batch, unparseable JSON or an empty array
     * returns without starting anything. Otherwise the service goes foreground and this returns at
     * once while a thread does the work.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        String json = intent == null ? null : intent.getStringExtra("items");
        if (json == null || running) return START_NOT_STICKY;
        final JSONArray items;
        try { items = new JSONArray(json); } catch (Exception e) { return START_NOT_STICKY; }
        final int total = items.length();
        if (total == 0) return START_NOT_STICKY;

        // Set on the calling thread before the worker starts, so a start command arriving
        // meanwhile is turned away by the check above.
        running = true;
        okN = 0; failN = 0;
        startForeground(48, build("歌曲下载", "准备下载 " + total + " 首…", 0, 0, true));
        saveState("running", total, 0, 0, "");
        try { JSONObject st = new JSONObject(); st.put("t", "start"); st.put("total", total); emit(st); } catch (Exception ignored) {}

        // Items run one after another on this single thread; okN, failN and lastErr change only
        // here and in downloadOne, which this thread calls.
        new Thread(() -> {
            List<String> failed = new ArrayList<>();
            for (int i = 0; i < total; i++) {
                JSONObject o = items.optJSONObject(i);
                // A non-object entry counts as a failure with no attempt, no item event and no
                // entry in the failed list.
                if (o == null) { failN++; continue; }
                String url = o.optString("u", "");
                String name = o.optString("n", "");
                if (name.isEmpty()) name = "song_" + System.currentTimeMillis() + ".mp3";
                // Each of \ / : * ? " < > | becomes an underscore, e.g. "a/b:c.mp3" becomes
                // "a_b_c.mp3", so the name cannot add directories to the path.
                name = name.replaceAll("[\\\\/:*?\"<>|]", "_");
                notifyProgress("正在下载 " + (i + 1) + "/" + total, name, i, total);
                try { JSONObject it = new JSONObject(); it.put("t", "item"); it.put("i", i); it.put("name", name); it.put("pct", 0); emit(it); } catch (Exception ignored) {}
                saveState("running", total, okN, failN, name);
                boolean ok = false;
                // At most three attempts, waiting 900 ms before the second and 1800 ms before the
                // third; the loop ends at the first success.
                for (int attempt = 0; attempt < 3 && !ok; attempt++) {
                    if (attempt > 0) {
                        // An interrupt only cuts the wait short; the retry still runs.
                        try { Thread.sleep(900L * attempt); } catch (InterruptedException ignored) {}
                        notifyProgress("正在重试 " + (i + 1) + "/" + total, name + "（第 " + attempt + " 次重试）", i, total);
                    }
                    ok = downloadOne(url, name, i + 1, total);
                }
                // Only items that failed every attempt are counted as failures, and each is
                // reported once.
                if (ok) okN++; else { failN++; failed.add(name);
                    // Report the failure together with the last error.
                    StatsReporter.reportDownloadFail(name, lastErr);
                }
                // itemdone carries the running totals, so a listener can show counts without
                // keeping its own.
                try { JSONObject it = new JSONObject(); it.put("t", "itemdone"); it.put("i", i); it.put("ok", ok); it.put("name", name); it.put("okN", okN); it.put("failN", failN); emit(it); } catch (Exception ignored) {}
                saveState("running", total, okN, failN, name);
            }
            // joinNames shows at most three failed names, keeping the summary short for large
            // batches.
            String txt = "完成：成功 " + okN + (failN > 0 ? "，失败 " + failN + "：" + joinNames(failed) : "");
            NotificationManager nm =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm != null) nm.notify(48, build("歌曲下载", txt, 0, 0, false));
            saveState("done", total, okN, failN, "");
            try { JSONObject d = new JSONObject(); d.put("t", "done"); d.put("ok", okN); d.put("fail", failN); d.put("total", total); d.put("failed", joinNames(failed)); emit(d); } catch (Exception ignored) {}
            // Hand the final result to MainActivity as well, before a new batch may reset the counts.
            try { MainActivity.sendBgResult(okN, failN, joinNames(failed)); } catch (Exception ignored) {}
            // Cleared before stopSelf, which stops the service only if no newer batch has started.
            // stopForeground(false) leaves the final, non-ongoing summary notification visible.
            running = false;
            stopForeground(false);
            stopSelf(startId);
        }, "batch-dl").start();
        return START_NOT_STICKY;
    }

    /**
     * Joins up to three names with an ideographic comma and appends the total when there are more,
     * so five names a to e give "a、b、c 等 5 首"; null or empty input gives "".
     */
    public static String joinNames(List<String> names) {
        if (names == null || names.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < names.size() && i < 3; i++) { if (i > 0) sb.append("、"); sb.append(names.get(i)); }
        if (names.size() > 3) sb.append(" 等 ").append(names.size()).append(" 首");
        return sb.toString();
    }

    /** Stream one file to Downloads. One attempt, with progress, speed and size reports. */
    public final boolean downloadOne(String url, String name, int idx, int total) {
        // Every false return sets lastErr first, so the caller always has a reason for the latest
        // failure.
        if (url == null || url.isEmpty()) { lastErr = "empty url"; return false; }
        HttpURLConnection conn = null;
        InputStream in = null;
        OutputStream os = null;
        Uri mediaUri = null;
        File outFile = null;
        // Picks the MIME type from the extension, ignoring case; anything unrecognised, .mp3
        // included, gets audio/mpeg.
        String mime = name.toLowerCase().endsWith(".flac") ? "audio/flac"
                    : name.toLowerCase().endsWith(".m4a")  ? "audio/mp4"
                    : name.toLowerCase().endsWith(".aac")  ? "audio/aac"
                    : name.toLowerCase().endsWith(".wav")  ? "audio/x-wav" : "audio/mpeg";
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 Chrome/120 Mobile");
            conn.connect();
            int code = conn.getResponseCode();
            // Any 4xx or 5xx ends the attempt before an output entry or file is created.
            if (code >= 400) { lastErr = "http " + code; return false; }
            long totalBytes = conn.getContentLength();   // -1 if unknown

            // On API 29 and later the file goes through MediaStore into Downloads with IS_PENDING
            // set, which keeps it hidden until it is cleared after a complete copy; older versions
            // write straight into the public Downloads directory.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues cv = new ContentValues();
                cv.put(MediaStore.Downloads.DISPLAY_NAME, name);
                cv.put(MediaStore.Downloads.MIME_TYPE, mime);
                cv.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/玩机应用库/音乐");
                cv.put(MediaStore.Downloads.IS_PENDING, 1);
                mediaUri = getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
                if (mediaUri == null) { lastErr = "mediastore insert failed"; return false; }
                os = getContentResolver().openOutputStream(mediaUri);
            } else {
                File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "玩机应用库/音乐");
                // The mkdirs result is not checked; if the directory is missing, the
                // FileOutputStream constructor throws and the catch records the error.
                dir.mkdirs();
                outFile = new File(dir, name);
                os = new java.io.FileOutputStream(outFile);
            }
            in = new BufferedInputStream(conn.getInputStream(), 32768);
            byte[] buf = new byte[32768];
            long done = 0, lastUi = 0, spdT = System.currentTimeMillis(), spdB = 0;
            int n;
            while ((n = in.read(buf)) != -1) {
                os.write(buf, 0, n);
                done += n;
                long now = System.currentTimeMillis();
                // Updates go out at most once per 600 ms and only when the length is known;
                // 1,500,000 of 6,000,000 bytes gives pct 25.
                if (totalBytes > 0 && now - lastUi > 600) {
                    lastUi = now;
                    int pct = (int) (done * 100 / totalBytes);
                    notifyProgress("正在下载 " + idx + "/" + total, name + "  " + pct + "%", pct, 100);
                    // Speed is bytes per second since the last update: 300,000 bytes over 600 ms
                    // gives 500,000.
                    long dt = now - spdT, spd = dt > 0 ? (done - spdB) * 1000 / dt : 0;
                    spdT = now; spdB = done;
                    // The zero-based idx - 1 matches the i in item and itemdone events.
                    try { JSONObject it = new JSONObject(); it.put("t", "pct"); it.put("i", idx - 1); it.put("pct", pct); try { it.put("spd", spd); it.put("got", done); it.put("size", totalBytes); emit(it); } catch (Exception ignored) {} } catch (Exception ignored) {}
                }
            }
            os.flush();
            // Clearing IS_PENDING publishes the entry, and this runs only after the whole stream
            // has been copied and flushed.
            if (mediaUri != null) {
                ContentValues cv = new ContentValues();
                cv.put(MediaStore.Downloads.IS_PENDING, 0);
                getContentResolver().update(mediaUri, cv, null, null);
            }
            return true;
        } catch (Exception e) {
            lastErr = e.getClass().getSimpleName() + ": " + e.getMessage();
            // A failed attempt removes its pending entry (API 29 and later) or the file it opened
            // (below), so no partial file is published.
            if (mediaUri != null) { try { getContentResolver().delete(mediaUri, null, null); } catch (Exception ignored) {} }
            if (outFile != null && os != null) outFile.delete();
            return false;
        } finally {
            // These closes run on every path, after the catch has removed any partial output.
            try { if (os != null) os.close(); } catch (Exception ignored) {}
            try { if (in != null) in.close(); } catch (Exception ignored) {}
            if (conn != null) conn.disconnect();
        }
    }
}
