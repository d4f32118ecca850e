/*
 * Immutable, serializable record of one DRM entry: the DRM type, the license server URL and the
 * HDCP level. They are returned exactly as given to the constructor, with no validation, so any of
 * them may be null.
 */
package jp.melrovio.streaksplayer.model;

import java.io.Serializable;

import jp.melrovio.streaksplayer.enums.DrmType;

/**
 * ソースのDRM情報（key_systemsの1件）。
 */
public class KeySystems implements Serializable {
    private final DrmType drmType;
    private final String licenseUrl;
    private final String hdcpLevel;

    public KeySystems(DrmType drmType, String licenseUrl, String hdcpLevel) {
        this.drmType = drmType;
        this.licenseUrl = licenseUrl;
        this.hdcpLevel = hdcpLevel;
    }

    public DrmType getDrmType() {
        return drmType;
    }

    public String getLicenseUrl() {
        return licenseUrl;
    }

    public String getHdcpLevel() {
        return hdcpLevel;
    }
}
