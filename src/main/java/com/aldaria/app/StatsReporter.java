/*
 * Talks to the configured server over HTTP. host() reads the address through SiteManager once init
 * has stored the application context. pingPrimary checks {host}/ping synchronously, and dataHosts
 * returns that host as a one-element list. The report methods build JSON with event() and pass it
 * to send(), which queues a POST to {host}/stat on the single sPost thread, so events go out in
 * report order. Before init, host() is "" and each call returns false or an empty list, or sends
 * nothing.
 */
package com.aldaria.app;

import android.content.Context;
import android.util.Log;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * 自家服务器的客户端：ping、数据主机列表、统计上报。
 * 上报都在后台线程逐条 POST 到 {host}/stat，调用方（多在主线程）不等也不会被抛异常。
 */
public abstract class StatsReporter {

    /** Handed in by MainActivity; until then there is no host to talk to. */
    public static volatile Context sApp;
    /**
     * One daemon thread keeps the events in the order they were reported.
     */
    public static final ExecutorService sPost = Executors.newSingleThreadExecutor(r -> {
        // A daemon thread does not keep the process from exiting while events are still queued.
        Thread t = new Thread(r, "stats-post"); t.setDaemon(true); return t;
    });

    /**
     * Only the application context is kept, never the activity passed in.
     */
    public static void init(Context c) { sApp = c.getApplicationContext(); }

    /** 当前服务器地址；还没拿到 Context 时为 ""。 */
    public static String host() {
        Context c = sApp;
        // The setting is read again on each call, so a changed host applies to the next request.
        return c == null ? "" : SiteManager.currentHost(c);
    }

    public static boolean hasRemoteHost() { return host().length() > 0; }

    /** 按顺序试的数据主机（novels.zip / novels-meta.json）；没有地址就是空表。 */
    public static List<String> dataHosts() {
        List<String> l = new ArrayList<>();
        String h = host();
        if (h.length() > 0) l.add(h);
        return l;
    }

    /** GET {host}/ping：只有 200 算通；连不上、超时、别的状态都算不通。 */
    public static boolean pingPrimary() {
        final String h = host();
        // With no host, no request is made.
        if (h.isEmpty()) return false;
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(h + "/ping").openConnection();
            c.setConnectTimeout(5000); c.setReadTimeout(5000);
            // Connect and read each time out after 5 s; any status but 200, and any exception,
            // counts as down.
            return c.getResponseCode() == 200;
        } catch (Exception e) { return false; }
        finally { if (c != null) c.disconnect(); }
    }

    public static void reportDownloadFail(String name, String err) {
        send(event("dl_fail", "name", name, "err", err));
    }

    public static void reportMusicTime(long sec) {
        JSONObject o = event("music_time");
        try { o.put("sec", sec); } catch (Exception ignored) {}
        send(o);
    }

    public static void reportDownloadValid(String item, String url) {
        send(event("dl_valid", "item", item, "url", url));
    }

    /** {"t":type,"ts":millis} plus key/value pairs; a null value is sent as "". */
    public static JSONObject event(String type, String... kv) {
        JSONObject o = new JSONObject();
        try {
            o.put("t", type); o.put("ts", System.currentTimeMillis());
            // Example: event("dl_fail","name","a.mp3","err",null) gives
            // {"t":"dl_fail","ts":…,"name":"a.mp3","err":""}. A trailing key with no value is
            // dropped by the i + 1 < kv.length test.
            for (int i = 0; i + 1 < kv.length; i += 2) o.put(kv[i], kv[i + 1] == null ? "" : kv[i + 1]);
        } catch (Exception ignored) {}
        return o;
    }

    /** 后台 POST 一条事件；失败只记日志。 */
    public static void send(JSONObject o) {
        // The host is captured when the event is queued, not when it is posted.
        final String h = host();
        if (h.isEmpty()) return;
        try {
            sPost.execute(() -> {
                HttpURLConnection c = null;
                try {
                    c = (HttpURLConnection) new URL(h + "/stat").openConnection();
                    c.setConnectTimeout(5000); c.setReadTimeout(5000);
                    c.setDoOutput(true);
                    c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    try (OutputStream os = c.getOutputStream()) { os.write(o.toString().getBytes(StandardCharsets.UTF_8)); }
                    // Reading the status makes the request complete; the response body is never
                    // read.
                    c.getResponseCode();
                } catch (Exception e) {
                    Log.w("StatsReporter", "report failed: " + e);
                } finally { if (c != null) c.disconnect(); }
            });
        } catch (Exception ignored) {}
    }
}
