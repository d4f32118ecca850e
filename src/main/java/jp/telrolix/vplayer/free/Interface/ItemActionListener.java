/*
 * Four click callbacks passing the view with a title or position, the view alone, or only text.
 */
package jp.telrolix.vplayer.free.Interface;

import android.view.View;

public interface ItemActionListener {
    void onTitleClick(View itemView, String itemTitle);
    void onPositionClick(View itemView, int itemPosition);
    void onViewClick(View itemView);
    void onTextClick(String text);
}
