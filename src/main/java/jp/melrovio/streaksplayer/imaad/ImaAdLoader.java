/*
 * requestAds starts a thread that fetches the ad tag over HTTP with 8 s timeouts, parses the body
 * as VMAP and wraps it in an AdLoadState. Success goes to each listener's onSucceed and any
 * failure goes to onFailure, both on that thread. release sets a flag and drops all listeners, so
 * a request that is still running reports nothing.
 */
package jp.melrovio.streaksplayer.imaad;

import com.google.ads.interactivemedia.v3.api.AdError;
import com.google.android.exoplayer2.util.Util;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.melrovio.streaksplayer.imaad.model.vmap.AdBreak;
import jp.melrovio.streaksplayer.imaad.model.vmap.VMAP;

/**
 * 広告タグ（VMAP）を取得して広告ブレークの一覧にする。結果はリスナーへ読込スレッドから通知する。
 */
public class ImaAdLoader {
    private static final int TIMEOUT_MS = 8000;

    /**
     * Copy-on-write lets the load thread iterate over the listeners while other threads add or
     * remove them.
     */
    private final List<AdLoaderListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Volatile because release runs on the caller's thread while the flag is read on the load
     * threads.
     */
    private volatile boolean released = false;

    public void addListener(AdLoaderListener listener) {
        listeners.add(listener);
    }

    public void removeListener(AdLoaderListener listener) {
        listeners.remove(listener);
    }

    /**
     * @param userRequestContext 未使用
     */
    public void requestAds(ImaAdsRequest request, Object userRequestContext) {
        // Each call starts its own thread; earlier requests keep running.
        new Thread(() -> load(request), "ImaAdLoader").start();
    }

    public void release() {
        released = true;
        listeners.clear();
    }

    private void load(ImaAdsRequest request) {
        VMAP vmap;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(request.adTagUrl).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (request.userAgent != null) connection.setRequestProperty("User-Agent", request.userAgent);
            try {
                int code = connection.getResponseCode();
                // Integer division keeps only the hundreds digit: 404 gives 4 and fails, while 299
                // gives 2 and passes.
                if (code / 100 != 2) {
                    fail(new AdError(AdError.AdErrorType.LOAD, AdError.AdErrorCode.FAILED_TO_REQUEST_ADS, "広告タグの取得に失敗しました。HTTP " + code));
                    // The return still runs the finally block, so the connection is disconnected.
                    return;
                }
                try (InputStream in = connection.getInputStream()) {
                    // The whole body is read into memory and decoded as UTF-8 before parsing.
                    vmap = VMAP.parse(Util.fromUtf8Bytes(Util.toByteArray(in)));
                }
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            fail(new AdError(AdError.AdErrorType.LOAD, AdError.AdErrorCode.FAILED_TO_REQUEST_ADS, "広告タグの読込に失敗しました。" + e));
            return;
        }
        // Checked again after the request, so a release during loading suppresses the result.
        if (released) return;
        AdLoadState state = new AdLoadState(vmap);
        for (AdLoaderListener listener : listeners) {
            listener.onSucceed(state);
        }
    }

    private void fail(AdError error) {
        if (released) return;
        AdLoadError loadError = new AdLoadError(error);
        for (AdLoaderListener listener : listeners) {
            listener.onFailure(loadError);
        }
    }

    /**
     * 読込結果。EMPTYはIMAの広告がないこと。
     */
    public static final class AdLoadState {
        /**
         * Holds no VMAP and an empty offset list.
         */
        public static final AdLoadState EMPTY = new AdLoadState(null);

        private final VMAP vmap;
        private final List<Float> offsets = new ArrayList<>();

        AdLoadState(VMAP vmap) {
            this.vmap = vmap;
            if (vmap != null) {
                for (AdBreak adBreak : vmap.getAdBreaks()) {
                    float offset = adBreak.timeOffset.getFloatOffset();
                    // Duplicates are dropped by Float equality: breaks at 0, 30 and 30 give [0.0,
                    // 30.0].
                    if (!offsets.contains(offset)) offsets.add(offset);
                }
                Collections.sort(offsets);
            }
        }

        /** ブレークの開始時点（秒、重複なし、昇順） */
        public List<Float> getOffsets() {
            return offsets;
        }

        public VMAP getVmap() {
            return vmap;
        }
    }

    public interface AdLoaderListener {
        void onSucceed(AdLoadState state);

        void onFailure(AdLoadError adLoadError);
    }
}
