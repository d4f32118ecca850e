/*
 * Base for subtitle controllers that owns the video view, an optional parse listener, a loader and
 * a renderer. Subclasses build the loader and renderer, while onProgress and release operate on
 * whatever is set. The nested Builder carries shared settings for subclass builders.
 */
package jp.melrovio.streaksplayer.subtitle;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import jp.melrovio.streaksplayer.subtitle.inner.SubtitleRenderer;

/**
 * 字幕ファイルの読み込みと、その表示（SubtitleRenderer）をまとめる。
 * 再生位置はonProgressで渡す（ProgressHelper.ProgressHelperListenerと同じ形）。
 */
public abstract class StreaksSubtitleController {
    protected final ViewGroup mVideoView;
    @Nullable
    protected OnSubtitleParseListener mListener;
    protected STRSubtitleLoader mSubtitleLoader;
    protected SubtitleRenderer mSubtitle;
    protected boolean mUseAutoFit = true;

    protected StreaksSubtitleController(@NonNull ViewGroup videoView, @Nullable OnSubtitleParseListener listener) {
        mVideoView = videoView;
        mListener = listener;
    }

    /**
     * 再生位置（ミリ秒）の字幕を表示する。
     */
    public void onProgress(long positionMs) {
        // Progress reported before a renderer exists is ignored.
        if (mSubtitle != null) mSubtitle.onProgress(positionMs);
    }

    /**
     * 読み込みを止め、表示を外す。
     */
    public void release() {
        // The loader is cancelled before the renderer is released, and both are set to null, so
        // calling release twice does nothing the second time.
        if (mSubtitleLoader != null) {
            mSubtitleLoader.cancel();
            mSubtitleLoader = null;
        }
        if (mSubtitle != null) {
            mSubtitle.release();
            mSubtitle = null;
        }
    }

    /**
     * Self-typed builder, so setters inherited by a subclass builder return that subclass and
     * calls can chain.
     */
    public abstract static class Builder<T extends Builder<T>> {
        protected final ViewGroup videoView;
        protected OnSubtitleParseListener listener;

        protected Builder(ViewGroup videoView) {
            this.videoView = videoView;
        }

        @SuppressWarnings("unchecked")
        public T listener(OnSubtitleParseListener listener) {
            this.listener = listener;
            // The unchecked cast holds when T is the concrete builder class itself.
            return (T) this;
        }

        public abstract StreaksSubtitleController build();
    }
}
