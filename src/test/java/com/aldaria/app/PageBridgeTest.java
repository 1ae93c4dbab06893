/*
 * Exercises each page helper on the mx bridge of a launched MainActivity: a batch song download
 * into the media store, a random picture link, the music notification and session, secret storage,
 * and the server watchdog with its ring tone. setUp gives every test a fresh TestSupport and
 * launch. tearDown stops any HTTPS stub, disables the watchdog and closes the support. Results are
 * read from the last evaluated JavaScript, Robolectric's content resolver and notification
 * shadows, and the stat lines the stub server logged.
 */
package com.aldaria.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import stubs.StubServer;

/** Each helper of the page, called through the mx bridge of a launched MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class PageBridgeTest {

    TestSupport t;
    HttpsServer https;
    Context app;

    @Before public void setUp() throws Exception {
        t = new TestSupport();
        t.launch();
        app = RuntimeEnvironment.getApplication();
    }

    @After public void tearDown() {
        if (https != null) https.stop(0);
        ServerWatch.setEnabled(app, false);
        t.close();
    }

    @Test public void songBatchDownload() throws Exception {
        byte[] song = new byte[100_000];
        Arrays.fill(song, (byte) 7);
        t.put("s/1.mp3", song);
        // One entry exists on the stub and one does not; the name a/b.mp3 is stored with its slash
        // turned into an underscore.
        t.mx().batchDownload("[{\"u\":\"" + t.host() + "/s/1.mp3\",\"n\":\"a/b.mp3\"},{\"u\":\"" + t.host() + "/s/none.mp3\",\"n\":\"x.mp3\"}]");
        // Robolectric does not run started services by itself, so startNext creates
        // BatchDownloadService and hands it the intent that batchDownload queued.
        TestSupport.startNext(BatchDownloadService.class);
        assertTrue(TestSupport.idleUntil(() -> String.valueOf(t.lastJs()).contains("__mxBgResult"), 15000));
        // The result call names x.mp3, the entry the stub answered with 404.
        assertEquals("window.__mxBgResult&&window.__mxBgResult(1,1,\"x.mp3\")", t.lastJs());
        ShadowContentResolver cr = shadowOf(app.getContentResolver());
        ShadowContentResolver.InsertStatement ins = cr.getInsertStatements().get(0);
        assertEquals("a_b.mp3", ins.getContentValues().getAsString("_display_name"));
        assertEquals("Download/玩机应用库/音乐", ins.getContentValues().getAsString("relative_path"));
        // The uri of the first update is the inserted row; reading it back must give the exact
        // bytes that were served.
        Uri saved = cr.getUpdateStatements().get(0).getUri();
        assertArrayEquals(song, read(app.getContentResolver(), saved));
        assertEquals("done", new JSONObject(app.getSharedPreferences("site_meta", 0).getString("dl_state", "")).getString("phase"));
        // The failure stat reaches the log separately, so the test waits for it before checking
        // its name and its err of http 404.
        assertTrue(TestSupport.idleUntil(() -> stat("dl_fail") != null, 5000));
        assertEquals("x.mp3", stat("dl_fail").getString("name"));
        assertEquals("http 404", stat("dl_fail").getString("err"));
    }

    @Test public void randomPictureLink() throws Exception {
        // The HTTPS stub answers every request with a redirect, and the link returned is that
        // redirect target resolved against the fixed outside host.
        https = TestSupport.https(ex -> StubServer.answer(ex, 302, new byte[0], "Location", "/pic/9.jpg"));
        JSONObject r = new JSONObject(t.mx().beautyLink("meitu"));
        assertTrue(r.getBoolean("ok"));
        assertEquals("meitu", r.getString("src"));
        assertEquals("https://api.yviii.com/pic/9.jpg", r.getString("link"));
    }

    @Test public void musicNotification() throws Exception {
        // The static playing and cover fields are reset so a previous test's state cannot satisfy
        // the checks below.
        MusicService.sPlaying = false;
        MusicService.sCover = "";
        t.put("c.png", png());
        t.mx().musicTrack("歌名", "歌手", "专辑", t.host() + "/c.png", 200_000);
        // Each bridge call queues a MusicService start, so each call is followed by startNext.
        MusicService svc = TestSupport.startNext(MusicService.class);
        t.mx().musicState(true, 1000, 200_000);
        TestSupport.startNext(MusicService.class);
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(47);
        assertEquals("歌名", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("歌手 · 专辑", n.extras.getString(Notification.EXTRA_TEXT));
        // After musicState(true), the second action is labelled 暂停.
        assertEquals("暂停", n.actions[1].title);
        // The cover, an 8 by 8 PNG served as c.png, arrives after the notification, so the test
        // waits for the bitmap.
        assertTrue(TestSupport.idleUntil(() -> MusicService.sCoverBmp != null, 5000));
        // a notification button, then the session's transport controls, reach the page
        svc.onStartCommand(shadowOf(n.actions[2].actionIntent).getSavedIntent(), 0, 2);
        TestSupport.idleUntil(() -> true, 0);
        assertEquals("window.__mxMusicCmd&&window.__mxMusicCmd(\"next\",0.0)", t.lastJs());
        // The session's callback sits behind two mCallback fields and is reached by reflection;
        // onSeekTo with 90,500 ms reaches the page as 90.5 seconds.
        android.media.session.MediaSession.Callback cb = org.robolectric.util.ReflectionHelpers.getField(
                org.robolectric.util.ReflectionHelpers.getField(MusicService.sSession, "mCallback"), "mCallback");
        cb.onSeekTo(90_500);
        TestSupport.idleUntil(() -> true, 0);
        assertEquals("window.__mxMusicCmd&&window.__mxMusicCmd(\"seek\",90.5)", t.lastJs());
        // a full minute of listening, then the rest at pause
        ShadowLooper.idleMainLooper(70, java.util.concurrent.TimeUnit.SECONDS);
        t.mx().musicState(false, 71_000, 200_000);
        TestSupport.startNext(MusicService.class);
        // The wait needs exactly two music_time lines in the stat log.
        assertTrue(TestSupport.idleUntil(() -> stat("music_time") != null && stats("music_time") == 2, 5000));
        svc.onDestroy();
    }

    @Test public void secrets() {
        MainActivity.Bridge mx = t.mx();
        mx.secretSave("token", "密钥-1");
        assertEquals("密钥-1", mx.secretGet("token"));
        // The value stored under token in the sec preferences does not contain the plain text, yet
        // secretGet returns it; after secretDel it reads as an empty string.
        assertFalse(app.getSharedPreferences("sec", 0).getString("token", "").contains("密钥"));
        mx.secretDel("token");
        assertEquals("", mx.secretGet("token"));
    }

    @Test public void serverWatchdog() throws Exception {
        File ring = ServerWatch.ringFile(app);
        ring.getParentFile().mkdirs();
        java.nio.file.Files.write(ring.toPath(), new byte[20_000]);
        // A 20,000-byte ring file plus a registered 1000 ms media info for its path let
        // ShadowMediaPlayer prepare and loop it without real audio.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ring.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        MainActivity.Bridge mx = t.mx();
        mx.srvEnable(true);
        assertTrue(new JSONObject(mx.srvState()).getInt("on") == 1);
        // With the stub stopped, the host is unreachable, and after two failed ticks the watch is
        // alerting with a looping player, a notification and a page call.
        t.stub.stop();
        ServerWatch.tick();
        ServerWatch.tick();
        assertTrue(ServerWatch.sAlerting);
        assertTrue(ServerWatch.sPlayer.isLooping());
        assertNotNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1001));
        TestSupport.idleUntil(() -> true, 0);
        assertTrue(t.lastJs().startsWith("window.__mxSrvAlert&&window.__mxSrvAlert({\"on\":1,"));
        // srvAck drops the player and sets mute, after which further failing ticks raise no alert.
        mx.srvAck();
        assertNull(ServerWatch.sPlayer);
        assertEquals(1, new JSONObject(mx.srvState()).getInt("mute"));
        ServerWatch.tick();
        ServerWatch.tick();
        assertFalse(ServerWatch.sAlerting);
        mx.srvCheck(7);
        // The ring check echoes 7 as its first argument and 0 as its second.
        assertTrue(TestSupport.idleUntil(() -> t.lastJs().startsWith("window.__mxRingCheck&&window.__mxRingCheck(7,0,"), 5000));
    }

    @Test public void alarmRing() throws Exception {
        byte[] mp3 = new byte[150_000];
        https = TestSupport.https(ex -> {
            // Only the ring path redirects. Every other path, the redirect target included,
            // returns the 150,000 zero bytes that must all land in the ring file.
            if (ex.getRequestURI().getPath().equals("/ring/铃声.mp3")) StubServer.answer(ex, 302, new byte[0], "Location", "/real/r.mp3");
            else StubServer.answer(ex, 200, mp3);
        });
        t.mx().ringDownload(3);
        assertTrue(TestSupport.idleUntil(() -> String.valueOf(t.lastJs()).contains("__mxRingDone"), 10000));
        assertEquals("window.__mxRingDone&&window.__mxRingDone(3,1,\"\")", t.lastJs());
        File ring = ServerWatch.ringFile(app);
        assertEquals(150_000, ring.length());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ring.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        t.mx().ringPreview();
        // A preview plays once without looping, and ringStopPreview drops the player.
        assertTrue(ServerWatch.sPreview.isPlaying());
        assertFalse(ServerWatch.sPreview.isLooping());
        t.mx().ringStopPreview();
        assertNull(ServerWatch.sPreview);
    }

    /**
     * Returns the last logged stat of the given type, or null when there is none or any line fails
     * to parse or lacks t.
     */
    JSONObject stat(String type) {
        try {
            JSONObject last = null;
            for (String l : t.stats()) { JSONObject o = new JSONObject(l); if (type.equals(o.getString("t"))) last = o; }
            return last;
        } catch (Exception e) { return null; }
    }

    int stats(String type) {
        // Matches by substring on the compact "t":"type" form; -1 when the log cannot be read.
        try { return (int) t.stats().stream().filter(l -> l.contains("\"t\":\"" + type + "\"")).count(); } catch (Exception e) { return -1; }
    }

    static byte[] read(ContentResolver cr, Uri u) throws Exception {
        try (InputStream in = cr.openInputStream(u)) { return in.readAllBytes(); }
    }

    static byte[] png() {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, bo);
        return bo.toByteArray();
    }
}
