/*
 * Requests a pre-roll from CSAIAdsLoaderImpl with a tag URL that the local StandInServer does not
 * serve, then waits for the AdLoaderCallback's onAdFail. The callback answers the loader's queries
 * with fixed values, content progress 0 of 60000 and volume 100, and ignores the other events. The
 * loader is released at the end.
 */
package jp.melrovio.streaksplayer.player;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import jp.melrovio.streaksplayer.imaad.AdsLoader2;
import jp.melrovio.streaksplayer.model.STRAd;
import jp.melrovio.streaksplayer.model.STRAdPodInfo;
import standin.StandInServer;

/** M3: an ad tag that can't be had ends in the loader's failure callback, which hands playback back to the content. */
@RunWith(RobolectricTestRunner.class)
public class CSAIAdsLoaderImplTest {
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start(0, new File("stubs/standin/data"));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void failingAdTagReachesOnAdFail() throws Exception {
        // An AtomicReference, so the polling loop sees the value written in onAdFail whatever
        // thread runs it.
        AtomicReference<Exception> failure = new AtomicReference<>();
        AdsLoader2.AdLoaderCallback callback = new AdsLoader2.AdLoaderCallback() {
            @Override public void onSetupFinished() {}
            @Override public void onAdLoaded(String adUrl) {}
            @Override public void onAdFail(Exception ex) { failure.set(ex); }
            @Override public void onAdEvent(STRAd ad) {}
            @Override public AdsLoader2.ContentProgress getContentProgress() { return new AdsLoader2.ContentProgress(0, 60000); }
            @Override public int getVolume() { return 100; }
        };
        PlayerDataSourceProvider provider = new PlayerDataSourceProvider("test-agent", RuntimeEnvironment.getApplication(), null);
        CSAIAdsLoaderImpl loader = new CSAIAdsLoaderImpl(RuntimeEnvironment.getApplication(), null, provider, new AdParams(), null, callback);
        STRAdPodInfo preRoll = new STRAdPodInfo(1, 1, 0);
        loader.requestAd(preRoll, "http://localhost:" + server.port() + "/ads/no-such-vast.xml");
        // IMA gives no answer here, so the loader's own 10 s watchdog (wall clock) reports the failure.
        for (int i = 0; i < 300 && failure.get() == null; i++) {
            // Each round sleeps 50 ms of real time, for up to 300 rounds or 15 s, which outlasts
            // the 10 s wall-clock watchdog. Idling 100 ms of looper time per round lets work
            // posted to the main thread run.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // Only the arrival of some exception is checked, not its type.
        assertNotNull(failure.get());
        loader.release();
    }
}
