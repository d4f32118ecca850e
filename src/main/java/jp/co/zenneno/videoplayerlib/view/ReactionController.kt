/*
 * A reaction overlay with love, surprised and sad buttons, each with a count, plus a close button.
 * It is visible only in FULLSCREEN controller mode. The construction-time init block inflates the
 * layout, reads two feature preferences once into fields, and binds the buttons with this view as
 * their click listener. The host pushes counts in through setReactionCounts, which updates the
 * texts and reports the sum to the ReactionListener. Reaction taps only call onUserInteraction,
 * and the close button hides the overlay until visibility is recomputed.
 */
package jp.co.zenneno.videoplayerlib.view

import android.content.Context
import android.net.ConnectivityManager
import android.os.CountDownTimer
import android.preference.PreferenceManager
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import jp.co.zenneno.videoplayerlib.ResourceIds.LayoutIds
import jp.co.zenneno.videoplayerlib.ResourceIds.ViewIds
import jp.co.zenneno.videoplayerlib.model.VideoControllerType

class ReactionController(context: Context?, attrs: AttributeSet?) :
    BaseController(context, attrs), View.OnClickListener {

    private var loveButton: ImageButton? = null
    private var sadButton: ImageButton? = null
    private var surprisedButton: ImageButton? = null
    private var closeButton: ImageButton? = null
    private var loveCountView: TextView? = null
    private var sadCountView: TextView? = null
    private var surprisedCountView: TextView? = null

    private var reactionListener: ReactionListener? = null

    private var loveCount = 0
    private var surprisedCount = 0
    private var sadCount = 0
    private var countDownTimer: CountDownTimer? = null
    private var episodeId: String = ""

    private var loveEnabled: Boolean = true
    private var surprisedEnabled: Boolean = true
    private var landscapeEnabled: Boolean = false
    private var portraitEnabled: Boolean = false

    companion object {
        private const val TAG = "ReactionController"
    }

    init {
        val rootView = LayoutInflater.from(context).inflate(LayoutIds.reaction_controller, this)

        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        // These values are read once, so later preference changes are not seen by this instance.
        landscapeEnabled = sharedPreferences.getBoolean("ff_reaction_landscape_enable", false)
        portraitEnabled = sharedPreferences.getBoolean("ff_reaction_portrait_enable", false)

        bindViews(rootView)
    }

    private fun bindViews(rootView: View) {
        // The view type comes from each field's type. A missing id yields null, and the safe calls
        // below then skip that view.
        loveButton = rootView.findViewById(ViewIds.img_love)
        surprisedButton = rootView.findViewById(ViewIds.img_surprised)
        sadButton = rootView.findViewById(ViewIds.img_sad)
        closeButton = rootView.findViewById(ViewIds.close_reaction_btn)
        loveCountView = rootView.findViewById(ViewIds.txt_love_count)
        surprisedCountView = rootView.findViewById(ViewIds.txt_surprised_count)
        sadCountView = rootView.findViewById(ViewIds.txt_sad_count)

        loveButton?.setOnClickListener(this)
        surprisedButton?.setOnClickListener(this)
        sadButton?.setOnClickListener(this)
        closeButton?.setOnClickListener(this)
    }

    /**
     * Returns false when there is no active network (null info) or when it is not connected.
     */
    private fun isNetworkConnected(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val netInfo = cm.getActiveNetworkInfo()
        return (netInfo != null && netInfo.isConnected())
    }

    private fun onStart() {
    }

    private fun onStop() {
    }

    private fun onReaction(reaction: Int) {
    }

    private fun resetCounts() {
        // Only the displayed texts and the reported total are zeroed; the stored count fields keep
        // their values.
        loveCountView?.text = ""+0
        surprisedCountView?.text = ""+0
        sadCountView?.text = ""+0
        reactionListener?.onTotalChanged(0)
    }

    override fun updateVisibility() {
        // INLINE and any other type hide the overlay.
        visibility = if (controllerType === VideoControllerType.FULLSCREEN) View.VISIBLE else View.GONE
    }

    override fun release() {
        // After this, taps no longer reach onClick and count changes are not reported.
        reactionListener = null
        loveButton?.setOnClickListener(null)
        surprisedButton?.setOnClickListener(null)
        sadButton?.setOnClickListener(null)
        closeButton?.setOnClickListener(null)
    }

    fun onShow() {
    }

    fun setReactionCounts(love: Int, surprised: Int, sad: Int) {
        this.loveCount = love
        this.surprisedCount = surprised
        this.sadCount = sad
        loveCountView?.text = ""+this.loveCount
        surprisedCountView?.text = ""+this.surprisedCount
        sadCountView?.text = ""+this.sadCount
        // For example, counts 3, 1 and 2 report a total of 6.
        val total = this.loveCount + this.surprisedCount + this.sadCount
        reactionListener?.onTotalChanged(total)
    }

    fun onHide() {
    }

    fun refreshVisibility() {
        updateVisibility()
    }

    override fun getControllerListener(): ControllerListener? {
        // This controller exposes no ControllerListener.
        return null
    }

    override fun onClick(view: View) {
        when (view.id) {
            ViewIds.img_love, ViewIds.img_surprised, ViewIds.img_sad -> {
                // Reaction taps do not change counts here; the counts only change through
                // setReactionCounts.
                onUserInteraction()
            }
            ViewIds.close_reaction_btn -> {
                // The overlay stays hidden until refreshVisibility or another updateVisibility
                // call sets it VISIBLE again in fullscreen.
                visibility = View.GONE
            }
        }
    }

    fun setEpisodeId(id: String) {
        this.episodeId = id
    }

    fun setReactionListener(listener: ReactionListener?) {
        this.reactionListener = listener
    }

    /**
     * The last two callbacks have empty default bodies; implementers must supply the other four.
     */
    interface ReactionListener {
        fun onCountsUpdated(loveCount: Int, surprisedCount: Int, sadCount: Int)
        fun onReactionSent()
        fun onEpisodeChanged(episodeId: String, videoId: String?)
        fun onTotalChanged(total: Int)
        fun onVisibilityChanged(isVisible: Boolean) {}
        fun onFullscreenChanged(fullscreen: Boolean) {}
    }
}
