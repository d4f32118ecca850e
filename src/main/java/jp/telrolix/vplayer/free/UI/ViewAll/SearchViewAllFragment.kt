/*
 * Shows a vertical list of catalog episodes that are inside their streaming window right now. The
 * list can be narrowed to a comma-separated id list passed in the fragment arguments. Arguments
 * are read in onCreate, and the RecyclerView with its SearchAdapter is built in onCreateView. Each
 * time the fragment becomes visible (resumed while shown, or unhidden), the back button is wired
 * and loadData runs the database query on the IO dispatcher. Rows become MediaRecord items, are
 * stored in the items field, and are passed to the adapter on the lifecycle scope once the
 * background work has finished; coroutine failures are only logged.
 */
package jp.telrolix.vplayer.free.UI.ViewAll

import android.database.Cursor
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import jp.telrolix.vplayer.free.CatalogDbHelper
import jp.telrolix.vplayer.free.Control.Logger
import jp.telrolix.vplayer.free.MainActivity
import jp.telrolix.vplayer.free.Model.MediaRecord
import jp.telrolix.vplayer.free.R
import jp.telrolix.vplayer.free.UI.View.LinearLayoutManagerWithSmoothScroller
import jp.telrolix.vplayer.free.UI.search.SearchAdapter
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

class SearchViewAllFragment: Fragment() {
    private var recyclerView: RecyclerView? = null
    private var adapter: SearchAdapter? = null
    private var preferences: SharedPreferences? = null
    val logTag: String = "SearchViewAllFragment"
    private var items: ArrayList<Any> = ArrayList()
    /**
     * Compared against programType and episodeType in loadData; any other value adds no id filter
     * to the query.
     */
    private var type: Int = -1
    /**
     * Inserted as given between the parentheses of an IN clause, so it must already be a
     * comma-separated list, e.g. "5,7".
     */
    private var ids: String = ""


    private val programType = 100
    private val episodeType = 99
    /**
     * defaultViewType and groupedViewMode are only passed through to the MediaRecord constructor.
     */
    private val defaultViewType = 3
    private val groupedViewMode = 1

    private val exceptionHandler = CoroutineExceptionLogger()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The -1 fallback applies only when there are no arguments at all; a bundle without "type"
        // yields 0 from getInt.
        type = arguments?.getInt("type") ?: -1
        ids = arguments?.getString("ids") ?: ""
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_play_history, container, false)
        initRecyclerView(view)
        preferences = PreferenceManager.getDefaultSharedPreferences(requireContext())
        return view
    }
    /**
     * Covers a fragment shown again after being hidden, which does not trigger onResume; the list
     * is re-queried each time.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            setupActionBar()
            loadData(type)
        }
    }
    override fun onResume() {
        super.onResume()
        if (!isHidden) {
            setupActionBar()
            loadData(type)
        }
    }

    private fun initRecyclerView(view: View) {

        recyclerView = view.findViewById(R.id.rcv_viewing_list)
        recyclerView?.setHasFixedSize(true)
        val layoutManager = LinearLayoutManagerWithSmoothScroller(requireContext(), RecyclerView.VERTICAL, false)
        recyclerView?.layoutManager = layoutManager

        adapter = SearchAdapter(requireContext())
        recyclerView?.adapter = adapter
    }
    /**
     * The where prefix must be empty or end in "AND", because the time conditions are appended
     * directly after it. Both placeholders receive the current time in milliseconds, so only
     * episodes with start < now < end are returned. The LEFT JOINs keep episodes that have no play
     * history or genre rows. Results are grouped by episodes.mdas_id and ordered newest air date
     * first. The column order matters: loadData reads index 16 as programs.program_id.
     */
    private fun query(where: String): Cursor? {
        val db = (CatalogDbHelper.getInstance(context)).readableDatabase
        return db.query(
            "programs " +
                    "JOIN episodes " +
                    "ON programs.program_id = episodes.program_id " +
                    "LEFT JOIN play_history " +
                    "ON play_history.program_id = episodes.program_id AND " +
                    "(play_history.episode_id = episodes.episode_id OR play_history.episode_id = episodes.mdas_id) " +
                    "LEFT JOIN genre_programs " +
                    "ON genre_programs.program_id = episodes.program_id " +
                    "LEFT JOIN program_genres " +
                    "ON program_genres.program_id = episodes.program_id"
            ,

            arrayOf(
                "episodes.rowid AS _id",
                "episodes.episode_id",
                "genre_programs.logo",
                "programs.title AS program_title",
                "episodes.title AS episode_title",
                "episodes.streaming_end_date",
                "episodes.streaming_start_ts",
                "episodes.streaming_end_ts",
                "coalesce(play_history.detected_length, episodes.duration) AS duration",
                "programs.type AS program_type",
                "episodes.oa_start_date",
                "play_history.position",
                "programs.oa_info",
                "program_genres.genre",
                "episodes.description",
                "episodes.cast",
                "programs.program_id",
                "programs.tvchannel",
                "episodes.display_streaming_end_date",
                "genre_programs.title_kana",
                "episodes.thumbnail",
                "episodes.mdas_id"
            ),

            where +
                    " episodes.streaming_end_ts > CAST(? AS INTEGER) " +
                    "AND episodes.streaming_start_ts < CAST(? AS INTEGER)"
            ,

            arrayOf(
                "" + System.currentTimeMillis(),
                "" + System.currentTimeMillis()
            )
            ,

            "episodes.mdas_id",

            null,

            "episodes.oa_start_date DESC, " +
                    "episodes.streaming_start_date DESC",

            null
        )
    }

    private fun loadData(type: Int): Job = lifecycleScope.launch(exceptionHandler) {
        // async completes only after its child launch completes, so the await below returns after
        // the items field has been replaced.
        val jobs = async(Dispatchers.IO) {
                launch {
                    // Example: type 100 with ids "5,7" gives "programs.program_id IN (5,7) AND",
                    // and type 99 filters on episodes.mdas_id instead.
                    var where = ""
                    if (this@SearchViewAllFragment.type == programType) {
                        where = "programs.program_id IN ($ids) AND"
                    }
                    else if (this@SearchViewAllFragment.type == episodeType) {
                        where = "episodes.mdas_id IN ($ids) AND"
                    }
                    val cursor = query(where)
                    val items = ArrayList<Any>()
                    val programHashmap = HashMap<String, MediaRecord>()

                    if (cursor != null) {
                        if (cursor.count > 0) {
                            while (cursor.moveToNext()) {
                                // In program mode only the first row seen for each program becomes
                                // an item. Given the query's ordering, this is the episode with
                                // the latest oa_start_date.
                                if (this@SearchViewAllFragment.type == programType) {
                                    // One row per program (column 16 is programs.program_id)
                                    if (!programHashmap.keys.contains(cursor.getString(16))) {
                                        programHashmap[cursor.getString(16)] = MediaRecord(cursor, groupedViewMode)
                                        items.add(MediaRecord(cursor, groupedViewMode))
                                    }
                                } else {
                                    // For any type other than programType, every returned row
                                    // becomes its own item.
                                    items.add(MediaRecord(cursor, defaultViewType))
                                }
                            }
                        }
                        cursor.close()
                    }
                    // The list is built locally and assigned in one step, so the main-thread read
                    // after await sees a complete list.
                    this@SearchViewAllFragment.items = items
                }
            }
            jobs.await()
            // Runs back on the lifecycle scope's dispatcher after the background work, so the
            // adapter is updated from the same context the coroutine was launched in.
            adapter?.setItems(items)
            jobs.cancel()
        }

    /**
     * Replaces the action bar's left button with a back arrow whose click calls the activity's
     * onBackPressed; it is called each time the fragment becomes visible, so the listener is set
     * again.
     */
    private fun setupActionBar() {
        (activity as MainActivity?)?.setLeftButton(R.drawable.arrow_left)
        ((activity as MainActivity?)?.supportActionBar?.customView?.findViewById<ImageView>(R.id.btn_left) as ImageView)
            .setOnClickListener(View.OnClickListener { view ->
                if (view?.id == R.id.btn_left)
                    (activity as MainActivity?)?.onBackPressed()
            })
    }
    /**
     * Installed as the handler of the coroutine launched in loadData; on failure the message is
     * logged and the adapter keeps its previous items.
     */
    private inner class CoroutineExceptionLogger : AbstractCoroutineContextElement(CoroutineExceptionHandler),
        CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, throwable: Throwable) {
            Logger.info(logTag, "throwable = ${throwable.message}")
        }
    }
    companion object {
        @JvmStatic
        fun newInstance(type: Int, ids: String): SearchViewAllFragment {
            val result = SearchViewAllFragment()
            val args = Bundle()
            args.putInt("type", type)
            args.putString("ids", ids)
            result.arguments = args
            return result
        }
    }
}
