/*
 * Builds the onboarding genre-selection screen. onCreateView binds three row layouts and the title
 * and description views. onActivityCreated then fills those rows with GenreItemView entries read
 * from a genre cursor, or with a fixed list when the cursor has no rows. Every entry shares one
 * NoticeCallback, which hands the selected GenreItem to the hosting NewOnboardingActivity to
 * toggle it and refresh its next button. onResume logs the tutorial-view analytics event at most
 * once, on the first resume, and only while the fragment is visible.
 */
package jp.telrolix.vplayer.free.UI.Onboarding

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment

import jp.telrolix.vplayer.free.Control.AnalyticsEvents
import jp.telrolix.vplayer.free.Control.CommonKotlin
import jp.telrolix.vplayer.free.Interface.NoticeCallback
import jp.telrolix.vplayer.free.Model.GenreItem
import jp.telrolix.vplayer.free.R
import jp.telrolix.vplayer.free.UI.DialogUtils
import jp.telrolix.vplayer.free.UI.View.GenreItemView

class GenreFragment : Fragment() {
    private var genresLayoutOne: LinearLayout? = null
    private var genresLayoutTwo: LinearLayout? = null
    private var genresLayoutThree: LinearLayout? = null
    private var titleView: AppCompatTextView? = null
    private var descriptionView: AppCompatTextView? = null
    /**
     * Cleared after the first onResume whether or not anything was logged, so a first resume while
     * hidden suppresses the automatic event for this instance.
     */
    private var isFirstResume: Boolean = true

    /**
     * One instance is shared by every genre view. A null context skips both calls, but any host
     * other than NewOnboardingActivity would make the cast throw.
     */
    private val listener: NoticeCallback = object : NoticeCallback {
        override fun onNoticeSelected(item: GenreItem?) {
            val act = context as NewOnboardingActivity?
            act?.let { it.toggleGenre(item) }

            (context as NewOnboardingActivity?)?.let { it.refreshNextButton() }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootview = inflater.inflate(R.layout.onboarding_genre, container, false)
        rootview?.let { root ->
            genresLayoutOne = root.findViewById<View>(R.id.layout_genres_one) as LinearLayout
            genresLayoutTwo = root.findViewById<View>(R.id.layout_genres_two) as LinearLayout
            genresLayoutThree = root.findViewById<View>(R.id.layout_genres_three) as LinearLayout
            titleView = root.findViewById<View>(R.id.tv_title) as AppCompatTextView
            descriptionView = root.findViewById<View>(R.id.tv_description) as AppCompatTextView
        }
        return rootview
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        DialogUtils.showProposeIfNeeded(requireContext())

        // The rows must already be bound by onCreateView, because addGenresFromDatabase adds into
        // them. The host's next button is refreshed once the genre views exist.
        addGenresFromDatabase()
        (context as NewOnboardingActivity?)?.let { it.refreshNextButton() }
    }

    override fun setMenuVisibility(menuVisible: Boolean) {
        super.setMenuVisibility(menuVisible)
    }

    /**
     * Reads column 0 of each cursor row as the genre name. The counter is 1-based, so the 5th row
     * gets position 5 and lands in row three. Any exception, including one from getGenreCursor, is
     * printed and leaves whatever views were already added.
     */
    private fun addGenresFromDatabase() {
        context?.let { con ->
            try {
                val c = CommonKotlin.getGenreCursor(con)
                var ct = 0
                while (c.moveToNext()) {
                    val name = c.getString(0)
                    val item = GenreItemView(con, name, listener)
                    ct += 1
                    item.setPosition(ct)

                    // First two genres fill row one, the third goes to row two, the rest to row three
                    when {
                        ct < 3 -> genresLayoutOne?.addView(item)
                        ct == 3 -> genresLayoutTwo?.addView(item)
                        else -> genresLayoutThree?.addView(item)
                    }
                }

                // Fall back to built-in genres when none are stored
                if (c.count == 0) {
                    addDefaultGenres()
                }
                c.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Uses the same two, one, two row split as the cursor path, but these views never get
     * setPosition.
     */
    private fun addDefaultGenres() {
        context?.let { con ->
            genresLayoutOne?.addView(GenreItemView(con, "ドラマ", listener))
            genresLayoutOne?.addView(GenreItemView(con, "バラエティ", listener))

            genresLayoutTwo?.addView(GenreItemView(con, "報道・ドキュメンタリー", listener))

            genresLayoutThree?.addView(GenreItemView(con, "アニメ", listener))
            genresLayoutThree?.addView(GenreItemView(con, "スポーツ", listener))
        }
    }

    override fun onResume() {
        super.onResume()
        // All three checks must hold at the first resume; later resumes never log from here.
        if (userVisibleHint && isFirstResume && isVisible) {
            logTutorialView()
        }
        isFirstResume = false
    }

    override fun onStop() {
        super.onStop()
    }

    /**
     * Sends view_tutorial with location walkthrough.genre_selection and screen_type onboarding,
     * passing the current context as is.
     */
    fun logTutorialView() {
        val params = hashMapOf<String, Any>("screen_type" to "onboarding")
        AnalyticsEvents.logEventWithLocation(
            context,
            "view_tutorial",
            "walkthrough.genre_selection",
            params,
            true
        )
    }
}
