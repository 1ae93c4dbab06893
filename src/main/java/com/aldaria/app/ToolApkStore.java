/*
 * Keeps one local APK copy per tool kind in an app-specific "tools" directory, with its metadata
 * in private SharedPreferences whose keys start with the kind. kindOfApk and kindOfUrl turn a file
 * name or URL into the kind string that every other method uses as both the file name and the key
 * prefix. save copies the file, checks its length, and only then records the metadata. savedAt,
 * exists, hasFresh and ageText read that file and metadata. exportForInstall copies the stored
 * file into a new timestamped cache file and removes older exports first.
 */
package com.aldaria.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * 工具包（夸克 / 迅雷安装包）的本地副本管理。
 *
 * <ul>
 *   <li>存哪里：{@code <ExternalFiles>/tools/quark.apk}、{@code tools/xunlei.apk}（外部目录不可用时落到内部 files/tools/）。</li>
 *   <li>{@link #save} 只收非空的包，夸克 / 迅雷各存一份、新的覆盖旧的；把落地时间 + 文件大小 + 来源名 + 来源 URL
 *       记到 SharedPreferences。</li>
 *   <li>{@link #hasFresh}：有副本、且落地起 {@code TOOL_PKG_MAX_DAYS} 天（3 天）内算有效。</li>
 *   <li>{@link #exportForInstall} 把副本复制到 {@code cache/toolapk/} 给安装用；复制前清掉同工具的旧导出和 update 开头的文件。</li>
 * </ul>
 */
public abstract class ToolApkStore {

    /** 副本过期天数（从落地时间起算）。 */
    public static final int TOOL_PKG_MAX_DAYS = 3;
    /**
     * Preferences file name; inside it each kind has four keys: kind + "_at", "_size", "_name" and
     * "_url".
     */
    private static final String SP = "tool_apk";

    /**
     * 按文件名 + URL 判定一个 APK 属于哪个工具。
     * 返回 "quark" / "xunlei"；认不出返回 null。
     */
    public static String kindOfApk(String fileName, String url) {
        // A null file name becomes empty, so only the URL can decide. Locale.US keeps ASCII
        // matching independent of the device locale, e.g. "Quark_v6.APK" becomes "quark_v6", which
        // matches "quark".
        String text = (fileName == null ? "" : fileName.toLowerCase(Locale.US)).trim();
        // 去掉扩展名再比对
        if (text.endsWith(".apk")) text = text.substring(0, text.length() - 4);
        // The name is checked before the URL, so a matching name wins over any URL. Quark is
        // tested first, so a name containing both tools yields "quark".
        if (text.contains("quark") || text.contains("夸克")) return "quark";
        if (text.contains("xunlei") || text.contains("迅雷") || text.contains("thunder")) return "xunlei";
        return kindOfUrl(url);
    }

    /** 按 URL 猜工具（名字认不出时的兜底）；认不出返回 null。 */
    public static String kindOfUrl(String url) {
        if (url == null) return null;
        String low = url.toLowerCase(Locale.US);
        if (low.contains("quark") || low.contains("qklink")) return "quark";
        if (low.contains("xunlei") || low.contains("thunder")) return "xunlei";
        return null;
    }

    /**
     * Display label; any other kind, including null, gets the generic label.
     */
    public static String cn(String kind) {
        if ("quark".equals(kind)) return "夸克";
        if ("xunlei".equals(kind)) return "迅雷";
        return "下载工具";
    }

    public static File appDir(Context ctx) {
        File dir = ctx.getExternalFilesDir("tools");
        // getExternalFilesDir returns null when shared storage is unavailable, so the copy then
        // goes to internal storage.
        return dir != null ? dir : new File(ctx.getFilesDir(), "tools");
    }

    public static File apkFile(Context ctx, String kind) {
        // The kind string is used directly as the file name, so it must match the prefix used for
        // the preference keys.
        return new File(appDir(ctx), kind + ".apk");
    }

    public static SharedPreferences sp(Context ctx) {
        return ctx.getSharedPreferences(SP, Context.MODE_PRIVATE);
    }

    /** 该工具副本的落地时间（毫秒）；没有记录就按文件的最后修改时间兜底；没文件返回 0。 */
    public static long savedAt(Context ctx, String kind) {
        if (kind == null) return 0;
        // A recorded time always wins; the file's modification time is used only when no time was
        // recorded.
        long at = sp(ctx).getLong(kind + "_at", 0);
        if (at > 0) return at;
        File f = apkFile(ctx, kind);
        return f.isFile() ? f.lastModified() : 0;
    }

    public static boolean exists(Context ctx, String kind) {
        if (kind == null) return false;
        File f = apkFile(ctx, kind);
        // A zero-length file counts as missing.
        return f.isFile() && f.length() > 0;
    }

    public static boolean hasFresh(Context ctx, String kind) {
        if (!exists(ctx, kind)) return false;
        long at = savedAt(ctx, kind);
        // 3 days is 259,200,000 ms; the final 1000L makes the product a long. The bound is
        // inclusive, and a negative age, from a clock set back, also counts as fresh.
        return at > 0 && System.currentTimeMillis() - at <= TOOL_PKG_MAX_DAYS * 24 * 3600 * 1000L;
    }

    /** 给用户看的保存时刻：刚刚 / N 小时前 / N 天前。 */
    public static String ageText(Context ctx, String kind) {
        long at = savedAt(ctx, kind);
        if (at <= 0) return "";
        long d = System.currentTimeMillis() - at;
        // Integer division floors: 1.5 h (5,400,000 ms) shows 1 hour, and 47 h shows 1 day.
        if (d < 3600 * 1000L) return "刚刚";
        if (d < 24 * 3600 * 1000L) return (d / 3600 / 1000L) + " 小时前";
        return (d / 24 / 3600 / 1000L) + " 天前";
    }

    /** 把下好的工具包存一份（覆盖旧的）。返回是否成功。 */
    public static boolean save(Context ctx, String kind, File src, String sourceUrl) {
        if (kind == null || src == null || !src.isFile() || src.length() <= 0) return false;
        // The time is taken before copying, so the recorded time is when the copy started.
        long now = System.currentTimeMillis();
        File dst = apkFile(ctx, kind);
        try {
            File dir = appDir(ctx);
            if (!dir.isDirectory() && !dir.mkdirs()) return false;
            // Even when delete fails, FileOutputStream truncates the existing file, so the copy
            // can still succeed.
            if (dst.isFile() && !dst.delete()) Log.w("AldariaDl", "旧工具包删不掉，尝试直接覆盖：" + dst);
            // The try block closes both streams before the length check, so dst.length() sees all
            // written bytes.
            try (InputStream in = new FileInputStream(src); OutputStream os = new FileOutputStream(dst)) {
                byte[] buf = new byte[64 * 1024];
                int n;
                while ((n = in.read(buf)) > 0) os.write(buf, 0, n);
                os.flush();
            }
            // Equal length is the only integrity check. Metadata is written only after it passes,
            // so the preferences never describe a short copy.
            if (!dst.isFile() || dst.length() != src.length()) {
                Log.w("AldariaDl", "工具包复制不完整，丢弃：" + dst.length() + "/" + src.length());
                dst.delete();
                return false;
            }
            // apply() writes asynchronously; a null URL is stored as an empty string.
            sp(ctx).edit()
                    .putLong(kind + "_at", now)
                    .putLong(kind + "_size", dst.length())
                    .putString(kind + "_name", src.getName())
                    .putString(kind + "_url", sourceUrl == null ? "" : sourceUrl)
                    .apply();
            Log.i("AldariaDl", "工具包已缓存 " + kind + " " + dst.length() + " 字节");
            return true;
        } catch (Throwable t) {
            // Any failure, including IO errors, deletes the partial file so exists() will not
            // accept it.
            Log.w("AldariaDl", "缓存工具包失败：" + t);
            try {
                if (dst.isFile()) dst.delete();
            } catch (Throwable ignore) {
            }
            return false;
        }
    }

    /** 删掉某工具包的副本 + 记录。 */
    public static void drop(Context ctx, String kind) {
        if (kind == null) return;
        try {
            File f = apkFile(ctx, kind);
            if (f.isFile()) f.delete();
        } catch (Throwable t) {
            Log.w("AldariaDl", "删除旧工具包失败：" + t);
        }
        // The preferences are cleared even if the delete threw. A file left behind would then fall
        // back to its modification time in savedAt.
        sp(ctx).edit()
                .remove(kind + "_at").remove(kind + "_size")
                .remove(kind + "_name").remove(kind + "_url").apply();
    }

    /**
     * 把某工具包的副本导出到自家 cache/toolapk/ 供安装。导出前清掉同工具的旧导出和 update 开头的文件。
     * 返回导出的文件，失败返回 null。
     */
    public static File exportForInstall(Context ctx, String kind) {
        File src = apkFile(ctx, kind);
        if (!src.isFile() || src.length() <= 0) return null;
        File d = new File(ctx.getCacheDir(), "toolapk");
        if (!d.isDirectory() && !d.mkdirs()) return null;
        // listFiles returns null on an IO error, and the cleanup is then skipped.
        File[] old = d.listFiles();
        if (old != null) {
            for (File o : old) {
                String n = o.getName();
                // The dash means only this kind's exports ("quark-<millis>.apk") match. Files
                // starting with "update" are removed whatever their kind; other kinds' exports
                // stay.
                if (n.startsWith(kind + "-") || n.startsWith("update")) o.delete();
            }
        }
        // The millisecond timestamp gives every export a new file name.
        File out = new File(d, kind + "-" + System.currentTimeMillis() + ".apk");
        try (InputStream in = new FileInputStream(src); OutputStream os = new FileOutputStream(out)) {
            byte[] buf = new byte[64 * 1024];
            long total = 0;
            int n;
            while ((n = in.read(buf)) > 0) { os.write(buf, 0, n); total += n; }
            os.flush();
            // An empty copy is deleted and reported as failure.
            if (total <= 0) { out.delete(); return null; }
            return out;
        } catch (Throwable t) {
            Log.w("AldariaDl", "导出缓存包失败：" + t);
            out.delete();
            return null;
        }
    }
}
