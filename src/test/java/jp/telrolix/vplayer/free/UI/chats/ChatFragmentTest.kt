/*
 * Tests of the live chat against FirebaseFirestore. Each test seeds its room document, drives the
 * app code, then reads the results back through the same instance. Firestore callbacks run on the
 * main looper, so idle advances that looper by half a second after each step. forgetDatabase
 * clears the CatalogDbHelper singleton by reflection after every test, so the next test opens a
 * fresh database.
 */
package jp.telrolix.vplayer.free.UI.chats

import android.os.Looper
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import jp.telrolix.vplayer.free.CatalogDbHelper
import jp.telrolix.vplayer.free.Control.CommonKotlin
import jp.telrolix.vplayer.free.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Live chat on the Firestore stand-in: posting and reactions. */
@RunWith(RobolectricTestRunner::class)
class ChatFragmentTest {
    private val db = FirebaseFirestore.getInstance()

    /**
     * Runs every main-looper task that falls due within the next 500 ms of Robolectric's virtual
     * clock.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))

    @After
    fun forgetDatabase() {
        // Writes null into the private static field instance by reflection, which discards the
        // cached helper. For a static field the target object passed to set is ignored, so null is
        // used.
        CatalogDbHelper::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    @Test
    fun anAdminCommentIsStoredInTheRoomAndListed() {
        // The room starts with total_chats at 0, so the check below can see a single post raise it
        // to exactly 1.
        db.document("livestream_chat/live1").set(mapOf("total_chats" to 0))
        CommonKotlin.rankingIds = "live1"
        // The AppCompat theme has to be applied before setup runs onCreate, because views that
        // need its attributes are inflated after that point.
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java)
            .also { it.get().setTheme(R.style.AppTheme) }.setup().get()
        val fragment = ChatFragment.newInstance("live1", true, true, "", "", "", "", "")
        // commitNow runs the transaction synchronously, so requireView works right after this
        // line.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        idle()

        val view = fragment.requireView()
        view.findViewById<EditText>(R.id.edt_post_comment).setText("こんにちは")
        view.findViewById<android.view.View>(R.id.btn_post_comment).performClick()
        idle()

        var stored: List<DocumentSnapshot> = emptyList()
        // The listener's callback only fires when the looper is idled. stored therefore stays
        // empty until the idle below, and single() then asserts that exactly one chat document
        // exists.
        db.collection("livestream_chat/live1/chats").addSnapshotListener { s, _ -> stored = s!!.documents }
        idle()
        assertEquals("こんにちは", stored.single().get("message"))
        assertEquals(1L, db.document("livestream_chat/live1").get().result.getLong("total_chats"))
        assertEquals(1, view.findViewById<RecyclerView>(R.id.rv_chat).adapter!!.itemCount)
    }

    @Test
    fun aReactionRaisesTheCommentAndTheRoomTotals() {
        db.document("livestream_chat/live2").set(mapOf("total_reactions" to 0))
        db.document("livestream_chat/live2/chats/c1").set(mapOf("reaction_2" to 0))
        // One reaction of type reactionId2 on comment c1 should raise three counters by one each.
        // total_reactions_2 on the room goes from absent to 1, total_reactions on the room goes
        // from 0 to 1, and reaction_2 on c1 goes from 0 to 1.
        ChatManager().apply { isLivestream = true }
            .toggleReaction(RuntimeEnvironment.getApplication(), "live2", "c1", "", CommonKotlin.reactionId2(), null)
        idle()

        val room = db.document("livestream_chat/live2").get().result
        assertEquals(1L, room.getLong("total_reactions_2"))
        assertEquals(1L, room.getLong("total_reactions"))
        assertEquals(1L, db.document("livestream_chat/live2/chats/c1").get().result.getLong("reaction_2"))
    }
}
