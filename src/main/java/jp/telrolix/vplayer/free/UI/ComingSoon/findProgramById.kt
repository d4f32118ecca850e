/*
 * Empty open Fragment subclass that ComingSoonFragment extends.
 */
package jp.telrolix.vplayer.free.UI.ComingSoon

import androidx.fragment.app.Fragment

open class findProgramById : Fragment() {}
