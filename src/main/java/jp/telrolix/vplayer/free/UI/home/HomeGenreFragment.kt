package jp.telrolix.vplayer.free.UI.home

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

class HomeGenreFragment : BaseVpFragment() {

    /**
     * Keyed as CoroutineExceptionHandler, so it replaces any other handler in the same context.
     */
    class ExceptionHandler(private val fragment: HomeGenreFragment) : CoroutineExceptionHandler, AbstractCoroutineContextElement(CoroutineExceptionHandler) {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            // Any uncaught failure in the load coroutines is reported as a load error.
            fragment.onLoadError()
            val message = "throwable = ${exception.message}"
        }
    }
}
