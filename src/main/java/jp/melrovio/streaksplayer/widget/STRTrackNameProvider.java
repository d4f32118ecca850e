/*
 * Per-format display name plus default, forced and auto-select flags for track lists.
 */
package jp.melrovio.streaksplayer.widget;

import jp.melrovio.streaksplayer.model.STRFormat;

/**
 * トラックの表示名と選択フラグを返す。
 */
public interface STRTrackNameProvider {
    String getTrackName(STRFormat format);

    boolean isDefault(STRFormat format);

    boolean isForced(STRFormat format);

    boolean isAutoSelect(STRFormat format);
}
