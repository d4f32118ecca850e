// Stands in for the player SDK's modified ExoPlayer Loader (com.google.android.exoplayer2.upstream.StreaksLoader):
// a named loader over the public Loader, with the members the SDK calls.
package com.google.android.exoplayer2.upstream;

import java.io.IOException;

public final class StreaksLoader {

    /** Callback over any loadable, as the SDK's anonymous callbacks take it. */
    public interface Callback extends Loader.Callback<Loader.Loadable> {}

    private final Loader loader;

    public StreaksLoader(String threadNameSuffix) {
        loader = new Loader(threadNameSuffix);
    }

    public long startLoading(Loader.Loadable loadable, Callback callback, int defaultMinRetryCount) {
        return loader.startLoading(loadable, callback, defaultMinRetryCount);
    }

    public boolean isLoading() {
        return loader.isLoading();
    }

    public void cancelLoading() {
        loader.cancelLoading();
    }

    public void release() {
        loader.release();
    }

    public void maybeThrowError() throws IOException {
        loader.maybeThrowError();
    }
}
