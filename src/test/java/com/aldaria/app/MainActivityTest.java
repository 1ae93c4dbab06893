/*
 * Launches MainActivity against the local stub server through TestSupport and checks what the page
 * receives: the WebView and its loaded host, the mx bridge, and the JavaScript calls that carry
 * batch progress, background results and a watchdog notification tap. Each test builds its own
 * TestSupport before anything else, because tearDown closes t unconditionally.
 */
package com.aldaria.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    TestSupport t;

    @After public void tearDown() { t.close(); }

    @Test public void startsWithPageHostAndBridge() throws Exception {
        t = new TestSupport();
        MainActivity a = t.launch();
        assertSame(a.findViewById(R.id.webView), a.web);
        assertTrue(a.web.getSettings().getJavaScriptEnabled());
        assertEquals(t.host(), shadowOf(a.web).getLastLoadedUrl());
        assertNotNull(t.mx());
        assertTrue(StatsReporter.pingPrimary());
        // progress lines of a batch reach the page
        BatchDownloadService.sink.accept("{\"t\":\"start\"}");
        TestSupport.idleUntil(() -> true, 0);
        assertEquals("window.__mxDl&&window.__mxDl(\"{\\\"t\\\":\\\"start\\\"}\")", t.lastJs());
        // The quote inside a"b comes out escaped as \" within the string literal of the result
        // call.
        MainActivity.sendBgResult(2, 1, "a\"b");
        TestSupport.idleUntil(() -> true, 0);
        assertEquals("window.__mxBgResult&&window.__mxBgResult(2,1,\"a\\\"b\")", t.lastJs());
    }

    @Test public void watchdogNotificationTapMutes() throws Exception {
        t = new TestSupport();
        MainActivity a = t.launch();
        Context app = RuntimeEnvironment.getApplication();
        ServerWatch.setEnabled(app, true);
        ServerWatch.alert(app);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // The tap intent is read back from the content PendingIntent of notification 1001;
        // delivering it through newIntent must mute the watch, end alerting and cancel that
        // notification.
        Intent tap = shadowOf(shadowOf(nm).getNotification(1001).contentIntent).getSavedIntent();
        assertTrue(tap.getBooleanExtra("srv_ack", false));
        t.ctl.newIntent(tap);
        assertTrue(ServerWatch.isMuted(app));
        assertFalse(ServerWatch.sAlerting);
        assertNull(shadowOf(nm).getNotification(1001));
        ServerWatch.setEnabled(app, false);
    }
}
