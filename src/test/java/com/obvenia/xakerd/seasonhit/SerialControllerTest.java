/*
 * Tests SerialController directly, without an activity. load() reads a serial page through the
 * TestSite rule and fills the controller's fields together with the static lists in AppSettings.
 * loadPlaylist() then rereads the episode lists for selectedVoice. The outcome is read from
 * getStatus(): 0 when loaded, 2 for an address the site no longer has and 1 with no network. Since
 * the AppSettings lists are static, each assertion sees whatever the latest load left there.
 */
package com.obvenia.xakerd.seasonhit;

import android.content.Context;
import android.net.ConnectivityManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The serial page and the playlist address as SerialController reads them from the site
 * stand-in. The autocomplete that finds a renamed serial is driven from the serial screen, in
 * SerialScreenTest.oldAddressIsFixedThroughAutocomplete.
 */
@RunWith(RobolectricTestRunner.class)
public class SerialControllerTest {
    @Rule public TestSite site = new TestSite();

    /**
     * serialUrl and hasSeasonTitle must be set before load(), and load() must have ended when it
     * returns, since callers read its results at once.
     */
    static SerialController load(String url) {
        SerialController controller = new SerialController(RuntimeEnvironment.getApplication());
        controller.serialUrl = url;
        controller.hasSeasonTitle = true;
        controller.load();
        return controller;
    }

    @Test
    public void loadFillsThePageAndPlaylistsOfEachTranslation() {
        SerialController c = load("http://seasonvar.ru/serial-4127-Northern_lighthouse.html");
        // Status 0 means the page and playlist were read.
        assertEquals(0, c.getStatus());
        assertEquals("Северный маяк", c.seriesTitle);
        assertEquals("4127", c.serialId);
        assertTrue(c.info.contains("<br><font color=\"#FF9800\">Жанр:</font> детективы, драмы"));
        assertTrue(c.info.contains("В ролях:</font> Томас Грин, Эмма Уолш, Дэниел Кроу"));
        assertTrue(c.description.startsWith("Смотритель маяка"));
        // The token is part of every HD address, as the hdUrls check below shows.
        assertEquals(32, c.secureToken.length());
        // seasonUrls lists both seasons' pages and translateNames both voices, in page order.
        assertEquals(Arrays.asList("http://seasonvar.ru/serial-4127-Northern_lighthouse.html",
                "http://seasonvar.ru/serial-4598-Northern_lighthouse.html"), AppSettings.seasonUrls);
        assertEquals(Arrays.asList("Стандартный", "LostFilm"), AppSettings.translateNames);

        // Three episodes; index 1 is episode 2 in every list.
        assertEquals(3, AppSettings.sdUrls.size());
        assertEquals("http://cdn.seasonvar.ru/video/7f_northern_lighthouse_s1e2.mp4", AppSettings.sdUrls.get(1));
        assertEquals("http://data-hd.datalock.ru/fi2lm/" + c.secureToken + "/hd_northern_lighthouse_s1e2.mp4",
                AppSettings.hdUrls.get(1));
        assertEquals("http://cdn.seasonvar.ru/sub/northern_lighthouse_s1e2.vtt", AppSettings.subtitleUrls.get(1));
        // Names can hold runs of whitespace, so they are collapsed before comparing.
        assertEquals("2 Серия", AppSettings.episodeNames.get(1).replaceAll("\\s+", " "));
        assertEquals("2 серия SD/HD", AppSettings.titleHtml.get(1));

        // Switching to LostFilm and reloading replaces the lists. This voice has no HD or
        // subtitles, so those lists hold one empty string per episode and stay aligned with
        // sdUrls.
        c.selectedVoice = "LostFilm";
        c.loadPlaylist();
        assertEquals(0, c.getStatus());
        assertEquals("http://cdn.seasonvar.ru/video/7f_northern_lighthouse_s1e3_lf.mp4", AppSettings.sdUrls.get(2));
        assertEquals(Collections.nCopies(3, ""), AppSettings.hdUrls);
        assertEquals(Collections.nCopies(3, ""), AppSettings.subtitleUrls);
    }

    @Test
    public void aSeasonWithOneOtherTranslationPlaysThatOne() {
        // This season has only AniDub, so load() picks it as selectedVoice without being told.
        SerialController c = load("http://seasonvar.ru/serial-3489-Fox_trail.html");
        assertEquals(Collections.singletonList("AniDub"), AppSettings.translateNames);
        assertEquals("AniDub", c.selectedVoice);
        assertEquals(Arrays.asList("http://cdn.seasonvar.ru/video/7f_fox_trail_s2e1_ad.mp4",
                "http://cdn.seasonvar.ru/video/7f_fox_trail_s2e2_ad.mp4"), AppSettings.sdUrls);
        assertEquals("http://cdn.seasonvar.ru/sub/fox_trail_s2e1.vtt", AppSettings.subtitleUrls.get(0));
    }

    @Test
    public void anAddressTheSiteNoLongerHasGivesStatus2AndNoNetworkStatus1() {
        // Same id 5263 with a different name part: the old name gives 2 and the current one gives
        // 0.
        assertEquals(2, load("http://seasonvar.ru/serial-5263-Kedrovaya_dolina.html").getStatus());
        assertEquals(0, load("http://seasonvar.ru/serial-5263-Kedrovaya_pad.html").getStatus());
        // With no active network, even the good address gives 1.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals(1, load("http://seasonvar.ru/serial-5263-Kedrovaya_pad.html").getStatus());
    }
}
