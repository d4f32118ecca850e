package jp.melrovio.streaksplayer.platform;

import javax.annotation.Nonnull;

import jp.melrovio.streaksplayer.enums.DrmType;

/**
 * Per-device policy chosen once by STRPlatformFactory. The shown implementations read only Build
 * fields, so their answers do not change while the process runs.
 */
public interface STRPlatform {
    /**
     * 圧縮フォーマットのサポートの有無
     *
     * @return サポートの有無
     */
    boolean isSupportedCompressFormat();

    /**
     * DRMサポートの有無
     *
     * @param drmType DRMのタイプ
     * @return サポートの有無
     */
    boolean isSupportedDrm(@Nonnull final DrmType drmType);

    /**
     * 推奨DRM
     *
     * @return 推奨DRM
     */
    @Nonnull
    DrmType getRecommendedDrm();
}
