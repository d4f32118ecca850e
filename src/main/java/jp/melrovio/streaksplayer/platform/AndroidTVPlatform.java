/*
 * Answers the STRPlatform capability questions for a device in television UI mode, with answers
 * that vary by the Build.MODEL and Build.MANUFACTURER strings read at each call. The three private
 * matchers compare those strings exactly, case included, and both capability methods consult them.
 * WIDE_VINE stays supported and recommended on every device.
 */
package jp.melrovio.streaksplayer.platform;

import android.os.Build;

import javax.annotation.Nonnull;

import jp.melrovio.streaksplayer.enums.DrmType;

/**
 * プラットフォーム別の対応強制・方針を示すクラス
 */
public class AndroidTVPlatform implements STRPlatform {

    AndroidTVPlatform() {}

    /**
     * Exact, case-sensitive match against five model strings, so a model reported with different
     * spacing or case is not caught.
     */
    private static boolean isAirOrLifeStick() {
        return Build.MODEL.equals("AIrStick")
                || Build.MODEL.equals("AirStick")
                || Build.MODEL.equals("AirStick 4K")
                || Build.MODEL.equals("Life Stick")
                || Build.MODEL.equals("Life Stick 4K");
    }

    private static boolean isPopInAladdin() {
        return Build.MODEL.equals("popIn Aladdin");
    }

    private static boolean isSumitomo() {
        return Build.MANUFACTURER.equals("SumitomoElectricIndustries");
    }

    @Override
    public boolean isSupportedCompressFormat() {
        // Each listed model, or either matcher group, reports the compressed format as
        // unsupported; every other model falls through to true.
        if (Build.MODEL.equals("Nexus Player")) {
            return false;
        }
        if (Build.MODEL.equals("C02BB1")) {
            return false;
        }
        if (isAirOrLifeStick() || isPopInAladdin()) {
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
                // PLAY_READY is refused when any of the three matchers hits, for example a model
                // matching isPopInAladdin, and allowed otherwise.
                return !isAirOrLifeStick() && !isPopInAladdin() && !isSumitomo();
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
        return AndroidTVPlatform.class.getSimpleName();
    }
}
