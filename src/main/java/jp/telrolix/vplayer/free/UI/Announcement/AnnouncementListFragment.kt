package jp.telrolix.vplayer.free.UI.Announcement

import android.content.SharedPreferences
import android.content.res.Configuration
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import jp.telrolix.vplayer.free.Control.AnalyticsEvents
import jp.telrolix.vplayer.free.Control.AppConfigHelper
import jp.telrolix.vplayer.free.Control.CommonKotlin
import jp.telrolix.vplayer.free.Control.PreferenceStore
import jp.telrolix.vplayer.free.MainActivity
import jp.telrolix.vplayer.free.R
import jp.telrolix.vplayer.free.UI.View.LinearLayoutManagerWithSmoothScroller
import kotlin.math.abs

/**
 * A simple [Fragment] subclass.
 * Use the [AnnouncementListFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class AnnouncementListFragment : Fragment() {
    private var recyclerView: RecyclerView? = null
    private var adapter: AnnouncementAdapter? = null
    private var rBtnLeft: ImageView? = null
    private var tvConfiguration: TextView? = null
    private var tvTitle: TextView? = null
    private var tvNoNews: AppCompatTextView? = null
    private var screenWidth = 0
    private var screenHeight = 0
    private var fromAnnouncement = false
    private var announcementId: String = ""
    private var readIds: Array<String> = arrayOf()
    private val prefs: SharedPreferences by lazy { PreferenceManager.getDefaultSharedPreferences(requireContext()) }
    private val itemClickListener: OnItemClickListener = object : OnItemClickListener {
        override fun onItemClick(view: View?, id: String) {
            // The adapter passes "" for rows without an id, so those taps open nothing.
            if (id == "") return
            (activity as MainActivity?)?.showAnnouncementDetail(id, CommonKotlin.ANNOUNCEMENT_DETAIL, false, false)
        }
    }

    private fun applyConfiguration(newConfig: Configuration) {
        // Pads both sides by half the width/height difference, e.g. 1080 and 1920 give |(1080 -
        // 1920) / 2| = 420 px.
        val padding = abs((screenWidth - screenHeight) / 2)
        AppConfigHelper.applyOrientationPadding(null, newConfig, this.recyclerView, padding, padding)
    }

    private fun enterScreen() {
        (activity as MainActivity?)?.updateActionBarVisibility(true)
        (activity as MainActivity?)?.updateBottomNavVisibility(true)
        trackScreenView()
    }

    private fun openAnnouncement() {
        if (announcementId != "") {
            (activity as MainActivity?)?.showAnnouncementDetail(announcementId, CommonKotlin.ANNOUNCEMENT_DETAIL, true, false)
        }
    }

    private fun trackScreenView() {
        // Skip the first screen-view event when opened directly for an announcement
        if (fromAnnouncement) {
            fromAnnouncement = false
            return
        }
        val params = HashMap<String, Any>()
        // A set announcement id means entry from home; otherwise from the info menu.
        params["referrer"] = if (announcementId != "") "home" else "info-menu"
        params["screen_type"] = "setting"
        AnalyticsEvents.logEventWithLocation(context, "view_info_list", "", params, true)
    }

    private fun initView(inflateView: View) {
        tvConfiguration = inflateView.findViewById(R.id.tv_configuration)
        tvTitle = inflateView.findViewById(R.id.title)
        tvTitle?.setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            resources.getDimension(
                if (CommonKotlin.isTablet()) R.dimen.text_size_large else R.dimen.text_size_medium
            )
        )
        tvNoNews = inflateView.findViewById(R.id.tv_no_news)
        recyclerView = inflateView.findViewById<View>(R.id.rcv_announcement) as RecyclerView
        rBtnLeft = inflateView.findViewById<View>(R.id.btn_left) as ImageView
        rBtnLeft?.setOnClickListener {
            if (activity != null) {
                (activity as MainActivity).onBackPressed()
            }
        }
        tvTitle?.text = context?.getString(R.string.notice)
        tvTitle?.visibility = View.VISIBLE
        adapter = context?.let { AnnouncementAdapter(it, itemClickListener) }
        recyclerView?.layoutManager = LinearLayoutManagerWithSmoothScroller(context)
        recyclerView?.adapter = adapter
        val items = CommonKotlin.getAnnouncements()
        adapter?.setItems(items, readIds)
        // The empty-state text follows the adapter's count, after setItems has dropped future-dated
        // items.
        tvNoNews?.visibility = if ((adapter?.itemCount ?: 0) > 0) View.GONE else View.VISIBLE
        // Runs after the adapter has its items, so the list is already populated beneath the
        // detail screen.
        openAnnouncement()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Both default to 0 when not stored, which makes the padding 0.
        screenWidth = prefs.getInt("widthPixels", 0)
        screenHeight = prefs.getInt("heightPixels", 0)
        context?.resources?.configuration?.let { applyConfiguration(it) }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        applyConfiguration(newConfig)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // An empty id means the list was opened from the menu rather than for one announcement;
        // the flag drives the skipped screen-view event.
        announcementId = arguments?.getString("announcement_id") ?: ""
        fromAnnouncement = announcementId != ""
        val ids = PreferenceStore.getAnnouncementIds(context)
        // Read ids are stored as one pipe-separated string; the pipe is escaped because split
        // takes a regex here.
        readIds = ids.split("\\|".toRegex()).toTypedArray()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val thisView = inflater.inflate(
            R.layout.fragment_announcement_list, container,
            false
        )
        initView(thisView)
        return thisView
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            enterScreen()
            // Re-read on every reveal so bold/dot styling follows whatever ids are stored now, not
            // those read in onCreate.
            val ids = PreferenceStore.getAnnouncementIds(context)
            readIds = ids.split("\\|".toRegex()).toTypedArray()
            val items = CommonKotlin.getAnnouncements()
            adapter?.setItems(items, readIds)
            tvNoNews?.visibility = if ((adapter?.itemCount ?: 0) > 0) View.GONE else View.VISIBLE
        }
    }

    override fun onResume() {
        super.onResume()
        // enterScreen also runs from onHiddenChanged; this guard stops a hidden fragment from
        // showing bars and logging a view.
        if (!isHidden) {
            enterScreen()
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(announcementId: String): AnnouncementListFragment {
            val fragment = AnnouncementListFragment()
            val args = Bundle()
            args.putString("announcement_id", announcementId)
            fragment.arguments = args
            return fragment
        }
    }
}
