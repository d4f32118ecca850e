/*
 * One method receiving the CustomScrollView plus its l, t, oldl and oldt values.
 */
package jp.telrolix.vplayer.free.Interface;

import jp.telrolix.vplayer.free.UI.View.CustomScrollView;

public interface ScrollListener {
    void onScrollChanged(CustomScrollView v, int l, int t, int oldl, int oldt);
}
