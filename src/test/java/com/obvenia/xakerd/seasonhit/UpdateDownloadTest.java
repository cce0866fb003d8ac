/*
 * Tests NetworkHelper.downloadUpdate against the local server, with an ActivitySetting as the host
 * for its dialogs, toasts and started activities. A successful download must show a progress
 * dialog sized to the expected length, save the file under external storage, close the dialog and
 * start the package installer through a content URI. A refused connection or an error status must
 * close the dialog, show the error toast and leave no file behind.
 */
package com.obvenia.xakerd.seasonhit;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Environment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app update download, NetworkHelper.downloadUpdate, called from an activity. */
@RunWith(RobolectricTestRunner.class)
public class UpdateDownloadTest {
    @Rule
    public TestSite site = new TestSite();

    private Activity activity;

    @Before
    public void setUp() {
        // The activity only hosts the dialog, the toast and the installer intent; any activity
        // would serve.
        activity = Robolectric.buildActivity(ActivitySetting.class).setup().get();
    }

    @Test
    public void downloadShowsProgressStoresPackageAndStartsInstaller() throws Exception {
        // The asserts require these bytes to be exactly what the server returns for the requested
        // URL.
        byte[] served = Files.readAllBytes(Paths.get("stubs/site/episode.mp4"));
        // The length passed here becomes the dialog's maximum, so it must equal the size of the
        // served file.
        new NetworkHelper(activity).downloadUpdate("http://cdn.seasonvar.ru/video/7f_northern_lighthouse_s1e1.mp4", served.length);
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(served.length, dialog.getMax());

        // The installer starts only after the download ends, so its intent marks completion.
        TestSite.waitFor("the installer", () -> shadowOf(activity).peekNextStartedActivity() != null);
        assertFalse(dialog.isShowing());
        assertEquals(served.length, dialog.getProgress());
        Intent installer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The installer gets a content URI from the app's provider with a read grant, not a file
        // path.
        assertEquals("content", installer.getData().getScheme());
        assertEquals("com.obvenia.xakerd.seasonhit.provider", installer.getData().getAuthority());
        assertTrue(installer.getData().getPath().endsWith("/app.apk"));
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        File apk = new File(Environment.getExternalStorageDirectory(), "SeasonHit/app.apk");
        // The test waits until the file reaches the full length before comparing its bytes.
        TestSite.waitFor("the package", () -> apk.length() == served.length);
        assertArrayEquals(served, Files.readAllBytes(apk.toPath()));
    }

    @Test
    public void failedConnectionShowsToast() throws Exception {
        int port; // a port nothing listens on (127.0.0.1 bypasses the proxy)
        // Closing the socket frees the port, so connecting to it is refused.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // a refused connection, then an error status (the site has no such file)
        for (String url : new String[]{"http://127.0.0.1:" + port + "/app.apk", "http://cdn.seasonvar.ru/app.apk"}) {
            // Resetting the toasts makes the wait below see only this iteration's toast.
            ShadowToast.reset();
            new NetworkHelper(activity).downloadUpdate(url, 1000);
            ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
            TestSite.waitFor("the toast", () -> ShadowToast.getLatestToast() != null);
            assertEquals(activity.getString(R.string.error_download_update), ShadowToast.getTextOfLatestToast());
            assertFalse(url, dialog.isShowing());
            // Neither kind of failure may leave a partly written package behind.
            assertFalse(new File(Environment.getExternalStorageDirectory(), "SeasonHit/app.apk").exists());
        }
    }
}
