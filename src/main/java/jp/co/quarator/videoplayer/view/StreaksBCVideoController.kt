/*
 * Draws a video player's control overlay and passes user actions to a registered
 * ControllerListener. The constructor inflates one layout into this view and calls
 * bindControllerViews, which fills the view fields and installs the click and seek-bar listeners;
 * the public setters later change views that were bound there. Playback state comes in through
 * setVideoView, handlePlaybackEvent and onPlaybackStateChanged, and ends in updatePlaybackState,
 * which swaps the play and pause buttons. During a seek-bar drag, preview frames come from a
 * ScrubHolder that setThumbnail creates on first use. Which views show is worked out from
 * controllerType, the tablet flag and the current orientation.
 */
package jp.co.quarator.videoplayer.view

import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Typeface
import android.preference.PreferenceManager
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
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

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.squareup.picasso.Picasso

import java.util.Locale
import java.util.concurrent.TimeUnit

import jp.co.zenneno.videoplayerlib.R
import jp.co.zenneno.videoplayerlib.model.VideoControllerType
import jp.co.zenneno.videoplayerlib.util.Util
import jp.co.zenneno.videoplayerlib.view.BaseController
import jp.co.zenneno.videoplayerlib.view.MarkSeekBar
import jp.co.quarator.videoplayer.ScrubHolder
import jp.co.quarator.videoplayer.ScrubHolderFactory
import jp.melrovio.streaksplayer.player.STRPlayBackController
import jp.melrovio.streaksplayer.thumbnail.STRThumbnail

import kotlin.math.roundToInt

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Builds on SeekControlView, using its playbackController, controllerType, seekPlayerTo,
 * seekForward and seekBackward; the view references are nullable fields filled once during
 * binding.
 */
class StreaksBCVideoController : SeekControlView {

    /**
     * Every callback has an empty default body, so a subclass overrides only the events it needs.
     * Buttons, seek-bar tracking and updateSpeedText call these on the listener held when they
     * run.
     */
    open class ControllerListener : BaseController.ControllerListener() {
        open fun onBack(view: View?) {}
        open fun onPlayClick() {}
        open fun onPauseClick() {}
        open fun onFastForward(view: View?) {}
        open fun onRewind(view: View?) {}
        open fun onPlayStateChange(isPlaying: Boolean) {}
        open fun onScreenModeChange(view: View?, large: Boolean) {}

        open fun onSeekStart(seekBar: SeekBar?) {}
        open fun onSeekStop(seekBar: SeekBar?) {}

        open fun onPreviousEpisode() {}
        open fun onNextEpisode() {}
        open fun onSpeedSettingClick() {}
        open fun onScaleSettingClick() {}
        open fun onScaleChanged(scaleFactor: Float, speedFactor: Float) {}
        open fun onSpeedSelected(speed: Float) {}
        open fun onTimeSettingSelected(second: Long) {}
        open fun onShare() {}
        open fun onDetailViewClick(view: View?){}
        open fun onRecommend(view: View?) {}
    }

    /**
     * A marker position in milliseconds, the same unit as the seek bar's max; refreshSeekMarks
     * turns it into a percentage, and removeMarksByTag uses tag to pick markers to drop.
     */
    private class SeekMark {
        var position: Long = 0
        var tag: String? = null
    }

    /**
     * Chooses which transport buttons updatePlaybackState shows: NONE hides all four, STOPPED and
     * PAUSING show play with the skip buttons, and PLAYING shows pause with the skip buttons.
     */
    private enum class ViewState {
        NONE, STOPPED, PLAYING, PAUSING
    }

    /**
     * Within this class it is only cleared and set to null, by clearThumbnailCache.
     */
    private var bitmapCache: HashMap<Int, Bitmap>? = null

    private var seekBar: MarkSeekBar? = null
    /**
     * True between onStartTrackingTouch and onStopTrackingTouch, or when setDragVideoView sets it;
     * while true, playback state 3 skips the seek-bar refresh, so the thumb stays where the user
     * is dragging it.
     */
    private var isDragging = false
    /**
     * Fixed preview image, sized by updateSeekThumbnailLayout and filled by updateSeekThumbnail,
     * as opposed to thumbnailVideo, which follows the thumb during a drag.
     */
    private var seekThumbnail: ImageView? = null
    private var seekTimerText: TextView? = null

    private var thumbnailVideo: ImageView? = null
    private var thumbnailVideoLayout: RelativeLayout? = null
    private var timerText: AppCompatTextView? = null
    private var scaleText: AppCompatTextView? = null
    private var programTitleText: TextView? = null
    private var episodeTitleText: TextView? = null
    private var durationText: TextView? = null
    private var progressText: TextView? = null
    private var bottomLayout: RelativeLayout? = null
    private var controllerLayout: LinearLayout? = null
    private var screenLayout: View? = null
    private var backButton: ImageView? = null
    private var playbackButton: ImageButton? = null
    private var pauseButton: ImageButton? = null
    private var fastForwardButton: ImageButton? = null
    private var rewindButton: ImageButton? = null
    private var settingButton: AppCompatImageView? = null
    private var screenLargeButtonLayout: FrameLayout? = null
    private var screenSmallButtonLayout: FrameLayout? = null

    private var shareButtonLayout: FrameLayout? = null
    private var recommendButtonLayout: FrameLayout? = null

    private val seekMarks: MutableList<SeekMark> = mutableListOf()

    /**
     * Created by the first setThumbnail call and reused after that; clearThumbnailCache and an
     * OutOfMemoryError in the cue job set it back to null, so the next setThumbnail builds a new
     * one.
     */
    private var thumbnailLoader: ScrubHolder? = null

    private var speedText: AppCompatTextView? = null
    private var inlineSpeedText: AppCompatTextView? = null
    private var inlineSpeedButtonLayout: RelativeLayout? = null
    private var speedButtonLayout: RelativeLayout? = null
    private var inlineSettingButton: AppCompatImageView? = null
    private var inlineSettingLayout: View? = null
    private var controllerListener: ControllerListener? = null
    /**
     * When true, the skip buttons jump ten seconds from positionMs and a drag seeks the player
     * only on release; when false, the skip buttons use the base class seeks and every drag step
     * seeks live.
     */
    private var skipEnabled: Boolean = false
    /**
     * Base position for the ten-second skips; each skip moves it by 10000 in the same direction as
     * the seek it issues.
     */
    private var positionMs: Int = 0
    var tooltipLayout: RelativeLayout? = null
        private set
    private var tooltipText: AppCompatTextView? = null
    /**
     * Starts from the can_able_show_tooltip preference, false when unset, read during binding;
     * setAbleShowTooltip can change it later.
     */
    private var ableShowTooltip: Boolean = false

    private var emojisLayout: RelativeLayout? = null
    private var emojisButton: ImageButton? = null
    private var emojisCountText: TextView? = null
    /**
     * Read from the ff_reaction_landscape_enable preference during binding; when it is false, the
     * emoji layout is hidden right away.
     */
    private var landscapeReactionEnabled = false

    /**
     * The speeds that key speedLabels. Lookups use exact Float equality, so a value such as 1.1f
     * matches no key and falls back to the 1.0 label.
     */
    private val speed0_25 = 0.25f
    private val speed0_5 = 0.5f
    private val speed0_75 = 0.75f
    private val speed1_0 = 1f
    private val speed1_25 = 1.25f
    private val speed1_5 = 1.5f
    private val speed2_0 = 2f

    // スクリーンの表示サイズをキープ
    private var screenWidth = 0
    /**
     * Both sizes are read once in the constructor and do not change on rotation;
     * positionSeekPreview clamps against screenHeight in landscape and screenWidth otherwise.
     */
    private var screenHeight = 0

    /**
     * 200dp in pixels, set in bindTimerViews; positionSeekPreview uses it to keep the drag
     * preview's right edge on screen.
     */
    private var thumbnailWidth = 0f

    /**
     * Built from string resources while the view is constructed; setSpeedVideo and updateSpeedText
     * both use the 1.0 label for any speed not in the map.
     */
    private val speedLabels: Map<Float, String> =
        mapOf(
            speed0_25 to context.getString(R.string.txt_speed_0_25),
            speed0_5 to context.getString(R.string.txt_speed_0_5),
            speed0_75 to context.getString(R.string.txt_speed_0_75),
            speed1_0 to context.getString(R.string.txt_speed_1_0),
            speed1_25 to context.getString(R.string.txt_speed_1_25),
            speed1_5 to context.getString(R.string.txt_speed_1_5),
            speed2_0 to context.getString(R.string.txt_speed_2_0)
        )

    private var containerLayout: RelativeLayout? = null
    private var topLayout: RelativeLayout? = null

    // NextLayout
    private var nextEpisodeLayout: ConstraintLayout? = null
    private var nextEpisodeLeftLayout: ConstraintLayout? = null
    private var nextEpisodeRightLayout: ConstraintLayout? = null
    private var nextEpisodeImage: AppCompatImageView? = null
    private var currentEpisodeTitle: AppCompatTextView? = null
    /**
     * Strip height taken from the inflated layout in bindNextEpisodeViews. The strip is collapsed
     * by setting its height to 0 and restored to this value, so this value has to be read before
     * anything collapses it.
     */
    private var nextEpisodeHeight = 0
    /**
     * Set by setVisiblePlayerNextEpisodeLayout; while false, updateNextEpisodeHeight keeps the
     * strip at height 0 even in immersive mode.
     */
    private var nextEpisodeVisible = true

    /**
     * Last value passed to setScaleFactor; updateLayoutVisibility changes inlineScaleText only
     * when this is not 1, so an unscaled label stays as setScaleFactor left it.
     */
    private var scaleFactor: Float = 1f
    private var inlineScaleText: AppCompatTextView? = null
    private val speedPreferenceKey = "speed_value"
    private val appContext: Context
    /**
     * Read once from resources. Tablets choose layouts by controllerType, and phones mostly by
     * orientation.
     */
    private val isTablet: Boolean = resources.getBoolean(R.bool.isTablet)
    private var fullScreenVertical: Boolean = false
    private var rating :Boolean =  false
    /**
     * A SupervisorJob, so a failed cue job does not cancel the scope for later launches; work
     * starts on Main and moves to Default for the cue update.
     */
    private val job = SupervisorJob()
    private val scope = CoroutineScope(job + Dispatchers.Main)
    /**
     * Receives failures from the setThumbnail coroutine. An OutOfMemoryError drops the loader and
     * redraws the fixed preview with no frame; any other exception stops here with no further
     * action.
     */
    private val exceptionHandler: CoroutineExceptionHandler = CoroutineExceptionHandler { _, exception ->
        if (exception is OutOfMemoryError) {
            resetSeekThumbnail()
        }
    }

    /**
     * Set through setInlineLayoutHidden; while true, the inline setting, speed and scale controls
     * stay hidden in INLINE mode.
     */
    private var inlineHidden = false

    /**
     * Inflates the controller layout into this view, then binds it. appContext has to be assigned
     * first because binding reads preferences through it.
     */
    constructor(context: Context, attributeSet: AttributeSet?): super(context, attributeSet) {
        appContext = context
        val view = LayoutInflater.from(context).inflate(R.layout.bc_video_controller, this)
        bindControllerViews(view)
        context.resources.displayMetrics.let { metrics ->
            screenWidth = metrics?.widthPixels ?: 0
            screenHeight = metrics?.heightPixels ?: 0
        }
    }

    override fun getControllerListener(): ControllerListener? = controllerListener

    fun getEmojisBtn() = emojisButton

    fun getSeekbar() = seekBar

    fun setAbleShowTooltip(isAbleShowTooltip: Boolean) {
        this.ableShowTooltip = isAbleShowTooltip
    }

    fun setDragVideoView(isDrag: Boolean) {
        isDragging = isDrag
    }

    /**
     * The duration in ms becomes the seek bar's max, so progress, marks and the preview all use
     * milliseconds. incrementProgressBy gets one hundredth of it, for example 6000 for 600000 ms,
     * and the time labels are resized to fit hour formats.
     */
    fun setDuration(duration: Int) {
        setTimeText(durationText, duration)
        seekBar?.max = duration
        seekBar?.incrementProgressBy(duration / 100)
        updateTimeTextWidth(duration)
    }


    /**
     * Loads the URL into the next-episode image with Picasso; an empty string leaves the current
     * image in place.
     */
    fun setEpisodeThumnail(episodeThumnail: String) {
        if (episodeThumnail != "") {
            nextEpisodeImage?.let {
                Picasso.get()
                    .load(episodeThumnail)
                    .into(it)
            }
        }
    }

    fun setFullScreenVertical(isFullScreen: Boolean) {
        fullScreenVertical = isFullScreen
    }

    fun setInlineLayoutHidden(inlineLayoutHidden: Boolean) {
        inlineHidden = inlineLayoutHidden
        updateLayoutVisibility()
    }

    /**
     * Passing true for the last episode hides the next button with GONE; false shows it again.
     */
    fun setNextButtonVisible(isLastEpisode: Boolean) {
        setLayoutHidden(nextEpisodeRightLayout, isLastEpisode)
    }

    /**
     * Titles longer than 15 characters are cut to their first 15 plus "...", so a 20-character
     * title shows as 18 characters, before going into the next-episode title string resource.
     */
    fun setProgramTitle(programTitle: String) {
        currentEpisodeTitle?.let {
            var displayTitle = programTitle
            if(displayTitle.length > 15) {
                displayTitle = displayTitle.substring(0, 15) + "..."
            }
            it.text = context.getString(R.string.bc_player_next_episode_title, displayTitle)
        }
    }

    /**
     * Updates the text label and the bar position together; this does not seek the player.
     */
    fun setProgress(progress: Int) {
        setTimeText(progressText, progress)
        seekBar?.progress = progress
    }

    fun setRating(value: Boolean) {
        this.rating = value
    }

    /**
     * Formats to one decimal in the default locale, so 1.25 shows as 1.3x. The fullscreen label
     * shows whenever the scale is not 1; the inline label also needs INLINE mode and, on phones,
     * portrait orientation.
     */
    fun setScaleFactor(scale: Float) {
        val label = String.format("%.1f", scale) + "x"
        scaleText?.text = label
        setViewVisible(scaleText, scale != 1f)
        inlineScaleText?.text = label

        val showInlineScale = scale != 1f && controllerType == VideoControllerType.INLINE
        val visible = when {
            isTablet -> showInlineScale
            else -> showInlineScale && !isLandscape()
        }
        setViewVisible(inlineScaleText, visible)
        this.scaleFactor = scale
    }

    /**
     * Speeds missing from speedLabels show the 1.0 label, and both the inline and fullscreen speed
     * texts get the same string.
     */
    fun setSpeedVideo(currentSpeed: Float) {
        val speedDisplay = speedLabels[currentSpeed] ?: context.getString(R.string.txt_speed_1_0)
        inlineSpeedText?.text = speedDisplay
        speedText?.text = speedDisplay
    }

    /**
     * Only the first call reaches the factory; later calls reuse the loader and only send their
     * thumbnail to updateCues. That work runs on Default, and failures go to exceptionHandler.
     */
    fun setThumbnail(thumbnail: STRThumbnail) {
        val loader = thumbnailLoader ?: ScrubHolderFactory.create(context, thumbnail).also { thumbnailLoader = it }
        scope.launch(exceptionHandler) {
            withContext(Dispatchers.Default) {
                loader.updateCues(thumbnail, -1)
            }
        }
    }

    fun setTitleVisible(isFullscreen: Boolean) {
        setViewVisible(episodeTitleText, isFullscreen)
        setViewVisible(programTitleText, isFullscreen)
    }

    fun setTotalCount(count: Int) {
        updateCountText(count)
    }

    fun setVideoControllerListener(controllerListener: ControllerListener?) {
        this.controllerListener = controllerListener
    }

    /**
     * A null controller gives NONE, which hides every transport button, and a playing one gives
     * PLAYING; a controller that is not playing returns early and leaves the buttons as they are.
     */
    override fun setVideoView(videoView: STRPlayBackController?) {
        super.setVideoView(videoView)
        val state = when {
            videoView == null -> ViewState.NONE
            videoView.isPlaying -> ViewState.PLAYING
            else -> return
        }
        updatePlaybackState(state)
    }

    /**
     * Sets the strip height directly and stores the flag, so later updateNextEpisodeHeight calls
     * follow it too.
     */
    fun setVisiblePlayerNextEpisodeLayout(visible: Boolean) {
        nextEpisodeVisible = visible
        nextEpisodeLayout?.layoutParams?.height =
            if (visible) nextEpisodeHeight else 0
    }

    /**
     * Runs the base cleanup and then drops the listener, so later clicks and state callbacks reach
     * no listener.
     */
    override fun release() {
        super.release()
        controllerListener = null
    }

    /**
     * NONE hides the whole container, while INLINE and FULLSCREEN show the bottom bar. The inline
     * setting and speed buttons need INLINE, inlineHidden false and, on phones, portrait.
     * Immersive header mode follows FULLSCREEN on tablets and landscape on phones, and the method
     * ends by resizing the time labels from the seek bar's max.
     */
    override fun updateLayoutVisibility() {
        val none = controllerType == VideoControllerType.NONE
        val inline = controllerType == VideoControllerType.INLINE
        val fullscreen = controllerType == VideoControllerType.FULLSCREEN

        containerLayout?.visibility = if (none) View.GONE else View.VISIBLE
        // リアクションはどちらの場合も非表示
        if (landscapeReactionEnabled && !rating) {
            emojisLayout?.visibility = View.GONE
        } else {
            emojisLayout?.visibility = View.GONE
        }
        setViewVisible(bottomLayout, inline || fullscreen)

        val showInlineSetting = when {
            isTablet -> inline && !inlineHidden
            else -> inline && !inlineHidden && !isLandscape()
        }
        setViewVisible(inlineSettingButton, showInlineSetting)
        setViewVisible(inlineSpeedButtonLayout, showInlineSetting)
        // Only a non-1 scale ties the inline scale label to the inline settings; otherwise the
        // label keeps the state setScaleFactor gave it.
        if (scaleFactor != 1f) {
            setViewVisible(inlineScaleText, showInlineSetting)
        }
        setViewVisible(screenLayout, true)

        // Fullscreen shows the shrink button and other modes show the enlarge button; each one
        // reports its direction through onScreenModeChange.
        if (fullscreen) {
            setViewVisible(screenLargeButtonLayout, false)
            setViewVisible(screenSmallButtonLayout, true)
        } else {
            setViewVisible(screenLargeButtonLayout, true)
            setViewVisible(screenSmallButtonLayout, false)
        }

        val immersive = if (isTablet) fullscreen else isLandscape()
        applyFullscreenLayout(immersive)
        updateTimeTextWidth(seekBar?.max!!)
    }

    /**
     * Duplicate positions are kept as separate marks, and all marks are redrawn after each add.
     */
    fun addMark(position: Long, tag: String?) {
        val mark = SeekMark().apply {
            this.position = position
            this.tag = tag
        }
        seekMarks.add(mark)
        refreshSeekMarks()
    }

    /**
     * Removes every mark at exactly this position, then redraws the rest.
     */
    fun removeMarksAt(position: Long) {
        val remove = seekMarks.filter { it.position == position }
        seekMarks.removeAll(remove)
        refreshSeekMarks()
    }

    /**
     * A null tag removes nothing and skips the redraw; otherwise matching goes through
     * Util.equalsOrIgnoreCase.
     */
    fun removeMarksByTag(tag: String?) {
        tag?.let { target ->
            val remove = seekMarks.filter {
                Util.equalsOrIgnoreCase(it.tag, target, false)
            }
            seekMarks.removeAll(remove)
            refreshSeekMarks()
        }
    }
    fun clearMarks() {
        seekMarks.clear()
        refreshSeekMarks()
    }

    /**
     * Clears the loader's frames before dropping the bitmap map, then asks the runtime for a
     * collection.
     */
    fun clearThumbnailCache() {
        releaseThumbnailLoader()
        bitmapCache?.clear()
        bitmapCache = null
        System.gc()
    }

    fun isAbleShowTooltip(): Boolean {
        return ableShowTooltip
    }

    fun setTitles(episodeTitle: String?, programTitle: String?) {
        episodeTitleText?.text = episodeTitle
        programTitleText?.text = programTitle
    }

    /**
     * Maps event names to button states and ignores unknown names; completed and didStop both show
     * the play button.
     */
    fun handlePlaybackEvent(type: String) {
        when (type) {
            "didPause" -> updatePlaybackState(ViewState.PAUSING)
            "completed", "didStop" -> updatePlaybackState(ViewState.STOPPED)
            "didPlay" -> updatePlaybackState(ViewState.PLAYING)
        }
    }

    /**
     * Only codes 3 and 4 do anything. Code 3 shows PLAYING and, unless a drag is in progress,
     * refreshes time and progress from the player; code 4 shows STOPPED and refreshes; any other
     * code returns before the refresh.
     */
    fun onPlaybackStateChanged(playbackState: Int) {
        when (playbackState) {
            3 -> {
                updatePlaybackState(ViewState.PLAYING)
                if (isDragging) return
            }
            4 -> updatePlaybackState(ViewState.STOPPED)
            else -> return
        }
        updateSeekControls()
    }

    fun updateCountText(count: Int) {
        emojisCountText?.text = "$count"
    }

    /**
     * Sizes the fixed preview for the current device and mode before drawing the frame for this
     * progress.
     */
    fun updateSeekThumbnail(progress: Int) {
        updateSeekThumbnailLayout()
        showThumbnailAt(seekThumbnail, progress, seekTimerText)
    }

    /**
     * Titles are hidden with INVISIBLE, not GONE, so the header keeps its size. In landscape
     * FULLSCREEN it also restores the strip height; tablets show titles only in FULLSCREEN, and
     * phones in other cases use fullScreenVertical.
     */
    fun showControlsForMode() {
        setViewVisible(controllerLayout, true)
        inlineSettingLayout?.visibility = View.INVISIBLE
        setViewVisible(screenLayout, true)
        setViewVisible(topLayout, true)

        val showTitle = when {
            isLandscape() && controllerType == VideoControllerType.FULLSCREEN -> {
                nextEpisodeLayout?.layoutParams?.height = nextEpisodeHeight
                true
            }
            isTablet -> controllerType == VideoControllerType.FULLSCREEN
            else -> fullScreenVertical
        }
        val titleVisibility = if (showTitle) View.VISIBLE else View.INVISIBLE
        episodeTitleText?.visibility = titleVisibility
        programTitleText?.visibility = titleVisibility
    }

    fun refreshLayout() {
        updateLayoutVisibility()
    }

    fun hideThumbnail() {
        setViewVisible(seekThumbnail, false)
        setViewVisible(seekTimerText, false)
    }

    /**
     * Uses INVISIBLE for most views to keep their space, and collapses the next-episode strip only
     * in landscape.
     */
    fun hideInlineControls() {
        setViewVisible(controllerLayout, false)
        inlineSettingLayout?.visibility = View.INVISIBLE
        screenLayout?.visibility = View.INVISIBLE
        topLayout?.visibility = View.INVISIBLE
        programTitleText?.visibility = View.INVISIBLE
        if (isLandscape()) {
            nextEpisodeLayout?.layoutParams?.height = 0
        }
    }

    /**
     * Runs once from the constructor. The listeners it installs read controllerListener when
     * clicked, not when installed, so a listener set later with setVideoControllerListener still
     * receives the events.
     */
    private fun bindControllerViews(view: View) {
        containerLayout = view.findViewById<View>(R.id.bc_container_layout) as RelativeLayout
        topLayout = view.findViewById<View>(R.id.bc_top_layout) as RelativeLayout

        emojisLayout = view.findViewById<View>(R.id.emojis_layout) as RelativeLayout

        emojisButton = view.findViewById(R.id.img_emojis)
        emojisCountText = view.findViewById(R.id.emojis_count)
        // Preferences are read through appContext, which the constructor sets before this method
        // is called.
        landscapeReactionEnabled = PreferenceManager.getDefaultSharedPreferences(appContext)
            .getBoolean("ff_reaction_landscape_enable", false)
        if (!landscapeReactionEnabled) {
            emojisLayout?.visibility = View.GONE
        }

        backButton = view.findViewById<View>(R.id.bc_back_button) as ImageView
        val backButtonLayout = view.findViewById<View>(R.id.bc_back_button_layout)
        backButtonLayout.setOnClickListener { view1: View? ->
            controllerListener?.onBack(
                view1
            )
        }

        // 共有ボタンの追加
        shareButtonLayout = findViewById<View>(R.id.bc_share_button_layout) as FrameLayout
        shareButtonLayout?.let { layout ->
            layout.setOnClickListener {
                updateSeekControls()
                controllerListener?.onShare()
            }
        }

        recommendButtonLayout = findViewById<View>(R.id.bc_recommend_button_layout) as FrameLayout
        recommendButtonLayout?.let { layout ->
            layout.setOnClickListener {
                updateSeekControls()
                controllerListener?.onRecommend(it)
            }
            // Starts GONE, and nothing in this class makes it visible again.
            layout.visibility  = View.GONE
        }

        // 最上部にその動画のタイトルをいれる
        episodeTitleText = view.findViewById<View>(R.id.tv_episode_title) as TextView
        programTitleText = view.findViewById<View>(R.id.tv_program_title) as TextView
        // Blanks the title texts until setTitles is called with real values.
        setTitles("","")

        controllerLayout = view.findViewById<View>(R.id.bc_controller_layout) as LinearLayout
        playbackButton = view.findViewById<View>(R.id.bc_playback_button) as ImageButton
        // onPlayStateChange(true) always fires first. At or past the end, the button seeks to 0
        // instead of calling onPlayClick, so position 120000 with duration 120000 restarts from
        // the beginning.
        playbackButton?.setOnClickListener { view1: View? ->
            controllerListener?.onPlayStateChange(true)
            if (playbackController != null && playbackController.currentPosition >= playbackController.duration) {
                playbackController.seekTo(0)
            } else {
                controllerListener?.onPlayClick()
            }
        }

        pauseButton = view.findViewById<View>(R.id.bc_pause_button) as ImageButton
        pauseButton?.setOnClickListener { view1: View? ->
            controllerListener?.onPauseClick()
            // Switches to the play button at once instead of waiting for a didPause event.
            handlePlaybackEvent("didPause")
        }

        fastForwardButton = view.findViewById<View>(R.id.bc_fastforward_button) as ImageButton
        // Runs the listener first, then either the base seekForward or a ten-second jump depending
        // on skipEnabled, then refreshes the bar and labels from the player.
        fastForwardButton?.setOnClickListener { view1: View? ->
            controllerListener?.onFastForward(view1)
            if (!skipEnabled) {
                seekForward()
            } else {
                fastForwardTenSeconds()
            }
            updateSeekControls()
        }

        rewindButton = view.findViewById<View>(R.id.bc_rewind_button) as ImageButton
        rewindButton?.setOnClickListener { view1: View? ->
            controllerListener?.onRewind(view1)
            if (!skipEnabled) {
                seekBackward()
            } else {
                rewindTenSeconds()
            }
            updateSeekControls()
        }

        bottomLayout = view.findViewById<View>(R.id.bc_bottom_layout) as RelativeLayout
        seekBar = view.findViewById<View>(R.id.bc_seek_bar) as MarkSeekBar
        seekBar?.setLineWidth(2.0f)

        // シーク部分にするポインタ
        seekBar?.setMarkColor(resources.getColor(R.color.bc_seekmark))
        // Only drags by the user act here. Each step updates the labels and the floating preview,
        // and also seeks the player when skipEnabled is false.
        seekBar?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (fromUser) {
                    setProgress(progress)
                    positionSeekPreview(seekBar, progress)

                    if (!skipEnabled) {
                        seekPlayerTo(seekBar.progress)
                    }
                }
            }

            // Hides the controls and shows the floating preview while the finger is down.
            override fun onStartTrackingTouch(seekBar: SeekBar) {
                isDragging = true
                controllerListener?.onSeekStart(seekBar)

                // シークするときにコントローラー部分を消す
                hideControls()

                setViewVisible(thumbnailVideoLayout, true)
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                isDragging = false
                // 移動する
                var position = seekBar.progress
                // A release within 2000 ms of the end is pulled back to max minus 2000; for
                // example, max 600000 and progress 599500 seeks to 598000.
                if (seekBar.max - position < 2000) {
                    position = (seekBar.max - 2000)
                }
                seekPlayerTo(position)

                setProgress(position)
                controllerListener?.onSeekStop(seekBar)
                showControls()
                setViewVisible(thumbnailVideoLayout, false)
            }
        })
        // Both time labels start at 0:00 until setDuration or setProgress runs.
        progressText = findViewById<View>(R.id.bc_progress_text) as TextView
        setTimeText(progressText, 0)
        durationText = findViewById<View>(R.id.bc_duration_text) as TextView
        setTimeText(durationText, 0)
        screenLargeButtonLayout = view.findViewById<View>(R.id.bc_screen_large_button_layout) as FrameLayout
        screenLargeButtonLayout?.setOnClickListener { view: View? ->
            controllerListener?.onScreenModeChange(view, true)
        }
        screenSmallButtonLayout = view.findViewById<View>(R.id.bc_screen_small_button_layout) as FrameLayout
        screenSmallButtonLayout?.setOnClickListener { view: View? ->
            controllerListener?.onScreenModeChange(
                view, false
            )
        }

        screenLayout = view.findViewById(R.id.bc_screen_layout)

        // 設定ボタン
        val settingClickListener = OnClickListener { view1: View? ->
            if (controllerListener != null) {
                // Turns progress in ms into seconds and rounds half up, so 61500 becomes 61.5 and
                // then 62; Math.round on a Double returns the Long the callback expects.
                val seconds = seekBar?.let { it.progress / 1000.0 }
                if (seconds != null) {
                    controllerListener?.onTimeSettingSelected(
                        Math.round(
                            seconds
                        )
                    )
                }
            }
        }
        val speedClickListener = OnClickListener { v: View? ->
            controllerListener?.onSpeedSettingClick()
        }
        inlineSpeedButtonLayout = view.findViewById(R.id.inline_speed_button_layout)
        inlineSpeedButtonLayout?.setOnClickListener(speedClickListener)
        speedButtonLayout = view.findViewById(R.id.speed_button_layout)
        speedButtonLayout?.setOnClickListener(speedClickListener)
        inlineSpeedText = view.findViewById(R.id.bc_inline_speed_text)
        speedText = view.findViewById(R.id.bc_speed_text)
        // Shows the stored speed now; during construction controllerListener is still null, so no
        // onSpeedSelected is delivered from this call.
        updateSpeedText()

        bindScaleViews(view)

        settingButton = view.findViewById<View>(R.id.bc_setting_button) as AppCompatImageView
        val settingButtonLayout = view.findViewById<FrameLayout>(R.id.setting_button_layout)
        inlineSettingLayout = view.findViewById(R.id.inline_setting_controller_layout)
        val inlineSettingButtonLayout = view.findViewById<FrameLayout>(R.id.inline_setting_button_layout)
        inlineSettingButton = view.findViewById<View>(R.id.bc_inline_setting_button) as AppCompatImageView
        settingButtonLayout.setOnClickListener(settingClickListener)
        inlineSettingButtonLayout.setOnClickListener(settingClickListener)
        // Starts in STOPPED so the play button shows before any state event arrives.
        updatePlaybackState(ViewState.STOPPED)

        // ツールチップ
        ableShowTooltip = PreferenceManager.getDefaultSharedPreferences(appContext)
            .getBoolean("can_able_show_tooltip", false)
        tooltipLayout = findViewById(R.id.layout_tooltip_setting)
        tooltipText = findViewById(R.id.tv_tooltip_setting)
        // Styles the characters from index 5 up to, but not including, 11 of the tooltip text.
        styleTooltipText(tooltipText, "こちらから字幕、画質\nの設定を変更できます。", 5, 11)

        bindNextEpisodeViews()
        bindTimerViews()
        bindThumbnailViews()
    }

    private fun bindNextEpisodeViews() {
        nextEpisodeLayout = findViewById(R.id.player_next_episode_layout)
        nextEpisodeLeftLayout = findViewById(R.id.player_next_episode_left_layout)
        nextEpisodeRightLayout = findViewById(R.id.player_next_episode_right_layout)
        nextEpisodeImage = findViewById(R.id.img_next_episode)
        currentEpisodeTitle = findViewById(R.id.current_episode_title)
        // Read before any code changes the height, so it holds the layout's original value.
        nextEpisodeHeight = nextEpisodeLayout?.layoutParams?.height ?: 0
        nextEpisodeLeftLayout?.setOnClickListener { view1: View? -> controllerListener?.onPreviousEpisode() }
        nextEpisodeRightLayout?.setOnClickListener { view1: View? -> controllerListener?.onNextEpisode() }
    }

    private fun bindTimerViews() {
        thumbnailVideo = findViewById(R.id.thumbnail_video)
        thumbnailVideoLayout = findViewById(R.id.thumbnail_video_layout)
        setViewVisible(thumbnailVideoLayout, false)
        timerText = findViewById(R.id.tv_timer)
        // Converted once with the display density current at binding time.
        thumbnailWidth = Util.dpToPx(context, 200f)
    }

    private fun bindThumbnailViews() {
        seekThumbnail = findViewById(R.id.thumbnail_seek)
        seekTimerText = findViewById(R.id.tv_timer_seek)
    }

    private fun bindScaleViews(view: View) {
        inlineScaleText = view.findViewById(R.id.tv_scale_setting_inline)
        scaleText = view.findViewById(R.id.tv_scale_setting)
        inlineScaleText?.setOnClickListener { controllerListener?.onScaleSettingClick() }
        scaleText?.setOnClickListener { controllerListener?.onScaleSettingClick() }
    }

    /**
     * start and end are character indices with end exclusive. SPAN_EXCLUSIVE_EXCLUSIVE keeps text
     * added at either edge from taking on the style.
     */
    private fun styleTooltipText(
        textView: AppCompatTextView?,
        source: String,
        start: Int,
        end: Int
    ) {
        val typeface = ResourcesCompat.getFont(appContext, R.font.notosansjp_medium)
        val span = SpannableStringBuilder(source)
        span.setSpan(
            ForegroundColorSpan(appContext.resources.getColor(R.color.color_tooltip_setting)),
            start,
            end,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        span.setSpan(
            StyleSpan(Typeface.BOLD),
            start,
            end,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        span.setSpan(
            typeface,
            start,
            end,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        textView?.text = span
    }

    /**
     * Shows the player's position and duration on the seek bar.
     */
    private fun updateSeekControls() {
        // Does nothing without a controller. With one, setDuration also resets the bar's max and
        // the label widths before the progress is applied.
        val player = playbackController ?: return
        setDuration(player.msDuration.toInt())
        setProgress(player.currentMsPosition.toInt())
    }

    /**
     * Both the seek and positionMs use the same 10000 ms step, so positionMs 30000 seeks to 20000
     * and then stores 20000.
     */
    private fun rewindTenSeconds() {
        seekPlayerTo(positionMs - 10 * 1000)
        positionMs = positionMs - 10 * 1000
    }

    private fun fastForwardTenSeconds() {
        seekPlayerTo(positionMs + 10 * 1000)
        positionMs = positionMs + 10 * 1000
    }

    /**
     * Hours are unbounded while minutes and seconds wrap at 60, so 3725000 ms shows 1:02:05 and
     * 65000 ms shows 1:05.
     */
    private fun setTimeText(textView: TextView?, msec: Int) {
        val seconds = TimeUnit.MILLISECONDS.toSeconds(msec.toLong()) % 60
        val minutes = TimeUnit.MILLISECONDS.toMinutes(msec.toLong()) % 60
        val hours = TimeUnit.MILLISECONDS.toHours(msec.toLong())
        var timeString = if (hours > 0) {
            String.format(
                Locale.getDefault(),
                DATE_TIME_FORMAT_3,
                hours,
                minutes,
                seconds
            )
        } else {
            String.format(Locale.getDefault(), DATE_TIME_FORMAT_2, minutes, seconds)
        }
        textView?.text = timeString

    }

    /**
     * GONE gives up the view's layout space; callers that must keep the space set INVISIBLE
     * directly instead.
     */
    private fun setViewVisible(view: View?, isVisible: Boolean) {
        view?.visibility = if (isVisible) View.VISIBLE else View.GONE
    }

    private fun setLayoutHidden(layout: ConstraintLayout?, isHidden: Boolean) {
        layout?.visibility = if (isHidden) View.GONE else View.VISIBLE
    }

    /**
     * The skip buttons show in every state except NONE; only the play and pause pair toggles.
     */
    private fun updatePlaybackState(viewState: ViewState) {
        when (viewState) {
            ViewState.STOPPED -> {
                playbackButton?.visibility = View.VISIBLE
                pauseButton?.visibility = View.GONE
                fastForwardButton?.visibility = View.VISIBLE
                rewindButton?.visibility = View.VISIBLE
            }
            ViewState.PLAYING -> {
                playbackButton?.visibility = View.GONE
                pauseButton?.visibility = View.VISIBLE
                fastForwardButton?.visibility = View.VISIBLE
                rewindButton?.visibility = View.VISIBLE
            }
            ViewState.PAUSING -> {
                playbackButton?.visibility = View.VISIBLE
                pauseButton?.visibility = View.GONE
                fastForwardButton?.visibility = View.VISIBLE
                rewindButton?.visibility = View.VISIBLE
            }
            else -> {
                playbackButton?.visibility = View.GONE
                pauseButton?.visibility = View.GONE
                fastForwardButton?.visibility = View.GONE
                rewindButton?.visibility = View.GONE
            }
        }
    }

    /**
     * Places the preview at the thumb's center minus 36 px, then clamps it to the screen. For
     * example, with width 1080, a 600 px thumbnail and the thumb at 900, x becomes 864, the right
     * edge 1464 is past 1080, so x becomes 480. The timer copies progressText, so setProgress has
     * to run first, as onProgressChanged does.
     */
    private fun positionSeekPreview(seekBar: SeekBar, progress: Int) {
        thumbnailVideoLayout?.visibility = View.VISIBLE
        timerText?.text = progressText?.text
        thumbnailVideoLayout?.x = (seekBar.thumb.bounds.centerX().toFloat() - 36)

        val thumbRight = thumbnailVideoLayout?.let { (it.x + thumbnailWidth).toInt() } ?: 0
        val maxWidth = if (isLandscape()) screenHeight else screenWidth
        if (thumbRight > maxWidth) {
            thumbnailVideoLayout?.x = (maxWidth - thumbnailWidth)
        }

        updateThumbnailLayout()
        showThumbnailAt(thumbnailVideo, progress, seekTimerText)
    }

    /**
     * Picks a size in dp by device and mode, each near 16:9, and makes the wrapper layout 23dp
     * taller than the image.
     */
    private fun updateThumbnailLayout() {
        val params = thumbnailVideo?.layoutParams
        val widthDp: Float
        val heightDp: Float
        when {
            isTablet && controllerType == VideoControllerType.FULLSCREEN -> {
                widthDp = 216f
                heightDp = 122f
            }
            isTablet -> {
                widthDp = 180f
                heightDp = 101f
            }
            isLandscape() -> {
                widthDp = 168f
                heightDp = 95f
            }
            else -> {
                widthDp = 140f
                heightDp = 79f
            }
        }
        params?.width = Util.dpToPx(context, widthDp).toInt()
        params?.height = Util.dpToPx(context, heightDp).toInt()
        thumbnailVideo?.setLayoutParams(params)

        val layoutParams = thumbnailVideoLayout?.layoutParams
        layoutParams?.width = Util.dpToPx(context, widthDp).toInt()
        layoutParams?.height = Util.dpToPx(context, heightDp).toInt() + Util.dpToPx(context, 23f).toInt()
        thumbnailVideoLayout?.setLayoutParams(layoutParams)
    }

    /**
     * Uses the same sizes as updateThumbnailLayout plus a top margin; the cast requires the
     * image's parent to provide MarginLayoutParams.
     */
    private fun updateSeekThumbnailLayout() {
        val seekLayoutParams = seekThumbnail?.layoutParams as ViewGroup.MarginLayoutParams
        val topMarginDp: Float
        val widthDp: Float
        val heightDp: Float
        when {
            isTablet && controllerType == VideoControllerType.FULLSCREEN -> {
                topMarginDp = 120f
                widthDp = 216f
                heightDp = 122f
            }
            isTablet -> {
                topMarginDp = 80f
                widthDp = 180f
                heightDp = 101f
            }
            isLandscape() -> {
                topMarginDp = 80f
                widthDp = 168f
                heightDp = 95f
            }
            else -> {
                topMarginDp = 45f
                widthDp = 140f
                heightDp = 79f
            }
        }
        seekLayoutParams.topMargin = Util.dpToPx(context, topMarginDp).toInt()
        seekLayoutParams.width = Util.dpToPx(context, widthDp).toInt()
        seekLayoutParams.height = Util.dpToPx(context, heightDp).toInt()
        seekThumbnail?.layoutParams = seekLayoutParams
    }

    /**
     * Clears the bar's points first so repeated calls do not stack them. Each mark becomes a
     * percentage of max, so 30000 against 120000 gives 25; with max 0 every mark goes to 0.
     */
    private fun refreshSeekMarks() {
        seekBar?.clearMarkPoints()
        seekMarks.forEach { mark ->
            val duration = seekBar?.max?.toFloat() ?: return@forEach
            val percent = if (duration > 0f) mark.position.toFloat() / duration else 0f
            seekBar?.addMarkPoint(percent * 100f)
        }
        seekBar?.invalidate()
    }

    /**
     * Clears the loader's data before dropping the reference, so a later setThumbnail starts with
     * an empty loader.
     */
    private fun releaseThumbnailLoader() {
        thumbnailLoader?.clear()
        thumbnailLoader = null
    }

    /**
     * With the loader gone, the frame lookup gives null, so the image is emptied while the label
     * still shows the current progress text.
     */
    private fun resetSeekThumbnail() {
        releaseThumbnailLoader()
        showThumbnailAt(seekThumbnail, 0, seekTimerText)
    }

    /**
     * A null loader or frame clears the image but still shows the view and its label.
     */
    private fun showThumbnailAt(target: ImageView?, progress: Int, label: TextView?) {
        val frame = thumbnailLoader?.frameAt(progress)
        target?.let {
            it.visibility = View.VISIBLE
            label?.let { tv ->
                tv.visibility = View.VISIBLE
                tv.text = progressText?.text.toString()
            }
            it.setImageBitmap(frame?.thumbnail)
        }
    }

    /**
     * Caches on disk with every strategy, sizes the request to the view's current width and
     * height, and shows place_holder until the image loads.
     */
    private fun loadImageUrl(urlThumbnail: String, it: ImageView) {
        val options = RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).override(
            it.width, it.height
        )
        Glide.with(context).load(urlThumbnail).apply(options).placeholder(R.drawable.place_holder).into(it)
    }

    /**
     * Shows or hides the header and sets the strip height together, from one immersive flag.
     */
    private fun applyFullscreenLayout(fullScreen: Boolean) {
        updateHeaderVisibility(fullScreen)
        updateNextEpisodeHeight(fullScreen)
    }

    private fun updateHeaderVisibility(isFullscreen: Boolean) {
        setViewVisible(topLayout, isFullscreen)
        setViewVisible(programTitleText, isFullscreen)
        setViewVisible(episodeTitleText, isFullscreen)
    }

    /**
     * The strip keeps its stored height only when the layout is immersive and the strip is allowed
     * to show; otherwise its height is 0.
     */
    private fun updateNextEpisodeHeight(fullScreen: Boolean) {
        val targetHeight = if (fullScreen && nextEpisodeVisible) nextEpisodeHeight else 0
        nextEpisodeLayout?.layoutParams?.height = targetHeight
    }

    /**
     * Most views go INVISIBLE so the layout keeps its size during a drag; only controllerLayout is
     * removed with GONE.
     */
    private fun hideControls() {
        setViewVisible(controllerLayout, false)
        nextEpisodeLayout?.visibility = View.INVISIBLE
        topLayout?.visibility = View.INVISIBLE
        programTitleText?.visibility = View.INVISIBLE
        screenLayout?.visibility = View.INVISIBLE
        inlineSettingLayout?.visibility = View.INVISIBLE
    }

    /**
     * The top bar and program title come back only in landscape FULLSCREEN; the episode title is
     * left as it is.
     */
    private fun showControls() {
        setViewVisible(controllerLayout, true)
        setViewVisible(nextEpisodeLayout, true)
        setViewVisible(screenLayout, true)
        setViewVisible(inlineSettingLayout, true)
        if (!isLandscape() || controllerType != VideoControllerType.FULLSCREEN) {
            return
        }
        setViewVisible(topLayout, true)
        setViewVisible(programTitleText, true)
    }

    /**
     * Any duration of one hour or more widens both labels from 45dp to 65dp; for example, 3600000
     * ms gives 65dp, which is 130 px at density 2.
     */
    private fun updateTimeTextWidth(durationMs: Int) {
        val hours = TimeUnit.MILLISECONDS.toHours(durationMs.toLong())
        val baseWidthDp = if (hours > TIME_TEXT_HOUR_THRESHOLD) {
            TIME_TEXT_WIDTH_WITH_HOURS_DP
        } else {
            TIME_TEXT_WIDTH_DEFAULT_DP
        }
        val widthPx = (baseWidthDp * resources.displayMetrics.density).toInt()

        val progressParams = progressText?.layoutParams!!
        progressParams.width = widthPx
        progressText?.layoutParams = progressParams

        val durationParams = durationText?.layoutParams!!
        durationParams.width = widthPx
        durationText?.layoutParams = durationParams
    }

    /**
     * Reads the saved speed, 1.0 when unset, reports it to the listener if one is set, and labels
     * both speed texts.
     */
    private fun updateSpeedText() {
        val preferences = androidx.preference.PreferenceManager.getDefaultSharedPreferences(appContext)
        val speed = preferences.getFloat(speedPreferenceKey, 1f)
        val label = speedLabels[speed] ?: context.getString(R.string.txt_speed_1_0)

        controllerListener?.onSpeedSelected(speed)

        speedText?.text = label
        inlineSpeedText?.text = label
    }

    /**
     * Lists of 100 or fewer come back unchanged. Longer ones give 100 evenly spaced picks; for 250
     * entries the step is 2.5, giving indices 1 (in place of 0), 3, 5, 8 and so on.
     */
    private fun ArrayList<String>.downsampleList(): ArrayList<String> {
        if (size <= MAX_CUE_POINT) return this
        val sampled = ArrayList<String>()
        val step = size / MAX_CUE_POINT.toFloat()
        for (i in 0 until MAX_CUE_POINT) {
            val index = (i * step).roundToInt()
            sampled.add(this[if (index == 0) 1 else index])
        }
        return sampled
    }

    /**
     * Checked on each call, so every layout decision follows the current configuration.
     */
    private fun isLandscape(): Boolean {
        val orientation = appContext.resources.configuration.orientation
        return orientation == Configuration.ORIENTATION_LANDSCAPE
    }

    /**
     * With TIME_TEXT_HOUR_THRESHOLD at 0, any duration of one hour or more switches both the time
     * format and the label width.
     */
    companion object {
        private const val DATE_TIME_FORMAT_3 = "%d:%02d:%02d"
        private const val DATE_TIME_FORMAT_2 = "%d:%02d"
        private const val MAX_CUE_POINT = 100
        private const val TIME_TEXT_HOUR_THRESHOLD = 0L
        private const val TIME_TEXT_WIDTH_WITH_HOURS_DP = 65
        private const val TIME_TEXT_WIDTH_DEFAULT_DP = 45
    }
}
