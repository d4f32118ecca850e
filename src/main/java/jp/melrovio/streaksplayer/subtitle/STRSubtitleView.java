/*
 * FrameLayout that holds one ExoPlayer SubtitleView and forwards text size, cues, style and view
 * type to it.
 */
package jp.melrovio.streaksplayer.subtitle;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.ui.SubtitleView;

import java.util.List;

/**
 * 字幕を表示するビュー。
 */
public class STRSubtitleView extends FrameLayout {
    private final SubtitleView subtitleView;

    public STRSubtitleView(Context context) {
        this(context, null);
    }

    public STRSubtitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        subtitleView = new SubtitleView(context);
        // Fills the frame in both directions, so the subtitle area follows this view's size.
        addView(subtitleView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Text size as a fraction of the view's height, for example 0.05 for one twentieth.
     */
    public void setFractionalTextSize(float fractionOfHeight) {
        subtitleView.setFractionalTextSize(fractionOfHeight);
    }

    public void setCues(List<Cue> cues) {
        subtitleView.setCues(cues);
    }

    public void setStyle(STRCaptionStyleCompat style) {
        // Passes the wrapped library style object on.
        subtitleView.setStyle(style.style);
    }

    public void setViewType(int viewType) {
        subtitleView.setViewType(viewType);
    }
}
