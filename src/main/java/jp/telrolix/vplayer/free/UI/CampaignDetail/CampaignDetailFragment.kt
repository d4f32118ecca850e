/*
 * Shows the detail screen for one campaign, chosen by the index stored in the fragment arguments.
 * On resume, it takes the campaign from CampaignDetailModel and builds its base items. It then
 * fetches published campaigns over GraphQL on a main-thread coroutine, picks the one with a
 * matching slug, and turns its rich-text JSON tree into ContentBlock entries for CampaignAdapter.
 * onCreate prepares preferences and the API, and onCreateView's initView sets up the adapter and
 * toolbar before loadData uses them. Scrolling switches between the activity's action bar and the
 * fragment's own back button.
 */
package jp.telrolix.vplayer.free.UI.CampaignDetail

import android.content.SharedPreferences
import android.content.res.Configuration
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.appcompat.app.ActionBar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import jp.telrolix.vplayer.free.Control.AnalyticsEvents
import jp.telrolix.vplayer.free.Control.AppConfigHelper
import jp.telrolix.vplayer.free.Control.CommonKotlin
import jp.telrolix.vplayer.free.Interface.ContentBlock
import jp.telrolix.vplayer.free.Interface.RichTextPart
import jp.telrolix.vplayer.free.MainActivity
import jp.telrolix.vplayer.free.Model.Button2
import jp.telrolix.vplayer.free.Model.Campaign
import jp.telrolix.vplayer.free.ResourceIds
import jp.telrolix.vplayer.free.retrofit.ApiService
import jp.telrolix.vplayer.free.retrofit.RetrofitProvider
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.jvm.JvmStatic
import kotlin.math.abs

class CampaignDetailFragment : Fragment() {

    private var listener: CampaignBackListener? = null
    /**
     * The coroutine scope runs on Dispatchers.Main with this job as parent, so cancelling the job
     * returned by getJob also cancels any pending campaign load.
     */
    private val job: CompletableJob = Job()
    private val scope = CoroutineScope(job + Dispatchers.Main)
    private var backButton: ImageButton? = null
    private var recyclerView: RecyclerView? = null
    private var rootLayout: RelativeLayout? = null
    private var adapter: CampaignAdapter? = null
    private var screenWidth = 0
    private var screenHeight = 0
    private var preferences: SharedPreferences? = null
    private var actionBar: ActionBar? = null
    private var leftButton: ImageView? = null
    private var scrollOffset = 0
    private var api: ApiService? = null
    /**
     * A value of -1 means no campaign was chosen; onCreate triggers back navigation in that case.
     */
    private var index = -1
    fun getScope(): CoroutineScope {
        return scope
    }

    fun getJob(): CompletableJob {
        return job
    }

    /**
     * The listener's onBack is called from both the toolbar left button and the in-layout back
     * button.
     */
    fun setListener(listener: CampaignBackListener) {
        this.listener = listener
    }
    fun setIndex(index : Int) {
        this.index = index
    }
    private fun parseRuns(node: Map<String, Any>): List<RichTextPart> {
        // Each child becomes one RichTextPart; a missing text gives an empty string, a missing
        // bold flag gives false, and a node with no children list gives an empty result.
        val children = node["children"] as? List<Map<String, Any>> ?: return emptyList()
        return children.map { RichTextPart(it["text"] as? String ?: "", it["bold"] as? Boolean ?: false) }
    }

    private fun extractText(node: Map<String, Any>): String {
        // Joins the text of direct children only, with no separator; for example, children "Sale "
        // and "now" give "Sale now". Deeper nesting is not visited.
        val children = node["children"] as? List<Map<String, Any>> ?: return ""
        return children.joinToString("") { getNodeText(it) }
    }

    private fun getNodeText(node: Map<String, Any>): String = node["text"] as? String ?: ""
    private fun onLeftButtonClick(view: View) {
        listener?.onBack()
    }
    /**
     * Every failure gives an empty list rather than an error: a null api, a non-success response,
     * a null body, no matching slug, non-map content json, or any thrown exception. loadData
     * treats the empty list as a signal to show only a title heading.
     */
    private suspend fun loadCampaign( slugName: String): MutableList<ContentBlock> {
        return try {
            // Fetches at most 1000 published campaigns, newest first, and filters by slug on the
            // client side. A campaign outside that window is reported as empty.
            val gql = "{campaigns(stage: PUBLISHED, orderBy: createdAt_DESC, first: 1000) { slug, content { json, references { __typename, ... on Button { id, label, annotation, type, link }}}}}"
            val result = api?.queryCampaigns(gql)
            if ( result != null && result.isSuccessful) {
                val data = result.body()

                if ( data != null ) {
                    val node = data.data.campaigns

                    // If two campaigns share a slug, the newest one wins because of the
                    // createdAt_DESC ordering.
                    val articleData = node.firstOrNull { it.slug == slugName }

                    val o = articleData?.content?.json
                    val raw = o as? Map<String, Any>
                    // Only Button2 references are kept; parseBlocks matches them to embed nodes by
                    // id.
                    val refs = articleData?.content?.references?.filterIsInstance<Button2>() ?: emptyList()
                    if (raw != null) {
                        parseBlocks(raw, refs).toMutableList()
                    } else {
                        mutableListOf()
                    }
                } else {
                    mutableListOf()
                }
            }else {
                mutableListOf()
            }
        } catch (_: Exception) {
            mutableListOf()
        }
    }

    private fun loadData() {
        val model = CampaignDetailModel.getOrCreate(requireContext())

        // A null campaign skips loading entirely, but the update observer is still attached below.
        val campaign = model.getCampaign(index)
        if (campaign != null ) {
            val items = model.buildCampaignItems(campaign)

            val title = campaign.campaignTitle
            trackCampaignView(campaign)
            scope.launch {
                val blocks = loadCampaign(campaign.slugName)

                // If the content could not be loaded or parsed, a level-1 heading with the
                // campaign title is shown instead.
                if( blocks.isEmpty()) {
                    blocks.add(ContentBlock.Heading(campaign.campaignTitle, level = 1))
                }

                // Inserts at position 1 so the first item from buildCampaignItems stays on top.
                // The items list must already hold at least one element, or addAll throws
                // IndexOutOfBoundsException.
                items.addAll(1, blocks)

                adapter?.setItems(items, title)
            }
        }

        // loadData runs on every visible onResume, so old observers are removed first to stop
        // callbacks from piling up.
        model.updateLiveData.removeObservers(viewLifecycleOwner)
        model.updateLiveData.observe(viewLifecycleOwner) { onDataChanged(it) }
    }
    private fun onDataChanged(unit: Unit) {
        // Any model update rebinds the whole list rather than individual rows.
        adapter?.notifyDataSetChanged()
    }

    /**
     * Walks only the top-level children of the document. Nodes without a type are skipped, and
     * unknown types fall back to a paragraph built from their runs.
     */
    private fun parseBlocks(json: Map<String, Any>, references: List<Button2>): MutableList<ContentBlock> {
        val blocks = mutableListOf<ContentBlock>()
        val children = json["children"] as? List<Map<String, Any>> ?: return blocks

        children.forEach { block ->
            val typ = block["type"] as? String ?: return@forEach
            when (typ) {
                "heading-one" -> blocks.add(ContentBlock.Heading(extractText(block), 1))
                "heading-two" -> blocks.add(ContentBlock.Heading(extractText(block), 2))
                "heading-three" -> blocks.add(ContentBlock.Heading(extractText(block), 3))
                "heading-six" -> blocks.add(ContentBlock.Heading(extractText(block), 6))
                "paragraph" -> blocks.add(ContentBlock.Paragraph(parseRuns(block)))
                "bulleted-list" -> {
                    // Each list item's children become separate entries, and blank ones are
                    // dropped. A list with no remaining text adds no block at all.
                    val items = mutableListOf<String>()
                    val listChildren = block["children"] as? List<Map<String, Any>> ?: emptyList()
                    for (li in listChildren) {
                        val grandChildren = li["children"] as? List<Map<String, Any>> ?: continue
                        for (gc in grandChildren) {
                            val text = extractText(gc)
                            if (text.isNotBlank()) items.add(text)
                        }
                    }
                    if (items.isNotEmpty()) blocks.add(ContentBlock.BulletList(items))
                }

                "embed" -> {
                    // An embed is shown only when its nodeId matches a button reference; its
                    // missing fields become empty strings.
                    val nodeId = block["nodeId"] as? String
                    val button = references.find { it.id == nodeId }
                    if (button != null) {
                        blocks.add(ContentBlock.Button(
                            button.label ?: "",
                            button.link  ?: "",
                            button.type  ?: "",
                            button.annotation ?: ""
                        ))
                    }
                }

                "image" -> {
                    // Images without a src are skipped. Width and height go through Number so that
                    // both integer and decimal JSON values are accepted, and they stay null when
                    // absent.
                    val url = block["src"] as? String ?: return@forEach
                    val width = (block["width"] as? Number)?.toFloat()
                    val height = (block["height"] as? Number)?.toFloat()
                    val caption = block["title"] as? String
                    blocks.add(ContentBlock.Image(url, width, height, caption))
                }

                else -> blocks.add(ContentBlock.Paragraph(parseRuns(block)))
            }
        }
        return blocks
    }
    private fun trackCampaignView(campaign: Campaign) {
        val params = HashMap<String, Any?>()
        params["campaign-title"] = campaign.campaignTitle
        params["content-type"] = "campaign"
        params["referrer"] = "home"
        params["screen_type"] = "campaign"

        AnalyticsEvents.logViewCampaignDetail(context, params)
    }

    private fun hideToolbarViews() {
        actionBar?.customView?.apply {
            findViewById<View>(ResourceIds.IdRes.logo)?.visibility = View.GONE
            findViewById<View>(ResourceIds.IdRes.title)?.visibility = View.GONE
            findViewById<View>(ResourceIds.IdRes.btn_right)?.visibility = View.GONE
        }
    }

    private fun setChromeVisible(isShow: Boolean) {
        if ( isShow ) {
            actionBar?.show()
        } else {
            actionBar?.hide()
        }
        // The back button is visible exactly when the action bar is hidden, so exactly one of them
        // is on screen.
        backButton?.visibility = if (isShow) View.GONE else View.VISIBLE
    }

    private fun initView(view: View) {
        backButton = view.findViewById<View>(ResourceIds.IdRes.btn_back) as ImageButton
        recyclerView = view.findViewById(ResourceIds.IdRes.rcv_campaign_detail)
        rootLayout = view.findViewById(ResourceIds.IdRes.ll_program_root)

        recyclerView?.layoutManager = LinearLayoutManager(context)
        adapter = context?.let { CampaignAdapter(it) }
        recyclerView?.adapter = adapter

        backButton?.setOnClickListener {
            listener?.onBack()
        }

        screenWidth = preferences?.getInt("widthPixels", 0) ?: 0
        screenHeight = preferences?.getInt("heightPixels", 0) ?: 0
        // Pads by half the difference between the stored screen sides; for example, 1080 and 1920
        // give abs(-840 / 2) = 420. If the preferences lack these keys, both sides are 0 and the
        // padding is 0.
        val padding = abs((screenWidth - screenHeight) / 2)
        AppConfigHelper.applyOrientationPadding(null, resources.configuration, rootLayout,padding, padding)

        val mainActivity = activity as MainActivity?
        actionBar = mainActivity?.supportActionBar
        hideToolbarViews()

        leftButton = actionBar?.customView?.findViewById<View>(ResourceIds.IdRes.btn_left) as ImageView
        leftButton?.background = resources.getDrawable(ResourceIds.DrawableRes.my_ripple_background_toolbar)
        leftButton?.visibility = View.VISIBLE
        leftButton?.setOnClickListener {onLeftButtonClick(it)}
        // The screen opens with the toolbar hidden and the back button showing over the content.
        setChromeVisible(false)

        // スクロール量がサムネイルの高さに達したらツールバーを表示し、戻るボタンを隠す
        recyclerView?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // The thumbnail is taken as 16:9 of the screen width; for example, 1080 × 9 / 16 =
                // 607 with integer division. The chrome appears 10sdp before the offset reaches
                // that height. scrollOffset is the running sum of dy values.
                val thumbnailHeight = screenWidth * 9 / 16
                val hiddenThreshold = resources.getDimension(com.intuit.sdp.R.dimen._10sdp).toInt()
                scrollOffset += dy
                setChromeVisible(scrollOffset >= thumbnailHeight - hiddenThreshold)
            }
        })

    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Reuses the dimensions read in initView rather than reading the new configuration's size.
        val padding = abs((screenWidth - screenHeight) / 2)
        AppConfigHelper.applyOrientationPadding(null , newConfig, rootLayout,padding, padding)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Bundle.getInt returns 0 when the key is absent, so -1 results only when there are no
        // arguments at all.
        index = arguments?.getInt("index") ?: -1

        if ( index == -1) {
            val mainActivity = activity as MainActivity?
            mainActivity?.onBackPressed()
        }
        preferences = PreferenceManager.getDefaultSharedPreferences(context)

        val retrofit = RetrofitProvider.getRetrofit(requireContext() )
        // If getRetrofit returns null, api stays null and loadCampaign always returns an empty
        // list.
        api = retrofit?.create(ApiService::class.java)

    }

    override fun onCreateView(inflater: LayoutInflater,container: ViewGroup?,savedInstanceState: Bundle?): View {
        val view = inflater.inflate(ResourceIds.LayoutRes.fragment_campaign_detail, container, false)
        initView(view)
        return view
    }

    override fun onDestroyView() {
        CommonKotlin.StringListTypeToken.cache.clear()
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        // Hidden fragments skip loading; the data is fetched again on each resume while the
        // fragment is visible.
        if ( !isHidden ) {
            loadData()
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(index: Int): CampaignDetailFragment {
            val fragment = CampaignDetailFragment()

            val bundle = Bundle().apply {
                putInt("index", index)
            }

            fragment.arguments = bundle

            return fragment
        }

    }
}
