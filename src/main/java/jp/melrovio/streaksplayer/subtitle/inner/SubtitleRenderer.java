/*
 * Builds a subtitle overlay on top of a parent ViewGroup and leaves the timing and sizing to
 * subclasses. The constructor wraps an STRSubtitleView in a FrameLayout, adds that frame to the
 * parent, and registers a layout listener that forwards each parent layout pass to the abstract
 * onLayout. onProgress passes a position on to updateTime only while the initialized flag is true.
 * release reverses the construction and drops anything queued on the main-thread handler.
 */
package jp.melrovio.streaksplayer.subtitle.inner;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.melrovio.streaksplayer.subtitle.STRSubtitleView;
import jp.melrovio.streaksplayer.subtitle.STRWebvttSubtitle;

/**
 * 動画ビュー（parent）の上に字幕の枠（captionView）とSTRSubtitleViewを置き、再生位置の字幕を出す。
 * parentはRelativeLayoutであること。
 */
public abstract class SubtitleRenderer {
    /**
     * Main-looper handler shared with subclasses; release calls removeCallbacksAndMessages(null),
     * which drops every pending post and message.
     */
    protected final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Gate that onProgress reads and release clears; until it is true, playback positions are
     * discarded.
     */
    protected final AtomicBoolean initialized = new AtomicBoolean(false);
    protected final ViewGroup videoView;
    /**
     * Set to the same view as videoView.
     */
    protected final View sizeReferenceView;
    protected FrameLayout captionView;
    protected STRSubtitleView subtitleView;
    protected STRWebvttSubtitle subtitle;
    protected int topMargin;
    protected int bottomMargin;
    protected boolean resizeOnLayout = true;
    protected boolean layoutChanged;
    protected long currentTime;

    /**
     * changed is true when any edge moved; for example, right going from 1080 to 1920 gives true,
     * while a pass with identical bounds still calls onLayout with false.
     */
    private final View.OnLayoutChangeListener layoutListener = (v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
            onLayout(left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom, left, top, right, bottom);

    protected SubtitleRenderer(ViewGroup parent) {
        videoView = parent;
        sizeReferenceView = parent;
        captionView = new FrameLayout(parent.getContext());
        subtitleView = new STRSubtitleView(parent.getContext());
        captionView.addView(subtitleView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Takes the parent's size at this moment; before the parent's first layout pass both
        // values are 0.
        parent.addView(captionView, new RelativeLayout.LayoutParams(parent.getWidth(), parent.getHeight()));
        // The listener is a field so release can unregister the same instance.
        parent.addOnLayoutChangeListener(layoutListener);
    }

    /**
     * 動画ビューに合わせて字幕の枠の大きさを変えるか。
     */
    public void setAutoFit(boolean autoFit) {
        resizeOnLayout = autoFit;
    }

    /**
     * 再生位置（ミリ秒）の字幕を出す。表示の準備ができるまでは何もしない。
     */
    public void onProgress(long positionMs) {
        if (!initialized.get()) return;
        updateTime(positionMs);
    }

    public void release() {
        // The flag is cleared first so that a later onProgress no longer reaches updateTime.
        initialized.set(false);
        handler.removeCallbacksAndMessages(null);
        videoView.removeOnLayoutChangeListener(layoutListener);
        videoView.removeView(captionView);
    }

    abstract void updateCues(List cues, long i);

    abstract void updateTime(long i);

    public abstract void onLayout(boolean changed, int left, int top, int right, int bottom);

    public abstract void setSize(int width, int height);
}
