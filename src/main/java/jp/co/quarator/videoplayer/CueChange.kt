package jp.co.quarator.videoplayer

/** cue 増加差分の表現（[STRThumbnail.diff] の戻り値）。 */
internal sealed class CueChange {
    /** 変化なし、または比較不能。 */
    object Unchanged : CueChange()

    /** 差分同期では整合が取れない（リセットが必要）。 */
    object Reset : CueChange()

    /** cue の追加。[index] は追加された先頭 cue の index。 */
    data class Added(val index: Int) : CueChange()
}
