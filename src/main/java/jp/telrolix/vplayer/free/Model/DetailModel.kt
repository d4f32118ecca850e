/*
 * Mutable holder with no behaviour of its own: every field starts as null except isVerified and
 * isEnabled, which start false, and shortTitle and memo.
 */
package jp.telrolix.vplayer.free.Model

class DetailModel {
    var id: String? = null
    var count: Int? = null
    var name: String? = null
    var cityName: String? = null
    var address: String? = null
    var phone: String? = null
    var url: String? = null
    var email: String? = null
    var imageUrl: String? = null
    var mobile: String? = null
    var website: String? = null
    var fax: String? = null
    var isVerified: Boolean = false
    var notes: String? = null
    var description: String? = null
    var summary: String? = null
    var detail: String? = null
    /**
     * Unlike most fields here, shortTitle and memo are non-nullable, so readers need no null
     * check.
     */
    var shortTitle: String = ""
    var isEnabled: Boolean = false
    var memo: String = ""
    var episodeId: String? = null
    var m3u8Url: String? = null
    var genres: String? = null
}
