package jp.telrolix.vplayer.free.Widget

// レスポンスのデータクラス
data class ProgramListResponse(
    val programs: List<ProgramTimeLine>
)
