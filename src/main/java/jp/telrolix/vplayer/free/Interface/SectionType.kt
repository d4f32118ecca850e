/*
 * Section kinds that EpisodeListener.onEpisodeSectionChanged reports an episode moving into.
 */
package jp.telrolix.vplayer.free.Interface

enum class SectionType {
    VIEW_ALL,
    WATCHING,
    RANKING,
    WATCH_LATER,
    FAVORITE,
    RATING,
    LATEST
}
