package com.aldaria.app;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host here: Robolectric launches MainActivity against the server in the
 * "host" setting (by default the stubs/ server on localhost:8080) and prints what it shows.
 * Not part of the test run: mvn -B test -Dtest=AppHost
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    @Test public void run() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("page:   " + shadowOf(a.web).getLastLoadedUrl());
        System.out.println("bridge: " + shadowOf(a.web).getJavascriptInterface("mx"));
        System.out.println("ping:   " + StatsReporter.pingPrimary());
        System.out.println("srv:    " + ((MainActivity.Bridge) shadowOf(a.web).getJavascriptInterface("mx")).srvState());
    }
}
