/*
 * Fetches media metadata through PlaybackApiCaller from StandInServer and checks the parsed
 * STRMedia. fetch takes the caller from StreaksApiHelper and registers a callback that stores
 * either the media or the failure in the shared result reference. It calls getOnce with settings
 * naming the server's base URL, the project, the media id and a key, then polls the main looper
 * until result is set. One test checks fields and the request path for a known id; the other
 * checks that an unknown id reaches onGetModelFailed.
 */
package jp.melrovio.streaksplayer.streaks_api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import jp.melrovio.streaksplayer.model.STRMedia;
import jp.melrovio.streaksplayer.streaks_api.callbacks.StreaksApiCallback;
import jp.melrovio.streaksplayer.streaks_api.settings.PlaybackApiSettings;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import standin.StandInServer;

/** M1: media metadata from the Playback API (the local stand-in). */
@RunWith(RobolectricTestRunner.class)
public class PlaybackApiCallerTest {
    private StandInServer server;
    /**
     * JUnit 4 creates a new test instance per test method, so each test starts with an empty
     * reference.
     */
    private final AtomicReference<Object> result = new AtomicReference<>();

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start(0, new File("stubs/standin/data"));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Object fetch(String mediaId) throws InterruptedException {
        PlaybackApiCaller caller = StreaksApiHelper.getPlaybackApiCaller();
        caller.addCallback(new StreaksApiCallback.PlaybackApiCallback() {
            @Override public void onGetMedia(STRMedia media) { result.set(media); }
            @Override public void onGetModel(String model) {}
            @Override public void onGetModelFailed(Exception e) { result.set(e); }
        });
        caller.getOnce(new PlaybackApiSettings.Builder(RuntimeEnvironment.getApplication())
                .baseUrl("http://localhost:" + server.port() + "/streaks/playback/v1")
                .projectId("sample").mediaId(mediaId).apiKey("key").build());
        // Returns the media, the exception, or null if nothing arrived within 300 rounds.
        for (int i = 0; i < 300 && result.get() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        return result.get();
    }

    @Test
    public void getOnceGivesTheMediaTheDocumentDescribes() throws Exception {
        STRMedia media = (STRMedia) fetch("sample-media");
        assertEquals("sample-media", media.getId());
        assertEquals("sample-ref", media.getRefId());
        assertEquals("g1", media.getAdFields().get("guid"));
        // The document is served unchanged, so its stream URL still names port 18080; only the
        // request base URL uses the actual port.
        assertEquals("http://localhost:18080/streaks/media/sample/index.m3u8", media.getCurrentSource().getVideoUrl());
        assertNull(media.getCurrentSource().getDrmType());
        assertEquals("thumbnails", media.getTracks().getTracks().get(0).getKind());
        // The request path is the base path followed by projects/{projectId}/medias/{mediaId}.
        assertEquals("/streaks/playback/v1/projects/sample/medias/sample-media", server.requests().get(0).path);
    }

    @Test
    public void unknownMediaReachesTheErrorCallback() throws Exception {
        // A null result fails assertNotNull, and a media result fails the cast with
        // ClassCastException.
        assertNotNull((Exception) fetch("no-such-media"));
    }
}
