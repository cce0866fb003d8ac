/*
 * Runs one full start of MainActivity under Robolectric, with the TestSite rule answering its
 * network calls, and reports the result as text and as a picture. It blocks in TestSite.waitFor
 * until the feed adapter counts at least seven rows and every laid-out cover has a drawable. It
 * then idles the main looper through the fade and reads the tab titles and the title and
 * description of each Map item in the feed. Finally it draws the decor view into a bitmap, writes
 * it as a PNG and prints the collected text.
 */
package com.obvenia.xakerd.seasonhit;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Map;

/**
 * The app's start under Robolectric (README): launches MainActivity as a device would, with the
 * site stand-in of stubs/site behind the proxy setting, lets the first load finish, prints what
 * the main screen shows and saves it as target/main-screen.png. Not one of the tests (its name
 * is not a test's): mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
    /**
     * JUnit applies a rule only from a public field; it wraps start(), so the activity's requests
     * reach the test site.
     */
    @Rule
    public TestSite site = new TestSite();

    @Test
    public void start() throws Exception {
        // the app leaves some cursors open; their warnings would bury what the start prints
        dalvik.system.CloseGuard.setEnabled(false);
        // setup() runs create, start, post-create, resume and visible, so the window is attached
        // and laid out before any view is looked up.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final ListView feed = activity.findViewById(R.id.update_info_listView);
        // the header, the first five items and the footer
        TestSite.waitFor("the first feed items", () -> feed.getAdapter().getCount() >= 7);
        TestSite.waitFor("the covers", () -> {
            for (int i = 0; i < feed.getChildCount(); i++) {
                // Only rows already laid out as children are checked, and rows without a cover
                // view, such as the header and footer, get null here and are skipped.
                ImageView cover = feed.getChildAt(i).findViewById(R.id.update_list_image);
                if (cover != null && cover.getDrawable() == null) return false;
            }
            return true;
        });
        // Advances the paused main looper by 500 ms so the covers' fade animations finish before
        // the screen is drawn.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); // the covers fade in

        StringBuilder screen = new StringBuilder("\n=== SeasonHit: the main screen ===\nTabs:");
        TabLayout tabs = activity.findViewById(R.id.tabLayout);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            screen.append(" [").append(tabs.getTabAt(i).getText()).append(']');
        }
        screen.append("\nFeed:\n");
        ListAdapter items = feed.getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            // Header and footer positions give items that are not Maps, so only feed items are
            // printed.
            if (items.getItem(i) instanceof Map) {
                Map<?, ?> item = (Map<?, ?>) items.getItem(i);
                screen.append("  ").append(item.get("title")).append(" - ").append(item.get("description")).append('\n');
            }
        }

        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; with the xhdpi qualifier at 2 px per
        // dp, a full 360 by 640 dp window gives 720 by 1280 pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so target must already exist there, as it
        // does under Maven; try-with-resources closes the stream even if compress throws.
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(screen.append("Screenshot: target/main-screen.png\n"));
    }
}
