/*
 * Base class in which every callback is an empty open method, so a subclass overrides only the
 * item, refresh, page, tab, site, dismiss, visibility or search events it handles.
 */
package jp.telrolix.vplayer.free.Interface

import android.view.View

abstract class EventAdapter {
    open fun onItemClick(v: View, itemId: String, index: Int, position: Int) {}
    open fun onItemSelected(id: String) {}

    open fun onRefresh() {}

    open fun onPageChanged(pageId: String?, index: Int) {}

    open fun onSiteSelected(site: String) {}

    open fun onDismiss() {}

    open fun onVisibilityChanged(isVisible: Boolean) {}

    open fun onSearch(searchString: String) {}

    open fun onTabSelected(index: Int) {}


}
