/*
 * Launches the editor-choices load in the given scope and returns that job.
 */
package jp.telrolix.vplayer.free.UI.search

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal fun SearchFragment.initDataJob(scope: CoroutineScope): Job = scope.launch {
    loadEditorChoices()
}
