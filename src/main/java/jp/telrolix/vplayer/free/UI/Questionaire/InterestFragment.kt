/*
 * Shows the onboarding screen where the user picks favourite categories, as a two-column grid with
 * a full-width header row and a full-width footer row. The fragment owns the fixed item list and a
 * long-lived InterestAdapter, which passes the user's choice back through the Callback set with
 * setListener. initView wires the grid layout, the adapter and a spacing decoration. The
 * decoration's side margins are worked out from the screen width so the two 145 dp columns sit
 * centred, and the decoration is rebuilt when the configuration changes.
 */
package jp.telrolix.vplayer.free.UI.Questionaire

import android.content.res.Configuration
import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import jp.telrolix.vplayer.free.Control.AnalyticsEvents
import jp.telrolix.vplayer.free.Control.CommonKotlin
import jp.telrolix.vplayer.free.Control.DisplayUtils
import jp.telrolix.vplayer.free.Model.InterestItem
import jp.telrolix.vplayer.free.R

class InterestFragment : Fragment() {
    /**
     * Set by the host through setListener; while it is null, the adapter's OK and cancel actions
     * do nothing.
     */
    private var listener: Callback? = null
    private var recyclerView: RecyclerView? = null
    private var itemDecoration: RecyclerView.ItemDecoration? = null

    /**
     * Created once with the fragment and not with the view, so it outlives onDestroyView, which
     * only detaches it from the list.
     */
    private val adapter =
        InterestAdapter(
            onOK = { selectedItems ->
                // コールバックを呼ぶだけ
                listener?.onItemsSelected(selectedItems)
            },
            onCancel = {
                listener?.onNext()
            },
        )

    interface Callback {
        fun onItemsSelected(items: List<InterestItem>)

        fun onNext()
    }

    fun setListener(listener: Callback) {
        this.listener = listener
    }

    /**
     * Order here is the display order: the header must stay first and the footer last, because the
     * span lookup and GridSpacingDecoration find them by position only. The ids do not follow the
     * display order. The 17 category rows fill positions 1 to 17, so the last one (index 16,
     * column 0) sits alone in the left column of its row.
     */
    val items =
        listOf(
            InterestItem(id = 0, type = TYPE_HEADER, title = "好きなカテゴリーを選ぼう", icon = -1, selected = false),
            InterestItem(
                id = 2,
                type = TYPE_ITEM,
                title = "ビジネス・経済",
                icon = R.drawable.ic_category_1,
                selected = false,
            ),
            InterestItem(
                id = 13,
                type = TYPE_ITEM,
                title = "金融・\nファイナンス",
                icon = R.drawable.ic_category_2,
                selected = false,
            ),
            InterestItem(
                id = 4,
                type = TYPE_ITEM,
                title = "テクノロジー・\nガジェット",
                icon = R.drawable.ic_category_3,
                selected = false,
            ),
            InterestItem(
                id = 3,
                type = TYPE_ITEM,
                title = "自動車",
                icon = R.drawable.ic_category_4,
                selected = false,
            ),
            InterestItem(
                id = 6,
                type = TYPE_ITEM,
                title = "ラグジュアリー",
                icon = R.drawable.ic_category_5,
                selected = false,
            ),
            InterestItem(
                id = 7,
                type = TYPE_ITEM,
                title = "ショッピング・\nファッション",
                icon = R.drawable.ic_category_6,
                selected = false,
            ),
            InterestItem(
                id = 9,
                type = TYPE_ITEM,
                title = "美容",
                icon = R.drawable.ic_category_7,
                selected = false,
            ),
            InterestItem(
                id = 8,
                type = TYPE_ITEM,
                title = "ヘルスケア",
                icon = R.drawable.ic_category_8,
                selected = false,
            ),
            InterestItem(
                id = 11,
                type = TYPE_ITEM,
                title = "旅行",
                icon = R.drawable.ic_category_9,
                selected = false,
            ),
            InterestItem(
                id = 12,
                type = TYPE_ITEM,
                title = "映画",
                icon = R.drawable.ic_category_10,
                selected = false,
            ),
            InterestItem(
                id = 5,
                type = TYPE_ITEM,
                title = "ゲーム",
                icon = R.drawable.ic_category_11,
                selected = false,
            ),
            InterestItem(
                id = 14,
                type = TYPE_ITEM,
                title = "スポーツ・\nフィットネス",
                icon = R.drawable.ic_category_12,
                selected = false,
            ),
            InterestItem(
                id = 15,
                type = TYPE_ITEM,
                title = "料理・グルメ",
                icon = R.drawable.ic_category_13,
                selected = false,
            ),
            InterestItem(
                id = 17,
                type = TYPE_ITEM,
                title = "アート・\n芸術・音楽",
                icon = R.drawable.ic_category_14,
                selected = false,
            ),
            InterestItem(
                id = 16,
                type = TYPE_ITEM,
                title = "ペット",
                icon = R.drawable.ic_category_15,
                selected = false,
            ),
            InterestItem(
                id = 10,
                type = TYPE_ITEM,
                title = "教育・子育て",
                icon = R.drawable.ic_category_16,
                selected = false,
            ),
            InterestItem(
                id = 18,
                type = TYPE_ITEM,
                title = "環境・SDGs",
                icon = R.drawable.ic_category_17,
                selected = false,
            ),
            InterestItem(id = 1, type = TYPE_FOOTER, title = "", icon = -1, selected = false),
        )

    /**
     * Each call adds a new decoration and keeps it in itemDecoration, so a caller must remove the
     * previous one first or the offsets will stack. Example, assuming 145 dp comes to 435 px and
     * 40 dp to 120 px on a 1080 px wide phone: sideSpacing = (1080 - 870 - 120) / 2 = 45 px. If
     * the items do not fit, the result goes negative.
     */
    private fun updateItemDecoration() {
        val screenWidth = requireContext().resources.displayMetrics.widthPixels
        val itemWidth = DisplayUtils.dpToPxRounded(145, context)
        val firstItemPadding = DisplayUtils.dpToPxRounded(if (CommonKotlin.isTablet()) 100 else 40, context)
        // Integer division, so an odd remainder loses one pixel.
        val sideSpacing = (screenWidth - (itemWidth * 2) - firstItemPadding) / 2  // 2列の場合
        val spacing = DisplayUtils.dpToPxRounded(if (CommonKotlin.isTablet()) 50 else 20, context)
        val newDecoration = GridSpacingDecoration(spacing, sideSpacing)
        itemDecoration = newDecoration
        recyclerView?.addItemDecoration(newDecoration)
    }

    private fun initView(view: View) {
        recyclerView = view.findViewById(R.id.recyclerViewCategories)
        // GridLayoutManager with full-width items for header/footer
        val layoutManager =
            GridLayoutManager(context, 2, RecyclerView.VERTICAL, false).apply {
                // Position 0 and position items.size - 1 take both spans; every other row takes
                // one of the two columns.
                spanSizeLookup =
                    object : GridLayoutManager.SpanSizeLookup() {
                        override fun getSpanSize(position: Int): Int =
                            when (position) {
                                0 -> 2 // header → full width
                                items.size - 1 -> 2 // footer → full width
                                else -> 1 // normal items → 1/2
                            }
                    }
            }
        recyclerView?.layoutManager = layoutManager
        recyclerView?.adapter = adapter

        // Add custom ItemDecoration for spacing
        updateItemDecoration()
        // The list is handed over only after the decoration is in place, so the first layout
        // already uses the spacing.
        adapter.setItems(items)
    }

    /**
     * Does nothing until initView has created a decoration. After that it swaps the old decoration
     * for one built from the new screen width, for example after a rotation.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        itemDecoration?.let {
            recyclerView?.removeItemDecoration(it)
            updateItemDecoration()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        val view = inflater.inflate(R.layout.fragment_interest, container, false)
        initView(view)
        // Logged each time the view is created, not just once per fragment instance.
        AnalyticsEvents.logEventWithLocation(
            context,
            "start_questionnaire_interest",
            "questionnaire",
            hashMapOf<String, Any>(
                "screen_type" to "onboarding",
            ),
            true,
        )
        return view
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onStop() {
        super.onStop()
    }

    /**
     * Detaching the adapter lets the list view go while the fragment and its adapter are kept.
     */
    override fun onDestroyView() {
        recyclerView?.adapter = null
        recyclerView = null
        super.onDestroyView()
    }

    /**
     * Sets margins by adapter position. The header and footer get sideSpacing on both sides and
     * spacing / 3 above and below. Grid rows get sideSpacing on the outer edge and spacing on the
     * inner edge. Example: with spacing 60 on a phone, an item gets 30 px above and below; on a
     * tablet it gets 20 px.
     */
    class GridSpacingDecoration(
        private val spacing: Int,
        private val sideSpacing: Int,
    ) : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State,
        ) {
            val position = parent.getChildAdapterPosition(view)
            // A list with no adapter gets no offsets.
            val adapter = parent.adapter ?: return
            val itemCount = adapter.itemCount

            if (position == 0 || position == itemCount - 1) {
                outRect.left = sideSpacing
                outRect.right = sideSpacing
                outRect.top = spacing / 3
                outRect.bottom = spacing / 3
            } else {
                val spanSize = 2
                // Positions are shifted by one because the header fills row 0, so position 1 falls
                // in column 0 and position 2 in column 1.
                val index = position - 1
                val column = index % spanSize

                outRect.top = spacing / if (CommonKotlin.isTablet()) 3 else 2
                outRect.bottom = spacing / if (CommonKotlin.isTablet()) 3 else 2

                if (column == 0) {
                    outRect.left = sideSpacing
                    outRect.right = spacing
                } else {
                    outRect.left = spacing
                    outRect.right = sideSpacing
                }
            }
        }
    }

    companion object {
        /**
         * Row kinds stored in each item's type field to tell header, category and footer apart.
         */
        val TYPE_HEADER = 1
        val TYPE_ITEM = 2
        val TYPE_FOOTER = 3

        @JvmStatic
        fun newInstance(): InterestFragment = InterestFragment()
    }
}
