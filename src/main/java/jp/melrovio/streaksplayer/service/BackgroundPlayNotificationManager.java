/*
 * Keeps a media-style notification and a MediaSessionCompat in step with an STRPlayBackController,
 * and routes notification buttons and session commands back to that controller. Player events
 * update the session's metadata and playback state, then queue a message on a main-looper Handler.
 * handleMessage rebuilds the notification through createNotification and showNotification, which
 * posts it, registers the broadcast receiver on the first post and reports to
 * NotificationCallback. Button taps come back as package-scoped broadcasts that
 * NotificationReceiver maps onto controlDispatcher or the seek helpers. A large icon may arrive
 * later through BitmapCallback, and it is applied only if its identifier still matches
 * bitmapIdentifier.
 */
package jp.melrovio.streaksplayer.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.media.app.NotificationCompat.MediaStyle;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.StreaksPlaybackException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

import jp.melrovio.streaksplayer.R;
import jp.melrovio.streaksplayer.player.STRControlDispatcher;
import jp.melrovio.streaksplayer.player.STRPlayBackController;
import jp.melrovio.streaksplayer.player.STRPlayerListener;

/**
 * サービス動作時のフォアグランドで表示される通知の管理を行う．
 */
public class BackgroundPlayNotificationManager {
    /**
     * Each action string is used three ways: as the broadcast Intent action, as the key into
     * playbackActions, and as a case label in NotificationReceiver, so all three must stay
     * identical.
     */
    private final static String ACTION_PLAY = "jp.melrovio.streaksplayer.background.play";
    private final static String ACTION_PAUSE = "jp.melrovio.streaksplayer.background.pause";
    private final static String ACTION_REWIND = "jp.melrovio.streaksplayer.background.rewind";
    private final static String ACTION_FAST_FORWARD = "jp.melrovio.streaksplayer.background.fast_forward";
    private final static String ACTION_SKIP_NEXT = "jp.melrovio.streaksplayer.background.skip_next";
    private final static String ACTION_SKIP_PREVIOUS = "jp.melrovio.streaksplayer.background.skip_previous";
    private final static String ACTION_STOP = "jp.melrovio.streaksplayer.background.stop";

    /**
     * ACTION_DISMISS is not in playbackActions, so it never becomes a button; the constructor adds
     * it to intentFilter separately, and it reaches the receiver through the delete intent and the
     * MediaStyle cancel button.
     */
    private final static String ACTION_DISMISS = "jp.melrovio.streaksplayer.background.dismiss";

    private final static String TAG = BackgroundPlayNotificationManager.class.getSimpleName();

    /**
     * Applied to the session once in the constructor and not changed afterwards in this class.
     */
    private static final int BASE_MEDIA_SESSION_FLAGS =
            MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS;

    /**
     * Message codes handled by handleMessage; postNotification and postUpdateSession check for
     * pending messages by these values to merge repeated requests.
     */
    private static final int MSG_POST_NOTIFICATION = 0;
    private static final int MSG_POST_NOTIFICATION_BITMAP = 1;
    private static final int MSG_POST_DELETE_NOTIFICATION = 2;
    private static final int MSG_POST_UPDATE_SESSION = 3;

    /**
     * Seek step sizes in milliseconds; fastForward and rewind ignore their button when the value
     * is zero or negative because they test 0 < value.
     */
    private long fastForwardMs = 10000;
    private long rewindMs = 10000;
    /**
     * A value of 0 also decides, in createNotification, whether the MediaStyle is given the
     * session token.
     */
    private int color = 0;
    /**
     * Reported in the session's playback state only while playbackState is READY; in every other
     * state the reported speed is 0.
     */
    private float speed = 1.0f;
    private boolean seekable = true;
    private boolean hasNext = false;
    private boolean hasPrevious = false;
    private boolean stoppable = true;
    private boolean useChronometer = true;
    /**
     * showNotification does nothing while this is false, so no notification appears until
     * changeShowNotification(true) is called.
     */
    private boolean isShowNotification = false;

    private final Context context;
    private final String channelId;
    private final int notificationId;
    private NotificationDescriptionAdapter descriptionAdapter;
    private NotificationCallback notificationCallback;
    private final NotificationManagerCompat notificationManager;
    /**
     * Every notification post, cancel and session update runs through this main-looper handler, so
     * calls made from any thread are carried out on the main thread in queue order.
     */
    private final Handler uiHandler;
    private final IntentFilter intentFilter;
    @DrawableRes
    private int smallIconResourceId;
    private MediaSessionCallback mediaSessionCallback;
    private final PendingIntent dismissPendingIntent;
    private final NotificationReceiver notificationReceiver;

    private NotificationCompat.Builder builder;
    private STRControlDispatcher controlDispatcher;
    private STRPlayBackController strPlayBackController;
    /**
     * True from the first successful notify until cancelNotification; it also records whether
     * notificationReceiver is currently registered, and the two are always set and cleared
     * together.
     */
    private boolean isNotificationStarted;
    /**
     * Last state delivered to onPlayerStateChanged, compared against Player.STATE_* constants
     * throughout the class.
     */
    private int playbackState = Player.STATE_IDLE;
    /**
     * playWhenReady from the last state change; it decides PLAYING versus PAUSED in the session
     * and whether a PLAY button is offered when seeking is disabled.
     */
    private boolean isPlay = false;
    private MediaSessionCompat mediaSession;
    /**
     * Built once in the constructor; createNotification looks up actions here, so the same Action
     * objects are reused across rebuilds.
     */
    private final Map<String, NotificationCompat.Action> playbackActions;
    /**
     * Incremented on each large-icon request; a late bitmap is shown only if the identifier it
     * carries still equals this value.
     */
    private int bitmapIdentifier;
    /**
     * Action list attached to the current builder; setting it to null forces the next build to
     * start from a new builder.
     */
    private List<NotificationCompat.Action> lastActions;
    /**
     * Set by onPlayerError and cleared by any state change other than IDLE; while set, the session
     * reports STATE_ERROR.
     */
    private StreaksPlaybackException exception;
    private STRPlayerListener playerListener;

    /**
     * playbackActions must exist before intentFilter is filled, because the filter takes its
     * actions from the map's keys. The receiver is only created here; it is registered later, by
     * showNotification on the first post.
     */
    public BackgroundPlayNotificationManager(Context context, String channelId, @StringRes int channelName, @StringRes int channelDescription,
                                             int notificationId, @DrawableRes int smallIconResourceId, @Nonnull NotificationDescriptionAdapter descriptionAdapter,
                                             @Nonnull NotificationCallback notificationCallback) {
        this.context = context;
        this.channelId = channelId;
        this.notificationId = notificationId;
        this.smallIconResourceId = smallIconResourceId;
        this.descriptionAdapter = descriptionAdapter;
        this.notificationManager = NotificationManagerCompat.from(context);
        this.notificationCallback = notificationCallback;
        // handleMessage is passed as the Handler.Callback, so all four message codes end up in
        // that one switch.
        uiHandler = new Handler(Looper.getMainLooper(), this::handleMessage);
        controlDispatcher = new MyControlDispatcher();
        playbackActions = createPlaybackActions();

        // The same PendingIntent serves as both the delete intent and the MediaStyle cancel-button
        // intent, so swiping the notification away and pressing cancel are handled identically.
        dismissPendingIntent = createBroadcastIntent(context, ACTION_DISMISS);
        intentFilter = new IntentFilter();
        for (String action : playbackActions.keySet()) {
            intentFilter.addAction(action);
        }
        intentFilter.addAction(ACTION_DISMISS);

        notificationReceiver = new NotificationReceiver();

        // The session is created immediately, so updateMediaSession and updateMediaMetadata can
        // rely on it unless it is nulled.
        mediaSession = new MediaSessionCompat(context, "media_session");
        mediaSession.setFlags(BASE_MEDIA_SESSION_FLAGS);

        mediaSessionCallback = new MediaSessionCallback();
        mediaSession.setCallback(mediaSessionCallback);

        // Requires that the notification manager is already assigned, since
        // createNotificationChannel uses the field rather than a parameter.
        createNotificationChannel(context, channelId, channelName, channelDescription);
    }

    /**
     * Both branches only enqueue a message, so the notification is shown or cancelled later on the
     * main thread, not during this call.
     */
    public void changeShowNotification(boolean showNotification){
        this.isShowNotification = showNotification;
        if(!showNotification){
            postDeleteNotification();
        }else{
            postNotification();
        }
    }

    /**
     * Setters that affect the notification return early on an unchanged value and then call
     * invalidate. A value set before the notification starts is not posted; it is picked up by the
     * first build.
     */
    public void setColor(int color) {
        if (this.color == color) return;
        this.color = color;
        invalidate();
    }

    /**
     * Not followed by invalidate because the dispatcher affects only how commands are carried out,
     * not what the notification shows.
     */
    public void setControlDispatcher(@Nonnull STRControlDispatcher controlDispatcher) {
        this.controlDispatcher = controlDispatcher;
    }

    public void setFastForwardMs(long fastForwardMs) {
        if (this.fastForwardMs == fastForwardMs) return;
        this.fastForwardMs = fastForwardMs;
        invalidate();
    }

    public void setHasNext(boolean hasNext) {
        if (this.hasNext == hasNext) return;
        this.hasNext = hasNext;
        invalidate();
    }

    public void setHasPrevious(boolean hasPrevious) {
        if (this.hasPrevious == hasPrevious) return;
        this.hasPrevious = hasPrevious;
        invalidate();
    }

    public void setPlaybackController(@Nullable STRPlayBackController player) {
        // Listener registration and the synchronous cancelNotification below must run on the main
        // thread, where the handler work also runs.
        if (Looper.myLooper() != Looper.getMainLooper()) {//メインじゃなかった時エラー
            throw new IllegalThreadStateException("メインスレッドで実行すること");
        }
        // The old listener is detached before the swap; otherwise events from the previous
        // controller would keep rebuilding this notification.
        if (strPlayBackController != null && playerListener != null) {
            strPlayBackController.removePlayerListener(playerListener);
        }
        strPlayBackController = player;
        // Passing null cancels at once, without going through the handler; a later
        // MSG_POST_NOTIFICATION is then skipped in handleMessage because the controller is null.
        if (player == null) {
            cancelNotification();
            return;
        }
        playerListener = getPlayerListener();
        player.addPlayerListener(playerListener);
    }

    public void setRewindMs(long rewindMs) {
        if (this.rewindMs == rewindMs) return;
        this.rewindMs = rewindMs;
        invalidate();
    }

    public void setSeekable(boolean seekable) {
        if (this.seekable == seekable) return;
        this.seekable = seekable;
        invalidate();
    }

    /**
     * Speed appears only in the session playback state, so this queues a session update instead of
     * a notification rebuild.
     */
    public void setSpeed(float speed) {
        if (this.speed == speed) return;
        this.speed = speed;
        postUpdateSession();
    }

    public void setStoppable(boolean stoppable) {
        if (this.stoppable == stoppable) return;
        this.stoppable = stoppable;
        invalidate();
    }

    public void setUseChronometer(boolean useChronometer) {
        if (this.useChronometer == useChronometer) return;
        this.useChronometer = useChronometer;
        invalidate();
    }

    /**
     * 通知をキャンセルする．
     * <p>
     * 通知がスタートしている時のみ動作する
     */
    private void cancelNotification() {
        // The guard makes repeated calls harmless and makes sure unregisterReceiver runs only
        // after showNotification has registered the receiver.
        if (isNotificationStarted) {
            isNotificationStarted = false;
            notificationManager.cancel(notificationId);
            context.unregisterReceiver(notificationReceiver);
            if (this.notificationCallback != null) {
                this.notificationCallback.onNotificationCancelled(notificationId);
            }
        }
    }

    /**
     * setPackage keeps the broadcast inside this app. All intents use request code 0, and they
     * stay separate PendingIntents because each one has a different action. FLAG_IMMUTABLE is
     * added from API 23 on.
     */
    private static PendingIntent createBroadcastIntent(Context context, String action) {
        Intent intent = new Intent(action).setPackage(context.getPackageName());
        int flags = Build.VERSION.SDK_INT >= 23
                ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
                : PendingIntent.FLAG_UPDATE_CURRENT;
        return PendingIntent.getBroadcast(context, 0, intent, flags);
    }

    /**
     * Returns null for IDLE or ENDED, and showNotification treats that as a request to cancel. In
     * those states lastActions is cleared so the next visible build starts from a new builder.
     */
    private NotificationCompat.Builder createNotification(STRPlayBackController player, NotificationCompat.Builder builder, @Nullable Bitmap largeIcon) {
        int playbackState = this.playbackState;
        if (playbackState == Player.STATE_IDLE || playbackState == Player.STATE_ENDED) {
            lastActions = null;
            return null;
        }
        // Names without a matching entry in playbackActions are dropped, so only buttons backed by
        // a prepared Action are added.
        List<String> actionNames = getActions(player);
        List<NotificationCompat.Action> actions = new ArrayList<>(actionNames.size());
        for (int i = 0, size = actionNames.size(); i < size; i++) {//ここでアクションを設定するよ☆
            NotificationCompat.Action action = playbackActions.get(actionNames.get(i));
            if (action != null) {
                actions.add(action);
            }
        }
        // addAction only appends, so the builder is replaced whenever the action set changes. For
        // example, playing with seeking gives [REWIND, PAUSE, FAST_FORWARD, STOP]; after a pause
        // the list becomes [REWIND, PLAY, FAST_FORWARD, STOP], which is not equal, so a new
        // builder is created. The elements are the same objects from playbackActions, so an
        // unchanged list compares equal and the builder is reused.
        if (builder == null || !actions.equals(lastActions)) {
            builder = new NotificationCompat.Builder(context, channelId);
            lastActions = actions;
            for (int i = 0, size = actions.size(); i < size; i++) {
                builder.addAction(actions.get(i));
            }
        }
        // A new MediaStyle is set on every build, so the session token is attached or left off
        // according to the current seekable and color values.
        final MediaStyle mediaStyle = new MediaStyle();
        mediaStyle.setShowCancelButton(true);
        if (seekable) {
            //カラーが指定されていない時だけセッショントークンを設定するよ☆
            if (mediaSession != null && color == 0) {
                mediaStyle.setMediaSession(mediaSession.getSessionToken());
            }
        }
        mediaStyle.setCancelButtonIntent(dismissPendingIntent);
        builder.setStyle(mediaStyle);
        builder.setDeleteIntent(dismissPendingIntent);
        // setOngoing follows isOngoing, so the notification is ongoing only while the player is
        // playing in BUFFERING or READY.
        builder.setSmallIcon(smallIconResourceId).setPriority(0).setColorized(true).setColor(color).setOngoing(isOngoing(player)).setAutoCancel(true);
        builder.setContentIntent(descriptionAdapter.getContentIntent()).setContentTitle(descriptionAdapter.getContentTitle()).setContentText(descriptionAdapter.getContentText());

        builder.setSubText(descriptionAdapter.getSubText());

        // A non-null largeIcon means the call came from a delivered bitmap. Otherwise the adapter
        // is asked again with a new identifier, which makes any callback handed out earlier stale.
        if (largeIcon == null) {
            largeIcon = descriptionAdapter.getLargeIcon(new BitmapCallback(++bitmapIdentifier));
        }
        builder.setLargeIcon(largeIcon);//Bitmapの設定をするよ☆
        // when is set to now minus the playback position, so the chronometer shows the position.
        // For example, at 90000 ms it shows 1:30. This is used only when the chronometer is
        // enabled, the player is playing, the state is READY and seeking is allowed.
        if (useChronometer && player.isPlaying() && this.playbackState == Player.STATE_READY && seekable) {
            builder.setWhen(System.currentTimeMillis() - player.getCurrentMsPosition()).setShowWhen(true).setUsesChronometer(true);
        } else {
            builder.setShowWhen(false).setUsesChronometer(false);
        }
        return builder;
    }

    private void createNotificationChannel(Context context, String id, @StringRes int name, @StringRes int description) {
        // Channels exist only from API 26 (O) on; on older versions the channelId is passed to the
        // builder and nothing is created. A description of 0 leaves the channel without one.
        if (android.os.Build.VERSION_CODES.O <= android.os.Build.VERSION.SDK_INT) {
            NotificationChannel channel = new NotificationChannel(id, context.getString(name), NotificationManagerCompat.IMPORTANCE_LOW);
            if (description != 0) {
                channel.setDescription(context.getString(description));
            }
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Each Action pairs an icon and label with a broadcast PendingIntent for its own action
     * string; NotificationReceiver handles the broadcast once it is registered.
     */
    private Map<String, NotificationCompat.Action> createPlaybackActions() {
        Map<String, NotificationCompat.Action> actions = new HashMap<>();
        actions.put(ACTION_PLAY, new NotificationCompat.Action(
                R.drawable.notification_play,
                context.getString(R.string.notification_title_play),
                createBroadcastIntent(context, ACTION_PLAY)));
        actions.put(ACTION_PAUSE, new NotificationCompat.Action(
                R.drawable.notification_pause,
                context.getString(R.string.notification_title_pause),
                createBroadcastIntent(context, ACTION_PAUSE)));
        actions.put(ACTION_REWIND, new NotificationCompat.Action(
                R.drawable.notification_rewind,
                context.getString(R.string.notification_title_rewind),
                createBroadcastIntent(context, ACTION_REWIND)));
        actions.put(ACTION_FAST_FORWARD, new NotificationCompat.Action(
                R.drawable.notification_fast_forward,
                context.getString(R.string.notification_title_fast_forward),
                createBroadcastIntent(context, ACTION_FAST_FORWARD)));
        actions.put(ACTION_SKIP_NEXT, new NotificationCompat.Action(
                R.drawable.notification_next,
                context.getString(R.string.notification_title_skip_next),
                createBroadcastIntent(context, ACTION_SKIP_NEXT)));
        actions.put(ACTION_SKIP_PREVIOUS, new NotificationCompat.Action(
                R.drawable.notification_previous,
                context.getString(R.string.notification_title_skip_previous),
                createBroadcastIntent(context, ACTION_SKIP_PREVIOUS)));
        actions.put(ACTION_STOP, new NotificationCompat.Action(
                R.drawable.notification_stop,
                context.getString(R.string.notification_title_stop),
                createBroadcastIntent(context, ACTION_STOP)));
        return actions;
    }

    /**
     * 設定された分スキップするよ☆
     */
    private void fastForward(STRPlayBackController player) {
        // Does nothing when seeking is disabled or the step is not positive; otherwise
        // seekToOffset clamps the target.
        if (seekable && 0 < fastForwardMs) {
            seekToOffset(player, fastForwardMs);
        }
    }

    /**
     * Buttons are ordered previous, rewind, play or pause, fast forward, next, stop. Without
     * seeking, only a PLAY button can appear, when READY and not playWhenReady, so no pause is
     * offered. For example, with seeking off, READY, playWhenReady true and stoppable true, the
     * result is just [STOP].
     */
    private List<String> getActions(STRPlayBackController player) {
        List<String> actions = new ArrayList<>();
        if (hasPrevious) {
            actions.add(ACTION_SKIP_PREVIOUS);
        }

        if (seekable) {
            actions.add(ACTION_REWIND);
            if (player.isPlaying()) {
                actions.add(ACTION_PAUSE);
            } else {
                actions.add(ACTION_PLAY);
            }
            actions.add(ACTION_FAST_FORWARD);
        } else if (playbackState == Player.STATE_READY && !isPlay) {
            actions.add(ACTION_PLAY);
        }

        if (hasNext) {
            actions.add(ACTION_SKIP_NEXT);
        }

        if (stoppable) {
            actions.add(ACTION_STOP);
        }
        return actions;
    }

    /**
     * READY splits on playWhenReady; IDLE and any unknown value map to STATE_NONE.
     */
    private static int getMediaSessionPlaybackState(int playerState, boolean playWhenReady) {
        switch (playerState) {
            case Player.STATE_BUFFERING:
                return PlaybackStateCompat.STATE_BUFFERING;
            case Player.STATE_READY:
                return playWhenReady ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED;
            case Player.STATE_ENDED:
                return PlaybackStateCompat.STATE_STOPPED;
            case Player.STATE_IDLE:
            default:
                return PlaybackStateCompat.STATE_NONE;
        }
    }

    /**
     * Every event runs metadata, session, then notification in that order, so the notification is
     * built after the session reflects the event. Because postNotification merges requests, a
     * burst of events leads to one rebuild that reads the latest state.
     */
    private STRPlayerListener getPlayerListener() {
        return new STRPlayerListener() {
            @Override
            public void onLoadingChanged(boolean isLoading) {
                updateMediaMetadata();
                updateMediaSession();
                postNotification();
            }

            @Override
            public void onPlayerError(StreaksPlaybackException e) {
                exception = e;
                updateMediaMetadata();
                updateMediaSession();
                postNotification();
            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                // An IDLE change keeps a stored error, so the session still shows STATE_ERROR
                // after a failure moves the player to IDLE.
                if (playbackState != Player.STATE_IDLE) {
                    exception = null;
                }
                BackgroundPlayNotificationManager.this.playbackState = playbackState;
                isPlay = playWhenReady;
                updateMediaMetadata();
                updateMediaSession();
                postNotification();

            }

            @Override
            public void onPositionDiscontinuity(int reason) {
                updateMediaMetadata();
                updateMediaSession();
                postNotification();
            }

            @Override
            public void onSeekProcessed() {
                updateMediaMetadata();
                updateMediaSession();
                postNotification();
            }
        };
    }

    /**
     * Returns true for the four known codes. A bitmap message is dropped unless the notification
     * is still started and its arg1 equals the current bitmapIdentifier. For example, a request
     * made with id 3 is ignored once a rebuild has raised the counter to 4.
     */
    private boolean handleMessage(Message message) {
        switch (message.what) {
            case MSG_POST_NOTIFICATION: {
                if (strPlayBackController != null) {
                    showNotification(strPlayBackController, null);
                }
                break;
            }
            case MSG_POST_NOTIFICATION_BITMAP: {
                if (strPlayBackController != null && isNotificationStarted && bitmapIdentifier == message.arg1) {
                    showNotification(strPlayBackController, (Bitmap) message.obj);
                }
                break;
            }
            case MSG_POST_DELETE_NOTIFICATION: {
                cancelNotification();
                break;
            }
            case MSG_POST_UPDATE_SESSION: {
                updateMediaSession();
                break;
            }
            default: {
                return false;
            }
        }
        return true;
    }

    /**
     * 通知がスタートしている時だけ通知を更新するよ☆
     */
    private void invalidate() {
        // Before the first post there is nothing to refresh; changed settings are read by the
        // first build instead.
        if (!isNotificationStarted) {
            return;
        }
        postNotification();
    }

    /**
     * A paused READY player or an IDLE one is not ongoing, even if the player reports other state.
     */
    private boolean isOngoing(STRPlayBackController player) {
        return (this.playbackState == Player.STATE_BUFFERING || this.playbackState == Player.STATE_READY)
                && player.isPlaying();
    }

    /**
     * Cancelling goes through the queue, so it runs after any notification posts already queued.
     */
    private void postDeleteNotification() {
        uiHandler.sendEmptyMessage(MSG_POST_DELETE_NOTIFICATION);
    }

    private void postNotification() {
        // One pending rebuild is enough because showNotification reads the current fields when it
        // runs.
        if (uiHandler.hasMessages(MSG_POST_NOTIFICATION)) {
            return;
        }
        uiHandler.sendEmptyMessage(MSG_POST_NOTIFICATION);
    }

    private void postNotificationWithBitmap(Bitmap bitmap, int identifier) {
        // arg1 carries the request identifier that handleMessage checks; arg2 is not read.
        uiHandler.obtainMessage(MSG_POST_NOTIFICATION_BITMAP, identifier, -1, bitmap).sendToTarget();
    }

    private void postUpdateSession() {
        // Removing and re-sending leaves a single pending update at the end of the queue, so it
        // runs after earlier queued work.
        if (uiHandler.hasMessages(MSG_POST_UPDATE_SESSION)) {
            uiHandler.removeMessages(MSG_POST_UPDATE_SESSION);
        }
        uiHandler.sendEmptyMessage(MSG_POST_UPDATE_SESSION);
    }

    /**
     * 設定された分巻き戻すよ☆
     */
    private void rewind(STRPlayBackController player) {
        // Passes a negative offset; seekToOffset keeps the result at 0 or above.
        if (seekable && 0 < rewindMs) {
            seekToOffset(player, -rewindMs);
        }
    }

    /**
     * Routed through controlDispatcher so a replacement dispatcher can intercept seeks.
     */
    private void seekTo(STRPlayBackController player, long positionMs) {
        controlDispatcher.dispatchSeekTo(player, positionMs);
    }

    /**
     * The target is clamped to the duration and then to zero. For example, at 5000 ms a 10000 ms
     * rewind gives -5000, which becomes 0; at 95000 ms with a duration of 100000, fast forward
     * gives 105000, which becomes 100000. When the duration is -1, only the lower clamp applies.
     */
    private void seekToOffset(STRPlayBackController player, long offsetMs) {
        long positionMs = player.getCurrentMsPosition() + offsetMs;
        long durationMs = player.getMsDuration();
        if (durationMs != -1L) {
            positionMs = Math.min(positionMs, durationMs);
        }
        positionMs = Math.max(positionMs, 0);
        seekTo(player, positionMs);
    }

    /**
     * Stores the builder in the field so the next build can reuse it. On the first post the
     * receiver is registered as not exported, and onNotificationStarted fires once;
     * onNotificationPosted fires on every post with the ongoing value computed before the rebuild.
     */
    @SuppressLint("WrongConstant")
    private void showNotification(STRPlayBackController player, Bitmap bitmap) {
        if(isShowNotification){
            boolean ongoing = isOngoing(player);
            builder = createNotification(player, builder, bitmap);
            if (builder == null) {
                //状態がアイドルだったり終了状態だったりした時はNotificationを表示しなくてよい
                cancelNotification();
                return;
            }
            Notification notification = builder.build();
            notificationManager.notify(notificationId, notification);
            if (!isNotificationStarted) {
                isNotificationStarted = true;
                ContextCompat.registerReceiver(context, notificationReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
                if (notificationCallback != null) {
                    notificationCallback.onNotificationStarted(notificationId, notification);
                }
            }
            if (notificationCallback != null) {
                notificationCallback.onNotificationPosted(notificationId, notification, ongoing);
            }
        }
    }

    /**
     * MediaSessionのメタデータを更新するよ☆
     */
    private void updateMediaMetadata() {
        // Only the duration is published; title, artwork and other metadata are not set on the
        // session here.
        if (mediaSession == null || strPlayBackController == null) {
            return;
        }
        MediaMetadataCompat.Builder materialBuilder = new MediaMetadataCompat.Builder();
        long duration = strPlayBackController.getMsDuration();
        materialBuilder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration);
        mediaSession.setMetadata(materialBuilder.build());
    }

    /**
     * With no controller, the session shows STATE_NONE at position 0 and speed 0. The same three
     * actions are advertised in every case, so session clients can always send play, pause and
     * seek.
     */
    private void updateMediaSession() {
        if (mediaSession == null) {
            return;
        }
        PlaybackStateCompat.Builder playbackStateBuilder = new PlaybackStateCompat.Builder();
        if (strPlayBackController == null) {
            playbackStateBuilder
                    .setActions(PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_SEEK_TO)
                    .setState(PlaybackStateCompat.STATE_NONE, 0, 0, SystemClock.elapsedRealtime());
        } else {
            // Speed 0 outside READY keeps clients that extrapolate position from the last update
            // from moving it forward while buffering or idle.
            float speed = playbackState == Player.STATE_READY ? this.speed : 0f;

            int state;
            // A stored error takes precedence over playbackState. exception is assigned in
            // onPlayerError and cleared once the player leaves IDLE.
            if (exception != null) {
                state = PlaybackStateCompat.STATE_ERROR;
            } else {
                state = getMediaSessionPlaybackState(playbackState, isPlay);
            }

            playbackStateBuilder
                    .setActions(PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_SEEK_TO)
                    .setState(
                            state,
                            strPlayBackController.getCurrentMsPosition(),
                            speed,
                            SystemClock.elapsedRealtime());
        }
        mediaSession.setPlaybackState(playbackStateBuilder.build());
    }

    /**
     * NotificationCompatのコンテンツ情報を作成するアダプターの実装．
     */
    public interface NotificationDescriptionAdapter {

        /**
         * 通知がタップされたときに開始する {@link PendingIntent} を作成します。
         *
         * @return PendingIntent．存在しない場合はnull．
         */
        @Nullable
        PendingIntent getContentIntent();

        /**
         * 大きい画像を提供します。
         *
         * @param bitmapCallback 後からBitmapを提供する場合は
         *     {@link BitmapCallback#onGetBitmap(Bitmap)} を呼び出します。
         * @return BitmapNULLの場合がある
         */
        @Nullable
        Bitmap getLargeIcon(BitmapCallback bitmapCallback);

        /**
         * 通知の説明を返します。
         *
         * @return The text，NULLの場合がある
         */
        @Nullable
        String getContentText();

        /**
         * 通知のタイトルを返します。
         *
         * @return 取得したテキスト
         */
        String getContentTitle();

        /**
         * @return サブテキストを返します，nullの場合がある
         */
        @Nullable
        String getSubText();
    }

    /** Listener for notification events. */
    public interface NotificationCallback {

        /**
         * Called when a notification is cancelled.
         *
         * @param notificationId The id of the notification.
         */
        void onNotificationCancelled(int notificationId);

        /**
         * Called when a notification is posted.
         *
         * @param notificationId The id of the notification.
         * @param notification The {@link Notification} corresponding to this notification id.
         * @param ongoing Whether the notification is ongoing.
         */
        void onNotificationPosted(int notificationId, Notification notification, boolean ongoing);

        /**
         * Called when a notification is started.
         *
         * @param notificationId The id of the notification.
         * @param notification The {@link Notification} corresponding to this notification id.
         */
        void onNotificationStarted(int notificationId, Notification notification);
    }

    /**
     * The default dispatcher forwards play, pause and seek to the controller and returns true.
     * Skip and stop do nothing and return false, so with this dispatcher only the notification
     * cancel in the stop and dismiss paths has any effect.
     */
    private static class MyControlDispatcher implements STRControlDispatcher {

        @Override
        public boolean dispatchPause(STRPlayBackController player) {
            player.pause();
            return true;
        }

        @Override
        public boolean dispatchPlay(STRPlayBackController player) {
            player.play();
            return true;
        }

        @Override
        public boolean dispatchSeekTo(STRPlayBackController player, long positionMs) {
            player.seekTo(positionMs);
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

    /**
     * Broadcasts are ignored when no controller is set or the notification is not started.
     * playbackState is read once into a local before the switch.
     */
    private class NotificationReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            STRPlayBackController player = strPlayBackController;
            if (player == null || !isNotificationStarted) {
                return;
            }

            int playerState = playbackState;
            String action = intent.getAction();
            if (action == null) {
                return;
            }

            switch (action) {
                case ACTION_PAUSE: {
                    controlDispatcher.dispatchPause(player);
                    break;
                }
                case ACTION_PLAY: {
                    // When the player has ended, a seek to -1 is dispatched before play.
                    if (playerState == Player.STATE_ENDED) {
                        seekTo(player, -1L);
                    }
                    controlDispatcher.dispatchPlay(player);
                    break;
                }
                case ACTION_REWIND: {
                    rewind(player);
                    break;
                }
                case ACTION_FAST_FORWARD: {
                    fastForward(player);
                    break;
                }
                // Stop and dismiss first cancel the notification, which also unregisters this
                // receiver, and then ask the dispatcher to stop.
                case ACTION_STOP: {
                    cancelNotification();
                    controlDispatcher.dispatchStop();
                    break;
                }
                case ACTION_SKIP_NEXT: {
                    controlDispatcher.dispatchSkipNext();
                    break;
                }
                case ACTION_DISMISS: {
                    cancelNotification();
                    controlDispatcher.dispatchStop();
                    break;
                }
                case ACTION_SKIP_PREVIOUS: {
                    controlDispatcher.dispatchSkipPrevious();
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    /**
     * Commands from media buttons and session controllers arrive here. Pause is honoured only when
     * seeking is allowed, matching the absence of a pause button in that case, while play and seek
     * are always forwarded.
     */
    private class MediaSessionCallback extends MediaSessionCompat.Callback {

        @Override
        public void onPause() {
            if (strPlayBackController != null && seekable) {
                controlDispatcher.dispatchPause(strPlayBackController);
            }
        }

        @Override
        public void onPlay() {
            if (strPlayBackController != null) {
                controlDispatcher.dispatchPlay(strPlayBackController);
            }
        }

        @Override
        public void onSeekTo(long positionMs) {
            if (strPlayBackController == null) {
                return;
            }
            // Unlike seekToOffset, the position is passed on without clamping.
            controlDispatcher.dispatchSeekTo(strPlayBackController, positionMs);
        }
    }

    /**
     * Handed to the adapter in createNotification; each instance carries the identifier current at
     * the time of its request.
     */
    public class BitmapCallback {

        private final int identifier;

        private BitmapCallback(int identifier) {
            this.identifier = identifier;
        }

        /**
         * Dropped when the notification is not started; handleMessage checks again before
         * applying, since the notification may be cancelled while the message is queued.
         */
        public void onGetBitmap(Bitmap bitmap) {
            if (isNotificationStarted) {
                postNotificationWithBitmap(bitmap, identifier);
            }
        }
    }
}
