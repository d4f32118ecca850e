/*
 * Wraps one EmptyType value that says which empty state applies.
 */
package jp.telrolix.vplayer.free.Model

class EmptyState (
    val type: EmptyType
)
