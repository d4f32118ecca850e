/*
 * Replaces the contents of episodeList with the view model's editor choices.
 */
package jp.telrolix.vplayer.free.UI.search

internal suspend fun SearchFragment.loadEditorChoices() {
    episodeList.clear()
    episodeList.addAll(viewModel.getEditorChoices(-1))
}
