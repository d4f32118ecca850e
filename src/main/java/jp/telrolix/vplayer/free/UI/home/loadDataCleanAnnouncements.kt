/*
 * Runs the fragment's cleanup, dropping read marks of unlisted announcements.
 */
package jp.telrolix.vplayer.free.UI.home

fun loadDataCleanAnnouncements(fragment: HomeGenreFragment) {
    with(fragment) {
        cleanAnnouncements()
    }
}
