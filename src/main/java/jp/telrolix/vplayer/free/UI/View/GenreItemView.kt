/*
 * Builds one onboarding genre tile by inflating the item layout into this LinearLayout and binding
 * its child views. It also looks up the genre's database id by name, loads a remote image chosen
 * from the genre name, and sizes the tile from a stored screen width and, on tablets, from
 * orientation. Tapping the thumbnail image flips the selected state, records or removes the genre
 * in PreferenceStore under its id, restyles the tile and passes a GenreItem to the callback. Call
 * setPosition before the first tap, because the item's position is fixed when the GenreItem is
 * first built.
 */
package jp.telrolix.vplayer.free.UI.View

import android.content.Context
import android.content.res.Configuration
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.preference.PreferenceManager

import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.Picasso

import de.hdodenhof.circleimageview.CircleImageView

import jp.telrolix.vplayer.free.Control.AppConfigHelper
import jp.telrolix.vplayer.free.Control.CommonKotlin
import jp.telrolix.vplayer.free.Control.PreferenceStore
import jp.telrolix.vplayer.free.Interface.NoticeCallback
import jp.telrolix.vplayer.free.Model.GenreItem
import jp.telrolix.vplayer.free.CatalogDbHelper
import jp.telrolix.vplayer.free.ResourceIds

class GenreItemView(
    context: Context,
    private val genreName: String,
    private val itemClickListener: NoticeCallback
) : LinearLayout(context) {

    /**
     * This is stored in the GenreItem on the first toggle, and later changes are not copied into
     * an item that already exists.
     */
    private var position = 0
    private var thumbnailLayout: RelativeLayout? = null
    private var genreNameView: AppCompatTextView? = null
    private var thumbnailImage: CircleImageView? = null
    private var starIcon: AppCompatImageView? = null
    private var thumbnailPercentLayout: ConstraintLayout? = null
    /**
     * This starts false, so the first tap selects the tile, and toggleSelection flips it only
     * after restyling.
     */
    private var selected = false
    private var genreItem: GenreItem? = null
    /**
     * This stays -1 until bindViews fills it from getGenreId, which can itself return -1 or 0.
     */
    private var genreId = -1

    init {
        val inflater = LayoutInflater.from(context)
        // Passing this as the root attaches the inflated layout to this view, so rootView is this
        // LinearLayout and every child lookup searches it.
        val rootView = inflater.inflate(ResourceIds.LayoutRes.item_genre_onboarding, this)
        bindViews(rootView)
    }

    private fun toggleSelection() {

        // The branch follows the state before the tap: an unselected tile turns pink, gets a star
        // and stores the genre, while a selected one returns to gray and removes it.
        if (!selected) {

            thumbnailLayout?.background = context.resources.getDrawable(ResourceIds.DrawableRes.bg_circle_genre_pink)
            PreferenceStore.addGenre(context, genreId.toString(), genreName)
            starIcon?.setImageDrawable(context.resources.getDrawable(ResourceIds.DrawableRes.ic_fav_subcribe))
            genreNameView?.setTextColor(context.resources.getColor(ResourceIds.ColorRes.ws_accept_bg))
        } else {

            thumbnailLayout?.background = context.resources.getDrawable(ResourceIds.DrawableRes.bg_circle_genre_gray)
            PreferenceStore.removeGenre(context, genreId.toString())
            starIcon?.setImageDrawable(null)
            genreNameView?.setTextColor(context.resources.getColor(ResourceIds.ColorRes.color_text_genre_onboarding))
        }
        // The flip comes after the restyle and the preference write so that the branch above reads
        // the old state.
        selected = !selected

        // The item is built once and then reused, so every later toggle sends the same instance
        // with the position held at the first tap.
        if (genreItem == null) {
            genreItem = GenreItem(position, genreName)
        }
        itemClickListener.onNoticeSelected(genreItem!!)
    }

    private fun adjustForScreenWidth() {
        // 画面の幅に応じてViewのサイズを調整
        initColumnCount(rootView.findViewById(ResourceIds.IdRes.ll_main))


    }
    private fun initColumnCount(ll: View) {
        val sp = PreferenceManager.getDefaultSharedPreferences(context)
        // This reads a width stored under "widthPixels", and when the key is absent it reads 0, so
        // any positive fixed width below is cut to 0.
        val screenWidth = sp.getInt("widthPixels", 0)

        // ジャンル項目の幅をscreenWidthの半分に制限
        val ll_params: ViewGroup.LayoutParams? = ll.layoutParams
        // Only fixed widths can pass, because MATCH_PARENT and WRAP_CONTENT are negative: with
        // screenWidth 1080 the limit is 540, so a 600 px width becomes 540 and the star and text
        // shrink as well.
        if ((ll_params?.width ?: 0) > screenWidth / 2) {
            ll_params?.width = screenWidth / 2

            // Set the size of the ImageView
            val size = AppConfigHelper.dpToPxXdpi(context, 16f)
            setViewSize(starIcon, size, size)

            // Set the text size for genre name
            genreNameView?.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(ResourceIds.DimenRes.text_size_genre_item_small_screen))

        }
    }


    private fun bindViews(rootView: View?) {
        rootView?.let {
            thumbnailLayout = it.findViewById(ResourceIds.IdRes.rll_main_thumbnail)
            thumbnailPercentLayout = it.findViewById(ResourceIds.IdRes.constraint_thumbnail_view_percent)
            thumbnailImage = it.findViewById(ResourceIds.IdRes.img_thumbnail)
            genreNameView = it.findViewById(ResourceIds.IdRes.tv_genre_name)
            starIcon = it.findViewById(ResourceIds.IdRes.img_star)

            // The id is resolved at bind time because toggleSelection uses it as the preference
            // key.
            genreId = getGenreId()

            // ジャンル画像
            val url = getUrlString()
            url?.let {
                // MemoryPolicy.NO_CACHE makes Picasso skip its memory-cache lookup for this
                // request.
                Picasso.get()
                    .load(it)
                    .memoryPolicy(MemoryPolicy.NO_CACHE)
                    .into(thumbnailImage)
            }
            // Only the thumbnail image takes clicks, so the rest of the tile does not toggle.
            thumbnailImage?.setOnClickListener { onItemClick(this@GenreItemView, it) }

            // ジャンル名
            genreNameView?.text = genreName

            // 画面の幅に応じてViewのサイズを調整
            adjustForScreenWidth()

            // This runs once at bind time, and onConfigurationChanged repeats it when the
            // configuration changes.
            updateTextSizes(resources.configuration)

        }
    }

    private fun onItemClick(genreItemView: GenreItemView, imageView: View) {
        genreItemView.toggleSelection()
    }

    /**
     * Only large screens are changed. A null configuration takes the landscape branch, which
     * lets the thumbnail fill its container.
     */
    private fun updateTextSizes(configuration: Configuration?) {
        if (CommonKotlin.isTablet()) {
            val dimenId: Int
            if (configuration != null && configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                // Calculate the size in pixels for portrait mode
                val size = AppConfigHelper.dpToPxXdpi(context, 215f).toDouble()
                // For example, if 215 dp converts to 430 px, the square becomes 430 × 1.7 / 3 ≈
                // 243.67, which toInt truncates to 243 px.
                val resultSize = size * 1.7 / 3
                thumbnailPercentLayout?.let { view ->
                    setViewSize(view, resultSize.toInt(), resultSize.toInt())
                }
                dimenId = ResourceIds.DimenRes.text_size_genre_description_portrait
            } else {
                // MATCH_PARENT in both directions lets the thumbnail square fill its container.
                thumbnailPercentLayout?.let { view ->
                    setViewSize(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                }
                // Set the text size for genre name
                dimenId = ResourceIds.DimenRes.text_size_genre_item_small_screen
            }
            // Apply the text size to genreNameView
            genreNameView?.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(dimenId))
        }
    }


    /**
     * The existing LayoutParams are changed in place without a layout request, and a view with no
     * params is left unchanged.
     */
    private fun setViewSize(view: View?, width: Int, height: Int) {
        val params = view?.layoutParams
        params?.height = height
        params?.width = width
    }


    fun setPosition(position: Int) {
        this.position = position
    }

    /**
     * Returns the first genre_id whose name matches, 0 when no row matches, and -1 if opening the
     * database or running the query throws.
     */
    private fun getGenreId(): Int {
        try {
            val catalogDbHelper = CatalogDbHelper.getInstance(context)
            val db = catalogDbHelper.readableDatabase
            val cursor = db.rawQuery("SELECT genre_id FROM genres WHERE name = ?", arrayOf(genreName))
            var id = 0
            if (cursor.count > 0) {
                cursor.moveToFirst()
                id = cursor.getInt(0)
            }
            cursor.close()
            return id
        } catch (e: Exception) {
        }
        return -1
    }

    private fun getUrlString(): String {

        // Any name outside the five listed falls back to the drama image.
        val urlString = when (genreName) {

            "報道・ドキュメンタリー" -> "documentary"

            "アニメ" -> "anime"

            "ドラマ" -> "drama"

            "バラエティ" -> "variety"

            "スポーツ" -> "sports"

            else -> "drama"
        }

        // The key fills a fixed image file pattern, so "アニメ" gives the file anime_1_400.png.
        return "https://cdn.example/images/bubble/${urlString}_1_400.png"
    }


    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)
        // Only the thumbnail size and text size are recomputed here, and the screen-width cap from
        // bindViews is not run again.
        updateTextSizes(newConfig)
    }

}
