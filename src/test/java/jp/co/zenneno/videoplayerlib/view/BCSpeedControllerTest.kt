/*
 * Checks BCSpeedController, the speed picker view, in its FULLSCREEN layout. A click on the off
 * button of the 1.3 speed should make its on button visible, hide the portrait layout, set the
 * hint text and call the listener once. Closing should write the speed to the default
 * SharedPreferences under speed_value, where a new controller reads it back.
 */
package jp.co.zenneno.videoplayerlib.view

import android.preference.PreferenceManager
import android.view.View
import android.widget.TextView
import jp.co.zenneno.videoplayerlib.R
import jp.co.zenneno.videoplayerlib.model.VideoControllerType
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The speed picker of the player overlay: a tapped speed is shown, reported and saved on close. */
@RunWith(RobolectricTestRunner::class)
class BCSpeedControllerTest {

    @Test
    fun tappedSpeedIsShownReportedAndSavedOnClose() {
        val context = RuntimeEnvironment.getApplication()
        val controller = BCSpeedController(context, null)
        var selected = 0
        controller.setControllerListener(object : BCSpeedController.SpeedControllerListener() {
            override fun onSpeedSelected(view: View?) { selected++ }
        })
        // This is set before the click, so the _land buttons are the live ones and the _port
        // layout is expected to be GONE.
        controller.controllerType = VideoControllerType.FULLSCREEN

        controller.findViewById<View>(R.id.bc_speed13_button_off_land).performClick()

        assertEquals(1.3f, controller.speed)
        assertEquals(1, selected)
        assertEquals(View.VISIBLE, controller.findViewById<View>(R.id.bc_speed13_button_on_land).visibility)
        assertEquals(View.GONE, controller.findViewById<View>(R.id.bc_speed_layout_port).visibility)
        assertEquals("1.3倍速", controller.findViewById<TextView>(R.id.bc_hint_text_view).text.toString())

        controller.findViewById<View>(R.id.bc_close_button_layout).performClick()
        // 0f is only the fallback for a missing key, so reading 1.3 here shows the close click
        // wrote it.
        assertEquals(1.3f, PreferenceManager.getDefaultSharedPreferences(context).getFloat("speed_value", 0f))
        // The next player's picker starts on the saved speed.
        assertEquals(1.3f, BCSpeedController(context, null).speed)
    }
}
