/*
 * Hosts the program guide as a ViewPager of channel pages, tied to a TabLayout and backed by
 * ChannelPagerAdapter. loadProgramGuideData shows the progress bar and creates an
 * UpdateProgramGuideTask, whose callback runs onGuideLoaded. The first completion sets the channel
 * names and custom tab views; later completions reapply the selected or default date. The task is
 * cancelled when the fragment is hidden or stopped, and each time the fragment becomes visible it
 * reconfigures the MainActivity toolbar and navigation. setDateTime and resetPage return early
 * until onCreateView has bound the pager.
 */
package jp.telrolix.vplayer.free.UI.ProgramGuide

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar

import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout

import jp.telrolix.vplayer.free.Control.CommonKotlin
import jp.telrolix.vplayer.free.Interface.ActionCallback
import jp.telrolix.vplayer.free.MainActivity
import jp.telrolix.vplayer.free.R
import jp.telrolix.vplayer.free.UpdateProgramGuideTask

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ProgramGuideFragment : Fragment() {

    /**
     * Bound in onCreateView; setDateTime and resetPage test isInitialized so calls made before
     * then return early.
     */
    private lateinit var mTabs: TabLayout
    private lateinit var mViewPager: ViewPager
    private var pagerAdapter: ChannelPagerAdapter? = null
    private var progressBar: ProgressBar? = null
    private var updateTask: UpdateProgramGuideTask? = null
    private var isFirstLoad: Boolean = true
    /**
     * Empty means no date has been chosen, and showDefaultDate then uses
     * CommonKotlin.getDefaultDateTime().
     */
    private var selectedDateTime: String = ""

    companion object {
        @JvmStatic
        fun newInstance(): ProgramGuideFragment {
            return ProgramGuideFragment()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.fragment_program_guide, container, false)
        mTabs = root.findViewById<View>(R.id.tabs_program_guide) as TabLayout
        mViewPager = root.findViewById<View>(R.id.viewpager_program_guide) as ViewPager
        progressBar = root.findViewById<View>(R.id.progressBar) as ProgressBar

        // With no context the adapter stays null, and the later ChannelPagerAdapter? casts turn
        // every adapter call into a no-op.
        context?.let { context ->
            pagerAdapter = ChannelPagerAdapter(context, childFragmentManager)
            mViewPager.adapter = pagerAdapter
            mTabs.setupWithViewPager(mViewPager)
        }

        return root
    }

    private fun setupTabViews() {
        // Falls back to 1 so index 0 is still tried with no tabs; getTabAt then returns null and
        // the let body is skipped.
        val tabCount = if (mTabs.tabCount > 0) mTabs.tabCount else 1
        for (i in 0 until tabCount) {
            val tab = mTabs.getTabAt(i)
            tab?.let {
                val adapter = mViewPager.adapter as ChannelPagerAdapter?
                it.customView = adapter?.createTabView(i)
            }
        }
    }

    /**
     * Hide and show transactions do not trigger onResume, so the activity is reconfigured here on
     * show, and any running update is cancelled on hide.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            configureMainActivity()
        } else {
            updateTask?.let { it.cancel() }
        }
    }

    override fun onResume() {
        super.onResume()
        if (!isHidden) {
            configureMainActivity()
        }
    }

    /**
     * Runs from the task callback. The first load builds the channels and tabs; later loads only
     * push a date, selectedDateTime if setDateTime stored one, otherwise the default.
     */
    private fun onGuideLoaded() {
        progressBar?.visibility = View.GONE
        if (isFirstLoad) {
            setupChannels()
        } else {
            showDefaultDate()
        }
        isFirstLoad = false
    }

    /**
     * Each step re-casts activity, so with no activity every step is skipped. The host must be a
     * MainActivity or the cast throws.
     */
    private fun configureMainActivity() {
        val mainAct = activity as MainActivity?
        mainAct?.resetToolbarViews()
        (activity as MainActivity?)?.let { it.refreshTitle() }
        (activity as MainActivity?)?.let { it.updateBottomNavVisibility(false) }
        (activity as MainActivity?)?.let { it.setLeftButtonVisibility(true) }
        (activity as MainActivity?)?.let { it.setRightButtonVisible(true) }
        (activity as MainActivity?)?.let { it.updateActionBarVisibility(false) }
    }

    private fun showDefaultDate() {
        var dateTime = CommonKotlin.getDefaultDateTime()
        if (selectedDateTime != "") {
            dateTime = selectedDateTime
        }
        val channelPagerAdapter = mViewPager.adapter as ChannelPagerAdapter?
        channelPagerAdapter?.let { it.updateDateTime(dateTime, false) }
    }

    /**
     * Channel names come from string resources. With three names, offscreenPageLimit 3 keeps every
     * channel page alive.
     */
    private fun setupChannels() {
        val channels = ArrayList<String>()
        context?.let {
            channels.add(it.getString(R.string.tokyo_channel))
            channels.add(it.getString(R.string.bs_channel))
            channels.add(it.getString(R.string.bs_4k_channel))
        }

        val channelPagerAdapter = mViewPager.adapter as ChannelPagerAdapter?
        channelPagerAdapter?.let { it.setChannelNames(channels) }
        setupTabViews()
        mViewPager.offscreenPageLimit = channels.size
    }

    /**
     * The 100 ms delay runs in lifecycleScope, so the coroutine ends with the fragment's
     * lifecycle. The task reference is kept so onStop and onHiddenChanged can cancel it.
     */
    fun loadProgramGuideData() {
        lifecycleScope.launch {
            delay(100)
            progressBar?.let { it.visibility = View.VISIBLE }
            context?.let { con ->
                updateTask = UpdateProgramGuideTask(con, object : ActionCallback {
                    override fun onAction() {
                        onGuideLoaded()
                    }
                })
            }
        }
    }

    /**
     * Cancels any running update on every stop, not only when the fragment is hidden.
     */
    override fun onStop() {
        updateTask?.let { it.cancel() }
        super.onStop()
    }

    /**
     * The date is stored before the adapter is updated, so a later reload in onGuideLoaded
     * reapplies it instead of the default.
     */
    fun setDateTime(dateTime: String) {
        if (!::mViewPager.isInitialized) {
            return
        }
        selectedDateTime = dateTime
        val channelPagerAdapter = mViewPager.adapter as ChannelPagerAdapter?
        channelPagerAdapter?.let { it.updateDateTime(dateTime, true) }
    }

    /**
     * Refreshes the page currently shown, then jumps to the first page; for example, on page 2 it
     * refreshes page 2 and selects 0.
     */
    fun resetPage() {
        if (!::mViewPager.isInitialized) {
            return
        }
        val channelPagerAdapter = mViewPager.adapter as ChannelPagerAdapter?
        channelPagerAdapter?.let { it.refreshFragment(mViewPager.currentItem) }
        mViewPager.currentItem = 0
    }
}
