/*
 * A JUnit rule that starts a local server for each test and routes the JVM's HTTP and HTTPS
 * traffic to it through the standard proxy properties. Its static waitFor pumps Robolectric's main
 * looper and lets real time pass until a condition holds, which the tests use to wait on
 * background work.
 */
package com.obvenia.xakerd.seasonhit;

import android.os.Looper;

import org.junit.rules.ExternalResource;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import site.SiteServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the site stand-in of stubs/site for each test and points the JVM's proxy setting at it,
 * as the app's runs do; waitFor lets the app's background tasks and the main looper work.
 */
public class TestSite extends ExternalResource {
    public SiteServer server;

    @Override
    protected void before() throws Throwable {
        // Start with port 0 gives the server a port of its own, which getPort and getHttpsPort
        // then report.
        server = SiteServer.start(0);
        // HttpURLConnection reads these standard properties, so every request the app makes goes
        // to the local server.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(server.getHttpsPort()));
    }

    @Override
    protected void after() {
        // Requests still under way (covers, say) finish first: Picasso, a singleton, would retry a
        // cut-off load on a clock that the next test restarts, and that test's same cover would
        // wait on it.
        long end = System.currentTimeMillis() + 200;
        // The condition only becomes true as time passes, so this keeps the looper running for
        // about 200 ms.
        waitFor("the requests under way", () -> System.currentTimeMillis() > end);
        server.stop();
    }

    /**
     * Runs the main looper and moves Robolectric's clock (delayed messages, e.g. Picasso's and the
     * player's, wait for it) until the condition holds; fails after 20 seconds.
     */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            // idleFor moves Robolectric's clock and runs the messages that fall due; the real
            // sleep lets background threads make progress between checks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One last idle runs anything that was posted just as the condition became true.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
