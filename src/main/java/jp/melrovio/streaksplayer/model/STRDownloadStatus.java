package jp.melrovio.streaksplayer.model;

import java.io.Serializable;

/**
 * ダウンロードの状態。STRMediaDataにシリアライズして保存される。
 */
public class STRDownloadStatus implements Serializable {
}
