/*
 * Each constant stores a key system identifier string, set once and returned by getDrmTypeName.
 */
package jp.melrovio.streaksplayer.enums;

/**
 * DRMの種類。名前は再生APIのkey_systemsのキー。
 */
public enum DrmType {
    WIDE_VINE("com.widevine.alpha"),
    PLAY_READY("com.microsoft.playready");

    private final String drmTypeName;

    DrmType(String drmTypeName) {
        this.drmTypeName = drmTypeName;
    }

    public String getDrmTypeName() {
        return drmTypeName;
    }
}
