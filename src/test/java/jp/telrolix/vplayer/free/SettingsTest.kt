/*
 * Drives the Settings screen of MainActivity as a user would, opening it with the toolbar's left
 * button and clicking rows found by their visible text. Tests check the stored preferences for
 * continuous play and favourite genres, and that genre changes reach the home's recommended
 * section. Others check that BrowserActivity loads the FAQ and the guide. The questionnaire tests
 * walk its child fragments step by step and check the stored birth date, gender and prefecture, or
 * the postcode error. Each test runs inside withCatalogue, some on an edited data copy in a
 * TemporaryFolder, and the questionnaire helper clears a static flag first.
 */
package jp.telrolix.vplayer.free

import android.content.Intent
import android.webkit.WebView
import androidx.preference.PreferenceManager
import jp.telrolix.vplayer.free.SampleCatalogue.rows
import jp.telrolix.vplayer.free.SampleCatalogue.sampleDataWith
import jp.telrolix.vplayer.free.SampleCatalogue.texts
import jp.telrolix.vplayer.free.SampleCatalogue.waitUntil
import jp.telrolix.vplayer.free.SampleCatalogue.withCatalogue
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import jp.telrolix.vplayer.free.UI.home.HomeGenreTabAdapter
import android.widget.EditText
import com.google.gson.JsonParser
import jp.telrolix.vplayer.free.Control.CommonKotlin
import jp.telrolix.vplayer.free.Control.PreferenceStore
import jp.telrolix.vplayer.free.UI.Questionaire.BirthDateQuestionnaireFragment
import jp.telrolix.vplayer.free.UI.Questionaire.GenderQuestionnaireFragment
import jp.telrolix.vplayer.free.UI.Questionaire.IntroQuestionnaireFragment
import jp.telrolix.vplayer.free.UI.Questionaire.NewQuestionnaireFragment
import jp.telrolix.vplayer.free.UI.Questionaire.PostalCodeQuestionnaireFragment
import jp.telrolix.vplayer.free.UI.Questionaire.ThanksQuestionnaireFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** Settings: continuous play, favourite genres, the CMS help pages of the in-app browser, and the questionnaire. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule
    val tmp = TemporaryFolder()

    private val app = RuntimeEnvironment.getApplication()
    /**
     * prefs wraps the default preferences of the shared test application, so it reads whatever the
     * activities write.
     */
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)

    /**
     * btn_left lives in the action bar's custom view; the same button opens Settings and, while
     * they are shown, closes them.
     */
    private fun toolbarButton(activity: MainActivity): View = activity.supportActionBar!!.customView.findViewById(R.id.btn_left)

    /** Opens Settings in the main shell with the toolbar's settings button, as a user does. */
    private fun settings(activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java)).setup().get()): SettingsFragmentMain {
        toolbarButton(activity).performClick()
        assertTrue(waitUntil { activity.getTopFragment() is SettingsFragmentMain })
        return activity.getTopFragment() as SettingsFragmentMain
    }

    @Test
    fun theToolbarButtonClosesTheSettingsAndThenOpensThemAgain() = withCatalogue<Unit>(sync = false) {
        val activity = settings().activity as MainActivity
        toolbarButton(activity).performClick()   // now the settings' close button
        assertTrue(waitUntil { activity.getTopFragment() !is SettingsFragmentMain })
        settings(activity)
    }

    @Test
    fun turningContinuousPlayOffStoresIt() = withCatalogue {
        val settings = settings()
        rows(settings.listView).first { "連続再生" in texts(it) }.performClick()
        // The default true means a missing key fails the check as well, so the click must have
        // written false.
        assertFalse(prefs.getBoolean("on_off_continuous", true))
    }

    @Test
    fun aFavouriteGenreChosenInSettingsIsStored() = withCatalogue {
        // The controller is kept so that the activity can be recreated later in this test.
        val shell = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java)).setup()
        val settings = settings(shell.get())
        rows(settings.listView).first { "好きなジャンル" in texts(it) }.performClick()
        val activity = settings.activity as MainActivity
        assertTrue(waitUntil { activity.getTopFragment() is SettingFavoriteGenreFragment })
        val list = activity.getTopFragment()!!.requireView().findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.rc_favorite)
        rows(list).first { "ドラマ" in texts(it) }.performClick()
        val stored = PreferenceStore.getGenreMap(app)
        // The stored map's text is the failure message if no value equals ドラマ.
        assertTrue(stored.toString(), stored.containsValue("ドラマ"))
        // Turning the device brings the genre picker back.
        shell.recreate()
        assertTrue(waitUntil { shell.get().getTopFragment() is SettingFavoriteGenreFragment })
    }

    /** Toggles [genres] in the settings' genre picker, then goes back to the home with the toolbar button. */
    private fun pickGenres(activity: MainActivity, vararg genres: String) {
        // Each call opens Settings anew, so every genre named toggles against whatever was stored
        // before.
        rows(settings(activity).listView).first { "好きなジャンル" in texts(it) }.performClick()
        assertTrue(waitUntil { activity.getTopFragment() is SettingFavoriteGenreFragment })
        val list = activity.getTopFragment()!!.requireView().findViewById<RecyclerView>(R.id.rc_favorite)
        genres.forEach { genre -> rows(list).first { genre in texts(it) }.performClick() }
        repeat(2) { toolbarButton(activity).performClick() }   // back to the settings, then closes them
    }

    /** The texts of the おすすめ section of the home's top page. */
    private fun recommended(activity: MainActivity): List<String> {
        val pager = activity.findViewById<ViewPager>(R.id.viewpager_main)
        // Returns an empty list whenever the top page, its list or the おすすめ row is not there yet,
        // so callers can simply poll.
        val sections = (pager.adapter as HomeGenreTabAdapter).getFragment(0)?.view?.findViewById<RecyclerView>(R.id.rcv_sections) ?: return emptyList()
        val row = rows(sections).firstOrNull { "おすすめ" in texts(it) } ?: return emptyList()
        // This rows call only lays out the section's horizontal tiles, so texts can read their
        // titles; its result is dropped.
        row.findViewById<RecyclerView>(R.id.multiple_episode_recycler_view)?.let { rows(it) }
        return texts(row)
    }

    @Test
    fun genresChangedInSettingsReachTheHomesTopPage() = withCatalogue(data = sampleDataWith(tmp.newFolder(), "json/editor_choice.json") {
        it.replace("\"新着\"", "\"新着\"}, {\"program_id\": \"p3\"")   // the news programme recommended too
    }) {
        val activity = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java)).setup().get()
        pickGenres(activity, "ドラマ", "バラエティ")
        // The first pick turns ドラマ and バラエティ on, so サンプルドラマ must be recommended and サンプルニュース not.
        assertTrue(waitUntil { recommended(activity).let { "サンプルドラマ" in it && "サンプルニュース" !in it } })
        pickGenres(activity, "ドラマ", "バラエティ", "報道・ドキュメンタリー")   // two off, one on
        // The second pick turns the first two genres off again, so the recommendations must flip.
        assertTrue(waitUntil { recommended(activity).let { "サンプルニュース" in it && "サンプルドラマ" !in it } })
    }

    @Test
    fun theFaqPageShowsTheCmsFaq() = withCatalogue(sync = false) {
        val intent = Intent(app, BrowserActivity::class.java).putExtra("CONTENT_TYPE", "faq").putExtra("ARG_TITLE", "FAQ")
        val browser = Robolectric.buildActivity(BrowserActivity::class.java, intent).setup().get()
        val web = browser.findViewById<WebView>(R.id.webView)
        // Robolectric's WebView shadow records the data passed to loadDataWithBaseURL, and the
        // wait ends once that HTML contains the expected FAQ phrase.
        assertTrue(waitUntil { shadowOf(web).lastLoadDataWithBaseURL?.data?.contains("動画が再生できません") == true })
    }

    @Test
    fun theGuidePageShowsTheCmsGuide() = withCatalogue(sync = false) {
        val intent = Intent(app, BrowserActivity::class.java).putExtra("CONTENT_TYPE", "use_guide").putExtra("ARG_TITLE", "ガイド")
        val browser = Robolectric.buildActivity(BrowserActivity::class.java, intent).setup().get()
        val list = browser.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.rcv_guide)
        // The guide is shown as list rows rather than HTML, so the wait looks for a row with the
        // given text.
        assertTrue(waitUntil { rows(list).any { "番組を見る" in texts(it) } })
    }

    /** The questionnaire shown by MainActivity, answered up to the postcode [code] (female, the wheels' defaults: January 1990). */
    private fun questionnaire(code: String): NewQuestionnaireFragment {
        CommonKotlin.isQuestionnaireShowing = false   // a static flag: each test starts with none shown
        val activity = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java)).setup().get()
        // The lookup below expects a fragment tagged questionnaire; idling first lets its
        // transaction commit.
        activity.showQuestionnaireIfNeeded()
        ShadowLooper.idleMainLooper()
        val questionnaire = activity.supportFragmentManager.findFragmentByTag("questionnaire") as NewQuestionnaireFragment
        // Each tap first waits for the expected step, so a step that never shows up fails with its
        // class name as the message.
        tap(questionnaire, IntroQuestionnaireFragment::class.java, R.id.txt_move_on)
        tap(questionnaire, BirthDateQuestionnaireFragment::class.java, R.id.ok_btn)
        tap(questionnaire, GenderQuestionnaireFragment::class.java, R.id.layout_questionaire_female)
        tap(questionnaire, GenderQuestionnaireFragment::class.java, R.id.ok_btn)
        (tap(questionnaire, PostalCodeQuestionnaireFragment::class.java, R.id.edt_postcode) as EditText).setText(code)
        tap(questionnaire, PostalCodeQuestionnaireFragment::class.java, R.id.ok_btn)   // looked up on the local server
        return questionnaire
    }

    /** Waits for the questionnaire's step [step] and taps its view [id]. */
    private fun tap(questionnaire: NewQuestionnaireFragment, step: Class<*>, id: Int): View {
        // step is read again on every poll because each answer replaces the child fragment, and
        // the view must also exist, since requireView throws otherwise.
        assertTrue(step.simpleName, waitUntil { step.isInstance(step(questionnaire)) && step(questionnaire)!!.view != null })
        val view = step(questionnaire)!!.requireView().findViewById<View>(id)
        view.performClick()
        // Idling after the click runs the posted work, so the next step can be attached before the
        // following tap.
        ShadowLooper.idleMainLooper()
        return view
    }

    /**
     * The current step is whichever fragment occupies questionnair_fragment in the questionnaire's
     * child manager.
     */
    private fun step(questionnaire: NewQuestionnaireFragment) = questionnaire.childFragmentManager.findFragmentById(R.id.questionnair_fragment)

    /**
     * Parses the stored response on each call; with nothing stored the parse fails, so callers
     * wait for the preference first.
     */
    private fun answer() = JsonParser.parseString(prefs.getString("questionaire_response", null)).asJsonObject

    @Test
    fun theQuestionnaireStoresBirthAndGender() = withCatalogue(sync = false) {
        questionnaire("1000001")
        assertTrue(waitUntil { prefs.getBoolean("register_birth_gender", false) })
        // The test expects the untouched wheels to give 19900101 under address and the female
        // choice to give 2 under sortOrder.
        assertEquals("19900101", answer()["address"].asString)
        assertEquals(2, answer()["sortOrder"].asInt)
    }

    @Test
    fun aSamplePostcodeGivesItsPrefecture() = withCatalogue(sync = false) {
        questionnaire("530-0001")   // as typed: the page puts in the hyphen
        // The wait is for any stored response, since the lookup on the server finishes in the
        // background.
        assertTrue(waitUntil { prefs.getString("questionaire_response", null) != null })
        assertEquals("27", answer()["pref_code"].asString)
    }

    @Test
    fun anUnknownPostcodeShowsTheError() = withCatalogue(sync = false) {
        val questionnaire = questionnaire("9999999")
        val page = step(questionnaire)!!.requireView()
        assertTrue(waitUntil { page.findViewById<View>(R.id.tv_hint).visibility == View.VISIBLE })
        // On error the progress bar is hidden again, the questionnaire stays on the postcode step
        // and nothing is stored.
        assertEquals(View.GONE, page.findViewById<View>(R.id.progressbar).visibility)
        assertTrue(step(questionnaire) is PostalCodeQuestionnaireFragment)
        assertEquals(null, prefs.getString("questionaire_response", null))
    }

    @Test
    fun theThanksPageClosesTheQuestionnaire() = withCatalogue(sync = false) {
        val questionnaire = questionnaire("1000001")
        val activity = questionnaire.requireActivity()
        // A valid postcode leads to the thanks step, whose close button must remove the tagged
        // fragment and clear the static flag.
        tap(questionnaire, ThanksQuestionnaireFragment::class.java, R.id.tv_close)
        assertTrue(waitUntil { activity.supportFragmentManager.findFragmentByTag("questionnaire") == null })
        assertFalse(CommonKotlin.isQuestionnaireShowing)
    }
}
