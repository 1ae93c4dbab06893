package com.aldaria.app;

import android.content.Context;

import java.io.File;

/** 站点本地数据目录 + 自家服务器地址（设置项）。 */
public abstract class SiteManager {

    /** 没设置过 host 时用本机（stubs/ 的替身服务器在 8080 上听）。 */
    public static final String DEFAULT_HOST = "http://localhost:8080";

    /**
     * filesDir/site; it is created here, because callers write files straight into it.
     */
    public static File siteDir(Context c) {
        File d = new File(c.getFilesDir(), "site");
        if (!d.isDirectory()) d.mkdirs();
        return d;
    }

    /** 自家服务器的基础地址：SharedPreferences "site_meta" 里的 "host"。 */
    public static String currentHost(Context c) {
        return c.getSharedPreferences("site_meta", Context.MODE_PRIVATE).getString("host", DEFAULT_HOST);
    }
}
