/*
 * Builds a playback control overlay for a Brightcove ExoPlayer video view. It inflates a layout,
 * binds its buttons so clicks go to an optional ControllerListener, and handles player events in
 * processEvent to switch the play/pause buttons and keep the seek bar and time labels current. The
 * first duration it learns sets the seek bar maximum. That maximum then places the chapter marks
 * and picks the preview frame shown while the user drags. Preview bitmaps are fetched in parallel
 * coroutines by setThumbnailVideo, and Glide loads any missing frame on demand. When the ssaiAds
 * flag is set, seeking, 10-second skips and progress updates follow a separate path based on a
 * tracked playhead.
 */
package jp.co.zenneno.videoplayerlib.view

import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.preference.PreferenceManager
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import androidx.mediarouter.app.MediaRouteButton
import androidx.preference.PreferenceManager as AndroidxPreferenceManager
import com.brightcove.player.event.Event
import com.brightcove.player.event.EventType
import com.brightcove.player.model.Video
import com.brightcove.player.view.BrightcoveExoPlayerVideoView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.google.android.gms.cast.framework.CastButtonFactory
import com.squareup.picasso.Picasso
import jp.co.zenneno.videoplayerlib.R
import jp.co.zenneno.videoplayerlib.util.UiUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import player.ViewMode
import java.util.ArrayList
import java.util.HashMap
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt

/**
 * The constructor keeps context as a property because resource, preference and image-loading calls
 * use it after construction.
 */
class BCVideoController(
    private val context: Context,
    attrs: AttributeSet?
) : BaseVideoController(context, attrs) {

    /**
     * STOPPED and PAUSING render the same way. NONE hides every transport button.
     */
    private enum class PlayState {
        NONE,
        STOPPED,
        PLAYING,
        PAUSING
    }

    private var video: Video? = null
    private var containerLayout: RelativeLayout? = null
    private var topLayout: RelativeLayout? = null
    private var backButton: ImageView? = null
    private var playButton: ImageButton? = null
    private var pauseButton: ImageButton? = null
    private var rewindButton: ImageButton? = null
    private var fastForwardButton: ImageButton? = null
    private var controllerLayout: LinearLayout? = null
    private var bottomLayout: RelativeLayout? = null
    private var progressText: TextView? = null
    private var durationText: TextView? = null
    private var seekBar: MarkSeekBar? = null
    private var screenLargeButtonLayout: FrameLayout? = null
    private var screenSmallButtonLayout: FrameLayout? = null
    private var shareButtonLayout: FrameLayout? = null
    private var recommendButtonLayout: FrameLayout? = null
    private var castButton: MediaRouteButton? = null
    private var titleText: TextView? = null
    private var controllerListener: ControllerListener? = null
    /**
     * Mark times are in the same unit as the seek bar maximum, the duration in milliseconds.
     * Duplicates are kept.
     */
    private val marks: MutableList<TimeMarker> = ArrayList()
    private var speedText: AppCompatTextView? = null
    private var inlineSpeedText: AppCompatTextView? = null

    private var thumbnailView: ImageView? = null
    private var timerText: AppCompatTextView? = null
    private var thumbnailLayout: RelativeLayout? = null
    /**
     * Keyed by position in thumbnailUrls. It is null until setThumbnailVideo finishes and again
     * after releaseThumbnails.
     */
    private var thumbnailBitmaps: HashMap<Int, Bitmap?>? = null
    /**
     * After setThumbnailVideo this holds at most 100 URLs.
     */
    private var thumbnailUrls: ArrayList<String> = ArrayList()
    /**
     * Preview width in pixels, used to keep the preview from running past the right edge of the
     * screen.
     */
    private var thumbnailWidth = 0f

    /**
     * Read once at init. In landscape the preview clamp uses screenHeight as its horizontal limit.
     */
    private var screenWidth = 0
    private var screenHeight = 0
    private var showTooltip = false

    private var emojisCount: TextView? = null
    private var emojisLayout: RelativeLayout? = null
    private var emojisButton: ImageButton? = null
    private var emojisEnabled = false

    // ---------------- Misc ----------------
    private var inlineSpeedLayout: RelativeLayout? = null
    private var speedLayout: RelativeLayout? = null
    private var inlineLayoutHidden = false
    /**
     * Set by the first handleDurationChanged call. Nothing shown here clears it, so later duration
     * events are ignored.
     */
    private var durationSet = false

    /**
     * Decides which of the two progress listeners registered in processEvent actually updates the
     * seek bar.
     */
    private var loadFirstTimeError = false
    private var ssaiAds = false
    /**
     * Playhead in milliseconds. It is set by onProgressEvent and moved by the 10-second skips,
     * which seek relative to it.
     */
    private var playheadPosition = 0
    private var rating = false
    /**
     * Last zoom factor passed to setScaleFactor. At 1.0 updateControlsLayout leaves the inline
     * scale label alone.
     */
    private var scaleFactor = 1.0f

    // ---------------- Next Episode ----------------
    private var nextEpisodeLayout: ConstraintLayout? = null
    private var nextEpisodeLeftLayout: ConstraintLayout? = null
    private var nextEpisodeRightLayout: ConstraintLayout? = null
    private var nextEpisodeImage: AppCompatImageView? = null
    private var currentEpisodeTitle: AppCompatTextView? = null
    /**
     * Height from the layout file, captured in bindNextEpisodeViews. It is restored when the strip
     * is shown; 0 collapses the strip.
     */
    private var nextEpisodeHeight = 0
    private var nextEpisodeVisible = true

    // ---------------- Scale ----------------
    private var scaleInlineText: AppCompatTextView? = null
    private var scaleText: AppCompatTextView? = null
    private var inlineSettingButton: AppCompatImageView? = null
    private var settingButton: AppCompatImageView? = null

    // ---------------- Speed ----------------
    private val speedQuarter = 0.25f
    private val speedHalf = 0.5f
    private val speedThreeQuarter = 0.75f
    private val speedNormal = 1.0f
    private val speedOneQuarter = 1.25f
    private val speedOneHalf = 1.5f
    private val speedDouble = 2.0f

    /**
     * Keys are exact float values. A lookup for any other speed returns null and callers fall back
     * to the 1.0 label.
     */
    private val speedOptions = mapOf(
        speedQuarter to context.getString(R.string.txt_speed_0_25),
        speedHalf to context.getString(R.string.txt_speed_0_5),
        speedThreeQuarter to context.getString(R.string.txt_speed_0_75),
        speedNormal to context.getString(R.string.txt_speed_1_0),
        speedOneQuarter to context.getString(R.string.txt_speed_1_25),
        speedOneHalf to context.getString(R.string.txt_speed_1_5),
        speedDouble to context.getString(R.string.txt_speed_2_0)
    )

    private val speedValueKey = "speed_value"
    /**
     * A resource flag. It switches visibility rules in updateControlsLayout and setScaleFactor
     * between tablet and phone behaviour.
     */
    private val tablet: Boolean = resources.getBoolean(R.bool.isTablet)

    // ---------------- Tooltip ----------------
    private var tooltipLayout: RelativeLayout? = null
    private var tooltipText: AppCompatTextView? = null
    /**
     * True between a SEEK_TO event and the matching DID_SEEK_TO event.
     */
    private var seeking = false

    /**
     * Views are bound inside the inflate block. The screen size is read right after and is not
     * refreshed on rotation.
     */
    init {
        LayoutInflater.from(context).inflate(R.layout.bc_video_controller, this).also {
            bindViews(it)

            val outMetrics = context.resources.displayMetrics
            // Falls back to 0 when no display metrics are available.
            screenWidth = outMetrics?.widthPixels ?: 0
            screenHeight = outMetrics?.heightPixels ?: 0
        }
    }



    /**
     * Forwards the back tap to the listener. With no listener set, nothing happens.
     */
    private fun onBackClick(controller: BCVideoController, v: View) {
        controller.controllerListener?.onBack(v)
    }

    /**
     * The listener is notified before the skip. Without SSAI the base class fastForward runs; with
     * SSAI the skip is 10 s from the tracked playhead. Controls are hidden afterwards.
     */
    private fun onFastForwardClick(controller: BCVideoController, v: View) {
        controller.controllerListener?.onFastForward(v)
        if (!controller.ssaiAds) {
            controller.fastForward()
        } else {
            controller.fastForward10s()
        }
        controller.hideControls()
    }

    /**
     * Pauses without notifying the listener, unlike onPlayClick.
     */
    private fun onPauseClick(controller: BCVideoController, v: View) {
        controller.pause()
    }

    /**
     * Notifies the listener before starting playback.
     */
    private fun onPlayClick(controller: BCVideoController, v: View) {
        controller.controllerListener?.onPlay(true)
        controller.play()
    }

    /**
     * Hides the controls before notifying the listener.
     */
    private fun onRecommendClick(controller: BCVideoController, v: View) {
        controller.hideControls()
        controller.controllerListener?.onRecommend(v)
    }

    /**
     * Mirror of onFastForwardClick: base rewind normally, or 10 s back from the tracked playhead
     * under SSAI.
     */
    private fun onRewindClick(controller: BCVideoController, v: View) {
        controller.controllerListener?.onRewind(v)
        if (!controller.ssaiAds) {
            controller.rewind()
        } else {
            controller.rewind10s()
        }
        controller.hideControls()
    }

    /**
     * The enlarge and shrink buttons both call onScreenChange, and the listener can tell them
     * apart by the view it receives.
     */
    private fun onScreenLargeClick(controller: BCVideoController, v: View) {
        controller.controllerListener?.onScreenChange(v)
    }

    private fun onScreenSmallClick(controller: BCVideoController, v: View) {
        controller.controllerListener?.onScreenChange(v)
    }

    /**
     * Hides the controls before notifying the listener.
     */
    private fun onShareClick(controller: BCVideoController, v: View) {
        controller.hideControls()
        controller.controllerListener?.onShare()
    }

    private fun onSpeedClick(controller: BCVideoController, v: View) {
        controller.controllerListener?.onSpeedChange()
    }

    /**
     * Both settings buttons use this handler. Example: 61499 ms becomes 61.499 s, and Math.round
     * sends 61 to onJump.
     */
    private fun onJumpClick(controller: BCVideoController, v: View) {
        if (controller.controllerListener != null) {
            // current position in seconds
            val progressSeconds = controller.seekBar?.progress?.div(1000.0)
            if (progressSeconds != null) {
                controller.controllerListener?.onJump(Math.round(progressSeconds))
            }
        }
    }

    /**
     * Runs during init, before any listener can be set. It wires every click target and puts the
     * controls in their initial stopped state.
     */
    private fun bindViews(rootView: View) {
        containerLayout = rootView.findViewById(R.id.bc_container_layout)
        topLayout = rootView.findViewById(R.id.bc_top_layout)

        emojisLayout = rootView.findViewById(R.id.emojis_layout)
        emojisButton = rootView.findViewById(R.id.img_emojis)
        emojisCount = rootView.findViewById(R.id.emojis_count)
        // The reaction feature is off unless the default shared preferences hold true for this
        // key.
        emojisEnabled = PreferenceManager.getDefaultSharedPreferences(context)
            .getBoolean("ff_reaction_landscape_enable", false)
        if (!emojisEnabled) {
            emojisLayout?.visibility = GONE
        }

        castButton = rootView.findViewById(R.id.btn_cast)
        // Connects the route button to the Cast framework so it can show available devices.
        CastButtonFactory.setUpMediaRouteButton(context, castButton)

        backButton = rootView.findViewById(R.id.bc_back_button)
        rootView.findViewById<View>(R.id.bc_back_button_layout)
            .setOnClickListener { v -> onBackClick(this, v) }

        // Lookups on this work as well as on rootView because inflate attached the layout to this
        // view.
        shareButtonLayout = findViewById(R.id.bc_share_button_layout)
        shareButtonLayout?.setOnClickListener { v -> onShareClick(this, v) }

        recommendButtonLayout = findViewById(R.id.bc_recommend_button_layout)
        recommendButtonLayout?.setOnClickListener { v -> onRecommendClick(this, v) }
        // Starts hidden. Nothing in this class makes it visible again.
        recommendButtonLayout?.visibility = GONE

        titleText = rootView.findViewById(R.id.bc_title_text_view)
        // Starts with an empty title until setTitle is called.
        setTitle("")

        controllerLayout = rootView.findViewById(R.id.bc_controller_layout)

        playButton = rootView.findViewById(R.id.bc_playback_button)
        playButton?.setOnClickListener { v -> onPlayClick(this, v) }

        pauseButton = rootView.findViewById(R.id.bc_pause_button)
        pauseButton?.setOnClickListener { v -> onPauseClick(this, v) }

        fastForwardButton = rootView.findViewById(R.id.bc_fastforward_button)
        fastForwardButton?.setOnClickListener { v -> onFastForwardClick(this, v) }

        rewindButton = rootView.findViewById(R.id.bc_rewind_button)
        rewindButton?.setOnClickListener { v -> onRewindClick(this, v) }

        bottomLayout = rootView.findViewById(R.id.bc_bottom_layout)

        seekBar = rootView.findViewById<MarkSeekBar>(R.id.bc_seek_bar).also {
            it.setLineWidth(2f)
            it.setMarkColor(resources.getColor(R.color.bc_seekmark))
            it.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(
                    seekBar: SeekBar,
                    progress: Int,
                    fromUser: Boolean
                ) {
                    // Only drags by the user update the label and the preview here. Programmatic
                    // progress changes from setProgress are ignored.
                    if (fromUser) {
                        setProgress(progress)
                        updateThumbnailPreview(seekBar, progress)
                        // Under SSAI no seek happens during the drag; the single seek is done in
                        // onStopTrackingTouch.
                        if (!ssaiAds) seekTo(seekBar.progress)
                    }
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) {
                    hideControllerTimeout()
                    controllerListener?.onSeekStart(seekBar)
                    thumbnailLayout?.visibility = VISIBLE
                }

                override fun onStopTrackingTouch(seekBar: SeekBar) {
                    // Keeps the release point at least 2000 ms before the end. Example: max 600000
                    // and progress 599000 differ by 1000, so the seek goes to 598000.
                    val position = if (seekBar.max - seekBar.progress < 2000) seekBar.max - 2000 else seekBar.progress
                    seekTo(position)
                    setProgress(position)
                    // The seek and label update happen before the listener hears that seeking
                    // ended.
                    controllerListener?.onSeekEnd(seekBar)
                    thumbnailLayout?.visibility = GONE
                }
            })
        }

        progressText = rootView.findViewById(R.id.bc_progress_text)
        // Both time labels start at 0:00 until progress and duration arrive.
        setTimeText(progressText, 0)

        durationText = rootView.findViewById(R.id.bc_duration_text)
        setTimeText(durationText, 0)

        screenLargeButtonLayout = rootView.findViewById(R.id.bc_screen_large_button_layout)
        screenLargeButtonLayout?.setOnClickListener { v -> onScreenLargeClick(this, v) }

        screenSmallButtonLayout = rootView.findViewById(R.id.bc_screen_small_button_layout)
        screenSmallButtonLayout?.setOnClickListener { v -> onScreenSmallClick(this, v) }

        val jumpClickListener = View.OnClickListener { jumpView -> onJumpClick(this, jumpView) }
        val speedClickListener = View.OnClickListener { speedView -> onSpeedClick(this, speedView) }

        inlineSpeedLayout = rootView.findViewById(R.id.inline_speed_button_layout)
        inlineSpeedLayout?.setOnClickListener(speedClickListener)

        speedLayout = rootView.findViewById(R.id.speed_button_layout)
        speedLayout?.setOnClickListener(speedClickListener)

        inlineSpeedText = rootView.findViewById(R.id.bc_inline_speed_text)
        speedText = rootView.findViewById(R.id.bc_speed_text)
        // The listener is still unset at this point, so initSpeed only updates the two labels.
        initSpeed()

        bindScaleViews(rootView)

        settingButton = rootView.findViewById(R.id.bc_setting_button)
        // Both settings buttons report the current position through onJump rather than opening
        // anything themselves.
        rootView.findViewById<FrameLayout>(R.id.setting_button_layout).setOnClickListener(jumpClickListener)
        rootView.findViewById<FrameLayout>(R.id.inline_setting_button_layout).setOnClickListener(jumpClickListener)
        inlineSettingButton = rootView.findViewById(R.id.bc_inline_setting_button)

        // Start in STOPPED, which shows play, rewind and fast-forward.
        updateControlsState(PlayState.STOPPED)

        // Read from preferences here. setAbleShowTooltip can override it, and isTooltipShown
        // exposes it.
        showTooltip = PreferenceManager.getDefaultSharedPreferences(context)
            .getBoolean("can_able_show_tooltip", false)
        tooltipLayout = findViewById(R.id.layout_tooltip_setting)
        tooltipText = findViewById(R.id.tv_tooltip_setting)
        // Colours the characters from index 5 up to, but not including, 15 in the tooltip colour.
        applyTooltipSpans(
            tooltipText,
            "こちらから字幕、再生速度、画質\nの設定を変更できます。",
            5,
            15
        )

        // Next-episode and thumbnail views are looked up on this after the inflate attached them.
        bindNextEpisodeViews()
        bindThumbnailViews()
    }

    private fun bindNextEpisodeViews() {
        nextEpisodeLayout = findViewById(R.id.player_next_episode_layout)
        nextEpisodeLeftLayout = findViewById(R.id.player_next_episode_left_layout)
        nextEpisodeRightLayout = findViewById(R.id.player_next_episode_right_layout)
        nextEpisodeImage = findViewById(R.id.img_next_episode)
        currentEpisodeTitle = findViewById(R.id.current_episode_title)

        // Captured before anything collapses the layout, so later restores use the height from the
        // layout file.
        nextEpisodeHeight = nextEpisodeLayout?.layoutParams?.height ?: 0

        nextEpisodeLeftLayout?.setOnClickListener { onEpisodeLeftClick(this, it) }
        nextEpisodeRightLayout?.setOnClickListener { onEpisodeRightClick(this, it) }
    }

    private fun onEpisodeLeftClick(controller: BCVideoController, v: View) {
        controller.controllerListener?.onEpisodeLeft()
    }

    private fun onEpisodeRightClick(controller: BCVideoController, v: View) {
        controller.controllerListener?.onEpisodeRight()
    }

    /**
     * Loads the saved speed, defaulting to 1.0. A stored value that is not one of the seven
     * options shows the 1.0 label.
     */
    private fun initSpeed() {
        val sharedPreferences = AndroidxPreferenceManager.getDefaultSharedPreferences(context)
        val speedValue = sharedPreferences.getFloat(speedValueKey, speedNormal)
        val speedString = speedOptions[speedValue] ?: context.getString(R.string.txt_speed_1_0)
        controllerListener?.onSpeedValue(speedValue)
        speedText?.text = speedString
        inlineSpeedText?.text = speedString
    }

    private fun bindScaleViews(rootView: View) {
        scaleInlineText = rootView.findViewById(R.id.tv_scale_setting_inline)
        scaleText = rootView.findViewById(R.id.tv_scale_setting)
        scaleInlineText?.setOnClickListener { onInlineScaleClick(this, it) }
        scaleText?.setOnClickListener { onScaleClick(this, it) }
    }

    /**
     * Reads the current configuration on every call, unlike the screen size cached at init.
     */
    private fun isLandscape(): Boolean {
        return context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
    }

    private fun bindThumbnailViews() {
        thumbnailView = findViewById(R.id.thumbnail_video)
        thumbnailLayout = findViewById(R.id.thumbnail_video_layout)
        timerText = findViewById(R.id.tv_timer)
        // The preview width, 200 dp, is converted to pixels once.
        thumbnailWidth = UiUtils.dpToPx(context, 200f)
    }

    /**
     * Appends the mark and redraws all marks against the current seek bar maximum.
     */
    fun addMark(time: Int, label: String?) {
        val mark = TimeMarker().apply {
            this.setTime(time)
            this.setLabel(label)
        }
        marks.add(mark)
        refreshMarks()
    }

    /**
     * Recomputes visibility from viewMode, inlineLayoutHidden, the tablet flag, orientation and
     * scaleFactor. Callers rerun it after changing any of these.
     */
    override fun updateControlsLayout() {
        val makeView = viewMode == ViewMode.NONE
        val inlineView = viewMode == ViewMode.INLINE
        val fullscreenView = viewMode == ViewMode.FULLSCREEN

        containerLayout?.visibility = if (makeView) GONE else VISIBLE
        if (emojisEnabled && !rating) {
            emojisLayout?.visibility = GONE
        } else {
            emojisLayout?.visibility = GONE
        }
        bottomLayout?.visibility = if (fullscreenView || inlineView) VISIBLE else GONE

        var visibleInlineTabletMode = false
        visibleInlineTabletMode = inlineView && !inlineLayoutHidden
        // On phones, the inline settings and speed controls show only in inline mode, in portrait,
        // when not hidden. Tablets ignore orientation.
        var visibleInlineMode = inlineView && !inlineLayoutHidden && !isLandscape()
        if (tablet) {
            visibleInlineMode = visibleInlineTabletMode
        }
        inlineSettingButton?.let {
            setViewVisible(it, visibleInlineMode)
        }
        inlineSpeedLayout?.let {
            setViewVisible(it, visibleInlineMode)
        }
        // Only touched while zoomed. At 1.0 the label keeps the visibility setScaleFactor gave it.
        if (scaleFactor != 1f) {
            scaleInlineText?.let {
                setViewVisible(it, visibleInlineMode)
            }
        }

        // Exactly one of the enlarge and shrink buttons is visible: shrink in fullscreen, enlarge
        // otherwise.
        if (fullscreenView) {
            screenLargeButtonLayout?.visibility = GONE
            screenSmallButtonLayout?.visibility = VISIBLE
        } else {
            screenLargeButtonLayout?.visibility = VISIBLE
            screenSmallButtonLayout?.visibility = GONE
        }

        // The top bar and next-episode strip show on tablets only in fullscreen, and on phones
        // whenever the device is in landscape.
        val visibleFullscreenMode = tablet && fullscreenView
        val visibleLandscapeMode = isLandscape()
        setControlsVisible(if (tablet) visibleFullscreenMode else visibleLandscapeMode)

        // Assumes the seek bar is bound. The time label width follows the current duration held as
        // its maximum.
        setTimeViewWidth(seekBar!!.max)
    }

    /**
     * Removes all marks and redraws an empty bar.
     */
    fun clearMarks() {
        marks.clear()
        refreshMarks()
    }

    /**
     * Dropping the listener after base teardown turns every later click forward into a no-op.
     */
    override fun destroy() {
        super.destroy()
        controllerListener = null
    }

    override fun getControllerListener(): ControllerListener? {
        return controllerListener
    }

    fun getEmojisBtn(): ImageButton? {
        return emojisButton
    }

    fun getTooltipLayout(): RelativeLayout? {
        return tooltipLayout
    }

    /**
     * Formats milliseconds as h:mm:ss when at least one hour, otherwise m:ss. Example: 3725000
     * gives 1:02:05, and 125000 gives 2:05.
     */
    private fun setTimeText(textView: TextView?, time: Int) {
        val hours = TimeUnit.MILLISECONDS.toHours(time.toLong())
        val minutes = TimeUnit.MILLISECONDS.toMinutes(time.toLong()) % 60
        val seconds = TimeUnit.MILLISECONDS.toSeconds(time.toLong()) % 60

        if (hours > 0) {
            textView?.text = String.format(Locale.getDefault(), "%d:%02d:%02d", hours, minutes, seconds)
        } else {
            textView?.text = String.format(Locale.getDefault(), "%d:%02d", minutes, seconds)
        }
    }

    private fun setViewVisible(view: View, visible: Boolean) {
        view.visibility = if (visible) VISIBLE else GONE
    }

    private fun setLayoutHidden(layout: ConstraintLayout, hidden: Boolean) {
        layout.visibility = if (hidden) GONE else VISIBLE
    }

    /**
     * Labels are 65 dp wide when the time reaches an hour, otherwise 45 dp. Example: at density
     * 2.0 that is 130 or 90 px.
     */
    private fun setTimeViewWidth(time: Int) {
        val hours = TimeUnit.MILLISECONDS.toHours(time.toLong())
        var w = 0
        if (hours > 0) {
            w = (65 * resources.displayMetrics.density).toInt()
        } else {
            w = (45 * resources.displayMetrics.density).toInt()
        }
        progressText!!.layoutParams.width = w
        // Reassigning the same params object makes the view lay itself out again with the new
        // width.
        progressText!!.layoutParams = progressText!!.layoutParams
        durationText!!.layoutParams.width = w
        durationText!!.layoutParams = durationText!!.layoutParams
    }

    /**
     * The tracked playhead moves right away, so repeated taps add up before the next progress
     * event corrects it.
     */
    private fun rewind10s() {
        seekTo(playheadPosition - 10000)
        playheadPosition -= 10000
    }

    private fun fastForward10s() {
        seekTo(playheadPosition + 10000)
        playheadPosition += 10000
    }

    /**
     * Picks the preview frame by bucket. Example: max 600000 with 100 URLs gives buckets of 6000,
     * so progress 150000 shows frame 25. The preview timer copies the progress label, so
     * setProgress must run first.
     */
    private fun updateThumbnailPreview(seekBar: SeekBar, progress: Int) {
        thumbnailLayout?.visibility = VISIBLE
        timerText?.text = progressText?.text

        if (thumbnailUrls.isNotEmpty()) {
            var length = thumbnailUrls.size
            if (length >= 100) length = 100
            val index = progress / (seekBar.max / length)
            // Places the preview 36 px left of the seek thumb centre.
            thumbnailLayout?.x = (seekBar.thumb.bounds.centerX() - 36).toFloat()

            var currentX = thumbnailLayout?.x ?: 0f
            // If the preview would pass the right edge, it is pinned so its right side meets that
            // edge.
            if ((currentX + thumbnailWidth).toInt() > if (isLandscape()) screenHeight else screenWidth) {
                thumbnailLayout?.x = (if (isLandscape()) screenHeight else screenWidth) - thumbnailWidth
            }

            updateThumbnail(index)
        }
    }

    private fun setTopLayoutVisible(visible: Boolean) {
        topLayout?.visibility = if (visible) VISIBLE else GONE
    }

    // Redraws the seek bar marks as percentages of the duration
    private fun refreshMarks() {
        seekBar?.clearMarks()
        for (mark in marks) {
            val max = seekBar?.max?.toFloat()
            if (max != null) {
                // Example: a mark at 30000 with max 120000 is drawn at 25. A zero maximum puts
                // every mark at 0.
                val ratio = if (max > 0f) mark.getTime() / max else 0f
                seekBar?.addMark(ratio * 100f)
            }
        }
        seekBar?.invalidate()
    }

    /**
     * The strip gets its full height only when the controls are visible and the caller has allowed
     * it through setVisiblePlayerNextEpisodeLayout.
     */
    private fun setNextEpisodeHeight(visible: Boolean) {
        nextEpisodeLayout?.layoutParams?.height = if (visible && nextEpisodeVisible) nextEpisodeHeight else 0
    }

    /**
     * Shows only the play/pause pair and the skip buttons. Anything other than STOPPED, PAUSING or
     * PLAYING hides all four.
     */
    private fun updateControlsState(playState: PlayState) {
        when (playState) {
            PlayState.STOPPED, PlayState.PAUSING -> {
                playButton?.visibility = VISIBLE
                pauseButton?.visibility = GONE
                fastForwardButton?.visibility = VISIBLE
                rewindButton?.visibility = VISIBLE
            }
            PlayState.PLAYING -> {
                playButton?.visibility = GONE
                pauseButton?.visibility = VISIBLE
                fastForwardButton?.visibility = VISIBLE
                rewindButton?.visibility = VISIBLE
            }
            else -> {
                playButton?.visibility = GONE
                pauseButton?.visibility = GONE
                fastForwardButton?.visibility = GONE
                rewindButton?.visibility = GONE
            }
        }
    }

    /**
     * The flag is set first, so only the first DID_PLAY or VIDEO_DURATION_CHANGED event counts,
     * even one that returns without a duration. Under SSAI the Video's duration is always used.
     * Otherwise the event value is used unless it is -1.
     */
    private fun handleDurationChanged(e: Event) {
        if (!durationSet) {
            durationSet = true
            val duration = if (ssaiAds) {
                video?.duration!!
            } else {
                if (e.getIntegerProperty("duration") != -1) {
                    e.getIntegerProperty("duration")
                } else {
                    video?.duration ?: return
                }
            }
            setDuration(duration)
        }
    }

    /**
     * Routes player events to button state, seek bar updates and duration handling. Unlisted event
     * types are ignored.
     */
    override fun processEvent(e: Event) {
        when (e.type) {
            EventType.COMPLETED -> updateControlsState(PlayState.STOPPED)
            EventType.DID_PAUSE -> {
                updateControlsState(PlayState.PAUSING)
                hideControls()
            }
            EventType.DID_PLAY -> {
                updateControlsState(PlayState.PLAYING)
                hideControls()
                handleDurationChanged(e)
            }
            EventType.DID_STOP -> {
                updateControlsState(PlayState.STOPPED)
                hideControls()
            }
            EventType.SEEK_TO -> seeking = true
            EventType.DID_SEEK_TO -> {
                seeking = false
                // While the user still holds the seek bar, the controls stay up after the seek
                // completes.
                if (!seekBar!!.isPressed) {
                    hideControls()
                }
            }
            EventType.VIDEO_DURATION_CHANGED -> handleDurationChanged(e)
            EventType.PROGRESS -> {
                // Without SSAI the event playhead drives the bar, but only when the user is not
                // touching it.
                if (!seekBar!!.isPressed) {
                    if (!ssaiAds) {
                        setProgress(e.getIntegerProperty("playheadPosition"))
                    }
                }
            }
            "adDataReady" -> {
                // Each adDataReady event adds another PROGRESS listener. That listener acts only
                // while loadFirstTimeError is false.
                videoView?.eventEmitter?.on(EventType.PROGRESS) { event -> onProgressEvent(this, event) }
            }
            EventType.ERROR -> {
                // On an error, a second kind of PROGRESS listener is added. It acts only when
                // loadFirstTimeError and ssaiAds are both true.
                videoView?.eventEmitter?.on(EventType.PROGRESS) { event -> onSsaiProgressEvent(this, event) }
            }
            else -> {
            }
        }
    }

    /**
     * Also records the playhead, which the SSAI 10-second skips measure from.
     */
    private fun onProgressEvent(controller: BCVideoController, eventProgress: Event) {
        if (!loadFirstTimeError) {
            if (!controller.seekBar!!.isPressed) {
                playheadPosition = eventProgress.getIntegerProperty("playheadPosition")
                controller.setProgress(eventProgress.getIntegerProperty("playheadPosition"))
            }
        }
    }

    private fun onSsaiProgressEvent(controller: BCVideoController, eventProgress: Event) {
        if (loadFirstTimeError && ssaiAds) {
            if (!controller.seekBar!!.isPressed) {
                // Reads the video view's current position instead of the event property and does
                // not update playheadPosition.
                controller.setProgress(controller.videoView.currentPosition)
            }
        }
    }

    fun setAbleShowTooltip(show: Boolean) {
        showTooltip = show
    }

    /**
     * The cast button shows only when the caller asks for it and the preference flag is true.
     */
    fun setCastButtonVisible(makeVisibility: Boolean) {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
        val enable = makeVisibility && sharedPref.getBoolean("ff_googlecast_enable", false)

        castButton?.visibility = if (!enable) GONE else VISIBLE
    }

    /**
     * Also sets the bar's step to 1% of the duration. Example: 600000 ms gives steps of 6000.
     */
    fun setDuration(duration: Int) {
        setTimeText(durationText, duration)
        seekBar?.max = duration
        seekBar?.incrementProgressBy(duration / 100)
        setTimeViewWidth(duration)
    }

    /**
     * An empty URL skips the load, leaving whatever image is already shown.
     */
    fun setEpisodeThumnail(episodeThumnail: String) {
        if (episodeThumnail != "") {
            nextEpisodeImage?.let { Picasso.get().load(episodeThumnail).into(it) }
        }
    }

    /**
     * The layout is recomputed at once so the inline controls follow the new flag.
     */
    fun setInlineLayoutHidden(inlineHidden: Boolean) {
        inlineLayoutHidden = inlineHidden
        updateControlsLayout()
    }

    fun setLoadFirstTimeError(load: Boolean) {
        loadFirstTimeError = load
    }

    /**
     * The flag goes to setLayoutHidden as its hidden argument, so true collapses the right-hand
     * episode button.
     */
    fun setNextButtonVisible(makeVisibility: Boolean) {
        nextEpisodeRightLayout?.let { setLayoutHidden(it, makeVisibility) }
    }

    /**
     * Titles over 15 UTF-16 characters are cut to 15 and followed by "...".
     */
    fun setProgramTitle(programTitle: String) {
        val title = if (programTitle.length > 15) {
            programTitle.substring(0, 15) + "..."
        } else {
            programTitle
        }
        currentEpisodeTitle?.text = context.getString(R.string.bc_player_next_episode_title, title)
    }

    /**
     * Updates both the label and the bar. Used by event progress, SSAI progress and the end of a
     * drag.
     */
    fun setProgress(progress: Int) {
        setTimeText(progressText, progress)
        seekBar?.progress = progress
    }

    fun setSSAIAds(ssai: Boolean) {
        ssaiAds = ssai
    }

    fun setVideo(video: Video?) {
        this.video = video
    }

    /**
     * Unlike setNextEpisodeHeight, this ignores controls visibility. It also stores the flag for
     * later calls.
     */
    fun setVisiblePlayerNextEpisodeLayout(visible: Boolean) {
        nextEpisodeVisible = visible
        nextEpisodeLayout?.layoutParams?.height = if (visible) nextEpisodeHeight else 0
    }

    /**
     * Holds one mark's time and optional label. The label is used only by removeMarksByLabel.
     */
    private inner class TimeMarker {
        private var time: Int = 0
        private var label: String? = null

        fun setLabel(label: String?) {
            this.label = label
        }

        fun getLabel(): String? {
            return label
        }

        fun setTime(time: Int) {
            this.time = time
        }

        fun getTime(): Int {
            return time
        }
    }

    /**
     * The top bar and the next-episode strip always change together.
     */
    fun setControlsVisible(makeVisible: Boolean) {
        setTopLayoutVisible(makeVisible)
        setNextEpisodeHeight(makeVisible)
    }

    private fun onInlineScaleClick(controller: BCVideoController, v: View) {
        controller.controllerListener?.onScaleClick()
    }

    private fun onScaleClick(controller: BCVideoController, v: View) {
        controller.controllerListener?.onScaleClick()
    }

    /**
     * Only re-applies the layout rules; nothing is freed here.
     */
    fun release() {
        updateControlsLayout()
    }

    /**
     * Removes every mark at exactly this time, then redraws.
     */
    fun removeMarksAt(time: Int) {
        val marksToRemove = marks.filter { it.getTime() == time }
        marks.removeAll(marksToRemove)
        refreshMarks()
    }

    /**
     * A null label removes nothing. Matching uses UiUtils.containsText against each mark label.
     */
    fun removeMarksByLabel(label: String?) {
        label?.let {
            val marksToRemove = marks.filter { mark -> UiUtils.containsText(mark.getLabel(), it, false) }
            marks.removeAll(marksToRemove)
            refreshMarks()
        }
    }

    /**
     * Clears and drops the bitmap map so later previews fall back to on-demand loading. System.gc
     * only requests collection.
     */
    fun releaseThumbnails() {
        thumbnailBitmaps?.apply {
            clear()
            thumbnailBitmaps = null
        }
        System.gc()
    }

    /**
     * Suspends until every bitmap has been attempted. Example: 250 URLs give a step of 2.5, so
     * picks are indexes 1, 3, 5, 8 and so on up to 248; index 0 is never used.
     */
    suspend fun setThumbnailVideo(urlArray: ArrayList<String>) {
        // Keep at most 100 evenly spaced thumbnails
        thumbnailUrls = if (urlArray.size > 100) {
            val temUrls = ArrayList<String>()
            val length = urlArray.size
            val delta = length / 100.0f
            for (i in 0 until 100) {
                val pos = i * delta
                val posIndex = if (pos.roundToInt() == 0) 1 else pos.roundToInt()
                temUrls.add(urlArray[posIndex])
            }
            temUrls
        } else {
            urlArray
        }

        // The map is empty while loading, so previews shown meanwhile load frames individually
        // through Glide.
        thumbnailBitmaps = HashMap()
        thumbnailBitmaps = getBitmapMap()
    }

    /**
     * Starts one async fetch per URL and waits for all. Failed fetches still get an index with a
     * null bitmap.
     */
    private suspend fun getBitmapMap(): java.util.HashMap<Int, Bitmap?> = coroutineScope {
        val map = java.util.HashMap<Int, Bitmap?>()
        val deferred = thumbnailUrls.mapIndexed { index, url ->
            async {
                index to processThumbnailUrl(url)
            }
        }
        deferred.awaitAll().forEach { (idx, bmp) ->
            map[idx] = bmp
        }
        map
    }

    /**
     * A cached bitmap is used unless it has been recycled. Otherwise the URL at that index is
     * loaded directly, and an out-of-range index leaves the preview unchanged.
     */
    private fun updateThumbnail(index: Int) {
        val img = thumbnailView ?: return
        val cached = thumbnailBitmaps?.get(index)
        if (cached != null && !cached.isRecycled) {
            img.setImageBitmap(cached)
            return
        }
        if (index >= thumbnailUrls.size) return
        loadThumbnail(thumbnailUrls[index], img)
    }

    /**
     * Requests the image at the view's current size and shows the placeholder drawable until it
     * arrives.
     */
    private fun loadThumbnail(url: String, img: ImageView) {
        Glide.with(context)
            .load(url)
            .apply(
                RequestOptions.f1()
                    .diskCacheStrategy(DiskCacheStrategy.a)
                    .override(img.width, img.height)
            )
            .placeholder(R.drawable.place_holder)
            .into(img)
    }

    /**
     * Blocks in Glide's submit().get() inside withContext to fetch a 200 by 112 bitmap. Coroutine
     * cancellation is rethrown so cancellation still propagates; any other failure is logged and
     * yields null.
     */
    private suspend fun processThumbnailUrl(url: String): Bitmap? {
        return try {
            withContext(Dispatchers.c()) {
                Glide.with(context).asBitmap().apply(RequestOptions.overrideOf(200, 112)).load(url).submit().get()
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    fun setRating(rating: Boolean) {
        this.rating = rating
    }

    /**
     * Example: 1.5 becomes "1.5x", formatted with the default locale. The fullscreen label shows
     * whenever zoomed. Inline, tablets show the label in inline mode, while phones also need
     * portrait.
     */
    fun setScaleFactor(scaleFactor: Float) {
        val scale = String.format("%.1f", scaleFactor) + "x"
        val visibleInlineMode = scaleFactor != 1f && viewMode == ViewMode.INLINE

        scaleText?.text = scale
        scaleText?.visibility = if (scaleFactor != 1f) VISIBLE else GONE

        scaleInlineText?.text = scale
        val visibleInlineTabletMode = scaleFactor != 1f && viewMode == ViewMode.INLINE
        scaleInlineText?.visibility = if (tablet) {
            if (!visibleInlineTabletMode) GONE else VISIBLE
        } else {
            if (!visibleInlineMode || isLandscape()) GONE else VISIBLE
        }

        this.scaleFactor = scaleFactor
    }

    /**
     * Changes only the labels. The preference initSpeed reads is not written here.
     */
    fun setSpeedVideo(speedValue: Float) {
        val speedValueText = speedOptions[speedValue] ?: context.getString(R.string.txt_speed_1_0)
        inlineSpeedText?.text = speedValueText
        speedText?.text = speedValueText
    }

    fun setTitle(title: String?) {
        titleText?.text = title
    }

    fun setTotalCount(totalCountText: Int) {
        setTotalCountText(totalCountText)
    }

    /**
     * Every callback is an empty default, so callers override only the ones they need.
     */
    open class ControllerListener : VideoController.ControllerListener() {
        open fun onBack(v: View?) {}
        open fun onFastForward(v: View?) {}
        open fun onRecommend(v: View?) {}
        open fun onRewind(v: View?) {}
        open fun onScreenChange(v: View?) {}
        open fun onJump(v: Long) {}
        open fun onShare() {}
        open fun onEmojisClick(v: View?) {}
        open fun onSeekEnd(seekBar: SeekBar?) {}
        open fun onSeekStart(seekBar: SeekBar?) {}
        open fun onPlay(rating: Boolean) {}
        open fun onEpisodeRight() {}
        open fun onEpisodeLeft() {}
        open fun onScaleClick() {}
        open fun onScaleValue(value: Float, s: Float) {}
        open fun onSpeedChange() {}
        open fun onSpeedValue(value: Float) {}
    }

    /**
     * Colours the characters from firstPos up to, but not including, lastPos in the tooltip colour
     * before setting the text.
     */
    private fun applyTooltipSpans(textView: AppCompatTextView?, text: String, firstPos: Int, lastPos: Int) {
        val typeface = ResourcesCompat.getFont(context, R.font.notosansjp_medium)
        val spannable = SpannableStringBuilder(text)

        spannable.setSpan(
            ForegroundColorSpan(context.resources.getColor(R.color.color_tooltip_setting)),
            firstPos,
            lastPos,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        spannable.setSpan(typeface, firstPos, lastPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        textView?.text = spannable
    }

    fun getVideoView(): BrightcoveExoPlayerVideoView {
        return videoView
    }

    fun getVideo(): Video? = video

    /**
     * A playing view shows PLAYING, and a null view hides all transport buttons. A non-null view
     * that is not playing returns early and leaves the buttons as they were.
     */
    override fun setVideoView(newVideoView: BrightcoveExoPlayerVideoView?) {
        super.setVideoView(newVideoView)
        val playState = if (newVideoView != null) {
            if (newVideoView.isPlaying) {
                PlayState.PLAYING
            } else {
                return
            }
        } else {
            PlayState.NONE
        }
        updateControlsState(playState)
    }

    fun setVideoControllerListener(controllerListener: ControllerListener?) {
        this.controllerListener = controllerListener
    }


    fun isTooltipShown(): Boolean = showTooltip

    /**
     * The count is shown as plain decimal text on the reaction badge.
     */
    fun setTotalCountText(totalCount: Int) {
        emojisCount?.text = "" + totalCount
    }




}
