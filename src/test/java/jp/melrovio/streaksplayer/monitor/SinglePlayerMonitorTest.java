package jp.melrovio.streaksplayer.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.metadata.MetadataRenderer;
import com.google.android.exoplayer2.source.SilenceMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import jp.melrovio.streaksplayer.enums.DeliveryMethod;
import jp.melrovio.streaksplayer.model.STRMetrics;
import jp.melrovio.streaksplayer.model.STRSource;
import jp.melrovio.streaksplayer.player.SinglePlayer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standin.StandInServer;

/** M5: playing, pausing and ending a media sends the monitor's beacons to the metrics host the media names. */
@RunWith(RobolectricTestRunner.class)
public class SinglePlayerMonitorTest {

    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    @Test
    public void playPauseAndEndSendTheBeaconsWithTheirParameters() throws Exception {
        StandInServer server = StandInServer.start(0, new File("stubs/standin/data"));
        Context context = RuntimeEnvironment.getApplication();
        DefaultTrackSelector trackSelector = new DefaultTrackSelector(context);
        // Only a metadata renderer, which takes no track: the 2 s of silence plays on the player's own clock.
        ExoPlayer player = new ExoPlayer.Builder(context, (handler, video, audio, text, metadata) ->
                new Renderer[] {new MetadataRenderer(metadata, handler.getLooper())})
                .setTrackSelector(trackSelector).build();
        SinglePlayerMonitor monitor = new SinglePlayerMonitor(context, new DefaultInfoAdapter(context), "test");
        monitor.bindPlayer(new SinglePlayer(player, trackSelector, null, null));
        // What MonitorManager does when the session sets the media's source.
        monitor.changeSource(new STRSource.Builder("http://localhost/silence", DeliveryMethod.HLS)
                .mediaId("sample-media")
                .metrics(new STRMetrics("http://localhost:" + server.port() + "/beacon/metrics", null, 0, 0, 0))
                .build(), false);
        monitor.triggerStart();
        player.setMediaSource(new SilenceMediaSource(2_000_000));
        player.prepare();
        player.play();
        idleUntil(() -> player.isPlaying());
        player.pause();
        idleUntil(() -> beacons(server).contains("/beacon/metrics/pause"));
        player.play();
        idleUntil(() -> player.getPlaybackState() == Player.STATE_ENDED);
        monitor.release();
        idleUntil(() -> beacons(server).contains("/beacon/metrics/stop"));
        player.release();
        server.stop();

        List<String> beacons = beacons(server);
        for (String event : new String[] {"init", "start", "join", "view", "pause", "resume", "stop"}) {
            assertTrue(event, beacons.contains("/beacon/metrics/" + event));
        }
        String pause = query(server, "pause");
        assertTrue(pause, pause.contains("mediaId=sample-media"));
        assertTrue(pause, pause.contains("duration=2"));
        assertTrue(pause, pause.contains("live=false"));
        String stop = query(server, "stop");
        assertTrue(stop, stop.contains("ended="));
        assertFalse(stop, stop.contains("abort="));
        assertEquals(session(pause), session(stop));
    }

    private static List<String> beacons(StandInServer server) {
        return server.requests().stream().map(r -> r.path).filter(p -> p.startsWith("/beacon/")).collect(Collectors.toList());
    }

    private static String query(StandInServer server, String event) {
        return server.requests().stream().filter(r -> r.path.equals("/beacon/metrics/" + event)).findFirst().get().query;
    }

    private static String session(String query) {
        for (String pair : query.split("&")) if (pair.startsWith("session=")) return pair;
        return null;
    }
}
