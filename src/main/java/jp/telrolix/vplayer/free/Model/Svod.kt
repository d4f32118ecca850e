/*
 * Data holder for an id, name, description, thumbnail and service URL.
 */
package jp.telrolix.vplayer.free.Model

data class Svod(
    val id: String,
    val name: String,
    val desc: String,
    val thumbnail: String,
    val serviceUrl: String)
