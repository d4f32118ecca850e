/*
 * Lets touches pass through to views beneath or behind it while reporting the start of each touch
 * to an optional callback.
 */
package jp.melrovio.streaksplayer.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class STRThroughTouchEventView extends FrameLayout {
    public interface Callback {
        void onClickArea();
    }

    private Callback callback;

    private boolean isTouching;

    public STRThroughTouchEventView(@NonNull Context context) {
        super(context);
    }

    public STRThroughTouchEventView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public STRThroughTouchEventView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // getAction() is not masked, so multi-pointer actions fall into default along with move
        // and cancel and are ignored.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                isTouching = true;
                break;
            case MotionEvent.ACTION_UP:
                break;
            default:
                return false;
        }
        // The callback fires on ACTION_DOWN itself, not on release, because the flag set above is
        // cleared at once.
        if (isTouching) {
            isTouching = false;
            if (callback != null) {
                callback.onClickArea();
            }
        }
        // Returning false never consumes the event; because ACTION_DOWN is declined, later events
        // of that gesture are normally not delivered here.
        return false;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }
}
