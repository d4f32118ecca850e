package jp.melrovio.streaksplayer.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.SurfaceView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.melrovio.streaksplayer.enums.LifecycleEvent;
import jp.melrovio.streaksplayer.util.STRMediaUtil;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standin.StandInServer;

/** M2: the controller plays the media's current source through the session; a missing stream ends in SOURCE_ERROR. */
@RunWith(RobolectricTestRunner.class)
public class STRPlayBackControllerTest {

    @Test
    public void loadsTheCurrentSourceAndReportsTheErrorAfterItsRetries() throws Exception {
        File data = new File("stubs/standin/data");
        StandInServer server = StandInServer.start(0, data);
        String json = new String(Files.readAllBytes(
                new File(data, "streaks/playback/v1/projects/sample/medias/sample-media").toPath()), StandardCharsets.UTF_8)
                .replace("localhost:18080/streaks/media/sample/index.m3u8", "localhost:" + server.port() + "/streaks/none.m3u8");
        List<LifecycleEvent> events = new CopyOnWriteArrayList<>();
        STRPlayBackController controller = new STRPlayBackController.Builder(RuntimeEnvironment.getApplication()).build();
        controller.createPlayer(new PlayerParams()
                .surfaceView(new SurfaceView(RuntimeEnvironment.getApplication()))
                .retrySetting(1, 500L));
        controller.addPlayerListener(new STRPlayerListener() {
            @Override public void onReceiveLifecycleEvent(LifecycleEvent event) { events.add(event); }
        });
        controller.setMedia(STRMediaUtil.fromJson(json, null));
        controller.prepare();
        for (int i = 0; i < 300 && !events.contains(LifecycleEvent.SOURCE_ERROR); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        controller.release();
        server.stop();

        assertTrue(events.contains(LifecycleEvent.BUFFERING));
        assertTrue(events.contains(LifecycleEvent.SOURCE_ERROR));
        assertEquals(LifecycleEvent.TERMINATE, events.get(events.size() - 1));
        assertTrue(server.requests().stream().anyMatch(r -> r.path.equals("/streaks/none.m3u8")));
    }
}
