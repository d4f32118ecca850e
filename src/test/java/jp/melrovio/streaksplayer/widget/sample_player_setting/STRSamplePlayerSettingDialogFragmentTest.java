/*
 * Opens STRSamplePlayerSettingDialogFragment over an activity whose controller plays the sample
 * stream, then checks that the chosen speed reaches the ExoPlayer underneath. The activity
 * implements STRSamplePlayerSettingCallback and turns the speed index it receives into a rate
 * through SPEEDS. The test builds the controller, waits for LIKELY_TO_KEEP_UP, and shows the
 * dialog with SPEEDS and index 1 preselected. It opens the speed page by clicking the item titled
 * 再生速度, clicks the third radio button, then clicks every visible arrow view. Views are found by
 * type with a recursive helper, and the player's speed is read by reflection through the
 * controller's session and player wrapper.
 */
package jp.melrovio.streaksplayer.widget.sample_player_setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.exoplayer2.ExoPlayer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.melrovio.streaksplayer.ResourceIds;
import jp.melrovio.streaksplayer.enums.LifecycleEvent;
import jp.melrovio.streaksplayer.model.STRSwitchableTrackGroup;
import jp.melrovio.streaksplayer.player.PlayerParams;
import jp.melrovio.streaksplayer.player.STRPlayBackController;
import jp.melrovio.streaksplayer.player.STRPlayerListener;
import jp.melrovio.streaksplayer.util.STRMediaUtil;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import standin.StandInServer;

/** M13: the sample settings dialog opens over a playing controller, lists the speeds it is given, and hands the chosen one to its host. */
@RunWith(RobolectricTestRunner.class)
public class STRSamplePlayerSettingDialogFragmentTest {
    /**
     * The dialog labels and the activity's parsing both come from this array, so an index means
     * the same speed on both sides.
     */
    private static final String[] SPEEDS = {"0.5", "1.0", "1.5", "2.0"};

    /** A player screen: it plays a controller and sets the speed the dialog reports. */
    public static class PlayerActivity extends FragmentActivity implements STRSamplePlayerSettingCallback {
        /**
         * The test assigns the controller after the activity is set up; onFinishSpeedSettings
         * would throw if called before that.
         */
        STRPlayBackController controller;

        @Override public void onFinishTrackSettings(STRSwitchableTrackGroup[] trackGroupArray) {}
        /**
         * For example, index 2 parses "1.5" and sets the rate to 1.5f.
         */
        @Override public void onFinishSpeedSettings(int speedSelectIndex) { controller.setRate(Float.parseFloat(SPEEDS[speedSelectIndex])); }
        @Override public void onFinishPitchSettings(int pitchSelectIndex) {}
    }

    /**
     * Walks the tree depth-first, parent before children, so matches come out in child order.
     * Passing View.class collects every view.
     */
    private static <T extends View> List<T> views(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) views(((ViewGroup) view).getChildAt(i), type, found);
        }
        return found;
    }

    @Test
    public void listsTheSpeedsAndSetsTheChosenOneOnThePlayingController() throws Exception {
        File data = new File("stubs/standin/data");
        StandInServer server = StandInServer.start(0, data);
        String json = new String(Files.readAllBytes(
                new File(data, "streaks/playback/v1/projects/sample/medias/sample-media").toPath()), StandardCharsets.UTF_8)
                .replace("localhost:18080", "localhost:" + server.port());
        // setup() moves the activity to the resumed state, so its fragment manager can show the
        // dialog.
        PlayerActivity activity = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        List<LifecycleEvent> events = new CopyOnWriteArrayList<>();
        STRPlayBackController controller = new STRPlayBackController.Builder(activity).build();
        activity.controller = controller;
        controller.createPlayer(new PlayerParams().surfaceView(new SurfaceView(activity)));
        controller.addPlayerListener(new STRPlayerListener() {
            @Override public void onReceiveLifecycleEvent(LifecycleEvent event) { events.add(event); }
        });
        controller.setMedia(STRMediaUtil.fromJson(json, null));
        controller.prepare();
        for (int i = 0; i < 300 && !events.contains(LifecycleEvent.LIKELY_TO_KEEP_UP); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // No play call is made; the controller is expected to be playing once it reaches
        // LIKELY_TO_KEEP_UP after prepare alone.
        assertTrue(controller.isPlaying());

        STRSamplePlayerSettingDialogFragment dialog = new STRSamplePlayerSettingDialogFragment.Builder().speed(SPEEDS, 1).build();
        dialog.show(activity.getSupportFragmentManager(), STRSamplePlayerSettingDialogFragment.TAG);
        // Idling commits the show transaction, so requireView has a view to return.
        shadowOf(Looper.getMainLooper()).idle();
        View root = dialog.requireView();
        // Every TextView with exactly this text is clicked.
        for (TextView item : views(root, TextView.class, new ArrayList<>())) {
            if (item.getText().toString().equals("再生速度")) item.performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();

        List<RadioButton> speeds = views(root, RadioButton.class, new ArrayList<>());
        // There must be one radio button per speed in SPEEDS order, with only the one at index 1
        // checked, matching the index passed to speed().
        assertEquals(SPEEDS.length, speeds.size());
        for (int i = 0; i < SPEEDS.length; i++) {
            assertEquals(SPEEDS[i], speeds.get(i).getText().toString());
            assertEquals(i == 1, speeds.get(i).isChecked());
        }
        // Index 2 is the "1.5" entry.
        speeds.get(2).performClick();
        // Only arrow views that are visible are clicked; hidden ones on other pages are skipped.
        for (View arrow : views(root, View.class, new ArrayList<>())) {
            if (arrow.getId() == ResourceIds.Ids.arrow && arrow.getVisibility() == View.VISIBLE) arrow.performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();

        // The field names session and playerWrapper and the method getVideoPlayer are looked up by
        // name at run time. Renaming them in the controller breaks this test only when it runs,
        // not when it compiles.
        ExoPlayer player = ReflectionHelpers.callInstanceMethod(
                ReflectionHelpers.getField(ReflectionHelpers.getField(controller, "session"), "playerWrapper"), "getVideoPlayer");
        assertEquals(1.5f, player.getPlaybackParameters().speed, 0f);
        controller.release();
        server.stop();
    }
}
