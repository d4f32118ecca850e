package jp.melrovio.streaksplayer.model;

/**
 * 番組表（EPG）。
 */
public class STREPG extends STRApiObject {
}
