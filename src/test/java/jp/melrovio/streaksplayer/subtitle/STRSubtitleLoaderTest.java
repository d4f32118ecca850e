/*
 * Downloads a WebVTT file from StandInServer with STRSubtitleLoader and queries the parsed cues by
 * time. execute takes an array of URLs, the listener stores the parsed subtitle, and the test
 * polls the main looper until it is set. getCues takes microseconds: 2_000_000 is 2 s, 6_500_000
 * is 6.5 s, and 4.5 s falls between the two cues, so it returns an empty list.
 */
package jp.melrovio.streaksplayer.subtitle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import standin.StandInServer;

/** M6: WebVTT subtitles downloaded and merged. */
@RunWith(RobolectricTestRunner.class)
public class STRSubtitleLoaderTest {

    @Test
    public void givesTheCueTextAtATime() throws Exception {
        StandInServer server = StandInServer.start(0, new File("stubs/standin/data"));
        AtomicReference<STRWebvttSubtitle> result = new AtomicReference<>();
        STRSubtitleLoader loader = new STRSubtitleLoader();
        loader.addListener(new STRSubtitleLoader.STRSubtitleListener() {
            @Override public void onParseFinished(STRWebvttSubtitle subtitle) { result.set(subtitle); }
            // Failures are ignored, so a failed download leaves result null and the test fails on
            // the first getCues call.
            @Override public void onParseFailed(Exception e, String url) {}
        });
        loader.execute(new String[] {"http://localhost:" + server.port() + "/streaks/media/sample/ja.vtt"});
        for (int i = 0; i < 200 && result.get() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // The server is stopped before the assertions, since parsing has finished by the time
        // result is set.
        server.stop();

        STRWebvttSubtitle subtitle = result.get();
        assertEquals("こんにちは", subtitle.getCues(2_000_000L).get(0).text.toString());
        assertEquals("さようなら", subtitle.getCues(6_500_000L).get(0).text.toString());
        assertTrue(subtitle.getCues(4_500_000L).isEmpty());
    }
}
