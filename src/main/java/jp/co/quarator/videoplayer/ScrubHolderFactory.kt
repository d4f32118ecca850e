package jp.co.quarator.videoplayer

import android.content.Context
import jp.melrovio.streaksplayer.thumbnail.STRThumbnail

/** [ScrubHolder] インスタンスを生成するファクトリ。常に Glide ベースの [ScrubHolder] を返す。 */
object ScrubHolderFactory {
    /**
     * [context] を使って [ScrubHolder] を生成する。
     */
    fun create(context: Context, thumbnail: STRThumbnail): ScrubHolder {
        // The holder starts with no frames until updateCues is called.
        return DefaultScrubHolder(context)
    }
}
