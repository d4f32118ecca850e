/*
 * Data holder wrapping a list of Guide under the property guides.
 */
package jp.telrolix.vplayer.free.response

data class DataWrapper(
    val guides: List<Guide>
)
