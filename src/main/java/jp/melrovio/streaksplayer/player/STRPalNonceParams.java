package jp.melrovio.streaksplayer.player;

/**
 * PAL nonceの作成パラメータ。
 */
public class STRPalNonceParams {
}
