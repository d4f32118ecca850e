/*
 * Callback contracts for the API requesters. Every listener must handle onGetModelFailed, and each
 * nested interface adds the success method for one kind of result: media, lists, track thumbnails,
 * EPG updates or live info. The deprecated onGetModel has an empty default, so implementers need
 * not override it.
 */
package jp.melrovio.streaksplayer.streaks_api.callbacks;

import java.util.List;

import jp.melrovio.streaksplayer.model.STREPG;
import jp.melrovio.streaksplayer.model.STREPGEvent;
import jp.melrovio.streaksplayer.model.STRLiveInfo;
import jp.melrovio.streaksplayer.model.STRMedia;
import jp.melrovio.streaksplayer.thumbnail.STRThumbnail;

public interface StreaksApiCallback {
    @Deprecated
    default void onGetModel(String model) {
    }
    void onGetModelFailed(Exception e);

    interface PlaybackApiCallback extends StreaksApiCallback {
        void onGetMedia(STRMedia media);
    }

    interface ListCallback extends StreaksApiCallback {
        void onGetModels(List models);
    }

    interface TracksCallback extends StreaksApiCallback {
        void onThumbnailUpdated(STRThumbnail thumbnail);
    }

    interface EPGCallback extends StreaksApiCallback {

        void onModelUpdated(STREPG strepg);

        <T extends STREPGEvent> void onProgramUpdated(T newEvent);

        <T extends STREPGEvent> void onProgramChanged(T currentProgram);
    }

    interface LiveInfoCallback extends StreaksApiCallback {
        void onGetInfo(STRLiveInfo info);
    }
}
