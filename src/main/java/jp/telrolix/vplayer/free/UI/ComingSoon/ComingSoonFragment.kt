/*
 * Shows the details of one upcoming program, picked by id. newInstance stores the id in the
 * arguments, and onCreate finds the matching entry in CommonKotlin.comingSoonPrograms.
 * onCreateView then inflates the layout, binds and fills the views in initView, and attaches the
 * back and external-link handlers. Each resume while visible logs a detail-view analytics event.
 * On tablets the right panel gets horizontal weight 3 in landscape and 0 otherwise, both when the
 * view is built and on every configuration change.
 */
package jp.telrolix.vplayer.free.UI.ComingSoon

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.preference.PreferenceManager
import com.example.example.ComingSoonProgram
import jp.telrolix.vplayer.free.BrowserActivity
import jp.telrolix.vplayer.free.Component.SubscribeLayout
import jp.telrolix.vplayer.free.Control.AnalyticsEvents
import jp.telrolix.vplayer.free.Control.CommonKotlin
import jp.telrolix.vplayer.free.MainActivity
import jp.telrolix.vplayer.free.ResourceIds.IdRes
import jp.telrolix.vplayer.free.ResourceIds.LayoutRes

class ComingSoonFragment : findProgramById() {

    /**
     * Stays null when there are no arguments or no loaded program has the requested id; the texts,
     * the subscribe setup and the link click are then all skipped.
     */
    private var program: ComingSoonProgram? = null

    // UI Components
    private var dateView: TextView? = null
    private var genreView: TextView? = null
    private var titleView: TextView? = null
    private var backImage: ImageView? = null
    private var preferences: SharedPreferences? = null
    private var rootView: View? = null
    private var subscribeLayout: SubscribeLayout? = null
    private var rightLayout: ConstraintLayout? = null
    private var externalLinkView: TextView? = null

    companion object {
        private const val CCC_COMING_SOON = "coming_soon"

        @JvmStatic
        fun newInstance(id : String): ComingSoonFragment {
            val fragment = ComingSoonFragment()
            val args = Bundle()
            args.putString(CCC_COMING_SOON, id)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        preferences = PreferenceManager.getDefaultSharedPreferences(requireContext())
        val bundle = arguments
        if (bundle != null) {
            val id: String = bundle.getString(CCC_COMING_SOON) ?: ""
            // Takes the first program whose id matches, so a duplicated id resolves to the
            // earliest entry in the list; no match gives null.
            program = CommonKotlin.comingSoonPrograms.firstOrNull { it.id == id }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view: View = inflater.inflate(LayoutRes.fragment_coming_soon, container, false)
        initView(view)
        // Must run after initView, because the listeners attach to the view fields initView
        // assigns; before that the safe calls reach null and attach nothing.
        setClickListeners()
        return view
    }

    override fun onResume() {
        super.onResume()
        // isHidden is true for a fragment hidden through a transaction, so resuming while hidden
        // logs no view event.
        if (!isHidden) {
            trackDetailView()
        }
    }

    private fun setClickListeners() {
        backImage?.setOnClickListener { v -> onBackClick(v) }
        externalLinkView?.setOnClickListener { v -> onExternalLinkClick(v) }
    }

    private fun onBackClick(v: View) {
        val activity = getActivity() as MainActivity?
        activity?.onBackPressed()
    }

    private fun onExternalLinkClick(v: View) {
        if (program != null) {
            // A null site becomes an empty string, which openUrl rejects because it does not start
            // with http.
            openUrl(program!!.site ?: "")
        }
    }

    private fun trackDetailView() {
        val programId = program?.let { it.id } ?: ""
        val params: HashMap<String, Any> = hashMapOf("content-id" to programId, "content-type" to "program")
        AnalyticsEvents.logEventWithLocation(context, "view_upcoming_program_detail", "", params, true)
    }

    private fun openUrl(url: String) {
        try {
            // The prefix test passes both http and https addresses; anything else, such as a bare
            // domain, opens nothing.
            if (url.startsWith("http")) {
                val linkInfo = Uri.parse(url)
                // The link opens in the app's own BrowserActivity under the ARG_LINK_WEB extra;
                // any exception from building or starting the intent is caught below and only
                // printed.
                val intentUri = Intent(getActivity() as MainActivity, BrowserActivity::class.java)
                intentUri.putExtra("ARG_LINK_WEB", linkInfo.toString())
                startActivity(intentUri)
            }
        } catch (e: ActivityNotFoundException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Only tablets react to a rotation; on phones the weight set in initView stays.
        if (CommonKotlin.isTablet()) {
            updateOrientationLayout(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
        }
    }

    private fun updateOrientationLayout(isLandscape: Boolean) {
        val params = rightLayout?.getLayoutParams() as ConstraintLayout.LayoutParams
        params.horizontalWeight = if (isLandscape) 3.0f else 0.0f
        rightLayout?.setLayoutParams(params)
    }


    private fun initView(view: View) {
        dateView = view.findViewById(IdRes.tvDate)
        genreView = view.findViewById(IdRes.tvGenre)
        titleView = view.findViewById(IdRes.tvTitle)
        backImage = view.findViewById(IdRes.img_back)
        subscribeLayout = view.findViewById(IdRes.subscribe_layout)
        rightLayout = view.findViewById(IdRes.right_layout)
        externalLinkView = view.findViewById(IdRes.external_link)
        val rightParams = rightLayout?.getLayoutParams() as ConstraintLayout.LayoutParams
        val orientation = context?.resources?.getConfiguration()?.orientation
        // Reads the current orientation so the first layout already has the weight
        // onConfigurationChanged would later apply, for example 3 on a tablet held in landscape.
        rightParams.horizontalWeight = if (CommonKotlin.isTablet() && orientation == Configuration.ORIENTATION_LANDSCAPE) 3.0f else 0.0f
        rightLayout?.setLayoutParams(rightParams)

        program?.let {
            dateView?.text = it.onairInfo
            // Only the first genre is shown; a null or empty genre list sets the text to null.
            genreView?.text = it.genre?.firstOrNull()
            titleView?.text = it.title

            val programId = it.id ?: ""
            val title = it.title ?: ""
            subscribeLayout?.setProgram(programId, title, "upcoming_program", null)
        }
        this.rootView = view
    }
}
