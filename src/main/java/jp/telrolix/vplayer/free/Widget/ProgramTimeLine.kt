package jp.telrolix.vplayer.free.Widget

/**
 * Every field except episodes may be null, so readers must handle missing values; episodes is
 * never null but may be empty.
 */
data class ProgramTimeLine(
    val id: String?, // 番組ID
    val title: String?, // 番組タイトル
    val title_kana: String?, // 番組タイトルふりがな
    val logo: String?, // 番組logo画像
    val thumbnail: String?, // 番組thumbnail画像
    val site: String?, // 番組公式サイトURL
    val keywords: String?, // 番組キーワード
    val onair_info: String?, // オンエア情報
    val overview: String?, // 番組概要
    val type: String?, // 最新放送回・アンテナα
    val genre: List<String>?, //　番組のジャンル
    val copyright: String?, // 権利情報
    val share_url: String?, // 共有用ページURL
    val tvchannel: String?, //放送局・アンテナα
    val episodes: List<EpisodeTimeLine> // エピソードタイムラインリスト
)
