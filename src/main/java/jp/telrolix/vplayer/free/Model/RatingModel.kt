/*
 * Mutable record whose six String fields all start null, written and read through Java
 * serialization.
 */
package jp.telrolix.vplayer.free.Model

import java.io.Serializable

class RatingModel : Serializable {
    var reviewerName: String? = null
    var reviewText: String? = null
    var ratingScore: String? = null
    var reviewerId: String? = null
    var reviewDate: String? = null
    var reviewTitle: String? = null
}
