/*
 * Serializable holder for one ad's id, title, position and timing values; the second constructor
 * sets only the id and title.
 */
package jp.co.zenneno.videoplayerlib.model

import java.io.Serializable
import java.util.Locale

class AdInfo : Serializable {

    var adId: String? = null

    var adTitle: String? = null

    var position: String? = null

    var startTime: Int = 0

    var endTime: Int = 0

    var duration: Int = 0

    var skipOffset: Int = 0

    constructor() {
    }

    constructor(adId: String?, adTitle: String?) {
        this.adId = adId
        this.adTitle = adTitle
    }

    /**
     * Prints only id, title and position, after the base object string; timing fields are left
     * out.
     */
    override fun toString(): String {
        return String.format(
            Locale.getDefault(),
            "[%s [id=%s, title=%s, position=%s]]",
            super.toString(), adId, adTitle, position
        )
    }

    companion object {
        const val serialVersionUID = 8522107699060068458L
    }
}
