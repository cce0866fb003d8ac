package com.obvenia.xakerd.seasonhit.utils;

/**
 * Receives a result as two strings, js and page, in one callback.
 */
public interface FilterListener {
    void onResult(String js, String page);
}
