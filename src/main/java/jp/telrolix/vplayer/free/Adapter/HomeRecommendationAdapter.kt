/*
 * Splits a flat dataset into pages of pageSize items and shows each page as one row whose
 * LinearLayout holds one ItemHomeController per item. setData chunks the input and refreshes
 * everything. Binding either builds a row's child views or rebinds the ones it already has. Each
 * item gets both its index in the row and a global index of pageSize * page + index. setSection
 * has to be called before rows are first built, because the section name is applied only when a
 * child view is created. The two nested decorations set the spacing around rows.
 */
package jp.telrolix.vplayer.free.Adapter

import android.content.Context
import android.graphics.Rect
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import jp.telrolix.vplayer.free.Control.CommonKotlin
import jp.telrolix.vplayer.free.Interface.EventAdapter
import jp.telrolix.vplayer.free.Model.Category2
import jp.telrolix.vplayer.free.Model.Episode
import jp.telrolix.vplayer.free.Model.ViewState
import jp.telrolix.vplayer.free.R
import jp.telrolix.vplayer.free.UI.HomeSectionController
import jp.telrolix.vplayer.free.UI.home.ItemHomeController
import kotlin.math.min

//おすすめ一つ分のレイアウトを作成
//Create a layout for one recommendation
class HomeRecommendationAdapter(
    private val mContext: Context,
    private var listener: EventAdapter?,
    val pageSize:Int,
    val type:Int,
    val mGenreName: String
) :
    RecyclerView.Adapter<HomeRecommendationAdapter.BaseViewHolder>() {
    private var section: Category2? = null
    private var episodes: MutableList<Any> = ArrayList()
    /**
     * Stays -1 unless the type is one of the four listed sections and the device is not a tablet;
     * it is passed unchanged to every ItemHomeController.
     */
    private var itemWidth: Int = -1
    init {
        if (type == HomeSectionController.RECOMMENDATION_LATEST || type == HomeSectionController.sectionType15
            || type == HomeSectionController.sectionType21 || type == HomeSectionController.sectionType20){
            if (!CommonKotlin.isTablet()){
                val displayMetrics = mContext.resources.displayMetrics
                // Uses the shorter screen side, so a 1080x2340 phone gives 1080 * 4 / 10 = 432 in
                // either orientation.
                itemWidth = min(displayMetrics.widthPixels, displayMetrics.heightPixels) * 4 / 10
            }
        }
    }

    private fun initChildView(fragment:List<Any>,holder: SingleEpisodeHolder,posx:Int) {
        for (index in 0 until fragment.size) {
            // The global index counts across pages: with pageSize 6, page 2 and index 1, it is 1 +
            // 6 * 2 = 13.
            val itemHome = ItemHomeController(mContext,fragment[index],listener,index,index + pageSize * posx,
                type, itemWidth
            )
            itemHome.setPositionX(posx)
            itemHome.setGenreName(mGenreName)
            // A null section name becomes an empty string; updateChildView never sets this again.
            section?.let { itemHome.setSectionName(it.name?:"") }
            holder.container?.addView(itemHome)
        }
    }
    private fun updateChildView(fragment:List<Any>,holder: SingleEpisodeHolder,posx:Int) {
        // This runs only when the child count equals the fragment size, so fragment[i] stays in
        // range.
        for (i in 0 until (holder.container?.childCount?:0)) {
            // The cast holds because initChildView adds only ItemHomeController views to the
            // container.
            val itemHome = holder.container?.getChildAt(i) as ItemHomeController
            itemHome.setPositionX(posx)
            itemHome.bind(fragment[i],i,pageSize * posx + i)
        }
    }

    private fun bindDataView(holder:SingleEpisodeHolder?, position: Int) {
        // Reuse the existing child views when their count matches, otherwise rebuild them
        fun <T> bindChildViews(
            holder: SingleEpisodeHolder?,
            position: Int,
            fragment: List<T>,
            initView: (List<T>, SingleEpisodeHolder, Int) -> Unit,
            updateView: (List<T>, SingleEpisodeHolder, Int) -> Unit
        ) {
            val childCount = holder?.container?.childCount
            val size = fragment.size

            // A row with 3 children and 3 items is rebound in place; 3 children and 2 items clears
            // and rebuilds; an empty container is always built fresh.
            when (childCount) {
                0 -> {
                    initView(fragment,holder!!,position)

                }
                size -> {
                    updateView(fragment,holder!!,position)
                }
                else -> {
                    holder?.container?.removeAllViews()
                    initView(fragment,holder!!,position)
                }
            }
        }

        if (holder == null){
            return
        }
        // When the first entry is an Episode, the whole list is bound into every row, whatever the
        // position.
        if (episodes.isNotEmpty() && episodes[0] is Episode) {
            bindChildViews(holder, position, episodes.toMutableList(), ::initChildView, ::updateChildView)
            return
        }
        val item = episodes.getOrNull(position)
        if (item is MutableList<*>) {
            if (item.isEmpty()) {
                return
            }
            // Null items are dropped, so a row can hold fewer views than its chunk has items.
            bindChildViews(holder, position, item.filterNotNull().toMutableList(), ::initChildView, ::updateChildView)
        }

    }

    fun setSection(section: Category2?) {
        this.section = section
    }

    fun setData(dataset: List<*>) {
        // Empty input returns early and keeps the old pages; the ViewState overload clears them
        // instead.
        if (dataset.isEmpty()) {
            return
        }
        // With 14 items and pageSize 6, this gives pages of 6, 6 and 2; chunked throws if pageSize
        // is not positive.
        val chunks = dataset.chunked(pageSize)
        episodes.clear()
        chunks.forEach { episodes.add(it) }
        notifyDataSetChanged()
    }

    fun setData(dataset: ViewState) {
        val chunks = dataset.items.chunked(pageSize)
        episodes.clear()
        chunks.forEach { episodes.add(it) }
        notifyDataSetChanged()
    }

    open inner class BaseViewHolder(view: View?) : RecyclerView.ViewHolder(view!!)
    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {

        bindDataView(
            holder as SingleEpisodeHolder,
            position
        )
    }


    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): BaseViewHolder {
        val view = LayoutInflater.from(mContext)
            .inflate(
                R.layout.item_new_home_recommend,
                parent,
                false
            )

        return SingleEpisodeHolder(view)
    }


    override fun getItemCount() = episodes.size

    override fun getItemId(position: Int) = position.toLong()

    /**
     * Each position is its own view type, so a holder is only recycled for the same position and
     * keeps the child views it built there.
     */
    override fun getItemViewType(position: Int) = position

    inner class SingleEpisodeHolder(view: View?) :
        BaseViewHolder(view) {
        var container: LinearLayout? = null

        init {
            if (view != null) {
                // The inflated layout must contain ll_main_item as a LinearLayout, or this cast
                // fails.
                container = view.findViewById<View>(R.id.ll_main_item) as LinearLayout
            }
        }
    }

    //間隔調整用
// Interval adjustment
    class EdgeSpacingDecoration(private val spacing: Int,val isFullWidth:Boolean) : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {
            val pos = parent.getChildAdapterPosition(view)


            // Full-width rows zero only the sides and keep whatever top and bottom offsets outRect
            // already has.
            if(isFullWidth) outRect.set(0, outRect.top, 0, outRect.bottom)
            else{
                // 初始項目和最後一項的兩側間距更大。
// Start and end items have wider spacing on both sides.
                outRect.left = if (pos == 0) spacing * 3 else spacing
                // A null adapter makes the right side compare against null, so no item gets the
                // wider end. With spacing 4, the first item's left and the last item's right are
                // 12 and the other sides are 4.
                outRect.right = if (pos == parent.adapter?.itemCount?.minus(1)) spacing * 3 else spacing
            }
        }
}

    //間隔調整用
// Interval adjustment
    class ItemSpacingDecoration(private val spacing: Int,private val spanCount: Int) : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {
            val pos = parent.getChildAdapterPosition(view)
            // With spacing 2, the first item gets 32 on the left and later items 24; when
            // spanCount equals sectionType25 these become 0 and -4, which pulls the items
            // together.
            outRect.left = spacing *
                if (pos == 0) {
                    if (spanCount == HomeSectionController.sectionType25) {
                        0
                    } else {
                        16
                    }
                }
                else{
                    if (spanCount == HomeSectionController.sectionType25) {
                        -2
                    } else {
                        12
                    }
                }

            // Only the last item gets a right offset here; other items keep whatever right value
            // outRect already has.
            if (pos == parent.adapter?.itemCount?.minus(1)) {
                outRect.right = spacing * if (spanCount == HomeSectionController.sectionType25) {
                    8
                } else {
                    16
                }
            }

            // Every item gets equal vertical padding of seven times the spacing.
            outRect.top = spacing * 7
            outRect.bottom = spacing * 7
        }
    }
}
