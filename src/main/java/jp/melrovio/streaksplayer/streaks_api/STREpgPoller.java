/*
 * Polls the programme guide at a fixed interval and keeps the latest result. When the settings ask
 * for it, a second Runnable on the same handler compares the programme airing now against the last
 * one every second. A new id means a programme change; the same id with unequal content means an
 * update. The guide, the current event and the player field are shared between the fetch callback
 * and this checker, all on the main thread.
 */
package jp.melrovio.streaksplayer.streaks_api;

import android.text.TextUtils;

import jp.melrovio.streaksplayer.model.STREPG;
import jp.melrovio.streaksplayer.model.STREPGEvent;
import jp.melrovio.streaksplayer.player.PlayerWrapper;
import jp.melrovio.streaksplayer.streaks_api.callbacks.StreaksApiCallback;
import jp.melrovio.streaksplayer.streaks_api.request.ApiRequest;
import jp.melrovio.streaksplayer.streaks_api.request.EpgRequest;
import jp.melrovio.streaksplayer.streaks_api.settings.EPGSettings;

/**
 * 番組表を繰り返し取得し、EPGCallbackへ渡す。needWatchEventChangeなら放送中の番組を1秒ごとに調べ、
 * 番組が替わればonProgramChanged、同じ番組の内容が変わればonProgramUpdatedを呼ぶ。
 */
public class STREpgPoller extends BaseModelRequester {
    private static final long EVENT_CHECK_INTERVAL_MS = 1000L;
    /**
     * Latest guide, set on each successful fetch and read by checkCurrentEvent.
     */
    private STREPG epg;
    /**
     * Last event reported; it survives stop, so after a restart the same programme is not reported
     * as changed.
     */
    private STREPGEvent currentEvent;

    private final ApiRequest.Callback modelCallback = new ApiRequest.Callback() {
        @Override
        public void onSuccess(Object data) {
            // Stored before dispatch so the next one-second check sees the new guide.
            epg = (STREPG) data;
            for (Object callback : callbacks) {
                ((StreaksApiCallback.EPGCallback) callback).onModelUpdated(epg);
            }
        }

        @Override
        public void onFail(Exception e) {
            for (Object callback : callbacks) {
                ((StreaksApiCallback) callback).onGetModelFailed(e);
            }
        }
    };

    /**
     * Reposts itself every second until stop removes it.
     */
    private final Runnable eventChecker = new Runnable() {
        @Override
        public void run() {
            checkCurrentEvent();
            handler.postDelayed(this, EVENT_CHECK_INTERVAL_MS);
        }
    };

    /**
     * intervalMsごとに番組表を取得する。
     */
    public void getRepeatedly(EPGSettings settings, long intervalMs) {
        // getModel calls stop, which here also removes eventChecker, so calling getRepeatedly
        // again does not double the one-second check.
        getModel(settings, intervalMs);
        if (settings.isNeedWatchEventChange()) {
            handler.post(eventChecker);
        }
    }

    @Override
    public void stop() {
        // Base stop cancels polling; this override adds removal of the event checker.
        super.stop();
        handler.removeCallbacks(eventChecker);
    }

    private void checkCurrentEvent() {
        // Nothing to compare until the first guide arrives.
        if (epg == null) {
            return;
        }
        STREPGEvent event = epg.getEventAt(getCurrentTimeMs());
        // No event at this time, or an equal one, means nothing to report.
        if (event == null || event.equals(currentEvent)) {
            return;
        }
        // Changed when there was no previous event or the ids differ. For example, ids "A" then
        // "B" give onProgramChanged, while "A" with a new title gives onProgramUpdated.
        boolean changed = currentEvent == null || !TextUtils.equals(currentEvent.getId(), event.getId());
        // Updated before dispatch, so a callback that reads state sees the new event.
        currentEvent = event;
        for (Object callback : callbacks) {
            if (changed) {
                ((StreaksApiCallback.EPGCallback) callback).onProgramChanged(event);
            } else {
                ((StreaksApiCallback.EPGCallback) callback).onProgramUpdated(event);
            }
        }
    }

    /**
     * 再生中のプレイヤーがあれば再生位置の時刻、なければ今の時刻。
     */
    private long getCurrentTimeMs() {
        // Without a player, or with a UTC position of 0 or below, the wall clock is used instead.
        long utcMs = videoPlayer == null ? 0L : videoPlayer.getCurrentPositionAsUTC();
        return utcMs > 0L ? utcMs : System.currentTimeMillis();
    }

    @Override
    ApiRequest.Callback getModelCallback() {
        return modelCallback;
    }

    @Override
    EpgRequest createRequestHandler() {
        return new EpgRequest(handler.getLooper());
    }

    /**
     * Null until setVideoPlayer; getCurrentTimeMs handles that case.
     */
    private PlayerWrapper videoPlayer;

    /**
     * 放送中の番組を、このプレイヤーの再生位置の時刻で調べる。
     */
    public void setVideoPlayer(PlayerWrapper videoPlayer) {
        this.videoPlayer = videoPlayer;
    }
}
