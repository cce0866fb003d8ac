/*
 * Callback for download progress, called once for each read of a wrapped body.
 */
package com.obvenia.xakerd.seasonhit.utils;

/**
 * Told how much of a response body has been read: bytesRead so far of contentLength (-1 when
 * unknown), done once the body has been read to its end.
 */
public interface ProgressListener {
    void onProgress(long bytesRead, long contentLength, boolean done);
}
