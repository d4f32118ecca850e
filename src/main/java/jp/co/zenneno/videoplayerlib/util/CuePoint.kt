package jp.co.zenneno.videoplayerlib.util

/**
 * キューポイントのデータを保持するクラス
 */

data class CuePoint(
    val position: Long?,
    val positionType: PositionType?,
    val type: String,
    val properties: Map<String, Any>) {

    /**
     * Only meaningful when position is null. Each secondary constructor sets exactly one of
     * position or positionType and leaves the other null.
     */
    enum class PositionType {
        /**
         * 最初を指定します。
         */
        BEFORE,
        /**
         * 位置を指定します。
         */
        POINT_IN_TIME,
        /**
         * 最後を指定します。
         */
        AFTER
    }

    /**
     * コンストラクタ
     *
     *
     * @param position   キューポイントの位置
     * @param type       イベントタイプ
     * @param properties イベントプロパティ
     */
    constructor(position: Long, type: String, properties: Map<String, Any>) :
            this(position, null, type, properties)

    /**
     * コンストラクタ
     *
     *
     * @param positionType キューポイントの位置（動画の最初・最後を指定）
     * @param type         イベントタイプ
     * @param properties   イベントプロパティ
     */
    constructor(positionType: PositionType, type: String, properties: Map<String, Any>) :
            this(null, positionType, type, properties)

}
