/*
 * Keeps one foreground playback notification and one MediaSession in step with playback whose
 * commands go to MainActivity. Callers send state through start intents: act "track" carries a new
 * song's title, artist, album, cover URL and duration, and any intent may carry playing, position
 * and duration. Each such intent updates the static fields, refreshes session metadata and
 * playback state, then reposts the notification. Notification buttons and session transport
 * callbacks both end in handleCmd, which forwards the command and updates local state before the
 * page answers. updatePlaying also meters listening time for StatsReporter, and a background
 * thread fetches cover art into the session.
 */
package com.aldaria.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 在线听歌 → 前台 MediaSession + 常驻播放通知（进度 / 封面 / 上下控制）。
 *
 * 通知上的按钮 intent 回 service，再以 {@link MainActivity#sendMusicCmd(String,double)}
 * 交给页面处理；通知与 MediaSession 是同一份状态。
 *
 * 用统计时长：  每播放 60s 上报一次。
 */
public class MusicService extends Service {

    private static final String CHANNEL_MUSIC = "music_play";
    /**
     * A fixed id, so every startForeground call replaces the single notification instead of adding
     * another.
     */
    private static final int NOTIF_ID = 47;

    // 当前状态
    public static String sTitle = "", sArtist = "", sAlbum = "", sCover = "";
    /**
     * Decoded art for sCover; null until loadCoverAsync succeeds, and reset to null whenever a
     * track intent brings a different cover URL.
     */
    public static Bitmap sCoverBmp;
    public static boolean sPlaying;
    public static long sPositionMs, sDurationMs;

    /**
     * These statics are shared by the service, the session callback and the cover thread, and
     * outlive a single service instance within the process.
     */
    public static MediaSession sSession;
    public static MusicService sInstance;   // 当前服务实例
    public static Handler sMain;

    // 播放时长上报：仅在播放态每 60s 计数一次
    public static long sPlayStartMs;
    /**
     * Only a real change does anything: starting records the start time and arms the 60s tick;
     * stopping reports the seconds since the last start or tick. Playing 150s reports 60 at each
     * of the two ticks, then 30 on pause, 150 in total.
     */
    public static void updatePlaying(boolean playing) {
        if (playing == sPlaying) return;
        long now = SystemClock.elapsedRealtime();
        if (playing) {
            sPlayStartMs = now;
            // Clearing first keeps at most one tick pending.
            sStatHandler.removeCallbacks(sStatTick);
            sStatHandler.postDelayed(sStatTick, 60_000);
        } else {
            sStatHandler.removeCallbacks(sStatTick);
            if (sPlayStartMs > 0) {
                long sec = (now - sPlayStartMs) / 1000;
                // Remainders under 5 seconds are dropped, so 124s of play reports only the two 60s
                // ticks.
                if (sec >= 5)
                    StatsReporter.reportMusicTime(sec);
                sPlayStartMs = 0;
            }
        }
        // Assigned last so the early return compares against the previous state and a repeated
        // call is a no-op.
        sPlaying = playing;
    }
    /**
     * Declared after updatePlaying but initialized with the class, before any call can reach it.
     */
    public static final android.os.Handler sStatHandler =
            new android.os.Handler(android.os.Looper.getMainLooper());
    public static final Runnable sStatTick = new Runnable() {
        @Override public void run() {
            // A tick left over after a pause reports nothing.
            if (!sPlaying) return;
            StatsReporter.reportMusicTime(60);   // 满 60s 上报 60 秒
            // Restarting the mark here makes the pause path report only the seconds after this
            // tick.
            sPlayStartMs = SystemClock.elapsedRealtime();
            sStatHandler.postDelayed(this, 60_000);
        }
    };

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public void onCreate() {
        super.onCreate();
        sInstance = this;
        if (sMain == null) sMain = new Handler(Looper.getMainLooper());
        // Channels exist only from Android O; older builders take no channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance shows the notification without sound. Re-creating an existing channel
            // id does not add a second channel.
            NotificationChannel ch = new NotificationChannel(
                    CHANNEL_MUSIC, "在线听歌", NotificationManager.IMPORTANCE_LOW);
            ch.setShowBadge(false);
            NotificationManager nm = getSystemService(NotificationManager.class);
            if (nm != null) nm.createNotificationChannel(ch);
        }
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (sMain == null) sMain = new Handler(Looper.getMainLooper());  // 进程被杀重启后也不能为空
        // A sticky restart can deliver a null intent; the current state is kept as is.
        if (intent == null) return START_STICKY;
        String act = intent.getStringExtra("act");
        if ("cmd".equals(act)) {                       // 通知按钮（toggle/next/prev）
            handleCmd(intent.getStringExtra("cmd"), intent.getDoubleExtra("arg", 0));
            return START_STICKY;
        }

        if ("track".equals(act)) {
            String t = intent.getStringExtra("title");
            if (t != null && !t.isEmpty()) sTitle = t;
            sArtist = orEmpty(intent.getStringExtra("artist"));
            sAlbum = orEmpty(intent.getStringExtra("album"));
            String c = intent.getStringExtra("cover");
            // The same URL keeps the decoded bitmap, so a repeated track intent does not refetch.
            if (c != null && !c.equals(sCover)) {    // 歌曲切换才重拉封面
                sCover = c;
                sCoverBmp = null;
            }
            // A track without a duration extra resets it to 0, and the general read below then
            // keeps that 0.
            sDurationMs = intent.getLongExtra("duration", 0);
        }
        // Each extra falls back to the current value, so an intent changes only what it carries.
        updatePlaying(intent.getBooleanExtra("playing", sPlaying));
        sPositionMs = intent.getLongExtra("position", sPositionMs);
        sDurationMs = intent.getLongExtra("duration", sDurationMs);

        // The session must exist before the two apply calls, which dereference it.
        ensureSession();
        applyMetadata();
        applyPlaybackState();
        startForeground(NOTIF_ID, buildNotification());

        // Runs after the notification is posted, so the first update never waits on the network.
        if ("track".equals(act) && sCoverBmp == null && !sCover.isEmpty()) loadCoverAsync();
        return START_STICKY;
    }

    public static String orEmpty(String s) { return s == null ? "" : s; }

    /**
     * Creates the session once per process; onDestroy releases it and clears the field so the next
     * start builds a new one.
     */
    public final void ensureSession() {
        if (sSession != null) return;
        sSession = new MediaSession(this, "AldariaMusic");
        sSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS
                | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
        PendingIntent pi = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        sSession.setSessionActivity(pi);
        sSession.setCallback(new MediaSession.Callback() {
            // Play, pause and stop toggle only when the state differs, so a stop or pause while
            // paused does not resume and a play while playing does not pause.
            @Override public void onPlay() { if (!sPlaying) handleCmd("toggle", 0); }
            @Override public void onPause() { if (sPlaying) handleCmd("toggle", 0); }
            @Override public void onSkipToNext() { handleCmd("next", 0); }
            @Override public void onSkipToPrevious() { handleCmd("prev", 0); }
            // The session reports milliseconds; handleCmd expects seconds and multiplies back.
            @Override public void onSeekTo(long p) { handleCmd("seek", p / 1000.0); }
            @Override public void onStop() { if (sPlaying) handleCmd("toggle", 0); }
        });
        sSession.setActive(true);
    }

    public final void applyMetadata() {
        MediaMetadata.Builder b = new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, sTitle)
                .putString(MediaMetadata.METADATA_KEY_ARTIST, sArtist)
                .putString(MediaMetadata.METADATA_KEY_ALBUM, sAlbum)
                .putLong(MediaMetadata.METADATA_KEY_DURATION, sDurationMs);
        // Art is added only after loadCoverAsync delivers it; until then the metadata has none.
        if (sCoverBmp != null) b.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, sCoverBmp);
        sSession.setMetadata(b.build());
    }

    public final void applyPlaybackState() {
        PlaybackState.Builder pb = new PlaybackState.Builder()
                .setActions(PlaybackState.ACTION_STOP | PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE
                        | PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_SKIP_TO_NEXT
                        | PlaybackState.ACTION_SKIP_TO_PREVIOUS | PlaybackState.ACTION_SEEK_TO)
                .setState(sPlaying ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED,
                        sPositionMs, sPlaying ? 1f : 0f);
        sSession.setPlaybackState(pb.build());
    }

    /**
     * Uses only text and play state; the cover bitmap goes to the session, not to this
     * notification.
     */
    public final Notification buildNotification() {
        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL_MUSIC) : new Notification.Builder(this);
        b.setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(sTitle.isEmpty() ? "在线听歌" : sTitle)
                .setContentText(sArtist.isEmpty() ? "玩机应用库" : sArtist + " · " + sAlbum)
                .setOngoing(sPlaying)
                .setOnlyAlertOnce(true)
                .setContentIntent(PendingIntent.getActivity(this, 0,
                        new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .addAction(new Notification.Action.Builder(android.R.drawable.ic_media_previous,
                        "上一首", cmdPi("prev")).build())
                .addAction(new Notification.Action.Builder(
                        sPlaying ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                        sPlaying ? "暂停" : "播放", cmdPi("toggle")).build())
                .addAction(new Notification.Action.Builder(android.R.drawable.ic_media_next,
                        "下一首", cmdPi("next")).build());
        return b.build();
    }

    /**
     * The request code differs per command; PendingIntents that match on intent and request code
     * ignore extras, so with one code the buttons would share one intent and FLAG_UPDATE_CURRENT
     * would overwrite the command.
     */
    public final PendingIntent cmdPi(String cmd) {
        Intent it = new Intent(this, MusicService.class);
        it.putExtra("act", "cmd");
        it.putExtra("cmd", cmd);
        return PendingIntent.getService(this, cmd.hashCode(), it,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** 通知 / MediaSession 触发的控制：转给页面处理，并乐观更新本地状态与通知。 */
    public final void handleCmd(String cmd, double arg) {
        // Forwarded first; the local changes below only predict what the page will report.
        MainActivity.sendMusicCmd(cmd, arg);
        if ("toggle".equals(cmd)) {
            updatePlaying(!sPlaying);
            applyPlaybackState();
            // Posted to the main looper because session callbacks and start commands call this
            // too.
            sMain.post(() -> startForeground(NOTIF_ID, buildNotification()));
        } else if ("next".equals(cmd) || "prev".equals(cmd)) {
            // Next and previous rebuild no notification; it changes only when the next start
            // intent arrives.
            sPositionMs = 0;                  // 切歌后进度归零
            applyPlaybackState();
        } else if ("seek".equals(cmd)) {
            // Seconds back to milliseconds, truncated: 12.345 becomes 12345.
            sPositionMs = (long) (arg * 1000);
            applyPlaybackState();
        }
    }

    /** 异步下载封面，完成后刷新 MediaSession 元数据（仅当封面未变）。 */
    public final void loadCoverAsync() {
        // Captured so the result can be matched against the cover that is current when the fetch
        // ends.
        final String url = sCover;
        new Thread(() -> {
            Bitmap bmp = null;
            HttpURLConnection c = null;
            InputStream in = null;
            try {
                c = (HttpURLConnection) new URL(url).openConnection();
                c.setConnectTimeout(8000);
                c.setReadTimeout(8000);
                c.connect();
                in = c.getInputStream();
                BitmapFactory.Options o = new BitmapFactory.Options();
                // Halves each dimension, so a 1000x1000 image decodes to 500x500, a quarter of the
                // pixels.
                o.inSampleSize = 2;            // 降采样省内存，通知图不需要原图
                bmp = BitmapFactory.decodeStream(in, null, o);
            } catch (Exception ignored) {
            } finally {
                // The stream and the connection are closed on every path, a failed fetch too.
                try { if (in != null) in.close(); } catch (Exception ignored) {}
                if (c != null) c.disconnect();
            }
            // A failed fetch or decode leaves this null and nothing is posted.
            final Bitmap got = bmp;
            // The first check skips posting a result that is already stale.
            if (got != null && url.equals(sCover)) {
                // The check repeats on the main thread, where the track changes, so a late result
                // for an earlier cover never replaces the current one.
                sMain.post(() -> {
                    if (!url.equals(sCover)) return;
                    sCoverBmp = got;
                    // The session may have been released while the fetch ran.
                    if (sSession != null) applyMetadata();
                });
            }
        }, "mx-cover").start();
    }

    @Override public void onDestroy() {
        // Clears the shared instance and session so no later callback uses a released session.
        sInstance = null;
        if (sSession != null) { sSession.release(); sSession = null; }
        super.onDestroy();
    }
}
