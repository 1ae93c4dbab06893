/*
 * Hosts one WebView that loads the configured server host and exposes a Bridge object to page
 * script as window.mx, so the page can call native features. Native code answers the page through
 * the static js() helper, which runs script on whichever activity is current in sInstance.
 * onCreate wires up stats, the server watchdog, the tool-link watch and the download progress sink
 * before loading the page, and the lifecycle callbacks keep toolWatch told about foreground,
 * background and focus. WebView downloads of recognized tool installers are fetched on a worker
 * thread, kept by ToolApkStore and handed to the system installer through ToolApkProvider's
 * content URI.
 */
package com.aldaria.app;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * 启动页：一个 WebView 装站点页面，页面经 {@code mx} 桥调用本地能力，本地经 {@link #js} 回调页面。
 */
public class MainActivity extends Activity {

    /** The open activity, or null; js() evaluates on its WebView. */
    public static volatile MainActivity sInstance;

    /**
     * Null until onCreate assigns it, which js() checks before evaluating anything.
     */
    public WebView web;
    /** 工具包链接监测：整个 activity 只用这一个。 */
    public ToolLaunchWatch toolWatch;

    /**
     * Order matters here: StatsReporter.init comes first because host() returns "" until sApp is
     * set, and sInstance is set before the sink and before loadUrl, so early callbacks find a live
     * activity.
     */
    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        setContentView(R.layout.activity_main);
        StatsReporter.init(getApplicationContext());
        ServerWatch.attach(this);
        toolWatch = new ToolLaunchWatch(this);
        web = findViewById(R.id.webView);
        web.getSettings().setJavaScriptEnabled(true);
        web.setWebViewClient(new WebViewClient());
        // Bridge methods become callable from page script as window.mx; they only work because
        // JavaScript was enabled just above.
        web.addJavascriptInterface(new Bridge(), "mx");
        web.setDownloadListener((url, ua, disposition, mime, length) ->
                onDownload(url, URLUtil.guessFileName(url, disposition, mime)));
        sInstance = this;
        // 下载进度逐行交给页面
        BatchDownloadService.sink = line -> js("window.__mxDl&&window.__mxDl(" + JSONObject.quote(line) + ")");
        // Notification permission is requested only on API 33 and up, where posting notifications
        // needs a runtime grant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
        // The launch intent can itself come from the offline notification; onNewIntent covers the
        // case where the activity is already running.
        handleAck(getIntent());
        web.loadUrl(SiteManager.currentHost(this));
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent() calls return this newest intent instead of the
        // original launch one.
        setIntent(intent);
        handleAck(intent);
    }

    /** 点了掉线通知（带 srv_ack）= 确认报警。 */
    public final void handleAck(Intent it) {
        // A null intent or a missing extra both count as false, so ordinary launches never
        // acknowledge an alarm.
        if (it != null && it.getBooleanExtra("srv_ack", false)) ServerWatch.ack(this);
    }

    /**
     * toolWatch is told it is in the foreground after super.onStart, and in the background before
     * super.onStop.
     */
    @Override protected void onStart() { super.onStart(); toolWatch.setBackground(false); }

    @Override protected void onStop() { toolWatch.setBackground(true); super.onStop(); }

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Only regaining focus is forwarded; losing focus is ignored.
        if (hasFocus) toolWatch.onFocusBack();
    }

    @Override protected void onDestroy() {
        toolWatch.stop();
        // The identity check keeps an older instance being destroyed from clearing a newer
        // activity that already replaced sInstance.
        if (sInstance == this) sInstance = null;
        super.onDestroy();
    }

    /** 在打开着的页面里执行一段 JS；任意线程可调，没有页面就什么都不做。 */
    public static void js(String code) {
        // Read once into a local, so an onDestroy that clears sInstance on another thread cannot
        // null it between the check and the use.
        final MainActivity a = sInstance;
        if (a == null) return;
        // evaluateJavascript must run on the UI thread, and web is checked again there because the
        // post runs later.
        a.runOnUiThread(() -> { if (a.web != null) a.web.evaluateJavascript(code, null); });
    }

    public static void sendMusicCmd(String cmd, double arg) {
        // Example: sendMusicCmd("seek", 12.3) evaluates
        // window.__mxMusicCmd&&window.__mxMusicCmd("seek",12.3). The && guard makes it a no-op
        // while the page has no handler, and quote() stops quotes in cmd from breaking the script.
        js("window.__mxMusicCmd&&window.__mxMusicCmd(" + JSONObject.quote(cmd) + "," + arg + ")");
    }

    public static void sendBgResult(int ok, int fail, String failed) {
        // Counts go in as bare numbers; only the failed-names text needs quoting.
        js("window.__mxBgResult&&window.__mxBgResult(" + ok + "," + fail + "," + JSONObject.quote(failed) + ")");
    }

    /**
     * WebView 的下载：夸克 / 迅雷安装包交给 ToolApkStore（3 天内的副本直接用），再送系统安装器；别的下载不管。
     */
    public final void onDownload(String url, String fileName) {
        // kindOfApk returns null for every other download, and those are left alone.
        final String kind = ToolApkStore.kindOfApk(fileName, url);
        if (kind == null) return;
        final Context app = getApplicationContext();
        new Thread(() -> {
            // A fresh stored copy skips the network entirely. Otherwise the old copy is dropped
            // first, then a new one is fetched into cacheDir under the guessed file name.
            if (ToolApkStore.hasFresh(app, kind)) {
                toast("使用已保存的" + ToolApkStore.cn(kind) + "安装包（" + ToolApkStore.ageText(app, kind) + "保存）");
            } else {
                ToolApkStore.drop(app, kind);
                File tmp = new File(getCacheDir(), fileName);
                // save runs only when download returned true, and the temporary file is deleted on
                // both outcomes.
                boolean ok = download(url, tmp) && ToolApkStore.save(app, kind, tmp, url);
                tmp.delete();
                if (!ok) { toast(ToolApkStore.cn(kind) + "安装包下载失败"); return; }
            }
            // A null export ends the attempt without a message.
            File apk = ToolApkStore.exportForInstall(app, kind);
            if (apk == null) return;
            // The URI carries the exported file's name, which ToolApkProvider.openFile maps back
            // to cache/toolapk. The read grant lets the installer open it, and NEW_TASK goes with
            // the start request that is posted to the UI thread.
            Intent it = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(Uri.parse("content://" + ToolApkProvider.AUTHORITY + "/" + apk.getName()),
                            "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            runOnUiThread(() -> startActivity(it));
        }, "tool-apk").start();
    }

    /** Plain GET to a file; false on a non-2xx answer or any error. */
    public static boolean download(String url, File dst) {
        HttpURLConnection c = null;
        try {
            c = NovelCatalog.open(url);
            int code = c.getResponseCode();
            // Example: a 404 returns false before dst is opened, so no file is created for it.
            if (code < 200 || code >= 300) return false;
            try (InputStream in = c.getInputStream(); OutputStream os = new FileOutputStream(dst)) {
                byte[] buf = new byte[65536]; int n;
                while ((n = in.read(buf)) != -1) os.write(buf, 0, n);
            }
            return true;
        } catch (Exception e) {
            Log.w("AldariaDl", "tool apk download: " + e);
            // A partly written dst can remain after a failure mid-copy; onDownload deletes its
            // temporary file itself.
            return false;
        } finally { if (c != null) c.disconnect(); }
    }

    public final void toast(String msg) {
        // Posted to the UI thread so the tool-apk worker thread can call it.
        runOnUiThread(() -> Toast.makeText(this, msg, Toast.LENGTH_LONG).show());
    }

    /** 把 MusicService 拉到前台（它每次都会 startForeground）。 */
    public final void music(Intent it) {
        // From API 26 a service started this way must be a foreground service, which MusicService
        // satisfies by calling startForeground each time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(it);
        else startService(it);
    }

    /** 页面桥 window.mx：每个方法只是一层薄调用。 */
    public final class Bridge {

        /**
         * JavascriptInterface methods run on a WebView background thread, not the UI thread;
         * toolLink below hops to the UI thread for that reason.
         */
        @JavascriptInterface public void batchDownload(String itemsJson) {
            BatchDownloadService.start(MainActivity.this, itemsJson);
        }

        @JavascriptInterface public String beautyLink(String cat) { return BeautyApi.randomLink(cat); }

        /**
         * act "track" marks a new track; musicState sends no act, so the service treats it as a
         * state update.
         */
        @JavascriptInterface public void musicTrack(String title, String artist, String album, String cover, long durationMs) {
            music(new Intent(MainActivity.this, MusicService.class).putExtra("act", "track")
                    .putExtra("title", title).putExtra("artist", artist).putExtra("album", album)
                    .putExtra("cover", cover).putExtra("duration", durationMs));
        }

        @JavascriptInterface public void musicState(boolean playing, long positionMs, long durationMs) {
            music(new Intent(MainActivity.this, MusicService.class).putExtra("playing", playing)
                    .putExtra("position", positionMs).putExtra("duration", durationMs));
        }

        @JavascriptInterface public void secretSave(String name, String val) { SecretStore.save(MainActivity.this, name, val); }

        @JavascriptInterface public String secretGet(String name) { return SecretStore.get(MainActivity.this, name); }

        @JavascriptInterface public void secretDel(String name) { SecretStore.del(MainActivity.this, name); }

        @JavascriptInterface public String srvState() { return ServerWatch.stateJson(MainActivity.this); }

        @JavascriptInterface public void srvEnable(boolean on) { ServerWatch.setEnabled(MainActivity.this, on); }

        @JavascriptInterface public void srvCheck(int seq) { ServerWatch.checkNowAsync(MainActivity.this, seq); }

        @JavascriptInterface public void srvAck() { ServerWatch.ack(MainActivity.this); }

        /**
         * seq comes back in the page's __mxRingDone callback, so the page can match the answer to
         * its request.
         */
        @JavascriptInterface public void ringDownload(int seq) { ServerWatch.downloadRingAsync(MainActivity.this, seq); }

        @JavascriptInterface public void ringPreview() { ServerWatch.preview(MainActivity.this); }

        @JavascriptInterface public void ringStopPreview() { ServerWatch.stopPreview(); }

        @JavascriptInterface public void novelEnsure() {
            // js() posts to the UI thread, so these callbacks work on whatever thread NovelCatalog
            // calls them.
            NovelCatalog.ensureAsync(getApplicationContext(), new NovelCatalog.Listener() {
                @Override public void onProgress(int percent, String message) {
                    js("window.__mxNovelProg&&window.__mxNovelProg(" + percent + "," + JSONObject.quote(message) + ")");
                }
                @Override public void onDone(boolean ok, String error) {
                    js("window.__mxNovelDone&&window.__mxNovelDone(" + ok + "," + JSONObject.quote(error) + ")");
                }
            });
        }

        @JavascriptInterface public void toolLink(String url, String item) {
            // toolWatch is only touched on the UI thread, like the lifecycle callbacks.
            runOnUiThread(() -> toolWatch.start(url, item, false));
        }
    }
}
