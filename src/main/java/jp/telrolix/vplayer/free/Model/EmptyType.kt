/*
 * Three constants with no fields or methods of their own.
 */
package jp.telrolix.vplayer.free.Model

enum class EmptyType { RANKING, RATING, LATEST }
