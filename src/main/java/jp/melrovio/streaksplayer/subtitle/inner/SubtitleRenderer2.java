/*
 * Renders WebVTT subtitle cues over a video view. updateTime looks up the cues for a time, scaling
 * it by 1000 before the lookup, and updateCues passes them to one reused Runnable posted to the
 * base class handler. On the handler's thread that task centers the caption view inside the video
 * view's drawing rect, applies the top and bottom margins, and then gives the cues to the subtitle
 * view. onLayout and setSize change the caption view's layout params, and the task notices those
 * changes on its next run by comparing against its cached values.
 */
package jp.melrovio.streaksplayer.subtitle.inner;

import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.List;

import jp.melrovio.streaksplayer.ResourceIds;
import jp.melrovio.streaksplayer.subtitle.STRCaptionStyleCompat;
import jp.melrovio.streaksplayer.subtitle.STRWebvttSubtitle;

public class SubtitleRenderer2 extends SubtitleRenderer {
    /**
     * Created on the first updateCues call and reused afterwards; each post reads whatever cues
     * were set last, so several queued posts all show the latest cues.
     */
    private CueLayoutTask cueTask;

    public SubtitleRenderer2(final ViewGroup parent) {
        super(parent);

        // white text, transparent background and window, edge type 2, black edge color
        subtitleView.setStyle(new STRCaptionStyleCompat(Color.WHITE,
                Color.TRANSPARENT,
                Color.TRANSPARENT,
                2, Color.BLACK, Typeface.DEFAULT));

        // The same dimension resource pads the subtitle text equally on all four sides.
        int textPadding = parent.getContext().getResources()
                .getDimensionPixelOffset(ResourceIds.Dimensions.streaks_text_subtitle_offset);
        subtitleView.setPadding(textPadding, textPadding, textPadding, textPadding);
        // The initialized flag is set only after the style and padding above have been applied.
        initialized.set(true);
    }

    public void setSubtitle(STRWebvttSubtitle subtitle) {
        this.subtitle = subtitle;
    }

    public void setCaptionViewType(int viewType) {
        subtitleView.setViewType(viewType);
    }

    private class CueLayoutTask implements Runnable {
        private List cues;
        private long position;
        private Rect drawRect;
        /**
         * These cache the sizes and margins from the last re-centering and start at 0, so a first
         * run where every value is 0 skips the re-centering.
         */
        private int lastRectWidth, lastRectHeight, lastWidth, lastHeight, lastBottomMargin, lastTopMargin;

        CueLayoutTask() {
        }

        public void setCues(List cues) {
            this.cues = cues;
        }

        public void setPosition(long position) {
            this.position = position;
        }

        @Override
        public void run() {
            // If any view is missing, the run returns early and the cues are not delivered.
            if (SubtitleRenderer2.this.subtitleView == null
                    || SubtitleRenderer2.this.videoView == null
                    || SubtitleRenderer2.this.captionView == null)
                return;

            // A single Rect is allocated once and refilled on each run.
            if (drawRect == null) {
                drawRect = new Rect();
            }

            SubtitleRenderer2.this.videoView.getDrawingRect(drawRect);
            // The sizes come from the layout params, which onLayout and setSize write, and not
            // from measured sizes.
            int captionHeight = SubtitleRenderer2.this.captionView.getLayoutParams().height;
            int captionWidth = SubtitleRenderer2.this.captionView.getLayoutParams().width;
            int videoRectWidth = drawRect.right - drawRect.left;
            int videoRectHeight = drawRect.bottom - drawRect.top;
            int captionViewTopPos = topMargin;
            int captionViewBottomPos = bottomMargin;

            // Re-center the caption view only when its size, the video area or the margins changed
            if (lastHeight != captionHeight
                    || lastWidth != captionWidth
                    || lastRectWidth != videoRectWidth
                    || lastRectHeight != videoRectHeight
                    || lastBottomMargin != captionViewBottomPos
                    || lastTopMargin != captionViewTopPos) {
                lastHeight = captionHeight;
                lastWidth = captionWidth;
                lastRectWidth = videoRectWidth;
                lastRectHeight = videoRectHeight;
                lastBottomMargin = captionViewBottomPos;
                lastTopMargin = captionViewTopPos;

                // Example: with a 1920x1080 video rect and a 1280x720 caption view, leftMargin is
                // 320 and topMargin is 180 plus topMargin; a caption larger than the video gives
                // negative margins.
                int videoX = (videoRectWidth - captionWidth) / 2;
                int videoY = (videoRectHeight - captionHeight) / 2;
                // The cast requires RelativeLayout params on the caption view, or a
                // ClassCastException is thrown.
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) SubtitleRenderer2.this.captionView.getLayoutParams();
                layoutParams.leftMargin = videoX;
                layoutParams.topMargin = videoY + topMargin;
                layoutParams.bottomMargin = bottomMargin;
                // The params were changed in place, so requestLayout is needed for them to take
                // effect.
                SubtitleRenderer2.this.captionView.requestLayout();
            }

            // Cues are pushed on every run, even when the layout did not change.
            SubtitleRenderer2.this.subtitleView.setCues(cues);
        }
    }

    @Override
    void updateCues(List cues, long i) {
        // With no handler, the update is dropped.
        if (handler == null) return;
        if (cueTask == null) {
            cueTask = new CueLayoutTask();
        }
        cueTask.setCues(cues);
        cueTask.setPosition(i);

        handler.post(cueTask);
    }

    /**
     * Only when resizeOnLayout is set and the bounds changed does it copy sizeReferenceView's
     * current size into the caption params, without requesting a layout; the layoutChanged flag it
     * sets is cleared by updateTime.
     */
    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (resizeOnLayout && changed) {
            if (captionView != null && sizeReferenceView != null) {
                ViewGroup.LayoutParams lp = captionView.getLayoutParams();
                if (lp != null) {
                    lp.width = sizeReferenceView.getWidth();
                    lp.height = sizeReferenceView.getHeight();
                    layoutChanged = true;
                }
            }
        }
    }

    @Override
    public void setSize(int width, int height) {
        // This needs captionView to be non-null with RelativeLayout params; unlike run, it applies
        // the change through setLayoutParams.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) this.captionView.getLayoutParams();
        lp.height = height;
        lp.width = width;
        lp.topMargin = topMargin;
        lp.bottomMargin = bottomMargin;
        this.captionView.setLayoutParams(lp);
    }

    @Override
    void updateTime(long i){
        if (subtitle == null) return;
        // The time is multiplied by 1000 for the cue lookup, so 1500 becomes 1500000, while
        // currentTime keeps the unscaled value.
        updateCues(subtitle.getCues(i*1000), i);
        this.currentTime = i;
        layoutChanged = false;
    }


}
