/*
 * Starts STREpgPoller against StandInServer and checks the programmes parsed for one channel. The
 * callback stores either the STREPG model or the failure in a reference. getRepeatedly is given
 * settings naming the server, project, EPG id and channel, plus 30000L. The test polls the main
 * looper until a result arrives, calls destroy, and then asserts on the names and the request
 * path.
 */
package jp.melrovio.streaksplayer.streaks_api;

import static org.junit.Assert.assertEquals;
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
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import jp.melrovio.streaksplayer.model.STREPG;
import jp.melrovio.streaksplayer.model.STREPGEvent;
import jp.melrovio.streaksplayer.streaks_api.callbacks.StreaksApiCallback;
import jp.melrovio.streaksplayer.streaks_api.settings.EPGSettings;
import standin.StandInServer;

/** M10: the EPG poller reads a channel's programs from the local EPG document. */
@RunWith(RobolectricTestRunner.class)
public class STREpgPollerTest {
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
    public void pollerGivesTheChannelsEvents() throws Exception {
        AtomicReference<Object> result = new AtomicReference<>();
        STREpgPoller poller = new STREpgPoller();
        poller.addCallback(new StreaksApiCallback.EPGCallback() {
            @Override public void onModelUpdated(STREPG epg) { result.set(epg); }
            // The programme update and change callbacks are ignored; only the model update or the
            // failure ends the wait.
            @Override public <T extends STREPGEvent> void onProgramUpdated(T event) {}
            @Override public <T extends STREPGEvent> void onProgramChanged(T event) {}
            @Override public void onGetModelFailed(Exception e) { result.set(e); }
        });
        poller.getRepeatedly(new EPGSettings.Builder(RuntimeEnvironment.getApplication())
                .baseUrl("http://localhost:" + server.port() + "/streaks/epg/v1")
                .projectId("sample").epgId("epg1").channelId("ch1").build(), 30000L);
        for (int i = 0; i < 300 && result.get() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        poller.destroy();

        List<String> names = new ArrayList<>();
        // The cast fails if a failure was stored instead of the model.
        for (STREPGEvent event : ((STREPG) result.get()).getEvents()) names.add(event.getName());
        // The names are expected in this exact order.
        assertEquals(List.of("朝のニュース", "料理の時間", "昼のドラマ"), names);
        // The path is built from the project and channel ids and ends in 3days_programs; the epgId
        // set above does not appear in it.
        assertEquals("/streaks/epg/v1/projects/sample/channels/ch1/3days_programs", server.requests().get(0).path);
    }
}
