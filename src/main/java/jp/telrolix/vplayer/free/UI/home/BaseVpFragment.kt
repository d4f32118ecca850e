package jp.telrolix.vplayer.free.UI.home

import androidx.fragment.app.Fragment

/**
 * Base of the pages that HomeNewFragment's ViewPager shows.
 */
open class BaseVpFragment : Fragment()
