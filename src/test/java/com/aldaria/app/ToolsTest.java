/*
 * Tests ToolLaunchWatch and ToolApkStore from the page. toolLink opens an installed tool app,
 * relaunches it once, and logs a dl_valid stat after the user has been away long enough. Tool APK
 * downloads are kept in the cache's toolapk directory and reopened for install, and kind
 * detection, freshness and cleanup are checked directly. Main looper time is moved forward with
 * ShadowLooper, so the timers fire without real waiting.
 */
package com.aldaria.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Quark / Xunlei: the tool link watch and the tool APK store, from the page. */
@RunWith(RobolectricTestRunner.class)
public class ToolsTest {

    TestSupport t;
    Context app = RuntimeEnvironment.getApplication();
    MainActivity a;

    @Before public void setUp() throws Exception {
        t = new TestSupport();
        a = t.launch();
        // The launch first starts a permission request; taking it off the queue leaves only the
        // tool launches for later checks.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(a).getNextStartedActivity().getAction());
    }

    @After public void tearDown() { t.close(); }

    /**
     * Registers the package with a MAIN/LAUNCHER activity so the package manager can resolve a
     * launch intent for it.
     */
    void install(String pkg) {
        PackageManager pm = app.getPackageManager();
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        shadowOf(pm).installPackage(pi);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        shadowOf(pm).addActivityIfNotPresent(main);
        IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
        f.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(pm).addIntentFilterForActivity(main, f);
    }

    static void advance(long ms) { ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS); }

    @Test public void toolLinkLaunchesTwiceThenReportsOnceAway() throws Exception {
        install("com.quark.clouddrive");
        t.ctl.windowFocusChanged(true);
        advance(60_000);   // a device's uptime is well past the 6 s launch gap
        // The item's surrounding spaces are trimmed by the time it reaches the stat.
        t.mx().toolLink("https://pan.quark.cn/s/abc", " 某资源 ");
        advance(1000);
        // Read together, these checks show a launch within 1 s of the click, a second one between
        // 4 and 7 s after it, and none in the 7 s after that.
        assertEquals("com.quark.clouddrive", shadowOf(a).getNextStartedActivity().getComponent().getPackageName());
        advance(3000);
        assertNull(shadowOf(a).getNextStartedActivity());
        advance(3000);
        assertNotNull(shadowOf(a).getNextStartedActivity());
        advance(7000);
        assertNull(shadowOf(a).getNextStartedActivity());
        // Seven seconds in the background counts as away, so resuming reports once, and the short
        // sleep then confirms that no second report follows.
        t.ctl.pause().stop();
        advance(7000);
        t.ctl.start().resume();
        assertTrue(TestSupport.idleUntil(() -> { try { return t.stats().size() == 1; } catch (Exception e) { return false; } }, 5000));
        Thread.sleep(300);
        assertEquals(1, t.stats().size());
        org.json.JSONObject o = new org.json.JSONObject(t.stats().get(0));
        assertEquals("dl_valid", o.getString("t"));
        assertEquals("某资源", o.getString("item"));
        assertEquals("https://pan.quark.cn/s/abc", o.getString("url"));
        // a non-tool link starts nothing
        t.mx().toolLink("https://example.com/a", "x");
        advance(2000);
        assertNull(shadowOf(a).getNextStartedActivity());
        assertFalse(a.toolWatch.running);
    }

    @Test public void watchKeepsTimersOnRepeatClickAndTimesOutUnreported() throws Exception {
        ToolLaunchWatch w = a.toolWatch;
        // A second start while the watch runs keeps startedAt and tries but takes the new item.
        w.start("https://xunlei.com/a", "a", true);
        long started = w.startedAt;
        advance(2000);
        w.start("https://thunder.example/b", "b", false);
        assertEquals(started, w.startedAt);
        assertEquals(1, w.tries);
        assertEquals("b", w.item);
        // under five seconds away reports nothing
        w.setBackground(true);
        advance(3000);
        w.setBackground(false);
        // Ten minutes later the watch has timed out without reporting and has logged no stat.
        advance(600_000);
        assertFalse(w.running);
        assertFalse(w.reported);
        Thread.sleep(300);
        assertTrue(t.stats().isEmpty());
    }

    @Test public void toolApkDownloadIsKeptAndInstalledThenReused() throws Exception {
        byte[] apk = new byte[70_000];
        Arrays.fill(apk, (byte) 3);
        t.put("dl/quark_v6.apk", apk);
        String url = t.host() + "/dl/quark_v6.apk";
        // Simulates a WebView download of an APK; the handler fetches it, keeps a copy and starts
        // a VIEW intent with read permission on a content uri.
        shadowOf(a.web).getDownloadListener().onDownloadStart(url, "ua", "attachment; filename=\"quark_v6.apk\"", "application/vnd.android.package-archive", apk.length);
        Intent it = installIntent();
        assertEquals("application/vnd.android.package-archive", it.getType());
        assertTrue((it.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream in = app.getContentResolver().openInputStream(it.getData())) { assertArrayEquals(apk, in.readAllBytes()); }
        assertTrue(ToolApkStore.hasFresh(app, "quark"));
        // The uri's last segment names the kept copy inside cacheDir/toolapk.
        assertTrue(new File(new File(app.getCacheDir(), "toolapk"), it.getData().getLastPathSegment()).isFile());
        // a second download within three days uses the copy
        new File(t.www, "dl/quark_v6.apk").delete();
        // The file is gone from the server, so the install can only come from the kept copy, and
        // the toast says it was just saved.
        shadowOf(a.web).getDownloadListener().onDownloadStart(url, "ua", "", "application/octet-stream", 0);
        assertNotNull(installIntent());
        assertEquals("使用已保存的夸克安装包（刚刚保存）", ShadowToast.getTextOfLatestToast());
        // other downloads are left alone
        shadowOf(a.web).getDownloadListener().onDownloadStart(t.host() + "/x.zip", "ua", "", "application/zip", 0);
        // A zip download must start no activity; the sleep gives any background work time to act
        // first.
        Thread.sleep(300);
        TestSupport.idleUntil(() -> true, 0);
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    Intent installIntent() throws Exception {
        Intent[] got = new Intent[1];
        // The assignment inside the condition keeps the intent that ended the wait.
        assertTrue(TestSupport.idleUntil(() -> (got[0] = shadowOf(a).getNextStartedActivity()) != null, 10000));
        assertEquals(Intent.ACTION_VIEW, got[0].getAction());
        return got[0];
    }

    @Test public void apkKindFreshnessAndExportCleanup() throws Exception {
        // The name is checked before the url: a name with both tool words and an upper-case .APK
        // gives quark, Thunder.apk gives xunlei despite a quark url, a null name falls back to the
        // url, and setup.apk matches neither.
        assertEquals("quark", ToolApkStore.kindOfApk("迅雷_夸克.APK", "https://thunder.example/x"));
        assertEquals("xunlei", ToolApkStore.kindOfApk("Thunder.apk", "https://quark.cn/x"));
        assertEquals("quark", ToolApkStore.kindOfApk(null, "https://qklink.example/x"));
        assertNull(ToolApkStore.kindOfApk("setup.apk", "https://example.com/setup.apk"));
        File src = new File(app.getCacheDir(), "src.apk");
        Files.write(src.toPath(), new byte[10]);
        assertTrue(ToolApkStore.save(app, "quark", src, "u"));
        long day = 24 * 3600 * 1000L;
        // A copy 60 s short of three days is still fresh, and its age shows as whole days, 2.
        ToolApkStore.sp(app).edit().putLong("quark_at", System.currentTimeMillis() - 3 * day + 60_000).commit();
        assertTrue(ToolApkStore.hasFresh(app, "quark"));
        assertEquals("2 天前", ToolApkStore.ageText(app, "quark"));
        // One second past three days is no longer fresh.
        ToolApkStore.sp(app).edit().putLong("quark_at", System.currentTimeMillis() - 3 * day - 1000).commit();
        assertFalse(ToolApkStore.hasFresh(app, "quark"));
        File d = new File(app.getCacheDir(), "toolapk");
        d.mkdirs();
        for (String n : new String[]{"quark-1.apk", "update-7.apk", "xunlei-2.apk"}) Files.write(new File(d, n).toPath(), new byte[1]);
        // Exporting quark removes quark-1.apk and update-7.apk but keeps xunlei-2.apk, and the
        // exported file holds the 10 saved bytes.
        File out = ToolApkStore.exportForInstall(app, "quark");
        String[] left = d.list();
        Arrays.sort(left);
        assertArrayEquals(new String[]{out.getName(), "xunlei-2.apk"}, left);
        assertEquals(10, out.length());
    }
}
