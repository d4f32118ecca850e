/*
 * Builds the favorite-genre settings screen. When it is created, it sets the host activity's back
 * arrow and title. When its view is created, it sets up a list with spacing and fills the adapter
 * once with the genre cursor and the stored genre map.
 */
package jp.telrolix.vplayer.free

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import jp.telrolix.vplayer.free.Control.CommonKotlin
import jp.telrolix.vplayer.free.Control.PreferenceStore
import jp.telrolix.vplayer.free.UI.View.LinearLayoutManagerWithSmoothScroller

class SettingFavoriteGenreFragment : Fragment() {
    /**
     * requireContext throws when the fragment is not attached, so read this only between attach
     * and detach.
     */
    val mContext: Context get() = requireContext()
    private var recyclerView: RecyclerView? = null
    private var adapter: FavoriteGenreAdapter? = null

    /**
     * The nullable cast skips the title setup when no activity is attached, but a host that is not
     * a MainActivity throws ClassCastException.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        (activity as MainActivity?)?.setLeftButton(ResourceIds.DrawableRes.arrow_left)
        (activity as MainActivity?)?.setTitleResource(ResourceIds.StringRes.favorite_genre)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(ResourceIds.LayoutRes.fragment_setting_favorite, container, false)
        recyclerView = v.findViewById<View>(ResourceIds.IdRes.rc_favorite) as RecyclerView
        recyclerView?.layoutManager = LinearLayoutManagerWithSmoothScroller(mContext)
        // The value 3 is handed to the adapter's own decoration class, which decides how it is
        // applied.
        recyclerView?.addItemDecoration(FavoriteGenreAdapter.SpacingItemDecoration(3))
        adapter = FavoriteGenreAdapter(mContext)
        recyclerView?.adapter = adapter
        adapter?.run {
            // Both sources are read here while the view is built, so genre changes made elsewhere
            // show only after the view is recreated.
            var genreList = CommonKotlin.getGenreCursor(mContext)
            var mapGenres = PreferenceStore.getGenreMap(mContext)
            updateData(genreList, mapGenres)
        }
        return v
    }
}
