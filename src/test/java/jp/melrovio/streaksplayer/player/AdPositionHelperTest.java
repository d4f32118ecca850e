/*
 * Loads a VMAP from a local StandInServer through ImaAdLoader and feeds the resulting AdLoadState
 * to AdPositionHelper. mergeAds joins a CSAI ad into the VMAP breaks keyed by millisecond
 * position, selectAds picks the seek bar cue points and selectPriRolls the pre-rolls. The load
 * helper turns the loader's listener into a blocking call. A second test expects an error for a
 * missing tag path.
 */
package jp.melrovio.streaksplayer.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.SortedMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import jp.melrovio.streaksplayer.imaad.AdLoadError;
import jp.melrovio.streaksplayer.imaad.ImaAdLoader;
import jp.melrovio.streaksplayer.imaad.ImaAdsRequest;
import jp.melrovio.streaksplayer.model.CSAIAdWrapper;
import jp.melrovio.streaksplayer.model.STRCSAIAd;
import standin.StandInServer;

/** M3: the ad breaks and cue points the SDK computes from a VMAP served by the local stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AdPositionHelperTest {
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start(0, new File("stubs/standin/data"));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Blocks on a latch until either listener method fires, for at most 10 s, and returns the
     * AdLoadState or the AdLoadError. The await result is ignored, so on timeout null comes back.
     */
    private Object load(String path) throws InterruptedException {
        AtomicReference<Object> result = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        ImaAdLoader loader = new ImaAdLoader();
        loader.addListener(new ImaAdLoader.AdLoaderListener() {
            @Override public void onSucceed(ImaAdLoader.AdLoadState state) { result.set(state); done.countDown(); }
            @Override public void onFailure(AdLoadError error) { result.set(error); done.countDown(); }
        });
        ImaAdsRequest request = new ImaAdsRequest("test-agent");
        request.setAdTagUrl("http://localhost:" + server.port() + path);
        loader.requestAds(request, null);
        done.await(10, TimeUnit.SECONDS);
        return result.get();
    }

    @Test
    public void vmapGivesBreaksAndCuePoints() throws Exception {
        ImaAdLoader.AdLoadState state = (ImaAdLoader.AdLoadState) load("/ads/vmap.xml");
        // The offsets come back as -1, 0 and 30, and they become the -1, 0 and 30000 ms keys
        // below.
        assertEquals(Arrays.asList(-1f, 0f, 30f), state.getOffsets());

        // A CSAI ad at half of a 120 s content joins the VMAP breaks.
        STRCSAIAd half = new STRCSAIAd.Builder().type("vast").src("http://localhost:18080/ads/half.xml").timeOffset("50%").build();
        SortedMap<Long, List<CSAIAdWrapper>> merged = AdPositionHelper.mergeAds(state, Collections.singletonList(half), 120000L);
        // 50% of 120000 ms gives 60000, which lands after the 30000 mid-roll. The map sorts the -1
        // key last even though it is the smallest number.
        assertEquals(Arrays.asList(0L, 30000L, 60000L, -1L), new ArrayList<>(merged.keySet()));
        assertEquals("http://localhost:18080/ads/mid.xml", merged.get(30000L).get(0).ad.getSrc());
        assertEquals("midroll-1", merged.get(30000L).get(0).adBreak.breakId);

        // The seek bar's cue points: mid-rolls (time or percent) and the post-roll.
        SortedMap<Long, List<CSAIAdWrapper>> cues = AdPositionHelper.selectAds(merged, new int[]{2, 3, -1});
        // The array {2, 3, -1} keeps the 30000, 60000 and -1 keys and drops the 0 key.
        assertEquals(Arrays.asList(30000L, 60000L, -1L), new ArrayList<>(cues.keySet()));

        List<CSAIAdWrapper> preRolls = AdPositionHelper.selectPriRolls(state, null);
        assertEquals(1, preRolls.size());
        assertEquals("http://localhost:18080/ads/pre.xml", preRolls.get(0).ad.getSrc());
        assertEquals("/ads/vmap.xml", server.requests().get(0).path);
    }

    @Test
    public void missingAdTagReportsALoadError() throws Exception {
        AdLoadError error = (AdLoadError) load("/ads/no-such-vmap.xml");
        // The failure comes back through onFailure, with a non-null cause inside the AdLoadError.
        assertNotNull(error.getError());
    }
}
