/*
 * Places the popup layout once it has been measured. The listener removes itself first, so it acts
 * on one layout pass only; it sets the layout's y from the title view's height, passes that offset
 * to the activity, flags the controller for update and logs the popup view with the program and
 * episode ids.
 */
package jp.telrolix.vplayer.free.UI.EpisodeDetail

import android.view.View
import android.view.ViewTreeObserver
import androidx.constraintlayout.widget.ConstraintLayout
import jp.telrolix.vplayer.free.Control.AnalyticsEvents
import jp.telrolix.vplayer.free.Control.AppConfigHelper

internal class VerticalPopupLayoutListener(
    private val layout: ConstraintLayout,
    private val view: View,
    private val activity: EpisodeDetailActivity
) : ViewTreeObserver.OnGlobalLayoutListener {

    override fun onGlobalLayout() {
        layout.viewTreeObserver.removeOnGlobalLayoutListener(this)
        val titleHeight = view.height
        val extraSpace = AppConfigHelper.dpToPx(activity, 32f)
        val fullHeight = activity.rootLayout?.height ?: 0
        // For example, a 100 px title, a 1000 px root and 32 dp at 64 px give y = -836, moving the
        // layout up; a missing root counts as height 0.
        val newY = titleHeight - fullHeight + extraSpace
        layout.y = newY.toFloat()
        activity.onProgressChanged(300, newY)
        activity.isControllerNeedsUpdate = true
        activity.setPlaybackPositionMs(System.currentTimeMillis())
        val logParams = hashMapOf<String, Any>(
            "program-title" to (activity.programTitle ?: ""),
            "program-id" to (activity.programId ?: ""),
            "episode-id" to (activity.episodeId ?: ""),
            "episode-title" to (activity.videoId ?: ""),
            "player_type" to "STREAKS",
            "location" to "episode_detail"
        )
        AnalyticsEvents.logDynamicEvent(activity, "view_vertical_full_screen_popup", logParams)
    }
}
