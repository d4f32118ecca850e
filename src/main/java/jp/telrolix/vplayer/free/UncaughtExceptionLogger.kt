/*
 * Singleton coroutine exception handler that logs the message of uncaught coroutine exceptions.
 */
package jp.telrolix.vplayer.free

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import jp.telrolix.vplayer.free.Control.Logger

/**
 * Using the CoroutineExceptionHandler key lets coroutines find this handler in their context.
 */
object UncaughtExceptionLogger : AbstractCoroutineContextElement(CoroutineExceptionHandler),
    CoroutineExceptionHandler {

    override fun handleException(context: CoroutineContext, exception: Throwable) {
        // Only the message is logged (a null message prints "null"), under a fixed tag.
        Logger.info("UpdateCatalogTask", "throwable = ${exception.message}")
    }

}
