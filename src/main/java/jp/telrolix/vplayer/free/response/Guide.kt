/*
 * Holds one Content object under the property named content.
 */
package jp.telrolix.vplayer.free.response

data class Guide(val content: Content)
