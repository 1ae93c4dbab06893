/*
 * Keeps a local book catalog ready for search. ensureAsync reports success at once when a
 * zip-sourced catalog, its mark and its paths file are present. Otherwise a background thread
 * fetches novels.zip, first from the server data hosts under a 30-second budget and then from a
 * fallback host with no limit, and falls back to downloading txt.xlsx and converting it. Zip
 * entries go through .part files that are renamed into place only when complete; a meta file
 * records the row count and server version, and a mark file records the source format. The static
 * running flag, guarded by LOCK, lets only one ensureAsync download run at a time. After a ready
 * catalog is reported, a throttled background check compares the local and server versions and
 * silently re-downloads when they differ.
 */
package com.aldaria.app;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

/**
 * 本地书籍目录：搜索靠这份本地清单把书搜出来。
 *
 * 来源优先级：服务器 novels.zip → gitee novels.zip → gitee txt.xlsx 回落。
 * 拿到后本地落成同款 novels.tsv，搜索路走同一条快速通道。
 *
 * 已有 zip 版目录时不再重下，直接可用。
 *
 * 更新靠「自己看到服务器上有新的」：每半小时后台核对一次版本，变了才静默重下。
 * 新不新由服务器说了算（novels-meta.json 里的 ver）。
 *
 * 进度走 {@link Listener}；回调不一定在主线程，调用方拿去跑 Handler.post 即可。
 */
public abstract class NovelCatalog {

    /**
     * The clock starts before the connection opens, but fetchZipOnce checks it only while
     * extracted bytes are being written.
     */
    private static final long BUDGET_SERVER_MS = 30_000;   // 服务器：30 秒没下完就换 gitee
    /**
     * Zero turns the check off, because fetchZipOnce only tests the budget when budgetMs > 0.
     */
    private static final long BUDGET_GITEE_MS  = 0;        // gitee 兜底：不设时长上限，可以慢慢下
    private static final String RAW_XLSX =
            "https://downloads.example/catalog/raw/master/txt.xlsx";

    /** 进度回调（不一定主线程）。percent：0..100 确定进度；-1 不定（跑马灯）。 */
    public interface Listener {
        /**
         * Both download loops call this at most once per 200 ms and only when the percentage
         * changes; the zip path caps it at 99.
         */
        void onProgress(int percent, String message);
        void onDone(boolean ok, String error);
    }

    /**
     * LOCK guards running, so the check and the set in ensureAsync happen as one step; the
     * download thread clears the flag in its finally block.
     */
    public static final Object LOCK = new Object();
    public static boolean running;

    public static File srcDir(Context ctx)    { return new File(ctx.getFilesDir(), "novelsrc"); }
    public static File xlsxFile(Context ctx)  { return new File(srcDir(ctx), "txt.xlsx"); }
    /**
     * The tsv, meta, paths and mark files live under SiteManager.siteDir, while the xlsx lives
     * under files/novelsrc.
     */
    public static File tsvFile(Context ctx)    { return new File(SiteManager.siteDir(ctx), "novels.tsv"); }
    public static File metaFile(Context ctx)   { return new File(SiteManager.siteDir(ctx), "novels_meta.json"); }
    public static File pathsFile(Context ctx)  { return new File(SiteManager.siteDir(ctx), "novel_paths.txt"); }
    /** 目录来源标记：记着这份清单是从哪来的（zip 还是 xlsx）。 */
    public static File markFile(Context ctx)   { return new File(SiteManager.siteDir(ctx), "novels_src.json"); }

    /** 本地目录是不是已经可用了（tsv 存在且大于 4KB）。 */
    public static boolean isReady(Context ctx) {
        File tsv = tsvFile(ctx);
        // A missing, empty or truncated file of 4096 bytes or less counts as not ready.
        return tsv.isFile() && tsv.length() > 4096;
    }

    /** 本地有没有「已经有过一版目录」的标记——不管那版新不新。 */
    public static boolean hasCatalog(Context ctx) {
        return markFile(ctx).isFile();
    }

    /** 清单来源：zip / xlsx；没有标记或读不出来就是 ""。 */
    public static String sourceFmt(Context ctx) {
        File mk = markFile(ctx);
        // A missing mark gives -1. The initial fmtMtime of -2 never matches that, so the first
        // call always computes the value.
        long m = mk.isFile() ? mk.lastModified() : -1;
        // 以标记文件 mtime 为失效键，mtime 不变就不重新解析
        if (fmtCache != null && m == fmtMtime) return fmtCache;
        String fmt = "";
        // Only an existing mark is parsed; unreadable JSON or a missing "fmt" key leaves the empty
        // string, which is cached like any other result.
        if (m > 0) {
            try { fmt = new JSONObject(readAll(mk)).optString("fmt", ""); } catch (Exception ignored) {}
        }
        fmtCache = fmt; fmtMtime = m;
        return fmt;
    }
    /**
     * writeMark sets both fields right after writing, so the next sourceFmt call hits the cache
     * without reparsing.
     */
    public static volatile String fmtCache; public static volatile long fmtMtime = -2;

    /** 异步确保本地目录就绪：已有 zip 版目录 → 立刻回调，后台查一眼更新；否则去下载。回调不一定主线程。 */
    public static void ensureAsync(final Context app, final Listener listener) {
        // Captured before any download, so the final onDone still reports success when an older
        // usable catalog exists, even if the refresh fails.
        final boolean canUseLocal = isReady(app);
        // All three conditions are needed; a catalog converted from xlsx, or one without a paths
        // file, goes through the download path again on every call.
        if (canUseLocal && "zip".equals(sourceFmt(app)) && pathsFile(app).isFile()) {
            if (listener != null) listener.onDone(true, null);
            // 装好了不是终点：去探一眼服务器上是不是有了新的目录包，有则换掉（新不新服务器说了算）
            maybeUpgradeInBackground(app);
            return;
        }
        synchronized (LOCK) {
            if (running) {
                // 别的线程已经在准备了
                if (canUseLocal) {
                    if (listener != null) listener.onDone(true, null);
                } else {
                    new Thread(() -> {
                        // The waiter polls every 300 ms for up to 180 s and then judges by isReady
                        // alone, so a timeout with a usable file still counts as success.
                        long deadline = System.currentTimeMillis() + 180_000;
                        while (System.currentTimeMillis() < deadline) {
                            synchronized (LOCK) { if (!running) break; }
                            try { Thread.sleep(300); } catch (Exception ignored) {}
                        }
                        if (listener != null) {
                            boolean ok = isReady(app);
                            listener.onDone(ok, ok ? null : "加载中断");
                        }
                    }, "novel-wait").start();
                }
                return;
            }
            running = true;
        }
        new Thread(() -> {
            boolean ok = false;
            String err = null;
            try {
                // 清掉上次中断留下的半成品
                File dir = tsvFile(app).getParentFile();
                if (dir != null) {
                    new File(dir, "novels.tsv.part").delete();
                    new File(dir, "novel_paths.txt.part").delete();
                }
                // On success fetchZip has already renamed the files and written meta; only the
                // source mark is left to write here.
                ok = fetchZip(app, listener);          // zip 分支内部已自行跑完后处理
                if (ok) {
                    writeMark(app, "zip");
                } else {
                    // 目录包两个地址都不可用 → 回落 txt.xlsx（下载后自行转换）
                    android.util.Log.i("NovelCatalog", "zip 不可用，回落 txt.xlsx");
                    ok = fetchXlsx(app, listener);
                    if (ok) writeMark(app, "xlsx");
                }
                if (!ok && err == null) err = "资源下载失败，点此重试";
            } catch (Throwable t) {
                // The message is the exception's simple class name, plus its message when it has
                // one.
                err = t.getClass().getSimpleName() + (t.getMessage() == null ? "" : "：" + t.getMessage());
                android.util.Log.w("NovelCatalog", "ensure failed: " + t);
            } finally { synchronized (LOCK) { running = false; } }
            // Called after running is cleared, so a listener that calls ensureAsync again can
            // start a new download.
            if (listener != null) listener.onDone(canUseLocal || ok, ok ? null : err);
        }, "novel-catalog").start();
    }

    /** 目录包下载 + 解压 + 落地。先走服务器（限时），不行再走 gitee（不限时）；都失败返回 false。 */
    public static boolean fetchZip(Context ctx, Listener listener) {
        // 第一道：服务器，30 秒内没下完就放弃
        try {
            // fetchZipOnce catches Exception itself, so this catch only sees Errors; a false
            // return covers 404, bad status, timeout and bad content.
            if (fetchZipOnce(ctx, listener, true, BUDGET_SERVER_MS)) return true;
            android.util.Log.i("NovelCatalog", "服务器没给到小说包 → 改走 gitee");
        } catch (Throwable t) {
            android.util.Log.w("NovelCatalog", "服务器小说包不可用（" + t.getMessage() + "）→ gitee");
        }
        // Parts are cleared between attempts so the second source starts from empty files.
        cleanupParts(ctx);
        // 第二道：gitee，不设时长上限下到底
        try {
            if (fetchZipOnce(ctx, listener, false, BUDGET_GITEE_MS)) return true;
        } catch (Throwable t) {
            android.util.Log.w("NovelCatalog", "gitee 小说包失败：" + t);
        }
        cleanupParts(ctx);
        return false;
    }

    public static void cleanupParts(Context ctx) {
        java.io.File dir = tsvFile(ctx).getParentFile();
        if (dir == null) return;
        new java.io.File(dir, "novels.tsv.part").delete();
        new java.io.File(dir, "novel_paths.txt.part").delete();
    }

    /**
     * Opens one source, streams the zip and extracts the names entry into novels.tsv.part and the
     * paths entry into novel_paths.txt.part, then renames them into place; it returns false
     * instead of throwing.
     */
    public static boolean fetchZipOnce(Context ctx, Listener listener, boolean server, long budgetMs) {
        final String TAG = "NovelCatalog";
        final File tsvOut = tsvFile(ctx), pathsOut = pathsFile(ctx);
        final File tsvTmp = new File(tsvOut.getParentFile(), "novels.tsv.part");
        final File pathsTmp = new File(tsvOut.getParentFile(), "novel_paths.txt.part");
        HttpURLConnection conn = null;
        long t0 = android.os.SystemClock.elapsedRealtime();
        try {
            conn = openZip(server);
            int code = conn.getResponseCode();
            // A 404 means the package is absent, which is not treated as an error.
            if (code == 404) {
                // 忽略：小说包暂无
                tsvTmp.delete(); pathsTmp.delete();
                return false;
            }
            if (code == 403 || code == 405 || code == 429) throw new Exception("下载被拦（HTTP " + code + "），请稍后重试");
            if (code < 200 || code >= 300) throw new Exception("HTTP " + code);
            String ct = conn.getContentType();
            // An HTML content type means a web page came back instead of the archive.
            if (ct != null && ct.toLowerCase().contains("text/html")) throw new Exception("下载返回验证页，请稍后重试");

            // This is -1 when the length is unknown, which makes every progress report -1.
            long totalBytes = conn.getContentLengthLong();
            long lastTick = 0; int lastPct = -1; boolean gotNames = false;
            // Counting sees compressed bytes, so progress is compressed bytes read over
            // Content-Length.
            Counting cin = new Counting(new BufferedInputStream(conn.getInputStream(), 65536));
            try (ZipInputStream zis = new ZipInputStream(cin, StandardCharsets.UTF_8)) {
                byte[] buf = new byte[65536]; int n;
                ZipEntry ze;
                while ((ze = zis.getNextEntry()) != null) {
                    String nm = ze.getName();
                    // endsWith matches these names in any folder; a second matching entry
                    // overwrites the same .part file.
                    boolean isNames = nm.endsWith("names.txt");
                    boolean isPaths = nm.endsWith("novel_paths.txt");
                    if (!isNames && !isPaths) { zis.closeEntry(); continue; }
                    File dst = isNames ? tsvTmp : pathsTmp;
                    try (java.io.OutputStream os = new java.io.BufferedOutputStream(new java.io.FileOutputStream(dst), 65536)) {
                        while ((n = zis.read(buf)) != -1) {
                            os.write(buf, 0, n);
                            // Exceeding the budget throws into the catch below, which deletes the
                            // parts and returns false so fetchZip moves on.
                            if (budgetMs > 0 && android.os.SystemClock.elapsedRealtime() - t0 > budgetMs)
                                throw new Exception("下载超过 " + (budgetMs / 1000) + " 秒还没完（已收 " + (cin.count / 1024) + "KB），换 gitee");
                            // The write and the budget check have already run, so skipping here
                            // only throttles progress reports.
                            long now = System.currentTimeMillis(); if (now - lastTick < 200) continue; lastTick = now;
                            // Example: 30 MB read of 60 MB gives 50; the cap at 99 keeps 100 from
                            // showing before the files are in place.
                            int pct = totalBytes > 0 ? (int) Math.min(99, cin.count * 100 / totalBytes) : -1;
                            if (pct != lastPct) { lastPct = pct; if (listener != null) listener.onProgress(pct, "首次启动，正在准备必要的资源"); }
                        }
                    }
                    if (isNames) gotNames = true;
                    zis.closeEntry();
                }
            }
            if (!gotNames) throw new Exception("压缩包里没有书名列表");
            // A names file under 1 MiB is rejected as incomplete.
            if (tsvTmp.length() < 1024 * 1024) throw new Exception("解压内容不完整");
            // 整包落地：tsv（搜索）+ novel_paths（地址目录）一起装好
            if (tsvOut.exists() && !tsvOut.delete()) throw new Exception("旧文件删除失败");
            if (!tsvTmp.renameTo(tsvOut)) throw new Exception("文件落地失败");
            // novel_paths 可能缺失，没有也照常用
            if (pathsTmp.isFile() && pathsTmp.length() > 0) { pathsOut.delete(); pathsTmp.renameTo(pathsOut); }
            else pathsTmp.delete();
            // The server version is fetched again here so meta matches what the upgrade check will
            // later compare; a null version leaves "ver" out.
            writeMeta(ctx, sourceCount(tsvOut), fetchMetaVer());
            android.util.Log.i(TAG, "zip 就绪: tsv=" + (tsvOut.length() / 1024) + "KB, 目录 "
                    + (pathsOut.isFile() ? (pathsOut.length() / 1024) + "KB" : "无") + ", 总耗时 "
                    + (android.os.SystemClock.elapsedRealtime() - t0) + "ms");
            return true;
        } catch (Exception e) {
            tsvTmp.delete(); pathsTmp.delete();
            android.util.Log.w(TAG, "zip failed: " + e);
            return false;
        } finally { if (conn != null) conn.disconnect(); }
    }

    /** txt.xlsx 回落：本地没有就先下载，再转换成 novels.tsv。下载失败抛出；转换失败删掉 xlsx 返回 false。 */
    public static boolean fetchXlsx(Context ctx, Listener listener) throws Exception {
        // mkdirs is needed because novelsrc is not created anywhere else in this class.
        File xlsx = xlsxFile(ctx);
        xlsx.getParentFile().mkdirs();
        // 下载
        if (!xlsx.isFile() || xlsx.length() < 1024 * 1024) {
            downloadXlsx(ctx, listener);
        }
        if (listener != null) listener.onProgress(-1, "正在整理资源…");
        boolean ok = ResourceLoader.convertNovels(xlsx, tsvFile(ctx), metaFile(ctx));
        // Deleting the xlsx after a failed conversion forces a fresh download next time.
        if (!ok) { xlsx.delete(); return false; }
        android.util.Log.i("NovelCatalog",
            "xlsx 就绪: 245893 本, tsv=" + (tsvFile(ctx).length() / 1024) + "KB");
        return true;
    }

    /** 下载 txt.xlsx 到本地（先写 .part，完整了再改名）。失败抛出。 */
    public static void downloadXlsx(Context ctx, Listener listener) throws Exception {
        // Bytes go to a .part file that replaces dst only after the size check passes.
        final File dst = xlsxFile(ctx); HttpURLConnection conn = null; File tmp = new File(dst.getParentFile(), dst.getName() + ".part");
        try {
            conn = open(RAW_XLSX);
            int code = conn.getResponseCode();
            if (code == 403 || code == 405 || code == 429) throw new Exception("下载被拦（HTTP " + code + "），请稍后重试");
            if (code < 200 || code >= 300) throw new Exception("HTTP " + code);
            String ct = conn.getContentType();
            if (ct != null && ct.toLowerCase().contains("text/html")) throw new Exception("下载返回验证页，请稍后重试");
            long total = conn.getContentLengthLong(), got = 0, lastPct = -1, lastTick = 0;
            try (InputStream in = new BufferedInputStream(conn.getInputStream(), 65536);
                 java.io.FileOutputStream os = new java.io.FileOutputStream(tmp)) {
                byte[] buf = new byte[65536]; int n;
                while ((n = in.read(buf)) != -1) {
                    os.write(buf, 0, n); got += n; long now = System.currentTimeMillis();
                    if (now - lastTick < 200) continue; lastTick = now;
                    // Unlike the zip path there is no cap, so 100 can be reported before the
                    // rename.
                    int pct = total > 0 ? (int) (got * 100 / total) : -1;
                    if (pct != lastPct) { lastPct = pct; if (listener != null) listener.onProgress(pct, "首次启动，正在准备必要的资源"); }
                }
            }
            // Under 1 MiB counts as truncated; the catch deletes the part and rethrows.
            if (tmp.length() < 1024 * 1024) throw new Exception("下载内容不完整");
            if (dst.exists() && !dst.delete()) throw new Exception("旧文件删除失败");
            if (!tmp.renameTo(dst)) throw new Exception("文件落地失败");
        } catch (Exception e) { tmp.delete(); throw e; } finally { if (conn != null) conn.disconnect(); }
    }

    public static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are followed; a stalled connect fails after 15 s and a stalled read after 30
        // s.
        c.setInstanceFollowRedirects(true); c.setConnectTimeout(15000);
        c.setReadTimeout(30000);
        c.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 12) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36");
        return c;
    }

    /** 打开 novels.zip：server 为 true 时逐个试服务器地址（都连不上就抛出），否则直接走 gitee。 */
    public static HttpURLConnection openZip(boolean server) throws Exception {
        if (!server) {
            android.util.Log.i("NovelCatalog", "novels.zip 走 gitee");
            return open("https://downloads.example/catalog/raw/master/novels.zip");
        }
        // 最多等 2.5 秒，等服务器地址就位
        long t0 = android.os.SystemClock.elapsedRealtime();
        // This polls every 120 ms for up to 2.5 s, then tries whatever hosts dataHosts returns.
        while (android.os.SystemClock.elapsedRealtime() - t0 < 2500
                && !StatsReporter.hasRemoteHost()) {
            try { Thread.sleep(120); } catch (InterruptedException e) { break; }
        }
        // 按顺序逐个试数据主机，第一个回 200 的就用
        for (String host : StatsReporter.dataHosts()) {
            String url = host + "/novels.zip";
            HttpURLConnection c = null;
            try {
                c = (HttpURLConnection) new URL(url).openConnection();
                c.setInstanceFollowRedirects(true);
                c.setConnectTimeout(3000);
                c.setReadTimeout(30000);
                // getResponseCode sends the request; only exactly 200 is accepted, and any other
                // code moves on to the next host.
                int code = c.getResponseCode();
                if (code == 200) {
                    android.util.Log.i("NovelCatalog", "novels.zip 走服务器 " + url);
                    // This connection is not disconnected here; fetchZipOnce disconnects it in its
                    // finally block.
                    return c;   // 连接交给调用方消费
                }
                // 连得上但没有这个文件 → 换下一个
                c.disconnect();
                android.util.Log.i("NovelCatalog", "服务器没有小说包（HTTP " + code + "）→ gitee");
            } catch (Exception e) {
                if (c != null) c.disconnect();
                android.util.Log.i("NovelCatalog", "连不上 " + url + " → 换下一个");
            }
        }
        // Thrown when the host list is empty or no host answered 200; fetchZip catches it and
        // moves on to the fallback host.
        throw new Exception("服务器地址都连不上");
    }

    /** 数 tsv 的行数；数不出来就用默认书目数。 */
    public static int sourceCount(File tsv) {
        int n = 0;
        try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(tsv), 65536)) {
            byte[] buf = new byte[65536]; int k;
            while ((k = in.read(buf)) != -1) for (int i = 0; i < k; i++) if (buf[i] == '\n') n++;
        } catch (Exception ignored) {}
        // Zero lines or a read error both give the fixed fallback 245893.
        return n > 0 ? n : 245893;
    }

    public static void writeMeta(Context ctx, int count, String ver) {
        try (FileOutputStream out = new FileOutputStream(metaFile(ctx))) {
            // The count is the tsv line count and "url" is always written empty.
            JSONObject o = new JSONObject(); o.put("count", count); o.put("url", "");
            if (ver != null && ver.length() > 0) o.put("ver", ver);
            out.write(o.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
        } catch (Exception ignored) {}
    }

    // ---- 装好之后的更新检查：安静地看一眼，有新的就换，不打扰 ----
    public static volatile long sVerCheckAt;   // 上次检查时刻（每半小时查一次）
    /**
     * 30 × 60,000 ms = 1,800,000 ms between checks.
     */
    private static final long VER_CHECK_INTERVAL = 30 * 60_000L;

    /** 本地目录包的版本（meta 里的 ver；没有就是 ""）。 */
    public static String metaVer(Context ctx) {
        try {
            JSONObject o = new JSONObject(readAll(metaFile(ctx)));
            return o.optString("ver", "");
        } catch (Exception e) { return ""; }
    }

    /** 服务器上小说包的版本（novels-meta.json 内的 ver）。拿不到返回 null。 */
    public static String fetchMetaVer() {
        // 逐个问数据主机：连不上或不是 200 就问下一个，第一个回 200 的说了算
        for (String host : StatsReporter.dataHosts()) {
            HttpURLConnection c = null;
            try {
                c = (HttpURLConnection) new URL(host + "/novels-meta.json").openConnection();
                c.setConnectTimeout(3000); c.setReadTimeout(5000);
                // A non-200 host is skipped; the finally block still disconnects it.
                if (c.getResponseCode() != 200) continue;
                try (java.util.Scanner s = new java.util.Scanner(
                        new BufferedInputStream(c.getInputStream(), 4096),
                        java.nio.charset.StandardCharsets.UTF_8.name())) {
                    // The \A delimiter makes the whole body a single token.
                    String body = s.useDelimiter("\\A").next();
                    String v = new JSONObject(body).optString("ver", "");
                    // An empty ver is reported as null, the same as a failure.
                    return v.length() > 0 ? v : null;
                }
            } catch (Exception ignored) {}
            finally { if (c != null) c.disconnect(); }
        }
        return null;
    }

    /** 后台版本检查：这次和上次版本一样 → 什么都不做；变了 → 静默重下（用户没动手指）。
     *  失败/没网就不动，绝不打扰。 */
    public static void maybeUpgradeInBackground(Context app) {
        long now = android.os.SystemClock.elapsedRealtime();
        // The timestamp is set before the thread starts, so further calls within 30 minutes skip
        // even if this check fails; resetVerCheck zeroes it to force the next check.
        if (sVerCheckAt != 0 && now - sVerCheckAt < VER_CHECK_INTERVAL) return;
        sVerCheckAt = now;
        new Thread(() -> {
            try {
                // 最多等 8 秒，等服务器地址就位
                long t0 = android.os.SystemClock.elapsedRealtime();
                while (android.os.SystemClock.elapsedRealtime() - t0 < 8000
                        && !StatsReporter.hasRemoteHost()) {
                    try { Thread.sleep(150); } catch (InterruptedException e) { break; }
                }
                String local = metaVer(app);
                // 版本号取不到最多再试两次，每次间隔 15 秒
                String srv = null;
                // Up to three attempts with 15 s sleeps between them; an interrupt stops the
                // retries.
                for (int i = 0; i < 3 && srv == null; i++) {
                    if (i > 0) try { Thread.sleep(15000); } catch (InterruptedException e) { break; }
                    srv = fetchMetaVer();
                }
                // 拿不到版本不猜；版本没变就不下
                if (srv == null || srv.length() < 6 || srv.equals(local)) return;
                android.util.Log.i("NovelCatalog", "服务器目录包已更新（" + local + " → " + srv + "），后台重下");
                // On success fetchZip has rewritten meta with the new version, so the next check
                // finds them equal.
                if (fetchZip(app, null)) {
                    writeMark(app, "zip");
                    android.util.Log.i("NovelCatalog", "目录包后台升级完成");
                }
            } catch (Throwable t) {
                android.util.Log.w("NovelCatalog", "目录包版本检查失败: " + t);
            }
        }, "novel-upgrade").start();
    }

    /** 清掉检查节流，让下一次调用立刻比一次版本。 */
    public static void resetVerCheck() { sVerCheckAt = 0; }

    public static void writeMark(Context ctx, String fmt) {
        try (FileOutputStream out = new FileOutputStream(markFile(ctx))) {
            // 标记文件是 JSON；正常运行走 fmtCache（按 mtime 失效），不重复解析
            out.write(("{\"src\":\"catalog\",\"fmt\":\"" + fmt + "\",\"count\":245893}").getBytes(java.nio.charset.StandardCharsets.UTF_8));
            // The cache is primed with the new file's mtime so sourceFmt does not reparse it.
            fmtCache = fmt; fmtMtime = markFile(ctx).lastModified();
        } catch (Exception ignored) {}
    }

    public static String readAll(File f) throws java.io.IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        // The whole file is read into memory, so it suits only small files like the mark and meta.
        try (java.io.FileInputStream in = new java.io.FileInputStream(f)) { byte[] buf = new byte[4096]; int n; while ((n = in.read(buf)) != -1) bo.write(buf, 0, n); }
        return new String(bo.toByteArray(), java.nio.charset.StandardCharsets.UTF_8);
    }

    /** 计数输入流：记下已读字节数，用来算下载进度。 */
    public static final class Counting extends FilterInputStream {
        /**
         * This is a running total of bytes read or skipped through this stream, read by the zip
         * download loop for progress.
         */
        public long count;

        public Counting(InputStream in) { super(in); }

        @Override
        public int read() throws IOException {
            int b = super.read();
            // The -1 returned at end of stream is not counted.
            if (b >= 0) count += 1;
            return b;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            int n = super.read(b, off, len);
            if (n > 0) count += n;
            return n;
        }

        @Override
        public long skip(long n) throws IOException {
            long k = super.skip(n);
            // Skipped bytes also count, since they were consumed from the download.
            if (k > 0) count += k;
            return k;
        }
    }
}
