/*
 * Reports the capabilities assumed for a device that neither reports the fire_tv system feature
 * nor runs in television UI mode; STRPlatformFactory creates it through the package-private
 * constructor. The compressed format is never supported, only WIDE_VINE is supported and
 * recommended, and any other DrmType value throws IllegalArgumentException.
 */
package jp.melrovio.streaksplayer.platform;

import javax.annotation.Nonnull;

import jp.melrovio.streaksplayer.enums.DrmType;

/**
 * プラットフォーム別の対応強制・方針を示すクラス
 */
public class AndroidPlatform implements STRPlatform {

    AndroidPlatform() {}

    @Override
    public boolean isSupportedCompressFormat() {
        return false;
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
        return AndroidPlatform.class.getSimpleName();
    }
}
