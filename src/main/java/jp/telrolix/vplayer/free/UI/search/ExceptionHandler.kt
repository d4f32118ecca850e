/*
 * Acts as a coroutine exception handler that logs a failed coroutine's message under the
 * fragment's log tag.
 */
package jp.telrolix.vplayer.free.UI.search

import jp.telrolix.vplayer.free.Control.Logger
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

class ExceptionHandler(private val fragment: SearchFragment)
    : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, throwable: Throwable) {
        // The throwable is only logged, never rethrown, and a null message is logged as "throwable
        // = null".
        Logger.info(fragment.getLogTag(), "throwable = " + throwable.message)
    }
}
