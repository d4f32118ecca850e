/*
 * Holds a track type and an array of formats and exposes the formats by index. It carries both
 * across a Parcel, writing the type as an int and the array as one Serializable value, and reads
 * them back in the same order.
 */
package jp.melrovio.streaksplayer.model;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.IntDef;

import com.google.android.exoplayer2.C;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 同じ種類のトラック（映像・音声・字幕）の集まり。
 */
public class STRTrackGroup implements Parcelable {

    @IntDef({C.TRACK_TYPE_UNKNOWN, C.TRACK_TYPE_VIDEO, C.TRACK_TYPE_AUDIO, C.TRACK_TYPE_TEXT})
    @Retention(RetentionPolicy.SOURCE)
    public @interface TrackType {}

    public final @TrackType int type;
    public final int length;
    private final STRFormat[] formats;

    public static final Creator<STRTrackGroup> CREATOR = new Creator<STRTrackGroup>() {
        @Override
        public STRTrackGroup createFromParcel(Parcel in) {
            return new STRTrackGroup(in.readInt(), (STRFormat[]) in.readSerializable());
        }

        @Override
        public STRTrackGroup[] newArray(int size) {
            return new STRTrackGroup[size];
        }
    };

    public STRTrackGroup(@TrackType int type, STRFormat[] formats) {
        this.type = type;
        // length is fixed from the array at construction, and the array is kept as passed, not
        // copied; a null array throws here.
        this.length = formats.length;
        this.formats = formats;
    }

    public STRFormat getFormat(int index) {
        // The index must be from 0 to length - 1, or the array access throws.
        return formats[index];
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(type);
        out.writeSerializable(formats);
    }
}
