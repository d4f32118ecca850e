/*
 * Receives the settings screen results: track groups as edited, and speed and pitch as indexes of
 * the chosen options rather than as the values themselves.
 */
package jp.melrovio.streaksplayer.widget.sample_player_setting;

import jp.melrovio.streaksplayer.model.STRSwitchableTrackGroup;

/**
 * 設定画面で決めた値を受け取る。親フラグメントかアクティビティが実装する。
 */
public interface STRSamplePlayerSettingCallback {
    void onFinishTrackSettings(STRSwitchableTrackGroup[] trackGroupArray);

    void onFinishSpeedSettings(int speedSelectIndex);

    void onFinishPitchSettings(int pitchSelectIndex);
}
