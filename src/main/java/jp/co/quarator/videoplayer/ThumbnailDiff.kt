package jp.co.quarator.videoplayer

import jp.melrovio.streaksplayer.model.STRThumbnailCue
import jp.melrovio.streaksplayer.thumbnail.STRThumbnail

/**
 * 自身と [updated] の cue を比較し、[updated] に cue が追加されたかどうかを判定する。
 *
 * 判定ロジック:
 * - `updated == null` または `updated.eventTimeCount <= 0` → [CueChange.Unchanged]（比較不能）
 * - `this.eventTimeCount <= 0` → [CueChange.Reset]
 * - eventTime 配列の先頭が異なる → [CueChange.Reset]
 * - `updated` の cue 数の方が多い → 自身の末尾 cue に対応する cue の次の index を [CueChange.Added] で返す。
 *   対応する cue が見つからない、または次の cue が無い場合は [CueChange.Reset]
 * - それ以外 → [CueChange.Unchanged]
 */
internal fun STRThumbnail.diff(updated: STRThumbnail?): CueChange {
    // 比較対象のthumbnailがnullか、eventTimeCountが0の場合は比較不能のためスキップ
    if (updated == null || updated.eventTimeCount <= 0) return CueChange.Unchanged
    // 自身のeventTimeCountが0の場合はリセット
    if (this.eventTimeCount <= 0) return CueChange.Reset
    // eventTimeの配列先頭が異なる場合はリセット
    if (this.getEventTime(0) != updated.getEventTime(0)) return CueChange.Reset
    val currentCues: List<STRThumbnailCue> = this.allCues
    val updatedCues: List<STRThumbnailCue> = updated.allCues
    // cueが増えていない場合はスキップ
    if (currentCues.size >= updatedCues.size) return CueChange.Unchanged
    // 自身の末尾cueの開始時刻以前で最後のcueを比較対象から探す
    val lastStartTime: Long = currentCues[currentCues.size - 1].startTime
    // This finds the last updated cue starting no later than the current last cue. For example, if
    // the current cues start at 0, 60, 120 and the updated ones at 0, 60, 120, 180, they align at
    // index 2, giving Added(3).
    val aligned: STRThumbnailCue? = updatedCues.reversed().firstOrNull {
        it.startTime <= lastStartTime
    }
    // No match gives -1 here, and a match on the final cue leaves no next cue. Both yield Reset.
    val index: Int = updatedCues.indexOf(aligned)
    // 一致がある場合は、一致したcueの次の要素のindexを返す
    return if (index >= 0 && index < updatedCues.size - 1) {
        val addedCue: STRThumbnailCue = updatedCues[index + 1]
        CueChange.Added(index + 1)
    } else {
        CueChange.Reset
    }
}
