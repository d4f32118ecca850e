/*
 * Carries one optional Postcode, which is null when the reply lacks it.
 */
package jp.telrolix.vplayer.free.response

import jp.telrolix.vplayer.free.Model.Postcode

data class PostcodeResponse(
    val postcode: Postcode?
)
