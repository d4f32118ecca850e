/*
 * Capability answers for devices that report the fire_tv system feature checked by
 * STRPlatformFactory. Compressed-format support is refused for two exact Build.MODEL values and
 * granted otherwise. PLAY_READY is never supported, WIDE_VINE always is and is the one
 * recommended, and an unknown DrmType throws IllegalArgumentException.
 */
package jp.melrovio.streaksplayer.platform;

import android.os.Build;

import javax.annotation.Nonnull;

import jp.melrovio.streaksplayer.enums.DrmType;

/**
 * プラットフォーム別の対応強制・方針を示すクラス
 */
public class FireTVPlatform implements STRPlatform {

    FireTVPlatform() {}

    @Override
    public boolean isSupportedCompressFormat() {
        if (Build.MODEL.equals("AFTB")) {
            return false;
        }
        if (Build.MODEL.equals("AFTM")) {
            return false;
        }
        return true;
    }

    @Override
    public boolean isSupportedDrm(@Nonnull final DrmType drmType) {
        switch (drmType) {
            case WIDE_VINE:
                return true;
            case PLAY_READY:
                return false;
            default:
                throw new IllegalArgumentException("Unknown DrmType : " + drmType);
        }
    }

    @Nonnull
    @Override
    public DrmType getRecommendedDrm() {
        return DrmType.WIDE_VINE;
    }

    @Nonnull
    @Override
    public String toString() {
        return FireTVPlatform.class.getSimpleName();
    }
}
