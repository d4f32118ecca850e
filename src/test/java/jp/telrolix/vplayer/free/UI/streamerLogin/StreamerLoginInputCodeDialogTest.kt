package jp.telrolix.vplayer.free.UI.streamerLogin

import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.preference.PreferenceManager
import com.google.firebase.firestore.FirebaseFirestore
import jp.telrolix.vplayer.free.Control.CommonKotlin
import jp.telrolix.vplayer.free.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The streamer PIN is compared with the chat document's pin_code. */
@RunWith(RobolectricTestRunner::class)
class StreamerLoginInputCodeDialogTest {
    private val pins = intArrayOf(R.id.edit_text_pin_code_1, R.id.edit_text_pin_code_2, R.id.edit_text_pin_code_3,
        R.id.edit_text_pin_code_4, R.id.edit_text_pin_code_5)

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))

    @Test
    fun aWrongPinIsRefusedAndTheRightOneLetsTheStreamerNameThemself() {
        FirebaseFirestore.getInstance().document("livestream_chat/live3").set(mapOf("pin_code" to "12345"))
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java)
            .also { it.get().setTheme(R.style.AppTheme) }.setup().get()
        val dialog = StreamerLoginInputCodeDialog.newInstance("live3", true)
        dialog.show(activity.supportFragmentManager, CommonKotlin.streamerLoginDialogTag)
        idle()
        val view = dialog.requireView()
        fun type(code: String) = code.forEachIndexed { i, c -> view.findViewById<EditText>(pins[i]).setText(c.toString()) }

        type("99999")
        idle()
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.layout_invalid).visibility)
        assertNull(dialog.childFragmentManager.findFragmentByTag(CommonKotlin.dialogTag()))

        type("12345")
        idle()
        val nameDialog = dialog.childFragmentManager.findFragmentByTag(CommonKotlin.dialogTag()) as DialogFragment
        nameDialog.requireView().findViewById<EditText>(R.id.edit_text_user_name).setText("配信者")
        nameDialog.requireView().findViewById<View>(R.id.img_ok).performClick()
        assertEquals("配信者", PreferenceManager.getDefaultSharedPreferences(activity).getString("streamer_name", null))
    }
}
