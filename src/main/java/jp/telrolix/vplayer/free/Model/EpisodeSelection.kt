/*
 * Holds a nullable key, an episode list starting empty, and a selected index starting at -1.
 */
package jp.telrolix.vplayer.free.Model

class EpisodeSelection {
  var key: String? = null;
  var selectedIndex = -1;
  var episodes: List<ContentRow> = ArrayList();
}
