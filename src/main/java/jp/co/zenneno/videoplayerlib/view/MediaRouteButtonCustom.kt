/*
 * A MediaRouteButton that wraps its context in AppCompat and MediaRouter themes before the
 * superclass receives it, and memoizes findViewById lookups in a per-instance map until cleared.
 */
package jp.co.zenneno.videoplayerlib.view

import android.content.Context
import android.util.AttributeSet
import android.view.ContextThemeWrapper
import android.view.View
import jp.co.zenneno.videoplayerlib.R2
import androidx.mediarouter.app.MediaRouteButton

/**
 * The themed context must exist before any instance does, so the wrapper is built by a companion
 * function.
 */
class MediaRouteButtonCustom @JvmOverloads constructor(
    context: Context,
    attrs: android.util.AttributeSet? = null,
    defStyleAttr: Int = R2.attr.mediaRouteButtonStyle
): MediaRouteButton(createThemedContext(context), attrs, defStyleAttr) {

    companion object {
        // Layers the AppCompat theme and then the MediaRouter theme over the given context
        private fun createThemedContext(context: Context) : Context {
            val updateContext = ContextThemeWrapper(context, R2.style.Theme_AppCompat)
            return ContextThemeWrapper(updateContext,
                R2.style.Theme_MediaRouter
            )
        }
    }

    /**
     * Maps each view id to its found view, kept until clearViewCache.
     */
    private val viewCache = mutableMapOf<Int, View>()

    fun clearViewCache() = viewCache.clear()

    /**
     * Only non-null lookups are stored, so a missing id is searched again on every call.
     */
    fun findCachedViewById(id: Int) =
        viewCache[id] ?: findViewById<View>(id)?.also {
            viewCache[id] = it
        }

}
