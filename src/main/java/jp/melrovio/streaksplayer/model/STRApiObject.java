package jp.melrovio.streaksplayer.model;

import java.io.Serializable;

/**
 * APIから取得したモデルの基本クラス。
 */
public abstract class STRApiObject implements Serializable {
}
