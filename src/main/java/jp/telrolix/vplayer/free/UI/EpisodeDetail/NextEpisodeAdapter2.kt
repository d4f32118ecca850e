/*
 * Shows a list of episodes as rows. Each row gets a thumbnail loaded by Picasso from the episode's
 * code and the episode's subtitle. The row whose description equals the playing id gets a label, a
 * hidden play button and an overlay background. setEpisodes replaces the data and rebinds every
 * row. setPlayingEpisodeId only stores the id, so rows change only when they are bound again. A
 * click looks up the row's episode when it happens and sends it to the listener, with separate
 * calls for the playing episode and for any other one.
 */
package jp.telrolix.vplayer.free.UI.EpisodeDetail

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso
import jp.telrolix.vplayer.free.Model.Episode
import jp.telrolix.vplayer.free.ResourceIds.DrawableRes
import jp.telrolix.vplayer.free.ResourceIds.IdRes
import jp.telrolix.vplayer.free.ResourceIds.LayoutRes

class NextEpisodeAdapter2(val context: Context) :
    RecyclerView.Adapter<NextEpisodeAdapter2.EpisodeViewHolder>() {

    private var episodes = mutableListOf<Episode>()
    private var playingEpisodeId: String? = null
    private var listener: EpisodeSelectionListener? = null

    fun setEpisodes(list: List<Episode>) {
        this.episodes.clear()
        // Copying means later changes to the caller's list do not reach the adapter until
        // setEpisodes is called again.
        this.episodes = ArrayList(list)
        notifyDataSetChanged()
    }

    /**
     * No notify call here, so an on-screen row keeps its old playing state until it is rebound,
     * for example by setEpisodes.
     */
    fun setPlayingEpisodeId(id: String) {
        playingEpisodeId = id
    }

    fun setListener(listener: EpisodeSelectionListener?) {
        this.listener = listener
    }

    override fun getItemCount(): Int = episodes.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EpisodeViewHolder {
        val inflater = LayoutInflater.from(context)
        val view = inflater.inflate(LayoutRes.item_player_next_episode, parent, false)
        return EpisodeViewHolder(view)
    }

    override fun onBindViewHolder(holder: EpisodeViewHolder, position: Int) {
        val movie = episodes[position]
        // fit() scales the image to the view's size. The same placeholder shows while loading and
        // if loading fails.
        Picasso.get().load(movie.code).fit().placeholder(DrawableRes.place_holder)
            .error(DrawableRes.place_holder)
            .into(holder.thumbnail)
        holder.titleView?.text = movie.subtitle
        // The playing row is chosen only by comparing the episode's description with
        // playingEpisodeId.
        if (movie.description == playingEpisodeId) {
            holder.playingLabel?.visibility = View.VISIBLE
            holder.playButton?.visibility = View.GONE
            holder.overlayView?.background =
                ContextCompat.getDrawable(context, DrawableRes.player_next_episode_overlay_bg)
        } else {
            // Holders are recycled, so this branch must undo every change the playing branch made
            // to a reused row.
            holder.playingLabel?.visibility = View.GONE
            holder.playButton?.visibility = View.VISIBLE
            holder.overlayView?.background =
                ContextCompat.getDrawable(context, DrawableRes.player_next_episode_border_bg)
        }
        holder.itemView.setOnClickListener {
            // layoutPosition is read at click time rather than taking the bound position, so the
            // click matches the episode the row shows now.
            val episode = episodes[holder.layoutPosition]
            if (episode.description == playingEpisodeId) {
                listener?.onCurrentEpisodeClicked()
            } else {
                listener?.onEpisodeSelected(episode)
            }
        }
    }


    /**
     * Views are found once per holder. Any id missing from the layout leaves that field null, and
     * binding then skips it through the safe calls.
     */
    inner class EpisodeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var thumbnail: AppCompatImageView? = itemView.findViewById(IdRes.img_player_next_episode)
        var playingLabel: AppCompatTextView? = itemView.findViewById(IdRes.txt_playing)
        var titleView: AppCompatTextView? = itemView.findViewById(IdRes.episode_title)
        var playButton: AppCompatImageView? = itemView.findViewById(IdRes.btn_play)
        var overlayView: View? = itemView.findViewById(IdRes.overlay_view)
    }

    /**
     * Both hooks default to doing nothing, so a subclass overrides only the events it cares about.
     */
    abstract class EpisodeSelectionListener {
        open fun onEpisodeSelected(movie: Episode) {}
        open fun onCurrentEpisodeClicked() {}
    }
}
