/*
 * Chooses and caches one STRPlatform implementation for the process. getPlatform tests the fire_tv
 * system feature first, then whether the UI mode is television, and falls back to AndroidPlatform.
 * The first result is kept in a static field and returned on every later call, whatever Context is
 * passed.
 */
package jp.melrovio.streaksplayer.platform;

import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;

import javax.annotation.Nonnull;

/**
 * 生成クラス
 */
public final class STRPlatformFactory {

    /**
     * シングルトンインスタンス
     */
    private static STRPlatform strPlatform;


    /**
     * コンストラクタ
     */
    private STRPlatformFactory() {

    }

    /**
     * プラットフォームを構築し、取得する
     *
     * @param context コンテキスト
     * @return プラットフォーム
     */
    @Nonnull
    public static STRPlatform getPlatform(@Nonnull final Context context) {
        // Detection runs only while the cache is empty, so a device whose UI mode changes later
        // keeps the platform chosen on the first call.
        if (strPlatform == null) {
            if (hasFireTvFeature(context)) {
                strPlatform = new FireTVPlatform();
            } else if (isTVMode(context)) {
                strPlatform = new AndroidTVPlatform();
            } else {
                strPlatform = new AndroidPlatform();
            }
        }
        return strPlatform;
    }

    private static boolean hasFireTvFeature(@Nonnull final Context context) {
        PackageManager packageManager = context.getPackageManager();
        return packageManager.hasSystemFeature("amazon.hardware.fire_tv");
    }

    private static boolean isTVMode(@Nonnull final Context context) {
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        // getSystemService can return null; that case is treated as not being a TV.
        if (uiModeManager == null) {
            return false;
        }
        return uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }
}
