/*
 * Checks that PlayerService posts a media notification while its controller plays with background
 * playing enabled, and that releasePlayer removes it. The service is created through Robolectric
 * and reached through the binder its onBind returns. setup yields the STRPlayBackController.
 * updateServiceSettings supplies the icon, the title and the background flag before the media is
 * set, prepared and played. The test polls until the controller plays and the first notification
 * carries an action titled with the pause string, then checks the title and that no notification
 * remains after release.
 */
package jp.melrovio.streaksplayer.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.SurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import jp.melrovio.streaksplayer.R;
import jp.melrovio.streaksplayer.player.PlayerParams;
import jp.melrovio.streaksplayer.player.STRPlayBackController;
import jp.melrovio.streaksplayer.util.STRMediaUtil;
import standin.StandInServer;

/** M8: the bound service shows the media notification in background play; releasing removes it. */
@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {

    @Test
    public void playingShowsTheNotificationAndStoppingRemovesIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File data = new File("stubs/standin/data");
        StandInServer server = StandInServer.start(0, data);
        String json = new String(Files.readAllBytes(
                new File(data, "streaks/playback/v1/projects/sample/medias/sample-media").toPath()), StandardCharsets.UTF_8)
                .replace("localhost:18080", "localhost:" + server.port());
        // onBind is called on the created service and the result is cast to the binder, which
        // gives the same service instance a bound client would get.
        PlayerService service = ((PlayerService.PlayerServiceBinder) Robolectric.buildService(PlayerService.class)
                .create().get().onBind(new Intent())).getService();
        STRPlayBackController controller = service.setup(null, null);
        controller.createPlayer(new PlayerParams().surfaceView(new SurfaceView(app)));
        service.updateServiceSettings(new PlayerServiceSettings.Builder().smallIconRes(android.R.drawable.ic_media_play)
                .contentTitle("サンプル動画").enableBackgroundPlaying(true).build());
        controller.setMedia(STRMediaUtil.fromJson(json, null));
        controller.prepare();
        controller.play();
        ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));
        // The pause action is looked up by its title text from resources, because the assertions
        // compare action titles only.
        String pause = app.getString(R.string.notification_title_pause);
        // The loop waits for both conditions, because the assertions below need the notification
        // with its pause action, not just a playing controller.
        for (int i = 0; i < 200 && !(controller.isPlaying() && hasAction(notifications, pause)); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // Only the first posted notification is inspected; get(0) throws if nothing was posted
        // within the wait.
        Notification notification = notifications.getAllNotifications().get(0);
        assertEquals("サンプル動画", String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertTrue(hasAction(notifications, pause));

        service.releasePlayer();
        // idle() runs the tasks that releasePlayer posted to the main looper before the test
        // checks that the notification is gone.
        shadowOf(Looper.getMainLooper()).idle();
        server.stop();
        assertTrue(notifications.getAllNotifications().isEmpty());
    }

    /**
     * Returns false when no notification is posted or the first one has a null actions array.
     * contentEquals compares the String to the action's CharSequence title, which need not be a
     * String.
     */
    private static boolean hasAction(ShadowNotificationManager notifications, String title) {
        return !notifications.getAllNotifications().isEmpty() && notifications.getAllNotifications().get(0).actions != null
                && Arrays.stream(notifications.getAllNotifications().get(0).actions).anyMatch(a -> title.contentEquals(a.title));
    }
}
