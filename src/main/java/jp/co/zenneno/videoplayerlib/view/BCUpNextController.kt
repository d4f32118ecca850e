/*
 * An up-next overlay with two layouts: the portrait layout is visible only when the controller
 * type is INLINE, and the landscape layout only when it is FULLSCREEN. The init block inflates the
 * layout and binds the views, then clears the titles and thumbnails. Taps on the close buttons and
 * thumbnails go to the current UpNextListener, if one is set, and reset drops that listener.
 * Thumbnails load asynchronously through BitmapLoadTask, and only the most recently started task
 * may change the images.
 */
package jp.co.zenneno.videoplayerlib.view

import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import jp.co.zenneno.videoplayerlib.ResourceIds.LayoutIds
import jp.co.zenneno.videoplayerlib.ResourceIds.StringIds
import jp.co.zenneno.videoplayerlib.ResourceIds.ViewIds
import jp.co.zenneno.videoplayerlib.model.VideoControllerType
import jp.co.zenneno.videoplayerlib.task.BitmapLoadTask
import jp.co.zenneno.videoplayerlib.util.Util

class BCUpNextController(context: Context?, attrs: AttributeSet?) :
    BaseController(context, attrs) {

    private var portLayout: RelativeLayout? = null
    private var landLayout: RelativeLayout? = null
    private var portTitleView: WrapTextView? = null
    private var landProgramTitleView: WrapTextView? = null
    private var landEpisodeTitleView: WrapTextView? = null
    private var portThumbnail: ImageView? = null
    private var landThumbnail: ImageView? = null

    private var controllerListener: UpNextListener? = null
    private var thumbnailTask: BitmapLoadTask? = null

    /**
     * Only a true value changes the labels, setting both to the next-episode string. Setting false
     * later leaves whatever label text is already shown.
     */
    var displayAsPlaylist: Boolean = false
        set(displayAsPlaylist) {
            field = displayAsPlaylist
            if (displayAsPlaylist) {
                val portLabel = findViewById<View>(ViewIds.bc_label_text_view_port) as TextView
                val landLabel = findViewById<View>(ViewIds.bc_label_text_view_land) as TextView
                portLabel.text = context.getString(StringIds.bc_up_next_next_episode_title_text)
                landLabel.text = context.getString(StringIds.bc_up_next_next_episode_title_text)
            }
        }

    init {
        // Because the layout is inflated with this view as root, it is attached here, so rootView
        // and findViewById search the same tree.
        val rootView = LayoutInflater.from(context).inflate(LayoutIds.bc_up_next_controller, this)
        bindViews(rootView)
    }

    private fun bindViews(rootView: View) {
        portLayout = rootView.findViewById<View>(ViewIds.bc_up_next_layout_port) as RelativeLayout
        landLayout = rootView.findViewById<View>(ViewIds.bc_up_next_layout_land) as RelativeLayout

        val closePortButton = rootView.findViewById<View>(ViewIds.bc_close_button_layout_port) as FrameLayout
        val closeLandButton = rootView.findViewById<View>(ViewIds.bc_close_button_layout_land) as FrameLayout
        // The listener reads controllerListener at click time, so a listener set or cleared later
        // takes effect without rebinding the buttons.
        val closeListener = OnClickListener { v ->
            if (controllerListener != null) {
                controllerListener!!.onCloseClick(v)
            }
        }
        closePortButton.setOnClickListener(closeListener)
        closeLandButton.setOnClickListener(closeListener)

        portTitleView = rootView.findViewById<View>(ViewIds.bc_title_text_view_port) as WrapTextView
        landProgramTitleView = rootView.findViewById<View>(ViewIds.bc_program_title_text_view_land) as WrapTextView
        landEpisodeTitleView = rootView.findViewById<View>(ViewIds.bc_episode_title_text_view_land) as WrapTextView
        // Splitting "" gives one element, so all three title views start empty.
        setTitle("")

        portThumbnail = rootView.findViewById<View>(ViewIds.bc_thumbnail_image_view_port) as ImageView
        landThumbnail = rootView.findViewById<View>(ViewIds.bc_thumbnail_image_view_land) as ImageView
        val thumbnailListener = OnClickListener { v ->
            if (controllerListener != null) {
                controllerListener!!.onThumbnailClick(v)
            }
        }
        portThumbnail?.setOnClickListener(thumbnailListener)
        landThumbnail?.setOnClickListener(thumbnailListener)
        // Clears both images and discards any pending thumbnail task.
        setThumbnail(null)
    }

    override fun reset() {
        super.reset()

        // After reset, close and thumbnail taps are ignored until setControllerListener is called
        // again.
        controllerListener = null
    }

    override fun updateVisibility() {
        // Any other controller type hides both layouts.
        val isInline = controllerType === VideoControllerType.INLINE
        val isFullScreen = controllerType === VideoControllerType.FULLSCREEN
        portLayout?.visibility = if (isInline) View.VISIBLE else View.GONE
        landLayout?.visibility = if (isFullScreen) View.VISIBLE else View.GONE
    }

    override fun getControllerListener(): ControllerListener? {
        // Returns the UpNextListener through its ControllerListener supertype, or null after
        // reset.
        return controllerListener
    }

    fun setControllerListener(controllerListener: UpNextListener?) {
        this.controllerListener = controllerListener
    }

    fun setThumbnail(urlString: String?) {
        if (Util.isEmpty(urlString)) {
            // Clearing the field makes a task still in flight fail the identity check in
            // onPostExecute, so its bitmap is dropped.
            thumbnailTask = null
            portThumbnail?.setImageDrawable(null)
            landThumbnail?.setImageDrawable(null)
            return
        }

        // Each call starts a new task and does not stop earlier ones; only the latest task's
        // result is applied.
        thumbnailTask = object : BitmapLoadTask() {
            override fun onPostExecute(bitmap: Bitmap?) {
                // If URL A is set and then URL B before A finishes, A's task is no longer
                // thumbnailTask, so its late result cannot overwrite B's.
                if (this !== thumbnailTask) {
                    return
                }
                if (bitmap != null) {
                    portThumbnail?.setImageBitmap(bitmap)
                    landThumbnail?.setImageBitmap(bitmap)
                } else {
                    // A failed load (null bitmap) clears both images instead of leaving the
                    // previous thumbnail.
                    portThumbnail?.setImageDrawable(null)
                    landThumbnail?.setImageDrawable(null)
                }
            }
        }
        thumbnailTask?.execute(urlString)
    }

    fun setTitle(title: String?) {
        // A null title leaves the current titles as they are.
        if (title != null) {
            // The title is "<program>_<episode>"
            val splitText = Util.orDefault(title, "").split("_").toTypedArray()
            var programTitle = ""
            // "Show_Ep1" gives program "Show" and episode "Ep1". "Show_Ep1_Extra" also uses only
            // the first two parts. "Show" with no underscore leaves both titles empty.
            if (splitText.size > 1) {
                programTitle = splitText[0]
            }
            var episodeTitle = ""
            if (splitText.size > 1) {
                episodeTitle = splitText[1]
            }
            // The portrait layout shows only the episode part.
            portTitleView?.text = episodeTitle
            landProgramTitleView?.text = programTitle
            landEpisodeTitleView?.text = episodeTitle
        }
    }

    /**
     * Both callbacks do nothing by default, so a subclass overrides only the ones it needs.
     */
    open class UpNextListener : ControllerListener() {
        open fun onCloseClick(buttonView: View?) {}
        open fun onThumbnailClick(buttonView: View?) {}
    }
}
