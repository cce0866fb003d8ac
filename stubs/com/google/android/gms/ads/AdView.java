package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the ad service's banner view (the ad service is not rebuilt here). There is no ad
 * server: every load fails with "no fill" and the view shows nothing, so the app's own placeholder
 * stays in its place.
 */
public class AdView extends View {
    private AdListener adListener;
    private boolean paused;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * Ignores the request: unlike the real AdView, which fetches an ad, it only posts
     * onAdFailedToLoad with ERROR_CODE_NO_FILL.
     */
    public void loadAd(AdRequest request) {
        post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null && !paused) {
                    adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                }
            }
        });
    }

    /** While paused, a load reports nothing to the listener. */
    public void resume() {
        paused = false;
    }

    public void pause() {
        paused = true;
    }

    public void destroy() {
        adListener = null;
    }
}
