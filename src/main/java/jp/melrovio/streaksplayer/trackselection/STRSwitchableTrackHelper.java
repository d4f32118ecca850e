/*
 * Groups the player's current tracks by kind and maps track-type switches between the player and
 * STRSwitchableTrackGroup. Reading converts the current tracks, buckets them by type in the fixed
 * TRACK_TYPES order and reads each type's disabled flag from the selector. Writing maps each
 * group's rendererType back through the same array and applies all flags in one parameter update.
 */
package jp.melrovio.streaksplayer.trackselection;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;

import java.util.ArrayList;
import java.util.List;

import jp.melrovio.streaksplayer.model.STRSwitchableTrackGroup;
import jp.melrovio.streaksplayer.model.STRTrackGroupArray;
import jp.melrovio.streaksplayer.util.STRUtil;

/**
 * Lists the player's video, audio and text tracks as switchable groups, and applies the groups a
 * user has changed to the track selector.
 */
public class STRSwitchableTrackHelper {
    /**
     * The array order defines rendererType as index + 1: video 1, audio 2, text 3.
     */
    private static final int[] TRACK_TYPES = {C.TRACK_TYPE_VIDEO, C.TRACK_TYPE_AUDIO, C.TRACK_TYPE_TEXT};

    private final ExoPlayer player;
    private final DefaultTrackSelector trackSelector;

    public STRSwitchableTrackHelper(ExoPlayer player, DefaultTrackSelector trackSelector) {
        this.player = player;
        this.trackSelector = trackSelector;
    }

    /** One group per kind that has tracks, in the order video, audio, text. */
    public STRSwitchableTrackGroup[] getSwitchableTrackGroups() {
        STRTrackGroupArray all = STRUtil.convertTracks(player.getCurrentTracks());
        List<STRSwitchableTrackGroup> result = new ArrayList<>();
        for (int i = 0; i < TRACK_TYPES.length; i++) {
            List<STRTrackGroupArray.Group> groups = new ArrayList<>();
            for (STRTrackGroupArray.Group group : all.trackGroups) {
                if (group.getType() == TRACK_TYPES[i]) groups.add(group);
            }
            // Kinds without tracks are skipped, but numbering stays fixed, so an audio-only stream
            // yields one group with rendererType 2.
            if (groups.isEmpty()) continue;
            boolean disabled = trackSelector.getParameters().disabledTrackTypes.contains(TRACK_TYPES[i]);
            result.add(new STRSwitchableTrackGroup(i + 1, new STRTrackGroupArray(groups.toArray(new STRTrackGroupArray.Group[0])), disabled));
        }
        return result.toArray(new STRSwitchableTrackGroup[0]);
    }

    public void setSwitchableTrackGroups(STRSwitchableTrackGroup[] trackGroups) {
        // A null array leaves the selector parameters unchanged.
        if (trackGroups == null) return;
        DefaultTrackSelector.Parameters.Builder builder = trackSelector.buildUponParameters();
        for (STRSwitchableTrackGroup group : trackGroups) {
            // A rendererType outside 1..3 throws ArrayIndexOutOfBoundsException here, before any
            // change reaches the selector.
            builder.setTrackTypeDisabled(TRACK_TYPES[group.rendererType - 1], group.disable);
        }
        // All flags go out in a single setParameters call.
        trackSelector.setParameters(builder);
    }
}
