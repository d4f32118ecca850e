/*
 * Starts SearchFragment.loadKanaResults as a coroutine in the receiver scope and returns its Job
 * so the caller can cancel or join it.
 */
package jp.telrolix.vplayer.free.UI.search

import java.util.ArrayList
import jp.telrolix.vplayer.free.Model.MediaRecord
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

fun CoroutineScope.startKanaJob(
    results: Ref.ObjectRef<ArrayList<MediaRecord>>,
    fragment: SearchFragment,
    keyword: String,
): Job {
    return launch { fragment.loadKanaResults(results, keyword) }
}
