/*
 * Fetches a media from a local StandInServer through the Playback API caller, stores it in
 * STRMediaData under an asset id and reads it back. The class-level Config puts
 * ShadowSQLCipherConnection in place of SQLCipher's native connection. It also instruments both
 * packages so the shadow takes effect in them, which means the database runs on plain SQLite. The
 * fetch is asynchronous, so the test polls the main looper before it uses the result.
 */
package jp.melrovio.streaksplayer.download.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import jp.melrovio.streaksplayer.model.STRMedia;
import jp.melrovio.streaksplayer.streaks_api.PlaybackApiCaller;
import jp.melrovio.streaksplayer.streaks_api.StreaksApiHelper;
import jp.melrovio.streaksplayer.streaks_api.callbacks.StreaksApiCallback;
import jp.melrovio.streaksplayer.streaks_api.settings.PlaybackApiSettings;
import standin.StandInServer;

/** M11: the download database keeps a media fetched from the Playback API (the local stand-in) by its asset id. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSQLCipherConnection.class,
        instrumentedPackages = {"net.zetetic.database", "jp.melrovio.streaksplayer.download.db"})
public class STRMediaDataTest {
    @Test
    public void storesAndReadsBackAFetchedMedia() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        StandInServer server = StandInServer.start(0, new File("stubs/standin/data"));
        AtomicReference<STRMedia> fetched = new AtomicReference<>();
        PlaybackApiCaller caller = StreaksApiHelper.getPlaybackApiCaller();
        caller.addCallback(new StreaksApiCallback.PlaybackApiCallback() {
            @Override public void onGetMedia(STRMedia media) { fetched.set(media); }
            @Override public void onGetModel(String model) {}
            @Override public void onGetModelFailed(Exception e) {}
        });
        caller.getOnce(new PlaybackApiSettings.Builder(context)
                .baseUrl("http://localhost:" + server.port() + "/streaks/playback/v1")
                .projectId("sample").mediaId("sample-media").apiKey("key").build());
        // Each round sleeps up to 20 ms and idles 100 ms of looper time, for at most 300 rounds.
        // The loop ends early once onGetMedia has stored the media.
        for (int i = 0; i < 300 && fetched.get() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        server.stop();

        // Stores the fetched media under asset1 with an estimated size of 2048. If the poll ran
        // out, the media passed here is null.
        STRMediaData.update(context, "asset1", null, fetched.get(), null, 2048L, -1, "");

        STRMedia read = STRMediaData.getInstance().getMedia(context, "asset1");
        assertEquals("sample-media", read.getId());
        assertEquals("サンプル動画", read.getName());
        // The source URL is compared against the fetched object rather than a literal, so any URL
        // the server returns passes as long as it survives storage.
        assertEquals(fetched.get().getCurrentSource().getVideoUrl(), read.getCurrentSource().getVideoUrl());
        assertEquals(2048L, STRMediaData.getInstance().getEstimateDownloadSize(context, "asset1"));
        // An asset id that was never stored gives null rather than an exception.
        assertNull(STRMediaData.getInstance().getMedia(context, "asset2"));
        STRMediaData.closeSqLiteDatabase();
    }
}
