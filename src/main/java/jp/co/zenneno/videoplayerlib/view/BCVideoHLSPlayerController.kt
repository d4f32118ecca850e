/*
 * Drives a custom overlay for a Brightcove video view. The overlay has play, pause and end
 * controls, a title, a duration label, a live-status dot, and a countdown panel with a thumbnail
 * shown before a scheduled start. Player events reach processEvent, which maps them to a private
 * PlayerState, and setPlayerState turns each state into view visibilities. The NONE state starts
 * the countdown from mThumbnailUrl and mStartTime, so both should be set before that state is
 * reached; a LiveCountdownTimer then rewrites the countdown text every second and calls back into
 * the controller when it ends. The event handler, button listeners and timer share the flags
 * videoEnded, hasPlayed, countdowning and mVideoConnection, and user actions go out through an
 * optional ControllerListener.
 */
package jp.co.zenneno.videoplayerlib.view

import android.content.Context
import android.os.CountDownTimer
import android.preference.PreferenceManager
import android.text.Spanned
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
import androidx.core.content.res.ResourcesCompat

import com.brightcove.player.event.Event
import com.brightcove.player.view.BrightcoveExoPlayerVideoView
import com.squareup.picasso.Picasso

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

import jp.co.zenneno.videoplayerlib.R

import kotlin.jvm.internal.Ref

import screen.ScreenMode

/**
 * The layout is inflated into this view during init, so the view fields are filled before any
 * public method runs; they stay nullable and are used through safe calls.
 */
class BCVideoHLSPlayerController(
    private val mContext: Context,
    attrs: AttributeSet?
) : BaseVideoController(mContext, attrs) {

    /**
     * Only setPlayerState reads these values. NONE is the one state that may start the pre-start
     * countdown, while the others only toggle the play, pause and end views, and PLAYING also
     * hides the countdown panel.
     */
    private enum class PlayerState {
        NONE,
        STOPPED,
        PLAYING,
        PAUSING,
        COMPLETED
    }

    private var titleView: TextView? = null
    private var durationView: TextView? = null
    private var imgLiveStatus: ImageView? = null
    /**
     * Set by the "completed" event, onLiveCompleted and markVideoEnded, and never cleared in this
     * class; once true, a pause shows the completed state and the controller is no longer shown on
     * play, pause, stop or share.
     */
    private var videoEnded = false
    private var controllerListener: ControllerListener? = null
    private var inlineSettingButtonHidden = false

    var tooltipLayout: RelativeLayout? = null
        private set

    private var tvTooltipSetting: AppCompatTextView? = null
    private var settingButton: AppCompatImageView? = null
    private var inlineSettingButton: AppCompatImageView? = null
    /**
     * Loaded from the default shared preferences in initView, false when the key is absent, and
     * afterwards only replaced in memory by setAbleShowTooltip.
     */
    private var canAbleShowTooltip = false
    /**
     * True while a countdown is pending, so repeated NONE states do not start a second timer;
     * cleared by cancelCountdown and when the timer finishes.
     */
    private var countdowning = false
    /**
     * Scheduled start in epoch milliseconds, read by the NONE state to start the countdown and by
     * the "error" event to decide whether to reset.
     */
    var mStartTime: Long = 0
    private var countdownTimer: CountDownTimer? = null
    /**
     * Set on the first "didPlay" event; once true, the NONE state no longer shows the thumbnail or
     * starts a countdown.
     */
    private var hasPlayed = false
    private var mLayoutContent: RelativeLayout? = null
    private var countdownLayout: RelativeLayout? = null
    private var imgThumnail: ImageView? = null
    private var tvCountdown: TextView? = null
    private var tvCountdownTitle: TextView? = null
    private var topLayout: RelativeLayout? = null
    private var bottomLayout: RelativeLayout? = null
    private var controllerLayout: LinearLayout? = null
    private var backButton: ImageView? = null
    private var playButton: ImageButton? = null
    private var pauseButton: ImageButton? = null
    private var imgPlayerEnd: LinearLayout? = null
    private var shareButtonLayout: FrameLayout? = null
    private var largeScreenButtonLayout: FrameLayout? = null
    private var smallScreenButtonLayout: FrameLayout? = null
    /**
     * Changed from outside through setVideoConnection and reset to true by "didPlay"; while false,
     * a pause before the end is shown as the stopped state.
     */
    private var mVideoConnection = true

    var mThumbnailUrl: String = ""
    /**
     * The pattern keeps only year, month and day, so formatting and parsing back drops the time of
     * day.
     */
    val mDateFormatIn: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd")

    init {
        val root = LayoutInflater.from(mContext).inflate(R.layout.bc_video_hls_controller, this)
        initView(root)
    }

    // Days between the calendar date of [now] and the calendar date of [milliseconds].
    private fun returnDiffDays(milliseconds: Long, now: Long): Long {
        // Stays 0 when formatting or parsing throws, and setCountDownText then falls back to its
        // own day count.
        var dateDays: Long = 0
        try {
            val date = Date(milliseconds)
            // Both instants are formatted to dates and parsed back to midnight, so the difference
            // counts calendar days. For example, a start late in the evening two days ahead
            // against an early-morning now gives 2, though fewer than 48 hours lie between them. A
            // start before now gives a negative count.
            val simpleDate = mDateFormatIn.format(now)
            val format = mDateFormatIn.format(date)
            val updatedDate = mDateFormatIn.parse(format)
            val updatedSimpleDate = mDateFormatIn.parse(simpleDate)
            dateDays = TimeUnit.DAYS.convert(
                updatedDate.time - updatedSimpleDate.time,
                TimeUnit.MILLISECONDS
            )
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }

        return dateDays
    }

    private fun initView(rootView: View) {
        // Each cast throws if the layout lacks the ID or the view has another type, so the layout
        // resource and these IDs must stay in step.
        mLayoutContent = rootView.findViewById<View>(R.id.bc_container_layout) as RelativeLayout
        countdownLayout = rootView.findViewById<View>(R.id.countdown_layout) as RelativeLayout
        // The countdown panel starts hidden and is revealed only by the NONE path, showThumbnail,
        // showCountdownAndReset, showLiveWaiting and shownCountLayout.
        countdownLayout?.visibility = View.GONE
        imgThumnail = rootView.findViewById<View>(R.id.countdown_thumbnail) as ImageView
        tvCountdown = rootView.findViewById<View>(R.id.countdown_txt) as TextView
        tvCountdownTitle = rootView.findViewById<View>(R.id.countdown_title) as TextView
        topLayout = rootView.findViewById<View>(R.id.bc_top_layout) as RelativeLayout
        backButton = rootView.findViewById<View>(R.id.bc_back_button) as ImageView
        rootView.findViewById<View>(R.id.bc_back_button_layout).setOnClickListener { view ->
            controllerListener?.onBackPressed(view)
        }
        shareButtonLayout = findViewById<View>(R.id.bc_share_button_layout) as FrameLayout
        // Shows the controller first unless the video has ended, then notifies the listener.
        shareButtonLayout?.setOnClickListener { view ->
            if (!videoEnded) {
                showController()
            }
            controllerListener?.onShareClicked()
        }
        titleView = rootView.findViewById<View>(R.id.bc_title_text_view) as TextView
        setTitle("")
        controllerLayout = rootView.findViewById<View>(R.id.bc_controller_layout) as LinearLayout
        playButton = rootView.findViewById<View>(R.id.bc_playback_button) as ImageButton
        // The switch to PLAYING sits inside the let block, so it happens only when a listener is
        // set, after onPlay.
        playButton?.setOnClickListener { view ->
            controllerListener?.let { listener ->
                listener.onPlay()
                setPlayerState(PlayerState.PLAYING)
            }
        }
        pauseButton = rootView.findViewById<View>(R.id.bc_pause_button) as ImageButton
        // The listener hears about the pause before pauseVideo is called.
        pauseButton?.setOnClickListener { view ->
            controllerListener?.onPauseChanged(true)
            pauseVideo()
        }
        imgPlayerEnd = rootView.findViewById<View>(R.id.img_player_end) as LinearLayout
        imgPlayerEnd?.visibility = View.GONE
        bottomLayout = rootView.findViewById<View>(R.id.bc_bottom_layout) as RelativeLayout
        imgLiveStatus = rootView.findViewById<View>(R.id.img_live_status) as ImageView
        // The live indicator starts with the "on" drawable and is switched to the off drawable
        // when playback completes.
        imgLiveStatus?.background = resources.getDrawable(R.drawable.bg_circle_live_status_on)
        durationView = findViewById<View>(R.id.bc_duration_text) as TextView
        // A duration of 0 gives the label "0:00" until something else writes it.
        getDuration(durationView, 0)
        // One listener serves both the full-screen and the inline setting button areas.
        val clickListener = View.OnClickListener { view ->
            controllerListener?.onSettingClicked()
        }
        largeScreenButtonLayout = rootView.findViewById<View>(R.id.bc_screen_large_button_layout) as FrameLayout
        largeScreenButtonLayout?.setOnClickListener { view ->
            controllerListener?.onScreenSizeClicked(view)
        }
        smallScreenButtonLayout = rootView.findViewById<View>(R.id.bc_screen_small_button_layout) as FrameLayout
        smallScreenButtonLayout?.setOnClickListener { view ->
            controllerListener?.onScreenSizeClicked(view)
        }
        settingButton = rootView.findViewById<View>(R.id.bc_setting_button) as AppCompatImageView
        inlineSettingButton = rootView.findViewById<View>(R.id.bc_inline_setting_button) as AppCompatImageView
        rootView.findViewById<FrameLayout>(R.id.setting_button_layout).setOnClickListener(clickListener)
        rootView.findViewById<FrameLayout>(R.id.inline_setting_button_layout).setOnClickListener(clickListener)
        // STOPPED hides the play, pause and end views, so no playback button shows until the first
        // event.
        setPlayerState(PlayerState.STOPPED)
        canAbleShowTooltip =
            PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("can_able_show_tooltip", false)
        tooltipLayout = findViewById(R.id.layout_tooltip_setting)
        tvTooltipSetting = findViewById(R.id.tv_tooltip_setting)
        // The colour span covers characters 5 up to but not including 15 of the tooltip text.
        applyFont(tvTooltipSetting,
            "こちらから字幕、再生速度、画質\nの設定を変更できます。",
            5, 15)
    }

    /**
     * The parameter is replaced by a width in pixels: 60 dp when the duration is at least one
     * hour, else 40 dp. For example, 3,725,000 ms at density 2.0 gives 120 px, and 65,000 ms gives
     * 80 px. The !! throws if the label has no layout params yet.
     */
    private fun updateDurationTextView(durationMilli: Int) {
        var durationMilli = durationMilli
        durationMilli = ((if (TimeUnit.MILLISECONDS.toHours(durationMilli.toLong()) > 0)
            60
        else
            40) * resources.displayMetrics.density).toInt()
        val params = durationView?.layoutParams!!
        params.width = durationMilli
        durationView?.layoutParams = params
    }

    /**
     * Both spans run from startIndex up to but not including endIndex and are exclusive at both
     * edges; indices outside desc make setSpan throw.
     */
    private fun applyFont(
        textView: AppCompatTextView?,
        desc: String,
        startIndex: Int,
        endIndex: Int
    ) {
        val typeface = ResourcesCompat.getFont(mContext, R.font.notosansjp_medium)
        val spannableStringBuilder = SpannableStringBuilder(desc)
        spannableStringBuilder.setSpan(
            ForegroundColorSpan(mContext.resources.getColor(R.color.color_tooltip_setting)),
            startIndex,
            endIndex,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        spannableStringBuilder.setSpan(
            typeface,
            startIndex,
            endIndex,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        textView?.text = spannableStringBuilder
    }

    /**
     * Formats the remaining milliseconds by the largest nonzero unit. For example, 3,725,000 ms
     * gives hour 1, min 2, sec 5, shown as "01時間02分05秒", while 65,000 ms gives "01分05秒".
     */
    private fun setCountDownText(
        textView: TextView?,
        countDownText: Long,
        mStartTime: Long
    ) {
        val seconds = TimeUnit.MILLISECONDS.toSeconds(countDownText)
        val sec = seconds % 60
        val min = TimeUnit.MILLISECONDS.toMinutes(countDownText) % 60
        val hour = TimeUnit.MILLISECONDS.toHours(countDownText)
        var countDown: String

        if (hour > 0) {
            // Whole 24-hour blocks. With 90,000,000 ms, hour is 25 and days is 1, so the text
            // becomes "あと" plus the calendar-day count from returnDiffDays, or 1 when that count
            // is 0.
            val days = hour / 24
            countDown =
                String.format(Locale.getDefault(), "%02d時間%02d分%02d秒", hour, min, sec)
            if (days > 0) {
                val now = System.currentTimeMillis()
                val dayLeft = returnDiffDays(mStartTime, now)

                countDown = "あと" +
                        (if (dayLeft != 0L) dayLeft else days) +
                        "日"
            }
        } else if (min > 0) {
            countDown = String.format(Locale.getDefault(), "%02d分%02d秒", min, sec)
        } else {
            countDown = String.format(Locale.getDefault(), "%02d秒", sec)
        }
        textView?.text = countDown
    }

    /**
     * Writes m:ss, or h:mm:ss once there is a full hour: 3,725,000 ms gives "1:02:05" and 65,000
     * ms gives "1:05". A null view leaves nothing written.
     */
    private fun getDuration(textView: TextView?, durationInMills: Int) {
        val seconds = TimeUnit.MILLISECONDS.toSeconds(durationInMills.toLong())
        val sec = seconds % 60
        val min = TimeUnit.MILLISECONDS.toMinutes(durationInMills.toLong()) % 60
        val hour = TimeUnit.MILLISECONDS.toHours(durationInMills.toLong())
        val duration: String?

        if (hour > 0) {
            if (textView == null) {
                return
            }
            duration =
                String.format(Locale.getDefault(), "%d:%02d:%02d", hour, min, sec)
        } else {
            if (textView == null) {
                return
            }
            duration = String.format(Locale.getDefault(), "%d:%02d", min, sec)
        }
        textView.text = duration
    }

    /**
     * Visibility is set only for the views each branch names; the other views keep their previous
     * visibility.
     */
    private fun setPlayerState(state: PlayerState) {
        when (state) {
            PlayerState.STOPPED -> {
                playButton?.visibility = View.GONE
                pauseButton?.visibility = View.GONE
                imgPlayerEnd?.visibility = View.GONE
            }
            PlayerState.PLAYING -> {
                playButton?.visibility = View.GONE
                pauseButton?.visibility = View.VISIBLE
                imgPlayerEnd?.visibility = View.GONE
                countdownLayout?.visibility = View.GONE
            }
            PlayerState.PAUSING -> {
                playButton?.visibility = View.VISIBLE
                pauseButton?.visibility = View.GONE
                imgPlayerEnd?.visibility = View.GONE
            }
            PlayerState.COMPLETED -> {
                playButton?.visibility = View.GONE
                pauseButton?.visibility = View.GONE
                imgPlayerEnd?.visibility = View.VISIBLE
            }
            else -> {
                playButton?.visibility = View.GONE
                pauseButton?.visibility = View.GONE
                imgPlayerEnd?.visibility = View.GONE
                countdownLayout?.visibility = View.GONE
                if (!countdowning) {
                    if (!hasPlayed) {
                        showThumbnail(mThumbnailUrl, mStartTime)
                        countdowning = true
                    }
                }
            }
        }
    }

    private fun hideCountdownLayout() {
        countdownLayout?.visibility = View.GONE
    }

    private fun shownCountLayout() {
        tvCountdown?.visibility = View.VISIBLE
        countdownLayout?.visibility = View.VISIBLE
    }

    /**
     * The panel is made visible, but the NONE state hides it again right away; it reappears only
     * when that state restarts the countdown.
     */
    fun showCountdownAndReset() {
        countdownLayout?.visibility = View.VISIBLE
        setPlayerState(PlayerState.NONE)
    }

    /**
     * Cancelling stops further ticks without running onFinish, so the panel stays as it is and the
     * listener gets no onCountdownFinished.
     */
    fun cancelCountdown() {
        countdownTimer?.cancel()
        countdowning = false
    }

    fun isTooltipEnabled(): Boolean {
        return canAbleShowTooltip
    }

    /**
     * Hides the main controls and the countdown digits but keeps the panel, with a waiting title
     * in place of the time.
     */
    fun showLiveWaiting() {
        mLayoutContent?.visibility = View.GONE
        tvCountdown?.visibility = View.GONE
        countdownLayout?.visibility = View.VISIBLE
        tvCountdownTitle?.text = "LIVE配信準備中です。\nしばらくお待ちください。"
    }

    fun markVideoEnded() {
        videoEnded = true
    }

    /**
     * Picasso loads the image asynchronously into the thumbnail view, and the countdown starts
     * without waiting for it.
     */
    fun showThumbnail(url: String, startTime: Long) {
        countdownLayout?.visibility = View.VISIBLE
        Picasso.get().load(url).into(imgThumnail)
        startCountdown(startTime)
    }

    /**
     * Shows the same views as COMPLETED, but leaves the live icon and videoEnded unchanged.
     */
    fun showEndLayout() {
        playButton?.visibility = View.GONE
        pauseButton?.visibility = View.GONE
        imgPlayerEnd?.visibility = View.VISIBLE
    }

    fun onLiveCompleted() {
        setPlayerState(PlayerState.COMPLETED)
        imgLiveStatus?.background = resources.getDrawable(R.drawable.ic_live_off)
        videoEnded = true
    }

    /**
     * With a start 90 seconds ahead, the timer runs for 90,000 ms and ticks each second; a start
     * at or before now shows the live-waiting view instead.
     */
    fun startCountdown(startTime: Long) {
        val now = System.currentTimeMillis()
        if (startTime > now) {
            val diff = Ref.LongRef()
            diff.element = startTime - now
            shownCountLayout()
            val speedTest = LiveCountdownTimer(diff, this, startTime)
            countdownTimer = speedTest
            speedTest.start()
        } else {
            showLiveWaiting()
        }
    }

    /**
     * Clearing the listener means later button taps and timer callbacks notify nobody.
     */
    override fun release() {
        super.release()
        controllerListener = null
    }

    override fun getControllerListener(): VideoController.Listener? {
        return controllerListener
    }

    // Shows or hides the controls for the current screen mode.
    override fun updateLayout() {
        val mode = screenMode

        val isNewView = mode == ScreenMode.NONE
        val isSmallScreen = mode == ScreenMode.INLINE
        val isLargeScreen = mode == ScreenMode.FULLSCREEN
        // isShown is also false when an ancestor is hidden, and a null countdown panel makes the
        // comparison false, so the content is hidden in that case too.
        mLayoutContent?.visibility =
            if (!isNewView && countdownLayout?.isShown == false) View.VISIBLE else View.GONE
        topLayout?.visibility = if (isLargeScreen) View.VISIBLE else View.GONE
        bottomLayout?.visibility =
            if (isLargeScreen || isSmallScreen) View.VISIBLE else View.GONE
        inlineSettingButton?.visibility =
            if (isSmallScreen && !inlineSettingButtonHidden) View.VISIBLE else View.GONE
        // Fullscreen offers the small-screen button, and every other mode offers the large-screen
        // one.
        if (isLargeScreen) {
            largeScreenButtonLayout?.visibility = View.GONE
            smallScreenButtonLayout?.visibility = View.VISIBLE
        } else {
            largeScreenButtonLayout?.visibility = View.VISIBLE
            smallScreenButtonLayout?.visibility = View.GONE
        }
    }

    /**
     * Only these five event types change the overlay; any other type is ignored.
     */
    override fun processEvent(event: Event) {
        when (event.type) {
            "didPlay" -> {
                setPlayerState(PlayerState.PLAYING)
                mVideoConnection = true
                hasPlayed = true
                if (!videoEnded) {
                    showController()
                }
            }
            "didPause" -> {
                // Once the video has ended, a pause is shown as completed and the live icon is
                // switched off.
                setPlayerState(
                    if (videoEnded) {
                        imgLiveStatus?.background = resources.getDrawable(R.drawable.ic_live_off)
                        PlayerState.COMPLETED
                    } else {
                        PlayerState.PAUSING
                    }
                )
                // Overrides the state just set: without a connection, a pause before the end shows
                // as stopped.
                if (!mVideoConnection && !videoEnded) {
                    setPlayerState(PlayerState.STOPPED)
                }
                if (!videoEnded) {
                    showController()
                }
            }
            "error" -> {
                val now = System.currentTimeMillis()
                // If the scheduled start has passed, the overlay is reset to NONE; before the
                // first play with no countdown pending, that path reaches startCountdown with a
                // past time and shows the live-waiting view.
                if (mStartTime < now) {
                    setPlayerState(PlayerState.NONE)
                }
            }
            "didStop" -> {
                setPlayerState(PlayerState.STOPPED)
                if (!videoEnded) {
                    showController()
                }
            }
            "completed" -> {
                setPlayerState(PlayerState.COMPLETED)
                videoEnded = true
                imgLiveStatus?.background = resources.getDrawable(R.drawable.ic_live_off)
            }
        }
    }

    fun setAbleShowTooltip(state: Boolean) {
        canAbleShowTooltip = state
    }

    /**
     * Recomputes the layout at once so the inline setting button follows the flag.
     */
    fun setInlineLayoutHidden(hidden: Boolean) {
        inlineSettingButtonHidden = hidden
        updateLayout()
    }

    fun setTitle(title: String?) {
        titleView?.text = title
    }

    fun setVideoConnection(connection: Boolean) {
        mVideoConnection = connection
    }

    fun setVideoControllerListener(listener: ControllerListener?) {
        controllerListener = listener
    }

    override fun setVideoView(v: BrightcoveExoPlayerVideoView?) {
        super.setVideoView(v)
        // A non-null view that is not playing makes return exit setVideoView without any state
        // change, while a null view resets to NONE and may start the countdown.
        setPlayerState(
            if (v != null) {
                if (!v.isPlaying) {
                    return
                }
                PlayerState.PLAYING
            } else {
                PlayerState.NONE
            }
        )
    }

    /**
     * The LongRef only carries the initial milliseconds into the CountDownTimer constructor, and
     * the tick interval is 1000 ms.
     */
    private class LiveCountdownTimer(
        diff: Ref.LongRef,
        private val controller: BCVideoHLSPlayerController,
        private val startTime: Long
    ) :
        CountDownTimer(diff.element, 1000) {

        override fun onFinish() {
            // The controller's countdownTimer is this timer unless a later startCountdown replaced
            // it.
            controller.countdownTimer?.cancel()
            controller.controllerListener?.onCountdownFinished()
            controller.hideCountdownLayout()
            controller.countdowning = false
        }

        /**
         * l is the milliseconds left, so the text counts down toward zero.
         */
        override fun onTick(l: Long) {

            controller.setCountDownText(controller.tvCountdown, l, startTime)
        }
    }

    /**
     * Every callback defaults to doing nothing, so a listener overrides only what it needs;
     * onViewTapped is not open and cannot be overridden.
     */
    open class ControllerListener : VideoController.Listener() {

        open fun onPlayerTapped(view: View?) {}
        open fun onBackPressed(view: View?) {}
        open fun onPlay() {}
        open fun onPauseChanged(paused: Boolean) {}
        open fun onCountdownFinished() {}
        open fun onShareClicked() {}
        open fun onScreenSizeClicked(v: View?) {}
        open fun onLayoutTapped(v: View?) {}
        open fun onTooltipTapped(v: View?) {}
        open fun onInlineSettingTapped(v: View?) {}
        fun onViewTapped(v: View?) {}
        open fun onSettingClicked() {}
        open fun onSeekBarChanged(seekBar: SeekBar?) {}
        open fun onSeekBarTouched(seekBar: SeekBar?) {}
    }
}
