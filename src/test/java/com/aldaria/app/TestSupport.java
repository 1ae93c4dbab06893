/*
 * Starts a StubServer on a free port that serves a temporary www directory and logs stats beside
 * it, and stores its URL as host in site_meta before any test launches MainActivity. launch drives
 * the activity through setup, and close tears it down and stops the server. Static helpers start a
 * queued service by hand, serve HTTPS on port 443 with a generated certificate, and run the main
 * looper until a condition holds.
 */
package com.aldaria.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.StubServer;

/** The stubs/ server on a free port, the app launched against it, and waiting on the main looper. */
public class TestSupport {

    /**
     * statLog sits beside www as www's name plus .log, outside the served directory.
     */
    public final File www, statLog;
    public final StubServer stub;
    public ActivityController<MainActivity> ctl;

    public TestSupport() throws Exception {
        www = Files.createTempDirectory("www").toFile();
        statLog = new File(www.getParentFile(), www.getName() + ".log");
        // Port 0 lets the server pick a free port, which host() reads back through stub.port().
        stub = new StubServer(0, www, statLog);
        // commit writes synchronously, so the host is stored before the constructor returns and
        // before any launch.
        RuntimeEnvironment.getApplication().getSharedPreferences("site_meta", 0).edit()
                .putString("host", host()).commit();
    }

    public String host() { return "http://localhost:" + stub.port(); }

    public MainActivity launch() {
        // setup drives the activity through create, start, postCreate, resume and visible.
        ctl = Robolectric.buildActivity(MainActivity.class).setup();
        return ctl.get();
    }

    public void close() {
        // Only a launched activity is paused, stopped and destroyed; the server is stopped either
        // way.
        if (ctl != null) ctl.pause().stop().destroy();
        stub.stop();
    }

    /** Does what Android does with the next service the app started: creates it and hands it the intent. */
    public static <T extends Service> T startNext(Class<T> cls) {
        Intent it = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Taking the next started service consumes it; a null intent or one for another class
        // fails the test.
        if (it == null || !cls.getName().equals(it.getComponent().getClassName())) throw new AssertionError("not started: " + cls + " " + it);
        // startCommand passes flags 0 and start id 1.
        return Robolectric.buildService(cls, it).create().startCommand(0, 1).get();
    }

    public WebView web() { return ctl.get().web; }

    public MainActivity.Bridge mx() { return (MainActivity.Bridge) shadowOf(web()).getJavascriptInterface("mx"); }

    /**
     * Null until the page has evaluated a script, which is why callers wrap it in String.valueOf.
     */
    public String lastJs() { return shadowOf(web()).getLastEvaluatedJavascript(); }

    /**
     * Parent directories are created so nested paths such as s/1.mp3 work, and an existing file is
     * overwritten.
     */
    public File put(String path, byte[] data) throws Exception {
        File f = new File(www, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
        return f;
    }

    /** Lines the stub server logged from POST /stat. */
    public List<String> stats() throws Exception {
        // Before the first POST the log file does not exist, so the result is an empty list.
        return statLog.isFile() ? Files.readAllLines(statLog.toPath(), StandardCharsets.UTF_8) : new ArrayList<>();
    }

    /**
     * HTTPS on 127.0.0.1:443 for the fixed outside hosts, which the hosts file points here. The
     * certificate is made once with the JDK's keytool, and the client is set to trust it.
     */
    public static HttpsServer https(HttpHandler h) throws Exception {
        // The key store and SSL context are made on the first call and reused by every later one.
        if (sslContext == null) {
            File ks = new File(Files.createTempDirectory("tls").toFile(), "t.p12");
            // keytool writes a self-signed RSA key pair for CN=localhost, valid for two days, into
            // a PKCS12 file.
            Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "t", "-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "2",
                    "-storetype", "PKCS12", "-keystore", ks.getPath(), "-storepass", "secret1", "-keypass", "secret1")
                    .inheritIO().start();
            if (p.waitFor() != 0) throw new IllegalStateException("keytool failed");
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(ks)) { store.load(in, "secret1".toCharArray()); }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(store, "secret1".toCharArray());
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // The same store serves as the trust store, so clients using this context accept the
            // self-signed certificate.
            tmf.init(store);
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
            sslContext = ctx;
        }
        // This becomes the default for every later HttpsURLConnection in the JVM, the app's
        // connections included.
        HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
        HttpsURLConnection.setDefaultHostnameVerifier((host, session) -> true);
        HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        s.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        // The wrapper closes each exchange after the handler, even when the handler throws.
        s.createContext("/", ex -> { try { h.handle(ex); } finally { ex.close(); } });
        s.start();
        return s;
    }

    static SSLContext sslContext;

    /** Runs the main looper until the condition holds; false after ms. */
    public static boolean idleUntil(BooleanSupplier ok, long ms) throws Exception {
        // With ms at 0 the looper is still idled and the condition checked once before giving up.
        long end = System.currentTimeMillis() + ms;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (ok.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            // The 30 ms sleep gives background threads time to post their work between idles.
            Thread.sleep(30);
        }
    }
}
