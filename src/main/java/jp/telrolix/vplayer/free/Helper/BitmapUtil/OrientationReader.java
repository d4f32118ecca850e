package jp.telrolix.vplayer.free.Helper.BitmapUtil;

import android.content.Context;
import android.net.Uri;

import androidx.exifinterface.media.ExifInterface;

import java.io.InputStream;

/**
 * Reads an image's orientation from its EXIF data.
 */
public class OrientationReader {
    /** The clockwise rotation in degrees (0, 90, 180 or 270); 0 when the image cannot be read. */
    public static int getOrientation(Context context, Uri uri) {
        InputStream inputStream = BitmapLoader.openStream(context, uri);
        if (inputStream == null) return 0;
        try {
            return new ExifInterface(inputStream).getRotationDegrees();
        } catch (Exception e) {
            return 0;
        } finally {
            IoUtil.closeQuietly(inputStream);
        }
    }
}
