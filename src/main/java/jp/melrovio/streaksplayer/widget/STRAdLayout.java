/*
 * Hosts the player's ad views: the constructor inflates a layout into this frame and keeps its
 * overlay child, which is returned as the ad view group. The overlay forwards a copy of each touch
 * it dispatches to an optional callback on a later message-queue turn. Touch delivery itself is
 * unchanged, and no overlay infos are registered.
 */
package jp.melrovio.streaksplayer.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.exoplayer2.ui.StreaksAdViewProvider;
import com.google.common.collect.ImmutableList;

import java.util.List;

import jp.melrovio.streaksplayer.R;

public class STRAdLayout extends FrameLayout implements StreaksAdViewProvider {

    /**
     * Receives a copy of each touch event the overlay dispatches; the copy is recycled right after
     * this returns, so an implementation must not keep it.
     */
    public interface Callback {
        void onAdViewTouchEvent(MotionEvent event);
    }

    public static class AdOverlayFrameLayout extends FrameLayout {

        public static final String TAG = "AdOverlayFrameLayout";
        @Nullable
        private Callback callback = null;

        public AdOverlayFrameLayout(@NonNull Context context) {
            this(context, null);
        }

        public AdOverlayFrameLayout(@NonNull Context context,
                                    @Nullable AttributeSet attrs) {
            this(context, attrs, 0);
        }

        public AdOverlayFrameLayout(@NonNull Context context,
                                    @Nullable AttributeSet attrs,
                                    int defStyleAttr) {
            super(context, attrs, defStyleAttr);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {
            // The framework may reuse the original event once dispatch returns, so a copy is taken
            // that stays valid until the posted task runs.
            final MotionEvent copy = MotionEvent.obtain(ev);
            // The callback is read when the task runs, not now, so clearing it before then drops
            // the pending event; the copy is recycled either way.
            post(() -> {
                if (callback != null) {
                    callback.onAdViewTouchEvent(copy);
                }
                copy.recycle();
            });
            // Dispatch continues as normal, so the ad views still receive and may consume the
            // touch.
            return super.dispatchTouchEvent(ev);
        }

        public void setCallback(@Nullable Callback callback) {
            this.callback = callback;
        }
    }

    @NonNull
    private final AdOverlayFrameLayout adOverlayFrameLayout;

    public STRAdLayout(@NonNull Context context) {
        this(context, null);
    }

    public STRAdLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public STRAdLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.str_ad_layout, this);
        // Requires the inflated layout to contain a child with this id of the overlay type; it is
        // the only view exposed to the ad code.
        adOverlayFrameLayout = findViewById(R.id.ad_overlay);
    }

    /**
     * No ad overlay views are registered; always returns an empty list.
     */
    @NonNull
    @Override
    public List<Object> getAdOverlayInfos() {
        return ImmutableList.of();
    }

    @NonNull
    @Override
    public ViewGroup getAdViewGroup() {
        return adOverlayFrameLayout;
    }

    public void setCallback(@Nullable Callback callback) {
        adOverlayFrameLayout.setCallback(callback);
    }
}
