/*
 * Holds the display state of a player controller view: which parts are shown, through a bit mask,
 * the skip step sizes, the duration and progress with their formatted text, and the playback
 * flags. setPlaying, setAllComplete and setErrorOccurred each recompute the play button state from
 * the three flags. Progress is only stored after a non-negative duration has been set, so
 * setDurationMillis has to run before setProgressMillis. Times are rendered as HH:mm:ss through
 * one formatter shared by every instance.
 */
package jp.melrovio.streaksplayer.widget.controller_view;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class STRControllerViewSettings {
  /**
   * Codes for the play button, chosen by setPlayButtonStateByStatus and read through
   * getPlayButtonState.
   */
  static final int PLAY = 1;
  static final int PAUSE = 2;
  static final int RELOAD = 3;
  public static final String TAG = "STRControllerViewSettings";
  private static final SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);

  static {
    // UTC makes a millisecond count format as elapsed time rather than local clock time: for
    // example, 3723000 ms formats as "01:02:03".
    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
  }

  /**
   * Both step sizes keep their current value when a setter receives zero or a negative number.
   */
  private int fastForwardMillis = 10000;
  private int rewindMillis = 10000;
  // 2047 means every part is used
  private int usePartsFlag = 2047;
  /**
   * -1 marks an unknown duration, and while it is negative setProgressMillis ignores every call.
   */
  private long durationMillis = -1L;
  private String durationText;
  private long progressMillis = -1L;
  private String progressText;
  private boolean hasNext = false;
  private boolean hasPrev = false;
  private boolean enableSeek = false;
  /**
   * Records whether the most recent setEnableSeek call was made at the user's request.
   */
  private boolean setEnableSeekByUser = false;
  private boolean loading = false;
  private boolean isPlayingAd = false;
  private boolean isErrorOccurred = false;
  private boolean isPlaying = false;
  private boolean allComplete = false;
  private boolean showBufferedBar = true;
  private int playButtonState = PLAY;
  private boolean playWhenReady = false;
  /**
   * -1 means not yet set, which makes isPlayerIsValid return false.
   */
  private int playbackState = -1;


  private long bufferedMillis = -1L;
  private @STRPlayerViewConst.ShowFullScreenIcon int showFullScreenIcon;
  private boolean enableSettings;
  /**
   * Zero or a negative value makes needKeepShowController return true.
   */
  private int showTimeoutMillis = 3_000;

  public boolean isEnableSettings() {
    return enableSettings;
  }

  public void setEnableSettings(boolean enableSettings) {
    this.enableSettings = enableSettings;
  }

  public boolean isAllComplete() {
    return allComplete;
  }

  public boolean isPlaying() {
    return isPlaying;
  }

  public boolean isErrorOccurred() {
    return isErrorOccurred;
  }

  public void setPlaying(boolean playing) {
    isPlaying = playing;
    setPlayButtonStateByStatus();
  }

  public void setAllComplete(boolean allComplete) {
    this.allComplete = allComplete;
    setPlayButtonStateByStatus();
  }

  public void setErrorOccurred(boolean errorOccurred) {
    isErrorOccurred = errorOccurred;
    setPlayButtonStateByStatus();
  }

  public boolean isShowBufferedBar() {
    return showBufferedBar;
  }

  public void setShowBufferedBar(boolean showBufferedBar) {
    this.showBufferedBar = showBufferedBar;
  }

  public long getBufferedMillis() {
    return bufferedMillis;
  }

  public void setBufferedMillis(long bufferedMillis) {
    this.bufferedMillis = bufferedMillis;
  }

  public int getFastForwardMillis() {
    return fastForwardMillis;
  }

  public void setFastForwardMillis(int fastForwardMillis) {
    if (fastForwardMillis <= 0) {
      return;
    }
    this.fastForwardMillis = fastForwardMillis;
  }

  public int getRewindMillis() {
    return rewindMillis;
  }

  public void setRewindMillis(int rewindMillis) {
    if (rewindMillis <= 0) {
      return;
    }
    this.rewindMillis = rewindMillis;
  }

  public boolean isUseCloseButton() {
    // Each isUse method tests one bit: for example, a flag of 0x21 enables only the close and play
    // buttons.
    return usePartsFlag == 2047
        || (usePartsFlag & 1) != 0;
  }

  public boolean isUseSizeChangeButton() {
    return usePartsFlag == 2047
        || (usePartsFlag & 2) != 0;
  }

  public boolean isUseSettingsButton() {
    return usePartsFlag == 2047
        || (usePartsFlag & 4) != 0;
  }

  public boolean isUsePreviousButton() {
    return usePartsFlag == 2047
        || (usePartsFlag & 8) != 0;
  }

  public boolean isUseRewindButton() {
    return usePartsFlag == 2047
        || (usePartsFlag & 0x10) != 0;
  }

  public boolean isUsePlayButton() {
    return usePartsFlag == 2047
        || (usePartsFlag & 0x20) != 0;
  }

  public boolean isUseFastForwardButton() {
    return usePartsFlag == 2047
        || (usePartsFlag & 0x40) != 0;
  }

  public boolean isUseNextButton() {
    return usePartsFlag == 2047
        || (usePartsFlag & 0x80) != 0;
  }

  public boolean isUseSeekBar() {
    return usePartsFlag == 2047
        || (usePartsFlag & 0x100) != 0;
  }

  public boolean isUseDurationText() {
    return usePartsFlag == 2047
        || (usePartsFlag & 0x400) != 0;
  }

  public boolean isUseProgressText() {
    return usePartsFlag == 2047
        || (usePartsFlag & 0x200) != 0;
  }

  /**
   * Replaces the whole mask, so 0 hides every part and 2047 shows them all.
   */
  public void setUseParts(int contentFlag) {
    this.usePartsFlag = contentFlag;
  }

  public long getDurationMillis() {
    return durationMillis;
  }

  public void setDurationMillis(long durationMillis) {
    this.durationMillis = durationMillis;
    // The text is recomputed on each call: for example, 125000 ms gives "00:02:05".
    setDurationText(sdf.format(durationMillis));
  }

  public String getDurationText() {
    return durationText;
  }

  private void setDurationText(String durationText) {
    this.durationText = durationText;
  }

  public long getProgressMillis() {
    return progressMillis;
  }

  public void setProgressMillis(long progressMillis) {
    // Calls made before a non-negative duration is known are dropped, and the progress text stays
    // null.
    if (this.durationMillis < 0) {
      return;
    }
    this.progressMillis = progressMillis;
    setProgressText(sdf.format(progressMillis));
  }

  public String getProgressText() {
    return progressText;
  }

  private void setProgressText(String progressText) {
    this.progressText = progressText;
  }

  public boolean isLoading() {
    return loading;
  }

  public void setLoading(boolean loading) {
    this.loading = loading;
  }

  public boolean hasNext() {
    return hasNext;
  }

  public void setHasNext(boolean hasNext) {
    this.hasNext = hasNext;
  }

  public boolean hasPrev() {
    return hasPrev;
  }

  public void setHasPrev(boolean hasPrev) {
    this.hasPrev = hasPrev;
  }

  /**
   * Both flags are written together, so the user flag always describes the latest enable change.
   */
  public void setEnableSeek(boolean enableSeek, boolean seekByUser) {
    this.enableSeek = enableSeek;
    this.setEnableSeekByUser = seekByUser;
  }

  public boolean isEnableSeek() {
    return enableSeek;
  }

  public boolean isSetEnableSeekByUser() {
    return this.setEnableSeekByUser;
  }

  public int getPlayButtonState() {
    return playButtonState;
  }

  public void setPlayButtonState(int playButtonState) {
    this.playButtonState = playButtonState;
  }

  private void setPlayButtonStateByStatus() {
    // An error or completion takes priority over playing: an error while playing gives RELOAD (3),
    // playing alone gives PAUSE (2), and otherwise the result is PLAY (1).
    setPlayButtonState(
        isErrorOccurred || allComplete ? RELOAD : (isPlaying ? PAUSE : PLAY));
  }

  public boolean isPlayerIsValid() {
    // Accepts only states 1 to 4, so the initial -1, 0, and any value of 5 or above all count as
    // invalid.
    return 0 < playbackState && playbackState < 5;
  }

  public boolean isPlayingAd() {
    return isPlayingAd;
  }

  public void setPlayingAd(boolean playingAd) {
    isPlayingAd = playingAd;
  }

  public int getPlaybackState() {
    return playbackState;
  }

  public void setPlaybackState(int playbackState) {
    this.playbackState = playbackState;
  }

  public boolean isPlayWhenReady() {
    return playWhenReady;
  }

  public void setPlayWhenReady(boolean playWhenReady) {
    this.playWhenReady = playWhenReady;
  }

  public @STRPlayerViewConst.ShowFullScreenIcon int getShowFullScreenIcon() {
    return showFullScreenIcon;
  }

  public void setShowFullScreenIcon(@STRPlayerViewConst.ShowFullScreenIcon int showFullScreenIcon) {
    this.showFullScreenIcon = showFullScreenIcon;
  }

  public boolean needKeepShowController() {
    // With a timeout of zero or less, the controller stays visible instead of hiding after a
    // delay.
    return showTimeoutMillis <= 0;
  }

  public int getShowTimeoutMillis() {
    return showTimeoutMillis;
  }

  public void setShowTimeoutMillis(int showTimeoutMillis) {
    this.showTimeoutMillis = showTimeoutMillis;
  }

  @interface PLAY_BUTTON_STATE {
  }
}
