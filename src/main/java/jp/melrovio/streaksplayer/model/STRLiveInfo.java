package jp.melrovio.streaksplayer.model;

/**
 * ライブ配信の情報。
 */
public class STRLiveInfo extends STRApiObject {
}
