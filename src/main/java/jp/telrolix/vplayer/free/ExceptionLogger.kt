/*
 * Logs uncaught coroutine exceptions under the owning activity's log tag; keyed by
 * CoroutineExceptionHandler, it fills that slot in any coroutine context it is added to.
 */
package jp.telrolix.vplayer.free

import jp.telrolix.vplayer.free.Control.Logger
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

/**
 * CoroutineExceptionHandler（コルーチン例外ロガー）
 *
 * `Logger.info()` を使用して例外メッセージをログに記録します。
 */
internal class ExceptionLogger(
    private val activity: ProgramDetailActivity
) : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {

    /**
     * Only the message is logged, so the stack trace is dropped and an exception with no message
     * logs as "throwable = null".
     */
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        // 例外メッセージをログに記録
        Logger.info(activity.logTag, "throwable = " + exception.message)
    }
}
