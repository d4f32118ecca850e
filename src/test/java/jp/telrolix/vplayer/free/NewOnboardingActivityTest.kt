/*
 * Runs the first-run onboarding end to end under Robolectric. A push intent starts SplashActivity,
 * and the activity it records is rebuilt as NewOnboardingActivity. Genres are then tapped and
 * submitted, and the questionnaire fragment that replaces the genre layout is handed to each test.
 * One test cancels the questionnaire, skips the interest list and follows the recorded intent into
 * MainActivity's top page. The other answers with an unknown postcode, then a known one, and reads
 * the stored response. Both run inside withCatalogue with sync off, so the server is up but no
 * catalogue sync runs first.
 */
package jp.telrolix.vplayer.free

import android.content.Intent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import jp.telrolix.vplayer.free.SampleCatalogue.rows
import jp.telrolix.vplayer.free.SampleCatalogue.texts
import jp.telrolix.vplayer.free.SampleCatalogue.waitUntil
import jp.telrolix.vplayer.free.SampleCatalogue.withCatalogue
import jp.telrolix.vplayer.free.UI.Onboarding.NewOnboardingActivity
import jp.telrolix.vplayer.free.UI.home.HomeGenreTabAdapter
import jp.telrolix.vplayer.free.UI.Questionaire.QuestionnaireFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** The onboarding: genres, the questionnaire, the interest step, then the main shell. */
@RunWith(RobolectricTestRunner::class)
class NewOnboardingActivityTest {

    /** Starts the app for the first time from a push for p1, picks [genres] in the onboarding and goes on to the questionnaire. */
    private fun questionnaire(vararg genres: String): QuestionnaireFragment {
        // The intent carries a push message id and programID p1; the skip test later checks that
        // p1 reaches MainActivity.
        val push = Intent(RuntimeEnvironment.getApplication(), SplashActivity::class.java).putExtra("google.message_id", "0:1").putExtra("programID", "p1")
        val splash = Robolectric.buildActivity(SplashActivity::class.java, push).setup().get()
        // The splash may start its successor only after posted work runs, so the looper is driven
        // until one is recorded; peek leaves that intent queued for nextStartedActivity on the
        // next line.
        assertTrue(waitUntil { shadowOf(splash).peekNextStartedActivity() != null })
        // The onboarding is built from the very intent the splash started, so whatever extras it
        // carries reach the activity as they would on a device.
        val activity = Robolectric.buildActivity(NewOnboardingActivity::class.java, shadowOf(splash).nextStartedActivity).setup().get()
        val views = listOf(R.id.tv_genre_1, R.id.tv_genre_2, R.id.tv_genre_3, R.id.tv_genre_4, R.id.tv_genre_5).map { activity.findViewById<TextView>(it) }
        // first throws NoSuchElementException when a requested genre matches none of the five
        // labels, so callers must pass the label text exactly.
        genres.forEach { genre -> views.first { it.text == genre }.performClick() }
        activity.findViewById<View>(R.id.btn_submit).performClick()
        // The questionnaire takes the genre step's place.
        assertTrue(waitUntil { activity.findViewById<View>(R.id.onboarding_genre_layout).visibility == View.GONE })
        // The cast throws ClassCastException if the container holds any other fragment, so
        // reaching a wrong step fails here rather than later.
        return activity.supportFragmentManager.findFragmentById(R.id.new_onboarding_fragment) as QuestionnaireFragment
    }

    @Test
    fun skippingTheInterestStepCompletesTheOnboardingAndOpensTheMainShellWhoseTopPageListsThePickedGenres() = withCatalogue(sync = false) {
        val questionnaire = questionnaire("ドラマ", "バラエティ")
        val activity = questionnaire.requireActivity()
        questionnaire.requireView().findViewById<View>(R.id.btn_cancel).performClick()
        ShadowLooper.idleMainLooper()

        // The interest step: its footer's skip button ends the onboarding
        val list = activity.findViewById<RecyclerView>(R.id.recyclerViewCategories)
        // The list binds no view holders until it is measured and laid out; without the tall
        // layout, findViewHolderForAdapterPosition returns null for the footer and the !! throws.
        list.measure(0, 0)
        list.layout(0, 0, 1080, 10000)
        list.findViewHolderForAdapterPosition(list.adapter!!.itemCount - 1)!!.itemView.findViewById<View>(R.id.btn_cancel).performClick()

        // A missing flag reads as false, so this passes only if the skip actually wrote
        // welcome_complete.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("welcome_complete", false))
        // nextStartedActivity removes the recorded intent, which must name MainActivity and
        // forward the push's programID, while the onboarding finishes itself.
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component?.className)
        assertEquals("p1", next.getStringExtra("programID"))
        assertTrue(activity.isFinishing)

        // The home's top page (not a genre tab) lists the programmes of the picked genres.
        val pager = Robolectric.buildActivity(MainActivity::class.java, next).setup().get().findViewById<ViewPager>(R.id.viewpager_main)
        // A lambda re-reads the page on each poll because the fragment and its view may not exist
        // yet; a null anywhere just makes the poll try again.
        val top = { (pager.adapter as HomeGenreTabAdapter).getFragment(0)?.view?.findViewById<RecyclerView>(R.id.rcv_sections) }
        // rows lays a list out before reading its children; the inner rows call is there only to
        // lay out the section's horizontal tiles so that texts can read their titles, and its
        // result is dropped.
        assertTrue(waitUntil { top()?.let { list -> rows(list).any { row ->
            row.findViewById<RecyclerView>(R.id.multiple_episode_recycler_view)?.let { rows(it) }   // the section's tiles
            "サンプルドラマ" in texts(row)
        } } == true })
    }

    /** Types [code] with the keyboard's Done, then answers. */
    private fun answer(page: View, code: String) {
        // The text is set and then IME_ACTION_DONE is fired, running the same editor-action path
        // as the keyboard's Done key before the answer button is pressed.
        page.findViewById<EditText>(R.id.edt_postcode).apply { setText(code) }.onEditorAction(EditorInfo.IME_ACTION_DONE)
        page.findViewById<View>(R.id.btn_answer).performClick()   // looked up on the local server
    }

    @Test
    fun anUnknownPostcodeShowsTheErrorAndACorrectedOneGoesOn() = withCatalogue(sync = false) {
        // One test posts two postcodes on the same page, first one the server does not know and
        // then one it does.
        val questionnaire = questionnaire("ドラマ")
        val activity = questionnaire.requireActivity()
        val page = questionnaire.requireView()
        page.findViewById<View>(R.id.layout_questionaire_female).performClick()
        page.findViewById<View>(R.id.btn_done).performClick()   // the pickers' defaults: January 1990
        answer(page, "9999999")
        val hint = page.findViewById<View>(R.id.layout_postcode_hint)
        // The hint must show and the progress bar be gone, meaning the lookup ended in an error
        // rather than still loading.
        assertTrue(waitUntil { hint.visibility == View.VISIBLE })
        assertEquals(View.GONE, page.findViewById<View>(R.id.progressBar).visibility)

        answer(page, "5300001")
        // The container no longer holding a QuestionnaireFragment is the sign that the valid
        // answer was accepted.
        assertTrue(waitUntil { activity.supportFragmentManager.findFragmentById(R.id.new_onboarding_fragment) !is QuestionnaireFragment })
        val stored = PreferenceManager.getDefaultSharedPreferences(activity).getString("questionaire_response", "")!!
        // The response is stored as JSON text, so the raw substring match requires pref_code to be
        // the quoted string 27, not a number; on failure the whole stored text is printed.
        assertTrue(stored, stored.contains("\"pref_code\":\"27\""))
    }
}
