/*
 * Three callbacks: a title click, a position click, and an action named by a non-null string
 * together with its position.
 */
package jp.telrolix.vplayer.free.Interface;

import android.view.View;

import org.jetbrains.annotations.NotNull;

public interface ViewClickListener {
    void onTitleClick(View itemView, String itemTitle);

    void onPositionClick(View itemView, int itemPosition);

    void onItemAction(@NotNull View itemView, @NotNull String actionType, int position);
}
