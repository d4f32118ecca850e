/*
 * Loads a thumbnail VTT through STRThumbnailLoader from StandInServer and checks the sprite layout
 * of its cues. The listener stores the parsed STRThumbnail, and the test polls the main looper
 * until it arrives. It then checks the event times and the second cue, whose times are in
 * microseconds like getEventTime.
 */
package jp.melrovio.streaksplayer.thumbnail;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import jp.melrovio.streaksplayer.model.STRThumbnailCue;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import standin.StandInServer;

/** M7: thumbnail VTT sprites for seek preview. */
@RunWith(RobolectricTestRunner.class)
public class STRThumbnailLoaderTest {

    @Test
    public void givesTheSpriteGridOfTheCueAtATime() throws Exception {
        StandInServer server = StandInServer.start(0, new File("stubs/standin/data"));
        AtomicReference<STRThumbnail> result = new AtomicReference<>();
        STRThumbnailLoader loader = new STRThumbnailLoader();
        loader.addListener(new STRThumbnailLoader.STRThumbnailListener() {
            @Override public void onParseFinished(STRThumbnail thumbnail) { result.set(thumbnail); }
            @Override public void onParseFailed(Exception e, String url) {}
        });
        String url = "http://localhost:" + server.port() + "/streaks/media/sample/thumbs.vtt";
        loader.execute(url);
        for (int i = 0; i < 200 && result.get() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        server.stop();

        STRThumbnail thumbnail = result.get();
        assertEquals(2, thumbnail.getEventTimeCount());
        // The second cue starts at 20 s; together with its 40 s end time checked below, it spans
        // 20 s to 40 s.
        assertEquals(20_000_000L, thumbnail.getEventTime(1));
        // 27 s falls in the second cue: the sprite's 2 x 2 grid of 32 x 18 frames, one each 5 s.
        STRThumbnailCue cue = thumbnail.getAllCues().get(1);
        assertEquals(40_000_000L, cue.endTime);
        assertEquals("sprite.png", cue.fileName);
        // baseUrl holds the full VTT URL, kept next to the bare sprite file name.
        assertEquals(url, cue.baseUrl);
        assertEquals(2, cue.columns);
        assertEquals(2, cue.rows);
        assertEquals(32, cue.width);
        assertEquals(18, cue.height);
        // A delta of 0 requires the interval to be exactly 5.
        assertEquals(5f, cue.interval, 0f);
    }
}
