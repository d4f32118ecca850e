/*
 * Holds one track group and the indices chosen in it, and carries both across a Parcel:
 * writeToParcel writes the group and then the index list, and CREATOR reads them back in that same
 * order into a new instance.
 */
package jp.melrovio.streaksplayer.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * トラックグループの中で選ぶトラックのインデックス。
 */
public class STRSelectionOverride implements Parcelable {
    public final STRTrackGroup trackGroup;
    public final List<Integer> trackIndices;

    public static final Creator<STRSelectionOverride> CREATOR = new Creator<STRSelectionOverride>() {
        @Override
        public STRSelectionOverride createFromParcel(Parcel in) {
            STRTrackGroup group = in.readParcelable(STRTrackGroup.class.getClassLoader());
            List<Integer> indices = new ArrayList<>();
            in.readList(indices, Integer.class.getClassLoader());
            return new STRSelectionOverride(group, indices);
        }

        @Override
        public STRSelectionOverride[] newArray(int size) {
            return new STRSelectionOverride[size];
        }
    };

    public STRSelectionOverride(STRTrackGroup trackGroup, List<Integer> trackIndices) {
        this.trackGroup = trackGroup;
        // The list is copied before it is wrapped, so later changes to the caller's list don't
        // reach trackIndices, and callers can't modify it; a null list throws here.
        this.trackIndices = Collections.unmodifiableList(new ArrayList<>(trackIndices));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeParcelable(trackGroup, flags);
        out.writeList(trackIndices);
    }
}
