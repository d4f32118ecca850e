/*
 * A FrameLayout subclass that adds no behaviour of its own; its two constructors allow building it
 * in code or inflating it from XML.
 */
package jp.melrovio.streaksplayer.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * 映像と字幕を重ねるレイアウト。
 */
public class StreaksAspectRatioFrameLayout extends FrameLayout {
    public StreaksAspectRatioFrameLayout(Context context) {
        super(context);
    }

    /**
     * Used when the view is inflated from XML with attributes.
     */
    public StreaksAspectRatioFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
