package com.aldaria.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.StubServer;

/** The stubs/ server on a free port, the app launched against it, and waiting on the main looper. */
public class TestSupport {

    public final File www, statLog;
    public final StubServer stub;
    public ActivityController<MainActivity> ctl;

    public TestSupport() throws Exception {
        www = Files.createTempDirectory("www").toFile();
        statLog = new File(www.getParentFile(), www.getName() + ".log");
        stub = new StubServer(0, www, statLog);
        RuntimeEnvironment.getApplication().getSharedPreferences("site_meta", 0).edit()
                .putString("host", host()).commit();
    }

    public String host() { return "http://localhost:" + stub.port(); }

    public MainActivity launch() {
        ctl = Robolectric.buildActivity(MainActivity.class).setup();
        return ctl.get();
    }

    public void close() {
        if (ctl != null) ctl.pause().stop().destroy();
        stub.stop();
    }

    public WebView web() { return ctl.get().web; }

    public MainActivity.Bridge mx() { return (MainActivity.Bridge) shadowOf(web()).getJavascriptInterface("mx"); }

    public String lastJs() { return shadowOf(web()).getLastEvaluatedJavascript(); }

    public File put(String path, byte[] data) throws Exception {
        File f = new File(www, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
        return f;
    }

    /** Lines the stub server logged from POST /stat. */
    public List<String> stats() throws Exception {
        return statLog.isFile() ? Files.readAllLines(statLog.toPath(), StandardCharsets.UTF_8) : new ArrayList<>();
    }

    /** Runs the main looper until the condition holds; false after ms. */
    public static boolean idleUntil(BooleanSupplier ok, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (ok.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(30);
        }
    }
}
