/*
 * One long Robolectric test follows a streamer's deep link from SplashActivity through
 * MainActivity to EpisodeDetailActivity and its PIN dialog. It then checks a wrong PIN, the right
 * PIN, the name prompt and finally the chat box. The chat document's pin_code and the onboarding
 * flag are written before withCatalogue starts. Each activity is built from the intent its
 * predecessor queued on its shadow. idle advances the main looper by half a second after each
 * step, so Firestore reads and fragment transactions can finish.
 */
package jp.telrolix.vplayer.free.UI.streamerLogin

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.fragment.app.DialogFragment
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.firestore.FirebaseFirestore
import jp.telrolix.vplayer.free.Control.CommonKotlin
import jp.telrolix.vplayer.free.MainActivity
import jp.telrolix.vplayer.free.R
import jp.telrolix.vplayer.free.SampleCatalogue.rows
import jp.telrolix.vplayer.free.SampleCatalogue.waitUntil
import jp.telrolix.vplayer.free.SampleCatalogue.withCatalogue
import jp.telrolix.vplayer.free.SplashActivity
import jp.telrolix.vplayer.free.UI.EpisodeDetail.EpisodeDetailActivity
import jp.telrolix.vplayer.free.UI.chats.ChatFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** A streamer's link opens the live page with the PIN login; the PIN is compared with the chat document's pin_code. */
@RunWith(RobolectricTestRunner::class)
class StreamerLoginInputCodeDialogTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Listed in order, so the i-th character of a typed code lands in the i-th field.
     */
    private val pins = intArrayOf(R.id.edit_text_pin_code_1, R.id.edit_text_pin_code_2, R.id.edit_text_pin_code_3,
        R.id.edit_text_pin_code_4, R.id.edit_text_pin_code_5)

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))

    @Test
    fun aStreamerLinkOpensThePinLoginAndTheRightPinLetsTheStreamerPostInTheLiveChat() {
        // Seeded before any screen opens, so the dialog compares typed codes against this value.
        FirebaseFirestore.getInstance().document("livestream_chat/chat1").set(mapOf("pin_code" to "12345"))
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("welcome_complete", true).apply()
        withCatalogue {
            val link = Intent(Intent.ACTION_VIEW, Uri.parse("tx7player://open?episodeID=30000001&isLive=1&isStreamer=1"))
            val splash = Robolectric.buildActivity(SplashActivity::class.java, link).setup().get()
            assertTrue(waitUntil { shadowOf(splash).peekNextStartedActivity() != null })
            val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(splash).nextStartedActivity).setup().get()
            // MainActivity passes the live link on by starting EpisodeDetailActivity, and that
            // intent is taken from MainActivity's shadow.
            val controller = Robolectric.buildActivity(EpisodeDetailActivity::class.java, shadowOf(main).nextStartedActivity).setup()
            val page = controller.get()
            idle()
            // The cast fails the test if no fragment carries the tag or the fragment has another
            // type.
            val dialog = page.supportFragmentManager.findFragmentByTag(CommonKotlin.streamerLoginDialogTag) as StreamerLoginInputCodeDialog
            val view = dialog.requireView()
            // Each digit is set into its own field and nothing is submitted, so the comparison has
            // to start from the text changes of the fields.
            fun type(code: String) = code.forEachIndexed { i, c -> view.findViewById<EditText>(pins[i]).setText(c.toString()) }

            type("99999")
            idle()
            // A wrong code shows layout_invalid and leaves the child fragment manager without any
            // fragment under dialogTag.
            assertEquals(View.VISIBLE, view.findViewById<View>(R.id.layout_invalid).visibility)
            assertNull(dialog.childFragmentManager.findFragmentByTag(CommonKotlin.dialogTag()))

            type("12345")
            idle()
            // After the matching code, the name prompt is a child of the PIN dialog rather than of
            // the activity.
            val nameDialog = dialog.childFragmentManager.findFragmentByTag(CommonKotlin.dialogTag()) as DialogFragment
            nameDialog.requireView().findViewById<EditText>(R.id.edit_text_user_name).setText("配信者")
            nameDialog.requireView().findViewById<View>(R.id.img_ok).performClick()
            // Confirming the prompt stores the typed name under streamer_name in the default
            // preferences.
            assertEquals("配信者", PreferenceManager.getDefaultSharedPreferences(app).getString("streamer_name", null))

            // The live's chat, opened now, has the comment box.
            val chatButton = { rows(page.findViewById<RecyclerView>(R.id.rcv_episode)).firstNotNullOfOrNull { it.findViewById<View>(R.id.layout_chat) } }
            assertTrue(waitUntil { chatButton()?.visibility == View.VISIBLE })
            chatButton()!!.performClick()
            idle()
            // The chat button puts ChatFragment into the portrait chat container, where the
            // comment box should be visible for the logged-in streamer.
            val chat = page.supportFragmentManager.findFragmentById(R.id.fragment_chat_portrait) as ChatFragment
            assertEquals(View.VISIBLE, chat.requireView().findViewById<View>(R.id.layout_chat_box).visibility)
            controller.pause().stop().destroy()  // releases the player
        }
    }
}
