/*
 * Shows a full-screen, transparent dialog that announces a stamp and may play a muted, looping
 * video over a still stamp image. MODE_INTRO always plays the default coin clip. Other modes
 * choose a clip by stampId, but only stamps 4 to 8 have one. When there is no clip, the still
 * image simply stays in place. An analytics event is logged before the dialog appears, and the OK
 * button or a tap outside closes it.
 */
package jp.telrolix.vplayer.free

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import android.widget.VideoView
import jp.telrolix.vplayer.free.Control.AnalyticsEvents

class PopupCommonImpl: StampPopupController {

  companion object {
    const val MODE_INTRO = 0
    const val MODE_COLLECT = 1
  }

  override fun showStampPopup(context: Context, layoutId: Int, mode: Int, stampId: Int) {
    val dialog = Dialog(context)
    val inflater = LayoutInflater.from(context)
    val popupView = inflater.inflate(layoutId, null)

    dialog.setContentView(popupView)
    setupWindow(dialog)
    dialog.setCanceledOnTouchOutside(true)

    val okBtn = popupView.findViewById<View>(R.id.btn_ok)
    val titleText = popupView.findViewById<TextView>(R.id.title)
    val videoView = popupView.findViewById<VideoView>(R.id.video_unlock_stamp)
    val stampImg = popupView.findViewById<ImageView>(R.id.img_unlock_stamp)

    // Any mode other than MODE_INTRO uses the stampId clip table, but only MODE_COLLECT sets the
    // title and the "month" parameter.
    val isCollectMode = mode == MODE_COLLECT
    val eventName = if (isCollectMode) "view_stamp_collect_popup" else "view_stamp_intro_popup"
    val params: MutableMap<String, Any> = mutableMapOf("screen_type" to "home")

    if (isCollectMode) {
      params["month"] = stampId.toString()
      // For example, stampId 5 puts "5" into the stamp_achieve_title format and sets month to "5".
      titleText?.text = context.getString(R.string.stamp_achieve_title, stampId.toString())
    }

    val rawId = if (mode == MODE_INTRO) {
      R.raw.default_coin
    } else {
      when (stampId) {
        4 -> R.raw.unlock_stam_animation_4
        5 -> R.raw.unlock_stam_animation_5
        6 -> R.raw.unlock_stam_animation_6
        7 -> R.raw.unlock_stam_animation_7
        8 -> R.raw.unlock_stam_animation_8
        else -> null
      }
    }

    if (rawId != null) {
      // The raw resource is addressed through an android.resource URI because VideoView takes a
      // Uri rather than a resource id.
      val uri = Uri.parse("android.resource://${context.packageName}/$rawId")
      // The video surface is placed on top so that it draws above the dialog window and the still
      // image.
      videoView?.setZOrderOnTop(true)
      videoView?.setVideoURI(uri)

      videoView?.setOnInfoListener { player, what, extra ->
        onVideoInfo(stampImg, player, what, extra)
      }

      videoView?.setOnPreparedListener { player ->
        onVideoPrepared(videoView, player)
      }
    }

    okBtn?.setOnClickListener {
      onCloseClick(dialog, it)
    }

    trackScreen(context, eventName, params)
    dialog.show()
  }

  private fun onVideoInfo(stampImg: ImageView?, player: MediaPlayer?, what: Int, extra: Int): Boolean {
    // The still image is hidden only once the first video frame renders, so it stays visible as a
    // placeholder until then.
    if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
      stampImg?.visibility = View.INVISIBLE
      return true
    }
    return false
  }

  /**
   * Audio is given movie/media attributes but muted with volume 0, and the clip loops until the
   * dialog closes.
   */
  private fun onVideoPrepared(videoView: VideoView, player: MediaPlayer) {
    player.setAudioAttributes(
      AudioAttributes.Builder()
        .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
        .setUsage(AudioAttributes.USAGE_MEDIA)
        .build()
    )
    player.setVolume(0f, 0f)
    player.isLooping = true
    videoView.start()
  }

  /**
   * This must run after setContentView and before show(), so the window is transparent, undimmed
   * and full-screen when it appears.
   */
  private fun setupWindow(dialog: Dialog) {
    dialog.window?.apply {
      setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
      clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
      setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
      clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
    }
  }

  private fun onCloseClick(dialog: Dialog, view: View) {
    dialog.dismiss()
  }

  private fun trackScreen(context: Context, eventName: String, params: Map<String, Any>) {
    AnalyticsEvents.logEventWithLocation(
      context,
      eventName,
      "home",
      params,
      true
    )
  }
}
