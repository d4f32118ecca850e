/*
 * Backs a RecyclerView list of genre names that are read from a Cursor and marked with a check
 * when they are favorites. updateData supplies the cursor and a copy of the favorite map, then
 * redraws the list. Tapping a row toggles that genre in PreferenceStore and in the local map at
 * the same time, so later binds show the new state without a reload. SpacingItemDecoration is
 * independent of the adapter and only pads the rows.
 */
package jp.telrolix.vplayer.free

import android.content.Context
import android.database.Cursor
import android.graphics.Rect
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import jp.telrolix.vplayer.free.Control.PreferenceStore
import jp.telrolix.vplayer.free.Control.CommonKotlin

class FavoriteGenreAdapter(val context: Context) :
	RecyclerView.Adapter<FavoriteGenreAdapter.GenreViewHolder>() {
	/**
	 * Keys are genre ids as strings and values are genre names, so hasGenre searches the values.
	 */
	private var favoriteGenres = HashMap<String, String>()
	private var cursor: Cursor? = null

	private fun hasGenre(name: String): Boolean {
		return favoriteGenres.containsValue(name)
	}

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GenreViewHolder {
		val  view = LayoutInflater
			.from(context)
			.inflate(R.layout.favorite_item, parent, false)
		return GenreViewHolder(view)
	}

	override fun onBindViewHolder(holder: GenreViewHolder, position: Int) {
		cursor?.moveToPosition(position)
		// Column 0 is taken as the genre name, and a missing cursor gives an empty name.
		val name = cursor?.getString(0) ?: ""
		holder.title?.text = name
		// The check is hidden first because recycled holders may still show a previous row's
		// check.
		holder.toggle?.visibility = View.GONE
		if (hasGenre(name)) {
			holder.toggle?.setImageDrawable(context.resources.getDrawable(R.drawable.list_check_on))
			holder.toggle?.visibility = View.VISIBLE
		}
	}

	open inner class GenreViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
		var title: TextView? = null
		var toggle: ImageView? = null
		private fun toggleFavorite(position: Int) {
			cursor?.moveToPosition(position)
			val name = cursor?.getString(0) ?: ""
			// The id comes from the name, and its string form is the key used both in
			// PreferenceStore and in favoriteGenres.
			val key = CommonKotlin.getGenreIdByName(context, name)
			if (hasGenre(name)) {
				toggle?.visibility = View.GONE
				PreferenceStore.removeGenre(context, key.toString())
				favoriteGenres.remove(key.toString())
			} else {
				toggle?.visibility = View.VISIBLE
				toggle?.setImageDrawable(context.resources.getDrawable(R.drawable.list_check_on))
				PreferenceStore.addGenre(context, key.toString(), name)
				favoriteGenres[key.toString()] = name
			}
		}

		init {
			title = itemView.findViewById(R.id.tv_favorite_genre_name)
			toggle = itemView.findViewById(R.id.on_of_favorite_genre)
			itemView.setOnClickListener { view ->
				toggleFavorite(
					adapterPosition
				)
			}
		}
	}

	class SpacingItemDecoration(private val spacing: Int) : RecyclerView.ItemDecoration() {
		override fun getItemOffsets(
			outRect: Rect,
			view: View,
			parent: RecyclerView,
			state: RecyclerView.State
		) {
			// The given spacing is doubled, so 8 yields left and right 16, top and bottom 8, and
			// 16 on the outer edge of the first and last rows.
			var spacing = spacing
			val position = parent.getChildAdapterPosition(view)
			spacing *= 2
			outRect.left = spacing
			outRect.right = spacing
			outRect.top = spacing / 2
			outRect.bottom = spacing / 2
			// Extra spacing at the top and bottom for first and last item
			if (position == 0) {
				outRect.top = spacing
			} else if (position == parent.adapter?.itemCount?.minus(1)) {
				outRect.bottom = spacing
			}
		}
	}

	fun updateData(_cursor: Cursor, _favoriteGenres: HashMap<String, String>) {
		cursor = _cursor
		// The map is copied, so later toggles do not change the caller's map.
		favoriteGenres = HashMap(_favoriteGenres)
		notifyDataSetChanged()
	}

	override fun getItemCount(): Int {
		return if (cursor != null) cursor!!.count else 0
	}
}
