/*
 * One callback receiving the chosen GenreItem, which is annotated as possibly null.
 */
package jp.telrolix.vplayer.free.Interface;

import org.jetbrains.annotations.Nullable;

import jp.telrolix.vplayer.free.Model.GenreItem;

public interface NoticeCallback {
    void onNoticeSelected(@Nullable GenreItem item);
}
