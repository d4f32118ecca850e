/*
 * Runs one STRPlayBackController inside a lifecycle-aware service and switches it between full
 * video and reduced background playback as the whole app process becomes visible or hidden. The
 * expected order is as follows: the service is bound or started with an intent built by
 * newInstance, and handleIntent reads the settings from it; setup then builds the controller,
 * progress helper, dispatcher and notification manager and applies the stored settings. The
 * process-lifecycle observer flips isFG, shows or hides the background notification and calls
 * setForegroundMode or setBackgroundMode. The update methods write new values into serviceSettings
 * and push them to the live controller and notification. releasePlayer tears the player down, but
 * the registered listeners are kept for the next setup.
 */
package jp.melrovio.streaksplayer.service;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleService;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.StreaksPlaybackException;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.annotation.Nonnull;

import jp.melrovio.streaksplayer.enums.LifecycleEvent;
import jp.melrovio.streaksplayer.imaad.STRAdLoadException;
import jp.melrovio.streaksplayer.model.STRAd;
import jp.melrovio.streaksplayer.model.STRFormat;
import jp.melrovio.streaksplayer.model.STRMeta;
import jp.melrovio.streaksplayer.model.STRSource;
import jp.melrovio.streaksplayer.model.STRTrackGroupArray;
import jp.melrovio.streaksplayer.monitor.MonitorLoader;
import jp.melrovio.streaksplayer.player.STRControlDispatcher;
import jp.melrovio.streaksplayer.player.STRPlayBackController;
import jp.melrovio.streaksplayer.player.STRPlayerListener;
import jp.melrovio.streaksplayer.subtitle.ProgressHelper;
import jp.melrovio.streaksplayer.util.DownloadImageTask;

/**
 *
 * STRPlayBackControllerとバックグラウンド再生の通知機能を持つサービスです
 * <p>
 *
 * - バックグランド再生にサービスを利用する
 * <pre>
 *
 * ...
 *
 * private PlayerService playerService;
 *
 * private ServiceConnection conn = new ServiceConnection() {
 *
 *     @Override
 *     public void onServiceConnected(ComponentName name, IBinder service) {
 *
 *          //  サービスをServiceConnectionにバインドしたら、serviceを取得する
 *          PlayerServiceBinder binder = (PlayerServiceBinder) service;
 *          playerService = binder.getService();
 *
 *          // PlayerServiceにコンテンツデータを変更する来るようにタイトルなどを指定する
 *          // 通知が表示される設定
 *          PlayerServiceSettings playerServiceSettings =
 *                 new PlayerServiceSettings
 *                         .Builder(
 *                                context,
 *                                "TITLE",
 *                                "****************",
 *                                R.drawable.ic_stat_music_note)
 *                         .enableBackgroundPlaying(true)
 *                         .useChronometer(true)
 *                         .build();
 *          playerService.updateServiceSettings(playerServiceSettings);
 *
 *          // コントローラは再生・一時停止,シーク,次へ・前へボタンを処理
 *          STRControlDispatcher controller = new STRControlDispatcher() {
 *             @Override
 *             public boolean dispatchPlay(STRPlayBackController controller) {
 *                     Log.d(TAG, "onPlay()");
 *                     return true;
 *             }
 *
 *             @Override
 *             public boolean dispatchPause(STRPlayBackController controller) {
 *                     Log.d(TAG, "onPause()");
 *                     return true;
 *             }
 *
 *             @Override
 *             public boolean dispatchSkipNext() {
 *                     Log.d(TAG, "onSkipNext()");
 *                     //次の動画を取得して、動画を再び変更の処理を自分で記入する
 *                     return true;
 *             }
 *
 *             @Override
 *             public boolean dispatchSkipPrevious() {
 *                     Log.d(TAG, "onSkipPrevious() ");
 *                     //前の動画を取得して、動画を再び変更の処理を自分で記入する
 *                     return true;
 *             }
 *
 *             @Override
 *             public boolean dispatchSeekTo(STRPlayBackController controller, long position) {
 *                     Log.d(TAG, "onSeekTo() ");
 *                     controller.seekTo(position);
 *                     return true;
 *             }
 *
 *             @Override
 *             public boolean dispatchStop() {
 *                     Log.d(TAG, "onStop()");
 *                     return true;
 *             }
 *         };
 *         /*
 *           controllerがnullの場合、PlayerServiceのデフォルトコントローラが使う
 *          playerService.setup(controller, null);
 *     }
 *
 *     @Override
 *     public void onServiceDisconnected(ComponentName name) {
 *          playerService = null;
 *     }
 * };
 *
 * // bindService
 * Intent intent = PlayerService.newInstance(this, playerServiceSettings, null);
 * bindService(intent, conn, Context.BIND_AUTO_CREATE);
 *
 * // unbindService
 * unbindService(conn);
 *</pre>
 */
public class PlayerService extends LifecycleService {

    /**
     * The values returned by getPlayStatus, which derives them from the last playback state and
     * from isFG.
     */
    public final static int NOT_PLAYING = -1;
    public final static int FG_PLAYING = 1;
    public final static int BG_PLAYING = 2;

    /**
     * Limits ints annotated with PLAY_STATUS to the three constants above; with SOURCE retention,
     * only lint and the IDE check it.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({NOT_PLAYING, FG_PLAYING, BG_PLAYING})
    @interface PLAY_STATUS {}

    /**
     * Intent extra keys written by newInstance and read back by handleIntent; both sides must use
     * the same key.
     */
    private final static String ARG_SETTINGS = "notification_settings";
    private final static String ARG_NOTIFICATION_INTENT = "notification_intent";

    public static final String TAG = PlayerService.class.getSimpleName();

    /**
     * True while the app process is at least STARTED. It is set by the lifecycle observer and by
     * createNotificationManager, and read by getPlayStatus and isBackGround.
     */
    private boolean isFG = false;

    /**
     * The dispatcher handed to the notification manager. It is null before the first setup, is the
     * caller's or the default ControlDispatcher after setup, and is reset to a default by
     * releasePlayer.
     */
    private STRControlDispatcher controlDispatcher;

    /**
     * The service keeps these lists so that listeners outlive a controller: setup attaches every
     * stored player listener to each new controller. Copy-on-write lists let the progress loop
     * iterate while other code adds or removes listeners.
     */
    private CopyOnWriteArrayList<STRPlayerListener> playerListeners = new CopyOnWriteArrayList<>();
    private CopyOnWriteArrayList<ProgressHelper.ProgressHelperListener> progressHelperListeners = new CopyOnWriteArrayList<>();

    /**
     * Created in setup for the current controller; it is started on the first READY state and shut
     * down in releasePlayer.
     */
    private ProgressHelper progressHelper;

    /**
     * Registered on ProcessLifecycleOwner, so it reacts to the whole app going visible or hidden,
     * not to a single activity.
     */
    private LifecycleObserver mAppLifecycleObserver = new LifecycleObserver() {

        @OnLifecycleEvent(Lifecycle.Event.ON_START)
        private void onStart(LifecycleOwner owner) {
            // Set before the settings check, so getPlayStatus reports foreground even when no
            // settings exist yet.
            isFG = true;
            // With background playing disabled, returning to the foreground does nothing, because
            // onStop only paused and never reduced the video.
            if (serviceSettings != null) {
                // background playなら、動画コマ画像静止は行わない
                if (serviceSettings.isEnableBackgroundPlaying()) {
                    if (notificationManager != null) {
                        // Hides the media notification while the app is visible.
                        notificationManager.changeShowNotification(false);
                    }

                    // Restores the video track, surface and bitrate that background mode changed.
                    setForegroundMode();
                }
            }
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
        private void onStop(LifecycleOwner owner){
            // Cleared first, so that getPlayStatus reports BG_PLAYING from now on.
            isFG = false;
            if (serviceSettings != null) {
                // background playなら、通知を出しながら動画コマ画像静止処理を実施
                if (serviceSettings.isEnableBackgroundPlaying()) {
                    if (notificationManager != null) {
                        // Shows the notification; notificationCallback then calls startForeground
                        // when the manager reports that it has started.
                        notificationManager.changeShowNotification(true);
                    }

                    // Drops or limits video, because nothing is shown on screen while the app is
                    // hidden.
                    setBackgroundMode();
                    // background playでないならば再生停止を行う
                } else {
                    // Without background playing, hiding the app pauses playback instead of
                    // leaving it running unseen.
                    if (playbackController != null) {
                        playbackController.pause();
                    }
                }
            }
        }
    };

    /**
     * Null until setup and again after releasePlayer; setup returns the existing instance rather
     * than building a second one.
     */
    private STRPlayBackController playbackController;

    /**
     * Comes from the start or bind intent or from updateServiceSettings. The update methods write
     * into it so that later rebuilds reuse the values, and onDestroy sets it to null.
     */
    private PlayerServiceSettings serviceSettings;

    /**
     * 通知のタップ処理intent
     */
    private PendingIntent notificationIntent;

    private BackgroundPlayNotificationManager notificationManager;

    /**
     * Holds the last raw state passed to onPlaybackStateChanged; getPlayStatus maps it to the
     * constants above.
     */
    @PLAY_STATUS
    private int playerStatus;

    /**
     * Cache of the downloaded large icon. clearResource sets it to null, so the next getLargeIcon
     * call downloads again from the current settings URI.
     */
    private Bitmap notificationLargeIcon;

    /**
     * Reads serviceSettings at each call rather than copying it, so a rebuilt notification shows
     * whatever the settings hold at that moment.
     */
    private BackgroundPlayNotificationManager.NotificationDescriptionAdapter descriptionAdapter
            = new BackgroundPlayNotificationManager.NotificationDescriptionAdapter() {
        @Override
        public String getContentTitle() {
            if (serviceSettings == null) {
                // The title falls back to an empty string, while the other text fields fall back
                // to null.
                return "";
            }
            return serviceSettings.getContentTitle();
        }

        @Nullable
        @Override
        public String getContentText() {
            if (serviceSettings == null) {
                return null;
            }
            return serviceSettings.getContentText();
        }

        @Nullable
        @Override
        public Bitmap getLargeIcon(BackgroundPlayNotificationManager.BitmapCallback callback) {
            // A cached bitmap is returned at once and no download starts.
            if (notificationLargeIcon != null) {
                return notificationLargeIcon;
            }

            // Otherwise it starts an asynchronous download and returns null now; the bitmap
            // arrives later through callback and is cached for the next call.
            if (serviceSettings != null  && serviceSettings.getLargeIconUriStr() != null) {
                new DownloadImageTask(Executors.newSingleThreadExecutor()).execute(serviceSettings.getLargeIconUriStr(),
                        new DownloadImageTask.Callback() {
                    @Override
                    public void onComplete(Bitmap result) {

                        // A null result or an error leaves the cache empty, so the next
                        // getLargeIcon call tries the download again.
                        if (result != null) {
                            notificationLargeIcon = result;
                            callback.onGetBitmap(result);
                        }
                    }

                    @Override
                    public void onError(Exception exception) {
                    }
                });
            }

            return null;
        }

        @Nullable
        @Override
        public PendingIntent getContentIntent() {
            // Null when the intent carried no notification intent; handleIntent keeps an earlier
            // one if a later intent has none.
            return notificationIntent;
        }

        @Nullable
        @Override
        public String getSubText() {
            if (serviceSettings == null) {
                return null;
            }
            return serviceSettings.getSubText();
        }
    };

    /**
     * Ties the service's foreground state to the notification: a started notification promotes the
     * service with the same id, and a cancelled one demotes it and removes the notification.
     */
    private BackgroundPlayNotificationManager.NotificationCallback
            notificationCallback = new BackgroundPlayNotificationManager.NotificationCallback() {
        @Override
        public void onNotificationCancelled(int notificationId) {
            stopForeground(true);
        }

        @Override
        public void onNotificationPosted(int notificationId, Notification notification, boolean ongoing) {
        }

        @Override
        public void onNotificationStarted(int notificationId, Notification notification) {
            startForeground(notificationId, notification);
        }
    };

    /**
     * プレーヤーイベントのリスナー
     */
    private final STRPlayerListener playerListener = new STRPlayerListener() {
        // Makes progressHelper.start run once per load. For example, IDLE → BUFFERING → READY
        // starts the helper, READY → BUFFERING → READY does not start it again, and IDLE re-arms
        // it.
        private boolean firstPlay = false;

        // Most overrides here only forward to the interface defaults. onPlaybackStateChanged is
        // the only one with its own logic, and onLoadFailed, onLoadSucceed and onPlayerError have
        // empty bodies.
        @Override
        public void notifyAdStatus(long[] startTimes, boolean[] playedFlags, int index) {
            STRPlayerListener.super.notifyAdStatus(startTimes, playedFlags, index);
        }

        @Override
        public void notifyLiveAdStatus(long[][] startTimesLiveCues) {
            STRPlayerListener.super.notifyLiveAdStatus(startTimesLiveCues);
        }

        @Override
        public void onAdError(STRAdLoadException adEror) {
            STRPlayerListener.super.onAdError(adEror);
        }

        @Override
        public void onAdEvent(STRAd event) {
            STRPlayerListener.super.onAdEvent(event);
        }

        @Override
        public void onAdModeChanged(boolean isAdMode, int adFragmentsWindowIndex, int adFragmentsPeriodIndex) {
            STRPlayerListener.super.onAdModeChanged(isAdMode, adFragmentsWindowIndex, adFragmentsPeriodIndex);
        }

        @Override
        public void onAdPlayWhenReadyChanged(boolean playWhenReady, int playbackState) {
            STRPlayerListener.super.onAdPlayWhenReadyChanged(playWhenReady, playbackState);
        }

        @Override
        public void onAdPlaybackStateChanged(int state) {
            STRPlayerListener.super.onAdPlaybackStateChanged(state);
        }

        @Override
        public void onAdPlayerError(StreaksPlaybackException e) {
            STRPlayerListener.super.onAdPlayerError(e);
        }

        @Override
        public void onAdPlayerStateChanged(boolean playWhenReady, int playbackState) {
            STRPlayerListener.super.onAdPlayerStateChanged(playWhenReady, playbackState);
        }

        @Override
        public void onAdPositionDiscontinuity(int reason) {
            STRPlayerListener.super.onAdPositionDiscontinuity(reason);
        }

        @Override
        public void onAudioInputFormatChanged(STRFormat format) {
            STRPlayerListener.super.onAudioInputFormatChanged(format);
        }

        @Override
        public void onCSAILoadingChanged(boolean isLoading, int status) {
            STRPlayerListener.super.onCSAILoadingChanged(isLoading, status);
        }

        @Override
        public void onCurrentMediaSet(STRSource source) {
            STRPlayerListener.super.onCurrentMediaSet(source);
        }

        @Override
        public void onDetectMetadata(STRMeta meta) {
            STRPlayerListener.super.onDetectMetadata(meta);
        }

        @Override
        public void onFallBackExecuted(String resourceUrl, String newResourceUrl) {
            STRPlayerListener.super.onFallBackExecuted(resourceUrl, newResourceUrl);
        }

        @Override
        public void onLoadFailed(@NonNull String mediaId, @NonNull Throwable error) {
        }

        @Override
        public void onLoadSucceed(@NonNull String mediaId) {
        }

        @Override
        public void onLoadingChanged(boolean isLoading) {
            STRPlayerListener.super.onLoadingChanged(isLoading);
        }

        @Override
        public void onPlayWhenReadyChanged(boolean playWhenReady, int status) {
            STRPlayerListener.super.onPlayWhenReadyChanged(playWhenReady, status);
        }

        @Override
        public void onPlaybackStateChanged(int status) {
            // Stored for every state, including ENDED, so getPlayStatus always sees the latest
            // state.
            playerStatus = status;
            if (status == Player.STATE_READY) {
                if (!firstPlay) {
                    firstPlay = true;

                    if (progressHelper != null) {
                        progressHelper.start();
                    }
                }
            } else if (status == Player.STATE_IDLE) {
                // Re-arms the start for the next media load on this controller.
                firstPlay = false;
            }
        }

        @Override
        public void onPlayerError(StreaksPlaybackException error) {
        }

        @Override
        public void onPlayerStateChanged(boolean isPlaying, int state) {
            STRPlayerListener.super.onPlayerStateChanged(isPlaying, state);
        }

        @Override
        public void onPositionDiscontinuity(int reason) {
            STRPlayerListener.super.onPositionDiscontinuity(reason);
        }

        @Override
        public void onReachToLiveEdge(long offset) {
            STRPlayerListener.super.onReachToLiveEdge(offset);
        }

        @Override
        public void onReceiveLifecycleEvent(LifecycleEvent event) {
            STRPlayerListener.super.onReceiveLifecycleEvent(event);
        }

        @Override
        public void onRenderedFirstFrame() {
            STRPlayerListener.super.onRenderedFirstFrame();
        }

        @Override
        public void onSeekProcessed() {
            STRPlayerListener.super.onSeekProcessed();
        }

        @Override
        public void onSurfaceSizeChanged(int width, int height) {
            STRPlayerListener.super.onSurfaceSizeChanged(width, height);
        }

        @Override
        public void onTracksChanged(STRTrackGroupArray trackGroups) {
            STRPlayerListener.super.onTracksChanged(trackGroups);
        }

        @Override
        public void onVideoInputFormatChanged(STRFormat format) {
            STRPlayerListener.super.onVideoInputFormatChanged(format);
        }

        @Override
        public void onVideoSizeChanged(int width, int height, int pixelWidthHeightRatio, float par) {
            STRPlayerListener.super.onVideoSizeChanged(width, height, pixelWidthHeightRatio, par);
        }
    };

    /**
     * Sends each position from the helper to every registered progress listener in order and skips
     * null entries.
     */
    private final ProgressHelper.ProgressHelperListener progressHelperListener
            = new ProgressHelper.ProgressHelperListener() {
        @Override
        public void onProgress(final long position) {
            // Iterates a snapshot of the copy-on-write list, so listeners added or removed during
            // the loop take effect on the next tick.
            for (final ProgressHelper.ProgressHelperListener listener : progressHelperListeners) {
                if (listener == null) {
                    continue;
                }
                listener.onProgress(position);
            }
        }
    };

    public PlayerService() {
    }

    /**
     * Clients cast the IBinder from onBind to this class and call getService to reach the service
     * object directly; this works for a client in the same process.
     */
    public class PlayerServiceBinder extends Binder {

        private PlayerService service = PlayerService.this;

        public PlayerService getService() {
            return service;
        }
    }

    /**
     * Frees only the cached icon. The large icon is downloaded again lazily when the notification
     * next asks for it.
     */
    private void clearResource() {
        notificationLargeIcon = null;
    }

    /**
     * With no settings, it hides any notification and drops the manager. Otherwise it creates the
     * manager once, pushes the current flags and dispatcher to it, and chooses visibility from the
     * current process state.
     */
    private void createNotificationManager() {
        if (serviceSettings == null) {
            if (notificationManager != null) {
                notificationManager.changeShowNotification(false);
            }
            notificationManager = null;
            return;
        }

        // An existing manager is reused, so the channel id, name and description, the notification
        // id and the small icon from later settings are not applied to it.
        if (notificationManager == null) {
            notificationManager = new BackgroundPlayNotificationManager(
                    getApplicationContext(),
                    serviceSettings.getChannelId(),
                    serviceSettings.getChannelName(),
                    serviceSettings.getChannelDescription(),
                    serviceSettings.getNotificationId(),
                    serviceSettings.getSmallIconRes(),
                    descriptionAdapter,
                    notificationCallback);
        }

        notificationManager.setSeekable(serviceSettings.isSeekable());
        notificationManager.setHasNext(serviceSettings.hasNext());
        notificationManager.setHasPrevious(serviceSettings.hasPrevious());
        notificationManager.setStoppable(serviceSettings.isStoppable());
        notificationManager.setSeekable(serviceSettings.isSeekable());
        // The same increment is used for both fast-forward and rewind.
        notificationManager.setFastForwardMs(serviceSettings.getIncrementMs());
        notificationManager.setRewindMs(serviceSettings.getIncrementMs());
        notificationManager.setColor(serviceSettings.getColor());
        notificationManager.setUseChronometer(serviceSettings.isUseChronometer());
        // This is the current dispatcher, which is still null when updateServiceSettings runs
        // before the first setup.
        notificationManager.setControlDispatcher(controlDispatcher);

        if (serviceSettings.isEnableBackgroundPlaying()) {
            // The observer only reacts to changes, so the current state is checked here. For
            // example, settings that arrive while the app is hidden show the notification at once
            // and set isFG to false.
            if (!ProcessLifecycleOwner.get().getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                isFG = false;
                notificationManager.changeShowNotification(true);
            } else {
                isFG = true;
                notificationManager.changeShowNotification(false);
            }
        } else {
            notificationManager.changeShowNotification(false);
        }
        // The controller is null when this runs from updateServiceSettings before setup, and setup
        // calls this method again once the controller exists.
        notificationManager.setPlaybackController(playbackController);
    }

    /**
     * Called by both onBind and onStartCommand, so every intent replaces the settings. A missing
     * settings extra yields null, while a missing notification intent keeps the previous one.
     */
    private void handleIntent(@Nullable Intent intent) {
        if (intent == null) {
            return;
        }

        serviceSettings = (PlayerServiceSettings)intent.getSerializableExtra(ARG_SETTINGS);

        if (intent.hasExtra(ARG_NOTIFICATION_INTENT)) {
            notificationIntent = intent.getParcelableExtra(ARG_NOTIFICATION_INTENT);
        }
    }

    /**
     * Service status check
     * @param context Context
     * @return if the service is running, return true. if the service is not running, return false
     */
    public static boolean isServiceRunning(Activity context) {
        // Matches running services by fully qualified class name; a null context or a missing
        // ActivityManager counts as not running.
        final String TargetService = PlayerService.class.getName();

        if (context == null) {
            return false;
        }

        final ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        if (manager == null) {
            return false;
        }

        // Passing Integer.MAX_VALUE asks for the whole list rather than only the first entries.
        for (final ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (service == null) {
                continue;
            }

            if (service.service == null) {
                continue;
            }
            if (TargetService.equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 新しいインテントを作成する。<br>
     * appContextはApplicationContextを推奨。
     * </br>
     *
     * @param context アプリケーションコンテキスト
     * @param serviceSettings サービス設定
     * @param notificationIntent 通知を押下した時の処理を行うintent
     *
     * @return PlayerServiceのintent
     */
    public static Intent newInstance(Context context, @Nonnull PlayerServiceSettings serviceSettings, @Nullable PendingIntent notificationIntent) {
        // A null settings object throws before the context check, and a null context returns a
        // null intent instead of throwing.
        Objects.requireNonNull(serviceSettings);

        if (context == null) {
            return null;
        }

        Intent intent = new Intent(context, PlayerService.class);
        intent.putExtra(ARG_SETTINGS, serviceSettings);
        if (notificationIntent != null) {
            intent.putExtra(ARG_NOTIFICATION_INTENT, notificationIntent);
        }

        return intent;
    }

    /**
     * バックグランドに切り替える
     * バックグランドはvideo trackが解除します
     */
    private void setBackgroundMode() {
        // Without a controller there is nothing to switch. Otherwise, separated media drops video
        // entirely, other media is capped at the configured background bitrate, and the surface is
        // cleared last.
        if (playbackController == null) {
            return;
        }

        // These defaults apply when no settings exist: not separated, with -1 meaning no
        // background bitrate.
        boolean isSeparatedMedia = false;
        int bitrateIfNotSeparatedMedia = -1;

        if (serviceSettings != null) {
            isSeparatedMedia = serviceSettings.isSeparatedMedia();
            bitrateIfNotSeparatedMedia = serviceSettings.getBgBitrateIfNotSeparatedMedia();
        }

        if (isSeparatedMedia) {
            // Separated media lets the player run with no video track and sets the bitrate cap to
            // the lowest positive value, 1.
            playbackController.setAllowNoTrack(true);
            playbackController.setMaxBitrate(1);
        } else {
            // Here the video track stays required. For example, a background bitrate of 300000
            // caps at 300000, while -1 leaves the current cap untouched.
            playbackController.setAllowNoTrack(false);

            if (bitrateIfNotSeparatedMedia != -1) {
                playbackController.setMaxBitrate(bitrateIfNotSeparatedMedia);
            }
        }

        // 最後にsurface viewをクリアする
        playbackController.surfaceViewClear();
    }

    /**
     * ビットレートを設定
     * @param bitrate ビットレート
     */
    private void setBitrate(int bitrate) {
        // The value is stored in settings even when it is not positive, but only a positive value
        // is applied. For example, 0 is stored, but the controller keeps its old cap. The same
        // value as stored, or a missing settings object or controller, is a no-op.
        if (serviceSettings == null || playbackController == null) {
            return;
        }
        if (serviceSettings.getBitrate() == bitrate) {
            return;
        }

        serviceSettings.setBitrate(bitrate);

        if (bitrate > 0) {
            playbackController.setMaxBitrate(bitrate);
        }
    }

    /**
     * フォアグランドに切り替える
     */
    private void setForegroundMode() {
        if (playbackController == null) {
            return;
        }

        // Reapplies the foreground bitrate, because background mode may have lowered the cap. The
        // value -1 means no bitrate was stored, and then a cap set by background mode is lifted.
        final int bitrate = (serviceSettings == null ? -1 : serviceSettings.getBitrate());

        // video trackの設定を戻す
        playbackController.setAllowNoTrack(false);
        // Reattaches the view that setBackgroundMode cleared.
        playbackController.setSurfaceView();
        // For example, a stored 2000000 restores that cap directly.
        if (bitrate != -1) {
            playbackController.setMaxBitrate(bitrate);
        } else if (serviceSettings != null && (serviceSettings.isSeparatedMedia()
                || serviceSettings.getBgBitrateIfNotSeparatedMedia() != -1)) {
            // No stored bitrate, but background mode would have set a cap, so Integer.MAX_VALUE
            // lifts it. If neither case holds, background mode never changed the cap and it is
            // left as is.
            playbackController.setMaxBitrate(Integer.MAX_VALUE);
        }
    }

    /**
     * 最大ビデオ解像度を設定
     * @param width 幅
     * @param height 高さ
     */
    private void setMaxVideoSize(int width, int height) {
        // Only positive sizes that differ from the stored pair are stored and applied. For
        // example, with {1280,720} stored, a call with 1920×1080 applies the new size, 1280×720
        // again does nothing, and 0×720 is ignored.
        if (serviceSettings == null || playbackController == null) {
            return;
        }

        final int[] currentMaxVideoSize = serviceSettings.getMaxVideoSize();

        if (width > 0 && height > 0 &&
                (currentMaxVideoSize == null || currentMaxVideoSize.length != 2 ||
                        currentMaxVideoSize[0] != width || currentMaxVideoSize[1] != height)) {

            serviceSettings.setMaxVideoSize(new int[] {width, height});
            playbackController.setMaxVideoSize(width, height);
        }
    }

    /**
     * サービス設定値とコントローラの設定状態の同期を行う
     */
    private void updateSettings() {
        // Pushes the stored bitrate (unless -1), the speed (always) and a valid max size to the
        // controller. It runs after setup and after updateServiceSettings, and does nothing before
        // a controller exists.
        if (serviceSettings == null || playbackController == null) {
            return;
        }

        if (serviceSettings.getBitrate() != -1) {
            playbackController.setMaxBitrate(serviceSettings.getBitrate());
        }

        playbackController.setRate(serviceSettings.getSpeed());

        final int[] size = serviceSettings.getMaxVideoSize();
        if (size != null && size.length == 2 && size[0] > 0 && size[1] > 0) {
            playbackController.setMaxVideoSize(size[0], size[1]);
        }
    }

    /**
     * Stored once without duplicates and attached now if a controller exists; otherwise setup
     * attaches it later.
     */
    public void addPlayerListener(final STRPlayerListener listener) {
        if (listener == null) {
            return;
        }

        playerListeners.addIfAbsent(listener);

        if (playbackController != null) {
            playbackController.addPlayerListener(listener);
        }
    }

    /**
     * Uses add rather than addIfAbsent, so a listener registered twice receives each position
     * twice.
     */
    public void addProgressListener(ProgressHelper.ProgressHelperListener listener) {
        if (listener == null) {
            return;
        }

        progressHelperListeners.add(listener);
    }

    /**
     * BUFFERING and READY count as playing whatever play-when-ready is, so a paused but ready
     * player reports FG_PLAYING or BG_PLAYING. ENDED and IDLE report NOT_PLAYING.
     */
    @PLAY_STATUS
    public int getPlayStatus() {
        if (playbackController == null) {
            return NOT_PLAYING;
        }

        if (playerStatus == Player.STATE_BUFFERING || playerStatus == Player.STATE_READY) {
            if (isFG) {
                return FG_PLAYING;
            }
            return BG_PLAYING;
        }

        return NOT_PLAYING;
    }

    /**
     * Null before setup and after releasePlayer.
     */
    public STRPlayBackController getPlaybackController() {
        return this.playbackController;
    }

    public boolean isBackGround() {
        return !isFG;
    }

    @Nullable
    @Override
    public IBinder onBind(@NonNull Intent intent) {
        // Each bind re-reads the intent and replaces the settings, but the notification is rebuilt
        // only by setup or updateServiceSettings.
        super.onBind(intent);
        handleIntent(intent);
        return new PlayerServiceBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // A new observer is brought up to the process's current state, so onStart can fire here at
        // once; with settings still null, it only sets isFG.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(mAppLifecycleObserver);
    }

    @Override
    public void onDestroy() {
        // Removed before release, so later app visibility changes no longer reach a released
        // controller.
        ProcessLifecycleOwner.get().getLifecycle().removeObserver(mAppLifecycleObserver);
        releasePlayer();
        // Cleared after releasePlayer, so the observer and the adapters see no settings from this
        // point.
        serviceSettings = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
        // Started services get the same intent handling as bound ones.
        handleIntent(intent);
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * 全プレーヤー関係リソースを解放
     */
    public void releasePlayer() {
        // Dropping the manager makes the next setup create a fresh one from the current settings,
        // including its channel and notification id.
        if (notificationManager != null) {
            notificationManager.changeShowNotification(false);
            notificationManager = null;
        }

        if (playbackController != null) {
            playbackController.release();
            playbackController = null;
        }

        // The helper stays referenced, but this service no longer receives its progress, and its
        // loop ends. Registered player listeners are kept and are attached again by the next setup.
        if (progressHelper != null) {
            // Unhooked from this service before the helper is shut down, so no progress ticks
            // reach the service's listeners after release.
            progressHelper.removeListener(progressHelperListener);
            progressHelper.shutdown();
        }

        // A caller's dispatcher is not kept across a release; setup installs its own argument or a
        // new default.
        controlDispatcher = new ControlDispatcher();

        // リソースを解放
        clearResource();
    }

    public void removePlayerListener(final STRPlayerListener listener) {
        if (listener == null) {
            return;
        }
        playerListeners.remove(listener);

        if (playbackController != null) {
            playbackController.removePlayerListener(listener);
        }
    }

    public void removeProgressListener(final ProgressHelper.ProgressHelperListener listener) {
        if (listener == null) {
            return;
        }
        progressHelperListeners.remove(listener);
    }

    /**
     * PlayerService初期化処理
     * @param controller コントロールディスパッチャー（nullの場合はデフォルトを使用）
     * @param infoAdapter 動画情報アダプター
     * @return STRPlayBackController インスタンス
     */
    public STRPlayBackController setup(@Nullable STRControlDispatcher controller, @Nullable MonitorLoader.MonitorInfoAdapter infoAdapter) {
        // A second call returns the existing controller and ignores both arguments; releasePlayer
        // must run first to change the dispatcher or monitor adapter.
        if (playbackController != null) {
            return playbackController;
        }

        // Monitoring is always turned on; infoAdapter is passed through as given and may be null.
        playbackController = new STRPlayBackController.Builder(getApplicationContext())
                .setUseMonitor(true, infoAdapter)
                .build();

        progressHelper = new ProgressHelper.Builder(playbackController)
                .build();
        // The helper is created before it is started, and the first READY state on this controller
        // starts it.
        progressHelper.addListener(progressHelperListener);

        // The service's own listener is attached first, then the stored listeners in the order
        // they were registered.
        playbackController.addPlayerListener(playerListener);
        for (final STRPlayerListener listener : playerListeners) {
            playbackController.addPlayerListener(listener);
        }

        // Must be set before createNotificationManager, which hands this dispatcher to the
        // manager.
        controlDispatcher = (controller == null ? new ControlDispatcher() : controller);

        // 設定更新
        createNotificationManager();
        // Runs last so that values stored in settings, such as bitrate, speed and size, are
        // applied to the new controller.
        updateSettings();
        return playbackController;
    }

    /**
     * ビットレートの変更
     * @param bitrate ビットレート
     */
    public void updateBitrate(int bitrate) {
        setBitrate(bitrate);
    }

    /**
     * 最大動画幅・高さの設定
     * @param width 幅
     * @param height 高さ
     */
    public void updateMaxVideoSize(int width, int height) {
        setMaxVideoSize(width, height);
    }

    /**
     * Nextボタンの変更
     * @param isVisible Nextボタン表示設定(有効、無効)
     */
    public void updateNextButton(boolean isVisible) {
        // The flag is written into settings so that a rebuilt manager keeps it; serviceSettings
        // must already be set.
        serviceSettings.setHasNext(isVisible);

        if (notificationManager != null) {
            notificationManager.setHasNext(isVisible);
        }
    }

    /**
     * Previousボタンの変更
     * @param isVisible Previousボタン表示設定(有効、無効)
     */
    public void updatePreviousButton(boolean isVisible) {
        // As with the next button, serviceSettings must already be set before this is called.
        serviceSettings.setHasPrevious(isVisible);
        if (notificationManager != null) {
            notificationManager.setHasPrevious(isVisible);
        }
    }

    /**
     * サービス状態の更新
     * @param serviceSettings サービス設定
     */
    public void updateServiceSettings(@NonNull PlayerServiceSettings serviceSettings) {
        // The object is replaced, but an existing notification manager is reused. Its flags are
        // refreshed, the cached icon is dropped so the new URI is used, and the values are applied
        // to the controller if one exists.
        this.serviceSettings = serviceSettings;

        // 設定更新
        createNotificationManager();
        clearResource();
        updateSettings();
    }

    /**
     * スピードの変更
     * @param speed スピード
     */
    public void updateSpeed(float speed) {
        // Stored for later rebuilds, then sent to the notification and to the controller;
        // serviceSettings must already be set.
        serviceSettings.setSpeed(speed);
        if (notificationManager != null) {
            notificationManager.setSpeed(speed);
        }
        if (playbackController != null) {
            playbackController.setRate(speed);
        }
    }

    /**
     * The default used when setup gets a null dispatcher. Play, pause and seek go to the
     * controller and return true, while skip and stop return false, meaning they are not handled.
     */
    private static class ControlDispatcher implements STRControlDispatcher {

        @Override
        public boolean dispatchPause(STRPlayBackController controller) {
            controller.pause();
            return true;
        }

        @Override
        public boolean dispatchPlay(STRPlayBackController controller) {
            controller.play();
            return true;
        }

        @Override
        public boolean dispatchSeekTo(STRPlayBackController controller, long positionMs) {
            controller.seekTo(positionMs);
            return true;
        }

        @Override
        public boolean dispatchSkipNext() {
            return false;
        }

        @Override
        public boolean dispatchSkipPrevious() {
            return false;
        }

        @Override
        public boolean dispatchStop() {
            return false;
        }
    }
}
