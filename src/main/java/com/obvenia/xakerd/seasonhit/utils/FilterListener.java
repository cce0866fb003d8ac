package com.obvenia.xakerd.seasonhit.utils;

/**
 * Receives a result as two strings, names and values, in one callback.
 */
public interface FilterListener {
    void onResult(String names, String values);
}
