package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for Google Play services' PendingResult: the result of a call not yet made. await()
 * does the work on the calling thread; setResultCallback does it on the main thread and hands the
 * result to the callback there.
 */
public abstract class PendingResult<R extends Result> {
    /** The work behind the result; failures come back as a result with a failed Status. */
    protected abstract R produce();

    public R await() {
        // Each call runs the work again, whereas Play services lets a result be consumed only
        // once.
        return produce();
    }

    public void setResultCallback(final ResultCallback<? super R> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(produce());
            }
        });
    }
}
