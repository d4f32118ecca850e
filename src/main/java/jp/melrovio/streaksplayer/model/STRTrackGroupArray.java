/*
 * Holds an ordered set of track groups, each pairing an STRTrackGroup with per-track selection
 * flags and an adaptive-selection flag, and lets the whole set travel through an Android Parcel.
 * The outer array writes its count and then each Group through writeParcelable. Each Group writes
 * its own count, track group, selection bytes and adaptive byte. Both reading constructors must
 * consume the fields in exactly the order they were written.
 */
package jp.melrovio.streaksplayer.model;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.google.android.exoplayer2.util.Assertions;
import com.google.common.primitives.Booleans;

import java.util.Arrays;

/**
 * Represents a group of {@link STRTrackGroup}s.
 */
public class STRTrackGroupArray implements Parcelable {

    /**
     * The number of groups in the array. Greater than or equal to zero.
     */
    public final int length;
    /**
     * The groups. Must not be null, but may be empty.
     */
    public final Group[] trackGroups;
    /**
     * Cached hash of trackGroups, where zero means not yet computed; an array whose hash is itself
     * zero is therefore recomputed on every call.
     */
    private int hashCode;

    public static final Creator<STRTrackGroupArray> CREATOR = new Creator<STRTrackGroupArray>() {
        @Override
        public STRTrackGroupArray createFromParcel(Parcel in) {
            return new STRTrackGroupArray(in);
        }

        @Override
        public STRTrackGroupArray[] newArray(int size) {
            return new STRTrackGroupArray[size];
        }
    };

    /**
     * Keeps the given array reference and takes length from it, so trackGroups must not be null.
     */
    public STRTrackGroupArray(Group[] trackGroups) {
        this.trackGroups = trackGroups;
        this.length = trackGroups.length;
    }

    /**
     * Rebuilds the array from the layout written by writeToParcel: an int count, then that many
     * Groups, each read with the STRTrackGroup class loader.
     */
    STRTrackGroupArray(Parcel in) {
        length = in.readInt();
        trackGroups = new Group[length];
        for (int i = 0; i < length; i++) {
            trackGroups[i] = in.readParcelable(STRTrackGroup.class.getClassLoader());
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Computed from the array contents on the first call and reused afterwards, so changes to
     * array elements made after that call are not reflected.
     */
    @Override
    public int hashCode() {
        if (hashCode == 0) {
            hashCode = Arrays.hashCode(trackGroups);
        }
        return hashCode;
    }

    /**
     * Returns true if the group array is empty.
     */
    public boolean isEmpty() {
        return length == 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(length);
        for (int i = 0; i < length; i++) {
            out.writeParcelable(trackGroups[i], 0);
        }
    }

    /**
     * One track group plus which of its tracks are selected; the public constructor requires one
     * selection entry per track.
     */
    public static class Group implements Parcelable {

        /**
         * Whether adaptive selection is enabled.
         */
        public final boolean enableAdaptiveSelections;

        /**
         * Whether each track of the group is selected.
         */
        public final boolean[] trackSelected;
        /**
         * The number of renditions in the group.
         */
        public final int length;
        /**
         * The group of renditions.
         */
        public final STRTrackGroup trackGroup;
        public static Creator<Group> CREATOR = new Creator<Group>() {
            @Override
            public Group createFromParcel(Parcel in) {
                return new Group(in);
            }

            @Override
            public Group[] newArray(int size) {
                return new Group[size];
            }
        };

        /**
         * Reads back what writeToParcel wrote: the count, the STRTrackGroup, one byte per track
         * where any non-zero byte means selected, then the adaptive flag byte.
         */
        public Group(Parcel in) {
            length = in.readInt();
            trackGroup = in.readParcelable(STRTrackGroup.class.getClassLoader());
            trackSelected = new boolean[length];
            for (int i = 0; i < length; i++) {
                trackSelected[i] = in.readByte() != 0;
            }
            enableAdaptiveSelections = in.readByte() != 0;
        }

        public Group(@NonNull STRTrackGroup trackGroup, boolean[] trackSelected, boolean enableAdaptiveSelections) {
            length = trackGroup.length;
            // Rejects a selection array whose size differs from the group; for example, a 3-track
            // group with a 2-entry array throws IllegalArgumentException.
            Assertions.checkArgument(length == trackSelected.length);
            this.trackGroup = trackGroup;
            // Cloned so that later changes to the caller's array do not alter this group's
            // selection.
            this.trackSelected = trackSelected.clone();
            this.enableAdaptiveSelections = enableAdaptiveSelections;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            // For a 3-track group with selection [true, false, true] and adaptive off, this writes
            // 3, the group, the bytes 1, 0 and 1, and then 0.
            out.writeInt(length);
            out.writeParcelable(trackGroup, 0);
            for (int i = 0; i < length; i++) {
                out.writeByte((byte) (trackSelected[i] ? 1 : 0));
            }
            out.writeByte((byte) (enableAdaptiveSelections ? 1 : 0));
        }

        public @STRTrackGroup.TrackType
        int getType() {
            return trackGroup.type;
        }

        /**
         * True when at least one track is selected; an empty selection array gives false.
         */
        public boolean isSelected() {
            return Booleans.contains(trackSelected, true);
        }
    }
}
