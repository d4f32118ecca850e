/*
 * Fetches the tracks model through TracksRequest and turns it into thumbnails for the registered
 * TracksCallback listeners. On success, modelCallback collects the src of each track whose type is
 * thumbnails and hands the list to a lazily created STRThumbnailLoader; thumbnailListener then
 * passes each parsed thumbnail to every callback. Request failures, a null result and thumbnail
 * parse failures all reach the callbacks through notifyFailed, which posts to the base handler.
 * stop cancels and drops the loader, so the next success creates a fresh one.
 */
package jp.melrovio.streaksplayer.streaks_api;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.melrovio.streaksplayer.model.STRTracks;
import jp.melrovio.streaksplayer.streaks_api.callbacks.StreaksApiCallback;
import jp.melrovio.streaksplayer.streaks_api.request.ApiRequest;
import jp.melrovio.streaksplayer.streaks_api.request.TracksRequest;
import jp.melrovio.streaksplayer.thumbnail.STRThumbnail;
import jp.melrovio.streaksplayer.thumbnail.STRThumbnailLoader;

public class TracksModelRequester extends BaseModelRequester {
    private STRThumbnailLoader thumbnailLoader;
    private final ApiRequest.Callback modelCallback = new ApiRequest.Callback() {
        @Override
        public void onSuccess(Object result) {
            onTracksLoaded((STRTracks)result);
        }

        private void onTracksLoaded(STRTracks result) {
            // A null result is reported as a failure rather than as an empty thumbnail set.
            if (result == null) {
                notifyFailed(new IllegalStateException("取得結果が空です。"));
                return;
            }

            List<String> imageUrls = new ArrayList<>();
            for (STRTracks.STRTrack track : result.getTracks()) {
                // Null tracks are skipped. The URL list may end up empty and is still handed to
                // the loader.
                if (track == null) {
                    continue;
                }
                if ("thumbnails".equals(track.getType())) {
                    imageUrls.add(track.getSrc());
                }
            }

            // The loader is reused across repeated successes and is recreated only after stop has
            // cleared it.
            if (thumbnailLoader == null) {
                thumbnailLoader = new STRThumbnailLoader();
                thumbnailLoader.addListener(thumbnailListener);
            }
            thumbnailLoader.execute(imageUrls.toArray(new String[]{}));
        }

        @Override
        public void onFail(Exception error) {
            notifyFailed(error);
        }
    };

    private final STRThumbnailLoader.STRThumbnailListener thumbnailListener = new STRThumbnailLoader.STRThumbnailListener() {
        @Override
        public void onParseFinished(STRThumbnail thumbnail) {
            // Thumbnail updates are called directly here, not posted through handler as failures
            // are.
            for(StreaksApiCallback.TracksCallback callback : (CopyOnWriteArrayList<StreaksApiCallback.TracksCallback>) callbacks) {
                callback.onThumbnailUpdated(thumbnail);
            }
        }

        @Override
        public void onParseFailed(Exception exception, String cacheKey) {
            notifyFailed(exception);
        }
    };

    @Override
    ApiRequest.Callback getModelCallback() {
        return modelCallback;
    }

    @Override
    public void stop() {
        super.stop();
        if (thumbnailLoader != null) {
            // The listener is removed as well as the load cancelled, so results from the old
            // loader are no longer passed on to callbacks.
            thumbnailLoader.cancel();
            thumbnailLoader.removeListener(thumbnailListener);
            thumbnailLoader = null;
        }
    }

    private void notifyFailed(final Exception e) {
        for(final StreaksApiCallback.TracksCallback callback : (CopyOnWriteArrayList<StreaksApiCallback.TracksCallback>) callbacks) {
            // Each callback gets its own post, so failures are delivered on the handler's looper
            // after this method returns.
            handler.post(() -> notifyCallbackFailed(callback, e));
        }
    }

    private static void notifyCallbackFailed(
            StreaksApiCallback.TracksCallback callback,
            Exception exception) {
        callback.onGetModelFailed(exception);
    }

    @Override
    TracksRequest createRequestHandler() {
        return new TracksRequest(handler.getLooper());

    }
}
