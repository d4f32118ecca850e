package jp.telrolix.vplayer.free.Helper.BitmapUtil;

/**
 * interface for bitmap handle
 */
public interface BitmapCallback {

    /**
     * on bitmap load complete
     */
    void onComplete();
}
