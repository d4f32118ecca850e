package jp.melrovio.streaksplayer.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The tracks of one kind that a user can switch between, with whether that kind is turned off.
 * rendererType: 1 video, 2 audio, 3 text.
 */
public class STRSwitchableTrackGroup implements Parcelable {
    public final int rendererType;
    public final STRTrackGroupArray trackGroupArray;
    public boolean disable;

    public static final Creator<STRSwitchableTrackGroup> CREATOR = new Creator<STRSwitchableTrackGroup>() {
        @Override
        public STRSwitchableTrackGroup createFromParcel(Parcel in) {
            STRSwitchableTrackGroup group = new STRSwitchableTrackGroup(in.readInt(), in.readParcelable(STRTrackGroupArray.class.getClassLoader()), in.readByte() != 0);
            group.selectionOverrides = in.createTypedArray(STRSelectionOverride.CREATOR);
            return group;
        }

        @Override
        public STRSwitchableTrackGroup[] newArray(int size) {
            return new STRSwitchableTrackGroup[size];
        }
    };

    public STRSwitchableTrackGroup(int rendererType, STRTrackGroupArray trackGroupArray, boolean disable) {
        this.rendererType = rendererType;
        this.trackGroupArray = trackGroupArray;
        this.disable = disable;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(rendererType);
        out.writeParcelable(trackGroupArray, 0);
        out.writeByte((byte) (disable ? 1 : 0));
        out.writeTypedArray(selectionOverrides, flags);
    }

    /** The tracks a user picked in this kind; null until a pick is set. */
    public STRSelectionOverride[] selectionOverrides;

    public void setSelection(STRSelectionOverride[] selectionOverrides) {
        this.selectionOverrides = selectionOverrides;
    }
}
