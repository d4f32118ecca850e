/*
 * Runs the first-launch genre picker. It loads genres from a cursor, or falls back to five
 * built-in ones, binds the first five to text views, and plays a muted clip for the most recently
 * chosen genre. Each tap toggles a view, stores or removes the genre id through PreferenceStore,
 * and updates a count that drives the submit button. Submit logs the chosen genres and swaps a
 * questionnaire fragment into the container. When the questionnaire closes, an onboarding fragment
 * replaces it; its completion callback marks onboarding done and starts MainActivity with the
 * first deep-link extra the intent carried. loadGenres must run before setupViews, because
 * bindGenreView indexes into genres.
 */
package jp.telrolix.vplayer.free.UI.Onboarding

import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.VideoView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import androidx.viewpager.widget.ViewPager
import com.google.gson.Gson
import jp.telrolix.vplayer.free.BaseActivity
import jp.telrolix.vplayer.free.BuildConfig
import jp.telrolix.vplayer.free.Control.AnalyticsEvents
import jp.telrolix.vplayer.free.Control.AppConfigHelper
import jp.telrolix.vplayer.free.Control.CommonKotlin
import jp.telrolix.vplayer.free.Control.PreferenceStore
import jp.telrolix.vplayer.free.Interface.DialogCallback
import jp.telrolix.vplayer.free.MainActivity
import jp.telrolix.vplayer.free.Model.GenreItem
import jp.telrolix.vplayer.free.R
import jp.telrolix.vplayer.free.UI.Questionaire.QuestionnaireFragment

class NewOnboardingActivity : BaseActivity() {

    /**
     * GenreItem objects in tap order, added and removed by toggleGenreSelection; they are sorted
     * by index only when saveFavoriteGenres logs them.
     */
    private val selectedGenres = mutableListOf<GenreItem?>()

    /**
     * Orders by index using compareValues, which puts a null item or a null index before any
     * number.
     */
    class GenreComparator : Comparator<GenreItem?> {
        override fun compare(o1: GenreItem?, o2: GenreItem?): Int {
            return compareValues(o1?.index, o2?.index)
        }
    }

    private var rootLayout: View? = null
    private var fragmentContainer: FrameLayout? = null
    private var questionnaireFragment: QuestionnaireFragment? = null

    /**
     * Deep-link extras filled by readIntentExtras and forwarded by finishOnboarding; null means
     * the extra was absent.
     */
    private var episodeId: String? = null
    private var programId: String? = null
    private var mPHT: String? = null
    private var isLive: String? = null
    private var isProgramGuide: String? = null
    private var articleId: String? = null
    private var announcementId: String? = null
    private var isAdmin: String? = null

    /**
     * Goes up or down by one on each toggle. At zero the submit button shows its unselected look
     * and bindSubmitButton ignores taps.
     */
    private var selectedGenreCount = 0
    private val preferencesLazy = lazy { PreferenceManager.getDefaultSharedPreferences(this) }

    private val genres = mutableListOf<GenreItem>()

    /**
     * Clip that onResume plays. It starts as jump and is updated by handleGenreClick after every
     * tap.
     */
    private var pendingVideoResId = R.raw.jump
    private var hiddenLayout: LinearLayout? = null
    private var videoPager: ViewPager? = null
    private var genreLayoutHeight = 0

    /**
     * Despite its name, this holds the raw video resource ids of the selected genres in selection
     * order, and is used as a stack to pick the fallback clip.
     */
    private val selectedGenreIds = mutableListOf<Int>()

    private var submitButton: AppCompatTextView? = null

    /**
     * Both outcomes show the onboarding fragment and drop the reference, so onBackPressed stops
     * forwarding to the questionnaire.
     */
    private val closeListener = object : DialogCallback {
        override fun onConfirm() {
            showOnboardingFragment()
            questionnaireFragment = null
        }

        override fun onCancel() {
            showOnboardingFragment()
            questionnaireFragment = null
        }
    }

    /**
     * Tablets follow the device orientation, while phones are locked to portrait.
     */
    private fun setAutoRotation(isTablet: Boolean) {
        requestedOrientation =
            if (isTablet) ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }

    /**
     * Fills five fixed slots in order of the sorted genres list; a slot whose position is past
     * genres.size stays unbound and unclickable.
     */
    private fun setupViews() {
        bindGenreView(
            0,
            R.id.tv_genre_1,
            R.raw.drama
        )

        bindGenreView(
            1,
            R.id.tv_genre_2,
            R.raw.variety
        )

        bindGenreView(
            2,
            R.id.tv_genre_3,
            R.raw.anime
        )

        bindGenreView(
            3,
            R.id.tv_genre_4,
            R.raw.sports
        )

        bindGenreView(
            4,
            R.id.tv_genre_5,
            R.raw.news
        )

        val genreLayout = findViewById<View>(R.id.onboarding_genre_layout)

        // The listener is never removed, so it runs on every global layout pass and keeps
        // genreLayoutHeight current.
        genreLayout.viewTreeObserver.addOnGlobalLayoutListener {
            setGenreLayoutHeight(genreLayout.height)
        }
        applyContentLayout()
    }

    private fun loadGenres() {

        try {
            val cursor = CommonKotlin.getGenreCursor(this)
            try {

            while (cursor.moveToNext()) {

                // Column 1 holds a one-based order as a string, so "3" becomes index 2. A
                // non-numeric value throws, and the outer catch then replaces everything with the
                // defaults.
                val index = cursor.getString(1).toInt() - 1
                val genre = cursor.getString(0)
                val label = cursor.getString(2)

                genres.add(
                    GenreItem(
                        index = index,
                        genre = genre,
                        label = label
                    )
                )
            }

            // An empty cursor gives no rows, so the defaults are used instead.
            if (cursor.count == 0) {
                genres.addAll(defaultGenres())
            }
            // Items without an index are placed after the others
            genres.sortWith(Comparator { first, second ->
                second.index?.let { secondIndex -> first.index?.compareTo(secondIndex) } ?: 1
            })
            } finally {
                // Closing in finally releases the cursor even when a row fails to parse; the
                // exception still reaches the outer catch.
                cursor.close()
            }

        } catch (e: Exception) {
            e.printStackTrace()
            // Clearing first drops rows added before the failure, so they do not mix with the
            // defaults.
            genres.clear()
            genres.addAll(defaultGenres())
        }
    }

    /**
     * index is a position in the sorted genres list, not GenreItem.index. The listener captures
     * the genre and its clip.
     */
    private fun bindGenreView(
        index: Int,
        textViewId: Int,
        videoResId: Int
    ) {
        if (index < 0 || index >= genres.size) return

        val genre = genres[index]
        val textView = findViewById<TextView>(textViewId)

        textView.text = genre.genre
        textView.setOnClickListener {
            handleGenreClick(textView, videoResId, genre)
        }
    }

    private fun handleGenreClick(
        textView: TextView,
        videoResId: Int,
        genre: GenreItem
    ) {

        // The state is flipped first, and every branch below reads the new state.
        textView.isSelected = !textView.isSelected
        // Saved under the genre id, as the settings' genre picker saves it and the home reads it.
        val genreId = CommonKotlin.getGenreIdByName(this, genre.genre ?: "").toString()

        var currentVideoResId = videoResId

        if (textView.isSelected) {
            playVideo(currentVideoResId)
            PreferenceStore.addGenre(this, genreId, genre.genre)
            selectedGenreCount++

            selectedGenreIds.add(videoResId)

        } else {
            PreferenceStore.removeGenre(this, genreId)
            selectedGenreCount--

            selectedGenreIds.remove(videoResId)

            currentVideoResId =
                if (selectedGenreIds.isEmpty()) R.raw.jump else selectedGenreIds.last()
        }

        pendingVideoResId = currentVideoResId

        textView.setTextColor(
            ContextCompat.getColor(
                this,
                if (textView.isSelected) {
                    R.color.ws_accept_bg
                } else {
                    R.color.black_gray
                }
            )
        )

        // The look of the submit button follows whether any genre is still selected.
        updateSubmitButton(selectedGenreCount != 0)

        if (selectedGenreCount == 0) {
            playVideo(R.raw.jump)
        }
        toggleGenreSelection(genre)
    }

    /**
     * Used when the cursor is empty or fails; the zero-based indices match the five view slots,
     * and no label argument is passed.
     */
    private fun defaultGenres(): List<GenreItem> {
        return listOf(
            GenreItem(0, "ドラマ"),
            GenreItem(1, "バラエティ"),
            GenreItem(2, "アニメ"),
            GenreItem(3, "スポーツ"),
            GenreItem(4, "報道・ドキュメンタリー")
        )
    }

    private fun getPreferences(): SharedPreferences {
        return preferencesLazy.value
    }

    /**
     * On phones the view is sized to 16:9 with height equal to half the screen height minus 70dp.
     * Example: on a 2400 px screen at density 3, 2400/2 − 210 = 990 px tall and 990*16/9 = 1760 px
     * wide. Tablets keep the size set by the layout.
     */
    private fun playVideo(resId: Int) {

        val onboardingVideo = findViewById<VideoView>(R.id.onboarding_video)

        if (!CommonKotlin.isTablet()) {
            val layoutParams = onboardingVideo?.layoutParams

            val height =
                (resources.displayMetrics.heightPixels / 2) - AppConfigHelper.dpToPxRounded(70, this)

            val width = (height * 16) / 9

            layoutParams?.height = height
            layoutParams?.width = width

            onboardingVideo?.layoutParams = layoutParams
        }

        onboardingVideo.setBackgroundColor(
            ContextCompat.getColor(
                this,
                R.color.bg_video
            )
        )
        // The clip is addressed as a raw resource through an android.resource URI built from the
        // package name and resource id.
        val uri = Uri.parse("android.resource://$packageName/$resId")
        onboardingVideo.setVideoURI(uri)

        val audioAttributes =
            AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .build()

        val mediaPlayer = MediaPlayer()
        mediaPlayer.setAudioAttributes(audioAttributes)
        mediaPlayer.release()

        // Playback is muted and starts at 300 ms. The background colour set above covers the view
        // until 400 ms after start, then it is cleared.
        onboardingVideo.setOnPreparedListener { mp ->

            mp.setAudioAttributes(audioAttributes)
            mp.setVolume(0f, 0f)
            mp.seekTo(300)
            mp.start()

            Handler(Looper.getMainLooper()).postDelayed({
                onboardingVideo.background = null
            }, 400)
        }
    }

    /**
     * Hides the genre views 200 ms after a fragment transaction is committed.
     */
    private fun scheduleHide() {
        val handler = Handler()
        handler.postDelayed({ hideViews() }, 200L)
    }

    /**
     * Nulling videoPager after removing its children means a later call only hides the other
     * views.
     */
    private fun hideViews() {
        hiddenLayout?.visibility = View.GONE
        submitButton?.visibility = View.GONE
        videoPager?.visibility = View.GONE
        videoPager?.removeAllViews()
        videoPager = null
    }

    /**
     * The fragment gets the shared preferences and the "onboarding" tag, and its completion
     * callback calls finishOnboarding. It replaces whatever is in the container, and no back-stack
     * entry is added.
     */
    private fun showOnboardingFragment() {
        val fragment = CommonKotlin.createOnboardingFragment(this, getPreferences(), "onboarding") {
            finishOnboarding()
        }

        supportFragmentManager
            .beginTransaction()
            .setCustomAnimations(
                R.anim.enter_from_right,
                R.anim.exit_to_left,
                R.anim.enter_from_left,
                R.anim.exit_to_right
            )
            .replace(R.id.new_onboarding_fragment, fragment)
            .commit()

        fragmentContainer?.visibility = View.VISIBLE
        scheduleHide()
    }

    private fun updateSubmitButton(isSelect: Boolean) {
        val submitButton = findViewById<TextView>(R.id.btn_submit)

        submitButton.setBackgroundResource(
            if (isSelect) R.drawable.onboarding_bg_select else R.drawable.onboarding_bg_un_select
        )

        submitButton.setTextColor(
            ContextCompat.getColor(
                this,
                if (isSelect) R.color.white else R.color.color_text_genre_un_submit
            )
        )
    }

    /**
     * The genres are logged before the questionnaire is shown. The fragment is created without the
     * flag passed as false and is tagged with the walkthrough location.
     */
    private fun showQuestionnaire() {
        saveFavoriteGenres()
        questionnaireFragment = QuestionnaireFragment.create(false)

        questionnaireFragment?.setListener(closeListener)
        questionnaireFragment?.setLocation(
            QuestionnaireFragment.WALKTHROUGH_LOCATION
        )

        val fragment = questionnaireFragment!!

        supportFragmentManager.beginTransaction()
            .setCustomAnimations(
                R.anim.enter_from_right,
                R.anim.exit_to_left,
                R.anim.enter_from_left,
                R.anim.exit_to_right
            )
            .replace(R.id.new_onboarding_fragment, fragment)
            .commit()
        fragmentContainer?.visibility = View.VISIBLE
        scheduleHide()
    }

    /**
     * Counts a skip only for a logged-in user without register_birth_gender stored. commit writes
     * synchronously, so the value is saved before finishOnboarding moves on.
     */
    private fun incrementEnqueteSkipCount() {
        val loginId = CommonKotlin.loginId
        val isRegistered = getPreferences().getBoolean("register_birth_gender", false)

        if (loginId != null && !isRegistered) {
            val skipCount = getPreferences().getInt("enquete_skip_count", 0)
            getPreferences()
                .edit()
                .putInt("enquete_skip_count", skipCount + 1)
                .commit()
        }
    }

    /**
     * Marks welcome and first-main flags, then forwards only the first non-null extra in the when
     * order. Example: with both episodeID and programID set, only episodeID and mPHT are sent.
     */
    fun finishOnboarding() {
        incrementEnqueteSkipCount()

        getPreferences()
            .edit()
            .putBoolean("welcome_complete", true)
            .apply()

        getPreferences()
            .edit()
            .putBoolean("the_first_time_to_main", true)
            .apply()

        val intent = Intent(this, MainActivity::class.java)

        when {
            episodeId != null -> {
                intent.putExtra("episodeID", episodeId)
                intent.putExtra("mPHT", mPHT)
                // putExtra returns the Intent, which is never null, so isLive is sent only when
                // isAdmin is null.
                isAdmin?.let { intent.putExtra("isAdmin", it) }
                    ?: isLive?.let { intent.putExtra("isLive", it) }
            }

            programId != null -> {
                intent.putExtra("programID", programId)
            }

            isLive != null -> {
                intent.putExtra("isLive", isLive)
            }

            isProgramGuide != null -> {
                intent.putExtra("isProgramGuide", isProgramGuide)
            }

            articleId != null -> {
                intent.putExtra("articleID", articleId)
            }

            announcementId != null -> {
                intent.putExtra("announcementID", announcementId)
            }
        }

        startActivity(intent)
        finish()
    }

    /**
     * Only logs the selection as JSON under "genres" with screen_type "onboarding"; the genres
     * themselves are stored per tap through PreferenceStore.
     */
    private fun saveFavoriteGenres() {
        val sortedGenres = selectedGenres.sortedWith(GenreComparator())

        val genresJson = Gson().toJson(sortedGenres)

        val params = HashMap<String, Any?>()
        params["genres"] = genresJson
        params["screen_type"] = "onboarding"

        AnalyticsEvents.logEventWithLocation(
            this,
            "select_favorite_genre",
            "",
            params,
            false
        )
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Re-sizes the tablet content for the new orientation.
        applyContentLayout()
    }

    override fun onResume() {
        super.onResume()
        // Resumes with the last chosen clip, restarting it from 300 ms.
        playVideo(pendingVideoResId)
    }

    /**
     * Only tablets are changed. Landscape uses 60% of the height with a third of the width as
     * padding on each side, and portrait uses 50% with a quarter. Example: a 2560×1600 landscape
     * screen gives height 960 and padding 853 on each side. The genre layout gets the same height.
     */
    private fun applyContentLayout() {
        val isTablet = CommonKotlin.isTablet()
        if (isTablet) {
            val contentLayout = findViewById<ConstraintLayout>(R.id.content_layout)
            val layoutParams = contentLayout.layoutParams

            var paddingHorizontal = 0

            val height: Int
            if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // Landscape mode: 60% of screen height
                height = (resources.displayMetrics.heightPixels * 0.6).toInt()
                layoutParams.height = height
                paddingHorizontal = resources.displayMetrics.widthPixels / 3
            } else {
                // Portrait mode: 50% of screen height
                height = (resources.displayMetrics.heightPixels * 0.5).toInt()
                layoutParams.height = height
                paddingHorizontal = resources.displayMetrics.widthPixels / 4
            }
            applyGenreLayoutHeight(height)
            contentLayout.layoutParams = layoutParams
            contentLayout.setPadding(paddingHorizontal,0,paddingHorizontal,0)
        }
    }
    private fun applyGenreLayoutHeight(height: Int) {
        val genreLayout = findViewById<View>(R.id.onboarding_genre_layout)
        val layoutParams = genreLayout.layoutParams
        layoutParams.height = height
        genreLayout.layoutParams = layoutParams
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)


        // The view lookups below depend on this layout being set first.
        setContentView(R.layout.activity_new_onboarding)

        supportActionBar?.hide()

        val window = window

        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.setStatusBarColor(
            ContextCompat.getColor(
                this,
                R.color.color_status_bar_welcome
            )
        )

        // This must run before setupViews, which indexes into genres.
        loadGenres()
        val intent = getIntent()

        readIntentExtras(intent)

        // When BuildConfig.TRUE_BOXED_ALIAS is true, FLAG_SECURE blocks screenshots and screen
        // recording of this window.
        if (BuildConfig.TRUE_BOXED_ALIAS) {
            window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }

        rootLayout = findViewById(R.id.ll_main)

        fragmentContainer = findViewById(R.id.new_onboarding_fragment)
        hiddenLayout = findViewById(R.id.onboarding_genre_layout)
        submitButton = findViewById(R.id.btn_submit)

        // Each creation clears genre_id_list, birth and gender in the default preferences. The
        // removal uses commit, so it is written synchronously.
        getPreferences().edit().remove("genre_id_list").commit()
        getPreferences().edit().putString("birth", null).apply()
        getPreferences().edit().putString("gender", null).apply()

        setAutoRotation(CommonKotlin.isTablet())

        setupViews()
        bindSubmitButton()
    }
    /**
     * A new intent overwrites all eight extras, so any extra it lacks becomes null.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        if (intent != null) {
            readIntentExtras(intent)
        }
    }

    private fun readIntentExtras(intent: Intent) {
        // Nhận các tham số từ intent
        programId = intent.getStringExtra("programID")
        episodeId = intent.getStringExtra("episodeID")
        mPHT = intent.getStringExtra("mPHT")
        isLive = intent.getStringExtra("isLive")
        isProgramGuide = intent.getStringExtra("isProgramGuide")
        articleId = intent.getStringExtra("articleID")
        announcementId = intent.getStringExtra("announcementID")
        isAdmin = intent.getStringExtra("isAdmin")
    }

    /**
     * Adds the genre if absent, otherwise removes the first equal entry as judged by GenreItem's
     * equals.
     */
    fun toggleGenre(genre: GenreItem?) {
        if (!selectedGenres.contains(genre)) {
            selectedGenres.add(genre)
        } else {
            selectedGenres.remove(genre)
        }
    }

    /**
     * Called from handleGenreClick once per tap, so selectedGenres stays in step with each view's
     * selected state.
     */
    private fun toggleGenreSelection(genre: GenreItem?) {
        if (!selectedGenres.contains(genre)) {
            selectedGenres.add(genre)
        } else {
            selectedGenres.remove(genre)
        }
    }

    private fun setGenreLayoutHeight(height: Int) {
        genreLayoutHeight = height
    }

    /**
     * Taps with nothing selected are ignored; otherwise the button hides at once and the
     * questionnaire opens.
     */
    private fun bindSubmitButton() {
        val submitButton = findViewById<TextView>(R.id.btn_submit)
        submitButton.setOnClickListener {
            if (selectedGenreCount > 0) {
                submitButton.visibility = View.GONE
                showQuestionnaire()
            }
        }
    }

    override fun onBackPressed() {
        val questionnaireFragment = questionnaireFragment
        // While the questionnaire's picker is visible, back is consumed and forwarded to
        // showPicker instead of leaving.
        if (questionnaireFragment != null && questionnaireFragment.isPickerVisible) {
            questionnaireFragment.showPicker()
            return
        }
        super.onBackPressed()
    }

    /**
     * Enables the button from the size of PreferenceStore's genre map, not from
     * selectedGenreCount.
     */
    fun refreshNextButton() {
        updateNextButton(PreferenceStore.getGenreMap(this).size > 0)
    }
    /**
     * Unlike updateSubmitButton, this also sets isEnabled, and it uses the border drawables.
     */
    private fun updateNextButton(enable: Boolean) {
        submitButton?.isEnabled = enable

        if (enable) {
            submitButton?.background = resources.getDrawable(R.drawable.btn_next_onboarding_border_pink)
            submitButton?.setTextColor(resources.getColor(R.color.ws_accept_bg))
        } else {
            submitButton?.background = resources.getDrawable(R.drawable.btn_next_onboarding_border_gray)
            submitButton?.setTextColor(resources.getColor(R.color.color_border_btn_gray_onboarding))
        }
    }
}
