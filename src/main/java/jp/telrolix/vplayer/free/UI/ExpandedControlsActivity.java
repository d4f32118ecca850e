/*
 * Expanded playback-control screen for a Cast session. In onCreate it binds the first button slot
 * to a CastButtonController built with the default preferences, creates the session listener, and
 * fetches the shared CastContext and the current session. The listener is added in onResume and
 * removed in onPause, so session events reach it only while the screen is in the foreground. When
 * a session is ending, it stores the remote stream position in whole seconds in
 * CastPlaybackState.positionSec; when the session has ended, it sets CastPlaybackState.castEnded.
 * These are static fields that other code can read afterward.
 */
package jp.telrolix.vplayer.free.UI;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.widget.ImageView;

import androidx.preference.PreferenceManager;

import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.widget.ExpandedControllerActivity;

import jp.telrolix.vplayer.free.Control.CastPlaybackState;
import jp.telrolix.vplayer.free.R;

public class ExpandedControlsActivity extends ExpandedControllerActivity {

    /**
     * Assigned in onCreate; onPause and onResume check it for null before using the session
     * manager.
     */
    private CastContext castContext;
    /**
     * Refreshed from the session manager when a session starts or resumes.
     */
    private CastSession castSession;
    /**
     * Must be the same instance in the add and remove calls, or removal in onPause would not
     * detach the registered listener.
     */
    private SessionManagerListener<CastSession> sessionListener;


    private void createSessionListener() {

        // The callbacks read castContext, which onCreate assigns just after this method. They can
        // only run once onResume has registered the listener, and onResume comes after onCreate.
        sessionListener = new SessionManagerListener<CastSession>() {

            @Override
            public void onSessionEnded(CastSession session, int error) {

                //キャスティング終了時の操作

                CastPlaybackState.castEnded = true;

            }

            @Override
            public void onSessionEnding(CastSession session) {

                //キャスティング終了時の操作（再生位置を秒で保持）

                if(castContext != null && castContext.getSessionManager() != null && castContext.getSessionManager().getCurrentCastSession() != null &&
                        castContext.getSessionManager().getCurrentCastSession().getRemoteMediaClient() != null){

                    // The cast to int applies to the millisecond value before the division, and
                    // the division truncates; for example, 125400 ms gives 125. Each link of the
                    // call chain is null-checked first, so a missing session or media client
                    // leaves the stored position unchanged.
                    CastPlaybackState.positionSec = (int) castContext.getSessionManager().getCurrentCastSession().getRemoteMediaClient().getApproximateStreamPosition() /1000;

                }

            }

            @Override
            public void onSessionResumeFailed(CastSession session, int error) {

                //キャスティング復帰失敗時の操作

            }

            @Override
            public void onSessionResumed(CastSession session, boolean wasSuspended) {

                //キャスティング復帰時の操作

                castSession = castContext.getSessionManager().getCurrentCastSession();

            }

            @Override
            public void onSessionResuming(CastSession session, String sessionId) {

                //キャスティング復帰時の操作

            }

            @Override
            public void onSessionStartFailed(CastSession session, int error) {

                //キャスティング開始失敗時の操作

            }

            @Override
            public void onSessionStarted(CastSession session, String sessionId) {

                // キャスティング開始時の操作

                castSession = castContext.getSessionManager().getCurrentCastSession();

            }

            @Override
            public void onSessionStarting(CastSession session) {

                // キャスティング開始時の操作

            }

            @Override
            public void onSessionSuspended(CastSession session, int reason) {

                // キャスティング中断時の操作

            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        SharedPreferences perf = PreferenceManager.getDefaultSharedPreferences(this);

        // Index 0 is the first of the customizable button slots in the expanded controller.
        ImageView button = getButtonImageViewAt(0);

        CastButtonController castButtonController = new CastButtonController(this, button, perf);

        // Binding hands the button to the UIMediaController, which then sends it playback and
        // session updates.
        getUIMediaController().bindViewToUIController(button, castButtonController);

        createSessionListener();

        castContext = CastContext.getSharedInstance(this);
        // Picks up a session that is already running when the screen opens, since no
        // onSessionStarted event fires for it.
        castSession = castContext.getSessionManager().getCurrentCastSession();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.expanded_controller, menu);

        // Connects the media_route_menu_item in the inflated menu to Cast device selection.
        CastButtonFactory.setUpMediaRouteButton(this, menu,
                R.id.media_route_menu_item);

        // Returning true makes the menu display.
        return true;

    }

    @Override
    protected void onPause() {

        super.onPause();

        if(castContext != null){

            // Pairs with the add in onResume, so no listener stays registered while the screen is
            // paused.
            castContext.getSessionManager().removeSessionManagerListener(sessionListener, CastSession.class);

        }

    }

    @Override
    protected void onResume() {

        super.onResume();

        if(castContext != null){

            // Registers for CastSession events only; other session types don't reach this
            // listener.
            castContext.getSessionManager().addSessionManagerListener(sessionListener, CastSession.class);

        }


    }

}
