/*
 * Describes one companion ad slot: the ViewGroup to render into, a requested width and height, and
 * an optional click listener set after construction. The one-argument constructor fills both sizes
 * with FLUID_SIZE.
 */
package jp.melrovio.streaksplayer.player;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class CompanionAdSlotParams {
    public static final String TAG = "CompanionAdSlotParams";
    /**
     * Equal to Integer.MAX_VALUE; used for both width and height when the one-argument constructor
     * is given no size.
     */
    public static final int FLUID_SIZE = 0x7fffffff;

    private ViewGroup companionAdSlot;
    private int width;
    private int height;
    private Listener listener;

    public CompanionAdSlotParams(@NonNull ViewGroup companionAdSlot) {
        this(companionAdSlot, FLUID_SIZE, FLUID_SIZE);
    }

    /**
     * Sizes are stored as given, without checks.
     */
    public CompanionAdSlotParams(@NonNull ViewGroup companionAdSlot, int width, int height) {
        this.companionAdSlot = companionAdSlot;
        this.width = width;
        this.height = height;
    }


    @NonNull
    public ViewGroup getCompanionAdSlot() {
        return companionAdSlot;
    }

    public int getHeight() {
        return height;
    }

    @Nullable
    public Listener getListener() {
        return listener;
    }

    public int getWidth() {
        return width;
    }

    /**
     * Null by default, and getListener returns it unchanged, so readers must check for null.
     */
    public void setListener(@Nullable Listener listener) {
        this.listener = listener;
    }

    @Override
    public String toString() {
        // The listener is left out of this text.
        return "CompanionAdSlotParams{" + "companionAdSlot=" + companionAdSlot +
                ", width=" + width +
                ", height=" + height +
                '}';
    }

    public interface Listener
    {
        void onCompanionAdClick();
    }

}
