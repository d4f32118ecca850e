/*
 * Exercises the server-side ad path in two stages against StandInServer on its default port.
 * First, SsaiAdLoader.prepare sends a session request for a media whose source is marked for SSAI
 * tracking, and its listener reports an ad info URL and an id. The test checks that URL, the POST
 * body, and that the source no longer needs a session request. Then SsaiAdInfoRequest fetches that
 * URL and the ads of every ad group are flattened into one list for SSAIAdPositionChecker. The
 * checker's range queries, ad position and fired events are then checked at fixed millisecond
 * positions.
 */
package jp.melrovio.streaksplayer.ssai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import jp.melrovio.streaksplayer.enums.DeliveryMethod;
import jp.melrovio.streaksplayer.model.STRAd;
import jp.melrovio.streaksplayer.model.STRMedia;
import jp.melrovio.streaksplayer.model.STRSource;
import jp.melrovio.streaksplayer.player.SSAIAdPositionChecker;
import jp.melrovio.streaksplayer.ssai.api.ad.AdDiscontinuityEvent;
import jp.melrovio.streaksplayer.ssai.api.ad.SsaiAdGroup;
import jp.melrovio.streaksplayer.ssai.api.ad.SsaiAdInfo;
import jp.melrovio.streaksplayer.ssai.api.ad.SsaiTrackingEvent;
import jp.melrovio.streaksplayer.streaks_api.request.ApiRequest;
import jp.melrovio.streaksplayer.streaks_api.request.SsaiAdInfoRequest;
import jp.melrovio.streaksplayer.streaks_api.settings.StreaksApiSettings;
import standin.StandInServer;

/** M4: an SSAI session and its ad info from the local stand-in place the ad breaks on the timeline. */
@RunWith(RobolectricTestRunner.class)
public class SsaiAdLoaderTest {
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        // The session answer names its ad info URL on the default port.
        server = StandInServer.start(StandInServer.DEFAULT_PORT, new File("stubs/standin/data"));
    }

    /**
     * Runs after every test, including failing ones, so the default port is free for the next
     * setUp.
     */
    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Polls until the reference is set, for at most 300 rounds of 20 ms sleep plus 100 ms of
     * looper time. On a timeout it returns quietly, so the caller's following get() sees null and
     * fails there.
     */
    private static void waitFor(AtomicReference<?> ref) throws InterruptedException {
        for (int i = 0; i < 300 && ref.get() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    @Test
    public void sessionAndAdInfoGiveAdGroupsAtTheirPositions() throws Exception {
        // The URL's host matches the default port the server uses. The token query value t1 is
        // what the session request body must carry.
        STRSource source = new STRSource.Builder("http://localhost:18080/streaks/media/sample/index.m3u8?token=t1", DeliveryMethod.HLS)
                .id("src1").ssaiTrackingType("ssai").build();
        ArrayList<STRSource> sources = new ArrayList<>(Arrays.asList(source));
        STRMedia media = new STRMedia.Builder().id("sample-media").projectId("sample")
                .adFields(new HashMap<>()).sources(sources).build();

        AtomicReference<String> adInfoUrl = new AtomicReference<>();
        SsaiAdLoader loader = new SsaiAdLoader();
        // URL and id are joined with '#' into one reference, so a single waitFor covers both; the
        // split below recovers the URL alone.
        loader.setListener((m, url, id) -> adInfoUrl.set(url + "#" + id));
        loader.prepare(media, "test-agent", "http://localhost:18080/streaks/ssai/v1", "client");
        waitFor(adInfoUrl);
        assertEquals("http://localhost:18080/streaks/ssai/v1/projects/sample/medias/sample-media/ssai/ad_info?session=s1#60", adInfoUrl.get());
        // The session request is the first request the server logged.
        StandInServer.Request session = server.requests().get(0);
        assertEquals("POST", session.method);
        // The body is checked by substring for the source id and for the token taken from the
        // source URL's query.
        assertTrue(session.body.contains("\"id\":\"src1\"") && session.body.contains("\"token\":\"t1\""));
        // The source now carries the session, so a new prepare needs no session request.
        assertFalse(SsaiAdLoader.needsSessionRequest(source));

        AtomicReference<Object> info = new AtomicReference<>();
        // The callback stores either the parsed model or the exception, so waitFor ends on either
        // outcome. The cast to SsaiAdInfo below then throws if an exception arrived.
        new SsaiAdInfoRequest(Looper.getMainLooper()).getModel(
                new StreaksApiSettings(adInfoUrl.get().split("#")[0], null, null), new ApiRequest.Callback<SsaiAdInfo>() {
                    @Override public void onSuccess(SsaiAdInfo data) { info.set(data); }
                    @Override public void onFail(Exception e) { info.set(e); }
                });
        waitFor(info);
        List<Object> ads = new ArrayList<>();
        // Ads from all groups are merged into one list, in group order, because updateAds takes a
        // flat list.
        for (SsaiAdGroup group : ((SsaiAdInfo) info.get()).adGroups) ads.addAll(group.ads);

        SSAIAdPositionChecker checker = new SSAIAdPositionChecker();
        List<String> events = new ArrayList<>();
        checker.setListener(new SSAIAdPositionChecker.AdEventListener() {
            @Override public void onVideoChanged(boolean isAdVisible) { events.add("ad:" + isAdVisible); }
            @Override public void onFireTrackingEvent(SsaiTrackingEvent event) { events.add(event.urls.get(0)); }
            @Override public void onFireDiscontinuity(AdDiscontinuityEvent d) { events.add("discontinuity:" + d.positionMs); }
            @Override public void onFireAdEvent(STRAd.STRAdEventType type, STRAd ad) { events.add(type + ":" + ad.getAdId()); }
        });
        // The first range starts inclusive at 30000 and ends exclusive at 50000. 90000 falls in a
        // later range, and 105000 is the latest event position over all ads.
        checker.updateAds(ads);
        assertFalse(checker.isInAdRange(29999));
        assertTrue(checker.isInAdRange(30000));
        assertTrue(checker.isInAdRange(49999));
        assertFalse(checker.isInAdRange(50000));
        assertTrue(checker.isInAdRange(90000));
        assertEquals(105000, checker.getLatestEventMs());

        // 35000 lies 5000 ms into the ad that starts at 30000, whose duration is 10000 ms.
        checker.onProgress(35000);
        assertTrue(checker.isPlayingAd());
        assertEquals(5000, checker.getAdCurrentPosition());
        assertEquals(10000, checker.getAdDuration());
        // 51000 is past the exclusive end at 50000, so the ad stops. The expected list is
        // cumulative over both onProgress calls, and each tracking event is recorded by its first
        // URL.
        checker.onProgress(51000);
        assertFalse(checker.isPlayingAd());
        assertEquals(Arrays.asList("ad:true", "AD_BREAK_STARTED:a1", "IMPRESSION:a1", "STARTED:a1",
                "http://localhost:18080/beacon/ssai/a1/impression", "FIRST_QUARTILE:a1", "MIDPOINT:a1",
                "http://localhost:18080/beacon/ssai/a1/complete", "COMPLETED:a1", "AD_BREAK_ENDED:a1",
                "ad:false", "discontinuity:51000"), events);
    }
}
