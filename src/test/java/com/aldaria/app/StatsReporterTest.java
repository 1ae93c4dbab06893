/*
 * Sends three reports through StatsReporter to the stub's POST /stat log and checks that they
 * arrive in call order with their fields, and that pingPrimary follows whether the stub is up.
 * setUp creates TestSupport before init, so the stub's host is already stored in site_meta when
 * StatsReporter starts.
 */
package com.aldaria.app;

import static org.junit.Assert.*;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StatsReporterTest {

    TestSupport t;

    @Before public void setUp() throws Exception {
        t = new TestSupport();
        StatsReporter.init(RuntimeEnvironment.getApplication());
    }

    @After public void tearDown() { t.close(); }

    @Test public void reportsArriveAsSent() throws Exception {
        StatsReporter.reportDownloadFail("歌.mp3", null);
        StatsReporter.reportMusicTime(60);
        StatsReporter.reportDownloadValid("夸克", "https://pan.quark.cn/s/1");
        // The log is polled until it holds three lines, so the indexes below follow the call
        // order.
        assertTrue(TestSupport.idleUntil(() -> { try { return t.stats().size() == 3; } catch (Exception e) { return false; } }, 5000));
        JSONObject fail = new JSONObject(t.stats().get(0)), music = new JSONObject(t.stats().get(1)), valid = new JSONObject(t.stats().get(2));
        assertEquals("dl_fail", fail.getString("t"));
        assertEquals("歌.mp3", fail.getString("name"));
        // The null error passed to reportDownloadFail is logged as an empty string.
        assertEquals("", fail.getString("err"));
        assertEquals(60, music.getLong("sec"));
        assertEquals("夸克", valid.getString("item"));
        assertEquals("https://pan.quark.cn/s/1", valid.getString("url"));
        // The stub host stored in site_meta is the first of the data hosts.
        assertEquals(t.host(), StatsReporter.dataHosts().get(0));
    }

    @Test public void pingFalseWhenServerDown() throws Exception {
        assertTrue(StatsReporter.pingPrimary());
        t.stub.stop();
        assertFalse(StatsReporter.pingPrimary());
    }
}
