package jp.melrovio.streaksplayer.player;

/**
 * PALの同意設定。
 */
public class STRPalConsentSettings {
}
