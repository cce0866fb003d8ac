/*
 * Keeps every setting and every value that screens share in static fields, so all activities and
 * fragments read and write one copy that lives as long as the process. Nothing here guards access,
 * so the values are only as current as the last writer left them. The list fields describe one
 * season at a time and are mutable: a reader sees whatever was last put in them.
 */
package com.obvenia.xakerd.seasonhit;

import android.widget.LinearLayout;

import java.util.ArrayList;

/**
 * App-wide state in static fields: the settings of the "MyPreferences" file (defaults as after a
 * fresh install; MainActivity loads the stored values at the start and ActivitySetting writes
 * them), flags that the screens hand each other, and the serial that is on screen.
 */
public class AppSettings {
    /** Light theme styles, indexed by the "colorMode" preference. */
    public static final int[] LIGHT_THEMES = {R.style.AppTheme_Light_Orange, R.style.AppTheme_Light_Indigo,
            R.style.AppTheme_Light_Gray, R.style.AppTheme_Light_Blue, R.style.AppTheme_Light_Black};

    /**
     * When false, MainActivity never calls setTheme, so themeResId is ignored and the manifest
     * theme stays.
     */
    public static boolean lightTheme = true;
    /**
     * Starts at the first entry, which is the theme that colorMode's default 0 selects.
     */
    public static int themeResId = LIGHT_THEMES[0];
    /** The grid screens of exp/ ("Smart" mode) instead of the classic lists. */
    public static boolean expMode = false;
    /** Content of the three main tabs: 0 update, 1 favorite, 2 history, 3 nothing. */
    public static int[] tabOrder = {0, 1, 3};
    public static boolean subtitlesEnabled = true;
    /** 0 built-in player, 1 outside player, 2 MX Player Pro, 3 MX Player free. */
    public static int playerType = 0;
    /** 0 asks before resuming an episode, 1 resumes silently, 2 plays from the start. */
    public static int resumeMode = 0;
    public static int scaleMode = 0;
    public static boolean horizontalSeasons = true;
    public static boolean directPlay = false;
    public static boolean playAll = true;
    public static boolean loadAllUpdates = false;
    public static boolean useNewIcons = true;
    public static boolean startOnFavorite = true;
    public static boolean showBuffering = true;
    public static boolean isDataPreferences = true;
    public static boolean isGoogleDrive = true;
    public static boolean autoUpdate = true;
    public static boolean adsDisabled = false;
    /**
     * These are layout param values, so the banner fills the width and wraps its height until they
     * are changed.
     */
    public static int bannerWidth = LinearLayout.LayoutParams.MATCH_PARENT;
    public static int bannerHeight = LinearLayout.LayoutParams.WRAP_CONTENT;
    public static boolean showSeriesTab = true;
    public static boolean syncFavorites = true;

    /**
     * Fields with no initializer start false or null.
     */
    public static boolean favoritesChanged;
    public static boolean historyChanged;
    public static boolean dataRestored;
    public static String sessionToken;

    /** Address and "<name> N Сезон" title of the season on screen. */
    public static String serialUrl;
    public static String currentTitle;
    public static ArrayList<String> seasonUrls = new ArrayList<>();
    public static ArrayList<String> translateNames = new ArrayList<>();
    /** Per episode of the season on screen, all in the same order. */
    public static ArrayList<String> sdUrls = new ArrayList<>();
    public static ArrayList<String> hdUrls = new ArrayList<>();
    public static ArrayList<String> episodeNames = new ArrayList<>();
    public static ArrayList<String> subtitleUrls = new ArrayList<>();
    public static ArrayList<String> titleHtml = new ArrayList<>();
}
