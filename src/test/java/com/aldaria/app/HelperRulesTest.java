/*
 * Robolectric tests that run several services against local stub HTTP or HTTPS servers. They cover
 * download retries and name joining, picture-source lookup, music notification state and cover
 * ordering, secret-read failures, the watchdog's failure counting, and the ring size check. Each
 * test stores its server in the https or http field so tearDown can stop it, and tearDown also
 * turns the watchdog off so it is not left enabled. Tests poll with TestSupport.idleUntil because
 * the services do their work on background threads.
 */
package com.aldaria.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsServer;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StubServer;

/** The rules the page's helpers rest on: retries, picture sources, music state, secrets, watchdog, ring. */
@RunWith(RobolectricTestRunner.class)
public class HelperRulesTest {

    Context app = RuntimeEnvironment.getApplication();
    HttpsServer https;
    HttpServer http;

    @After public void tearDown() {
        if (https != null) https.stop(0);
        if (http != null) http.stop(0);
        ServerWatch.setEnabled(app, false);
    }

    @Test public void songRetriesThenSucceedsAndNamesJoin() throws Exception {
        AtomicInteger hits = new AtomicInteger();
        // Port 0 lets the system choose a free port, read back through getAddress().getPort().
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Hits 1 and 2 get 500 and hit 3 gets 200, so exactly three hits proves two retries and
        // then success.
        http.createContext("/", ex -> { try { StubServer.answer(ex, hits.incrementAndGet() < 3 ? 500 : 200, new byte[10]); } finally { ex.close(); } });
        http.start();
        BatchDownloadService s = Robolectric.buildService(BatchDownloadService.class, new Intent()
                .putExtra("items", "[{\"u\":\"http://localhost:" + http.getAddress().getPort() + "/a.mp3\",\"n\":\"a.mp3\"}]"))
                .create().startCommand(0, 1).get();
        assertTrue(TestSupport.idleUntil(() -> !s.running, 10000));
        assertEquals(3, hits.get());
        assertEquals(1, s.okN);
        assertEquals(0, s.failN);
        assertEquals("", BatchDownloadService.joinNames(null));
        assertEquals("a、b", BatchDownloadService.joinNames(Arrays.asList("a", "b")));
        // Example: five names give the first three joined with 、 plus the total count.
        assertEquals("a、b、c 等 5 首", BatchDownloadService.joinNames(Arrays.asList("a", "b", "c", "d", "e")));
    }

    @Test public void pictureSources() throws Exception {
        https = TestSupport.https(ex -> {
            String p = ex.getRequestURI().getPath();
            if (p.startsWith("/img/suiji")) {
                // no redirect on HEAD: the link comes from the GET
                if ("HEAD".equals(ex.getRequestMethod())) StubServer.answer(ex, 200, new byte[0]);
                else StubServer.answer(ex, 302, new byte[0], "Location", "https://cdn.example/s.jpg");
            } else if (p.startsWith("/api/meinvpic")) {
                StubServer.answer(ex, 200, "{\"data\":\"\",\"url\":\"/u.jpg\",\"imgurl\":\"/i.jpg\"}".getBytes());
            } else StubServer.answer(ex, 500, new byte[0]);
        });
        assertEquals("https://cdn.example/s.jpg", new JSONObject(BeautyApi.randomLink("suiji")).getString("link"));
        // The spaces around the category are trimmed, and the relative "/u.jpg" comes back as an
        // absolute link.
        JSONObject j = new JSONObject(BeautyApi.randomLink(" xxapi "));
        assertEquals("https://v2.xxapi.cn/u.jpg", j.getString("link"));
        assertEquals("xxapi", j.getString("src"));
        // an unknown category tries every source: only suiji and xxapi answer here
        JSONObject any = new JSONObject(BeautyApi.randomLink("nope"));
        assertTrue(any.getBoolean("ok"));
        assertTrue(any.getString("src").matches("suiji|xxapi"));
        // This category's source gets 500 from the stub, so ok is false and err carries the
        // exception text.
        JSONObject bad = new JSONObject(BeautyApi.randomLink("heisi"));
        assertFalse(bad.getBoolean("ok"));
        assertEquals("Exception: 未获取到跳转地址", bad.getString("err"));
    }

    @Test public void musicToggleSeekAndCover() throws Exception {
        // the cover of this track is already loaded, so no fetch runs beside the test
        Bitmap bmp = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        MusicService.sPlaying = false;
        MusicService.sCover = "http://localhost:1/a.png";
        MusicService.sCoverBmp = bmp;
        Intent track = new Intent().putExtra("act", "track").putExtra("title", "A").putExtra("cover", MusicService.sCover);
        MusicService svc = Robolectric.buildService(MusicService.class, track).create().startCommand(0, 1).get();
        // The cover URL matches the loaded one, so the same bitmap object is kept.
        assertSame(bmp, MusicService.sCoverBmp);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        svc.handleCmd("toggle", 0);
        TestSupport.idleUntil(() -> true, 0);
        assertTrue(MusicService.sPlaying);
        // Notification 47's second action reads pause once playback is on.
        assertEquals("暂停", shadowOf(nm).getNotification(47).actions[1].title);
        svc.handleCmd("seek", 12.3);
        // The seek argument is in seconds: 12.3 becomes 12,300 ms.
        assertEquals(12_300, MusicService.sPositionMs);
        svc.handleCmd("next", 0);
        assertEquals(0, MusicService.sPositionMs);
        // A track intent with an empty title and no cover keeps the previous title and cover
        // bitmap.
        svc.onStartCommand(new Intent().putExtra("act", "track").putExtra("title", ""), 0, 2);
        assertSame(bmp, MusicService.sCoverBmp);
        assertEquals("A", MusicService.sTitle);
        // the earlier track's cover arrives after the new one's and is dropped
        CountDownLatch late = new CountDownLatch(1);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A thread pool is needed so the request for /a.png, held on the latch, does not stall
        // /b.png.
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/", ex -> { try { if (ex.getRequestURI().getPath().equals("/a.png")) late.await(); StubServer.answer(ex, 200, PageBridgeTest.png()); } catch (InterruptedException e) {} finally { ex.close(); } });
        http.start();
        String covers = "http://localhost:" + http.getAddress().getPort();
        svc.onStartCommand(new Intent(track).putExtra("cover", covers + "/a.png"), 0, 3);
        // Switching to a new cover URL clears the bitmap at once.
        assertNull(MusicService.sCoverBmp);
        svc.onStartCommand(new Intent(track).putExtra("cover", covers + "/b.png"), 0, 4);
        assertTrue(TestSupport.idleUntil(() -> MusicService.sCoverBmp != null, 5000));
        Bitmap b = MusicService.sCoverBmp;
        // /a.png is released only after b's bitmap is in place, so a's result arrives last.
        late.countDown();
        // Joining the cover threads makes sure the late fetch has finished before the check.
        for (Thread th : Thread.getAllStackTraces().keySet()) if (th.getName().equals("mx-cover")) th.join(5000);
        TestSupport.idleUntil(() -> true, 0);
        // Still b's bitmap: the stale result for the earlier track was dropped.
        assertSame(b, MusicService.sCoverBmp);
        svc.handleCmd("toggle", 0);
        svc.onDestroy();
    }

    @Test public void secretsWrongOrDamagedGiveEmpty() throws Exception {
        SecretStore.save(app, "k", "value");
        String b64 = SecretStore.prefs(app).getString("k", "");
        byte[] raw = android.util.Base64.decode(b64, android.util.Base64.NO_WRAP);
        // Flipping one bit of the last stored byte damages the data, and get must return "" rather
        // than throw.
        raw[raw.length - 1] ^= 1;
        SecretStore.prefs(app).edit().putString("k", android.util.Base64.encodeToString(raw, android.util.Base64.NO_WRAP)).commit();
        assertEquals("", SecretStore.get(app, "k"));
        // One value that is not valid Base64 and one too short to hold the stored data; both must
        // read as "".
        SecretStore.prefs(app).edit().putString("k", "%%%").putString("short", "AAAA").commit();
        assertEquals("", SecretStore.get(app, "k"));
        assertEquals("", SecretStore.get(app, "short"));
        SecretStore.save(app, "k", "value");
        // A different key makes decryption fail and give "". Setting sKey back to null lets the
        // store use its own key again and read the value.
        SecretStore.sKey = new SecretKeySpec(new byte[32], "AES");
        assertEquals("", SecretStore.get(app, "k"));
        SecretStore.sKey = null;
        assertEquals("value", SecretStore.get(app, "k"));
    }

    @Test public void watchdogNeedsTwoFailuresAndRecoveryClearsMute() throws Exception {
        TestSupport t = new TestSupport();
        StatsReporter.init(app);
        ServerWatch.sApp = app;
        ServerWatch.prefs(app).edit().putBoolean("on", true).putBoolean("mute", true).commit();
        // With the stub server up, this tick succeeds and clears the mute flag.
        ServerWatch.tick();
        assertFalse(ServerWatch.isMuted(app));
        t.stub.stop();
        ServerWatch.tick();
        // One failure is counted but raises no alert and posts no notification 1001.
        assertEquals(1, ServerWatch.sFail);
        assertFalse(ServerWatch.sAlerting);
        assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1001));
    }

    @Test public void ringTooSmallIsRefused() throws Exception {
        // A 50,000-byte body, which the ring download refuses as too small.
        https = TestSupport.https(ex -> StubServer.answer(ex, 200, new byte[50_000]));
        // Deleting the file first makes the existence check reflect this run only.
        ServerWatch.ringFile(app).delete();
        TestSupport t = new TestSupport();
        t.launch();
        ServerWatch.downloadRingAsync(app, 4);
        assertTrue(TestSupport.idleUntil(() -> String.valueOf(t.lastJs()).contains("__mxRingDone"), 10000));
        // The callback echoes seq 4, with 0 for failure and the message.
        assertEquals("window.__mxRingDone&&window.__mxRingDone(4,0,\"文件太小，可能被风控拦了\")", t.lastJs());
        assertFalse(ServerWatch.ringFile(app).exists());
        // Neither the ring file nor its .part file may be left behind.
        assertFalse(new java.io.File(ServerWatch.ringFile(app).getParentFile(), "alert.mp3.part").exists());
        t.close();
    }
}
