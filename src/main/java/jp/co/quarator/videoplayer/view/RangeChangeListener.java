package jp.co.quarator.videoplayer.view;

/**
 * Notified with the start and end of a changed range.
 */
public interface RangeChangeListener {
    /**
     * Both bounds come in one call, start first, then end.
     */
    void onRangeChanged(int startValue, int endValue);
}
