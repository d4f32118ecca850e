/*
 * Holds a related list of untyped elements that callers must cast themselves.
 */
package jp.telrolix.vplayer.free.Model

data class MostViewProgramData(val relatedList: List<Any>)
