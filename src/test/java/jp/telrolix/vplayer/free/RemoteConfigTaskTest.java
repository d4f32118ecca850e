/*
 * Writes a one-entry remote config JSON into a temporary folder's json directory and serves that
 * folder with StandInServer. It then runs RemoteConfigTask and polls until its callback fires.
 * Last, it checks that the entry's default value was stored under forced_update_version in the
 * default shared preferences. The server is stopped in finally, so a failed assertion still frees
 * the port.
 */
package jp.telrolix.vplayer.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import standin.StandInServer;

/** J1: the start-up remote config is fetched from the config host and stored in the preferences. */
@RunWith(RobolectricTestRunner.class)
public class RemoteConfigTaskTest {

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void remoteConfigStoresForcedUpdateVersionAndCallsBack() throws Exception {
        File json = new File(folder.getRoot(), "json");
        json.mkdirs();
        // The test expects the entry's name to become the preference key and its platform default,
        // 9.9.9, the stored value.
        Files.write(new File(json, "remote_config.json").toPath(),
                "{\"remote_config\":[{\"name\":\"forced_update_version\",\"platforms\":[{\"default\":\"9.9.9\"}]}]}"
                        .getBytes(StandardCharsets.UTF_8));
        StandInServer server = StandInServer.start(StandInServer.DEFAULT_PORT, folder.getRoot());
        try {
            Context context = RuntimeEnvironment.getApplication();
            AtomicBoolean done = new AtomicBoolean();
            // The second argument is false as it stands; the callback only sets an AtomicBoolean,
            // whose value the polling loop reads across threads.
            new RemoteConfigTask(context, false, () -> done.set(true)).execute();
            // Up to 100 rounds of a 50 ms sleep plus a looper idle, about 5 s in all, before the
            // assertion gives up.
            for (int i = 0; i < 100 && !done.get(); i++) {
                Thread.sleep(50);
                ShadowLooper.idleMainLooper();
            }
            assertTrue(done.get());
            assertEquals("9.9.9", PreferenceManager.getDefaultSharedPreferences(context).getString("forced_update_version", null));
        } finally {
            server.stop();
        }
    }
}
