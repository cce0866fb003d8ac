/*
 * Declares one no-argument callback, updateFavorites, for listeners to implement.
 */
package com.obvenia.xakerd.seasonhit.utils;

public interface RefreshCallback {
    void updateFavorites();
}
