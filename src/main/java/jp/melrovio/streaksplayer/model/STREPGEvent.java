package jp.melrovio.streaksplayer.model;

/**
 * 番組表の番組1件。
 */
public class STREPGEvent extends STRApiObject {
}
