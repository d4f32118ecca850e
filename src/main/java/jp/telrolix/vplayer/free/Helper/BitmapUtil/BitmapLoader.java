package jp.telrolix.vplayer.free.Helper.BitmapUtil;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

/**
 * Bitmap load helper
 */
public class BitmapLoader {

    /**
     * calculate the sample size of the image
     *
     * @param origWidth     original image width
     * @param origHeight    original image height
     * @param desiredSize   desired width of the scaled image
     * @param desiredHeight desired height of the scaled image
     * @param orientation   orientation of the image
     */
    private static int calculateInSampleSize(int origWidth, int origHeight, int desiredSize, int desiredHeight, int orientation) {
        // Gives the smallest whole factor that fits the oriented image in the box; for example,
        // 4000x3000 at 90 into 1296x2304 gives ceil(max(3000/1296, 4000/2304)) = 3. A desired size
        // of 0 gives Infinity, which casts to Integer.MAX_VALUE.
        int orientedWidth;
        int orientedHeight;
        if (orientation == 0 || orientation == 180) {
            orientedWidth = origWidth;
            orientedHeight = origHeight;
        } else {
            orientedWidth = origHeight;
            orientedHeight = origWidth;
        }

        return (int) Math.ceil(Math.max((double) orientedWidth / desiredSize, (double) orientedHeight / desiredHeight));
    }

    /**
     * load and scale bitmap
     *
     * @param context App Context
     * @param uri     Image Uri
     * @param width   desired bitmap width
     * @param height  desired bitmap height
     */
    public static Bitmap loadSampledBitmap(Context context, Uri uri, int width, int height) {

        // return if no input stream built
        InputStream inputStream = openStream(context, uri);
        if (inputStream == null) {
            return null;
        }

        // The bounds pass consumes this stream, so it is closed here and the decode opens a new
        // one.
        int orientation = OrientationReader.getOrientation(context, uri);
        int[] size = new int[2];
        boolean success = readImageBounds(inputStream, size);
        IoUtil.closeQuietly(inputStream);
        if (!success) {
            return null;
        }

        // bigger image might cause OOM error
        int sampleSize = 1;
        // A negative width or height skips sampling. The target is padded by 20%, so 1000x500
        // becomes 1200x600 and the sampled image stays above the final size before scaling.
        if (width >= 0 && height >= 0) {
            sampleSize = calculateInSampleSize(size[0], size[1], (int) (width * 1.2), (int) (height * 1.2), orientation);
        }
        BitmapFactory.Options options = createDecodeOptions();
        options.inSampleSize = sampleSize;

        return decodeWithRetry(context, uri, options, width, height, orientation, 0);
    }

    /**
     * decode bitmap, retrying with a bigger sample size on OOM
     *
     * @param context         App context
     * @param uri             image uri
     * @param options         Android Bitmap option
     * @param resizeWidth     desired width
     * @param resizeHeight    desired height
     * @param currentRotation to rotate image if needed
     * @param retryCount      retry counter
     */
    static Bitmap decodeWithRetry(Context context, Uri uri, BitmapFactory.Options options,
                                  int resizeWidth, int resizeHeight, int currentRotation, int retryCount) {

        // give up after 20 retries
        if (retryCount > 20) {
            return null;
        }

        InputStream inputStream = openStream(context, uri);
        if (inputStream == null) {
            return null;
        }

        Bitmap bitmap = null;
        try {
            // Try decoding bitmap
            bitmap = BitmapFactory.decodeStream(inputStream, null, options);
            IoUtil.closeQuietly(inputStream);
            // Scaling and rotation run only when a bitmap was decoded and both sizes are positive.
            // Otherwise the sampled bitmap is returned as decoded, without rotation.
            if ((bitmap != null) && (resizeWidth > 0) && (resizeHeight > 0)) {

                // Try scaling image
                Bitmap scaled = BitmapScaler.scaleAndRotateBitmap(bitmap, resizeWidth, resizeHeight, currentRotation);
                // scaleAndRotateBitmap returns its input when no work is needed, and recycling it
                // then would destroy the result.
                if (bitmap != scaled) {
                    // recycle old bitmap at faster timing, because of GC limitation
                    bitmap.recycle();
                    bitmap = scaled;
                }
            }
        } catch (OutOfMemoryError e) {
            // Failed Bitmap process, bigger sample size and try again
            IoUtil.closeQuietly(inputStream);
            if (bitmap != null) {
                bitmap.recycle();
            }
            // The options object is shared across the recursion, so the larger sample size carries
            // into every deeper retry. Each retry reopens the uri.
            options.inSampleSize++;
            bitmap = decodeWithRetry(context, uri, options, resizeWidth, resizeHeight, currentRotation, retryCount + 1);
        }

        return bitmap;
    }

    /**
     * read image boundary
     *
     * @param inputStream Image Input Stream
     * @param size        image boundary
     */
    public static boolean readImageBounds(InputStream inputStream, int[] size) {
        // Bounds-only decoding fills just outWidth and outHeight without allocating pixels. size
        // needs at least two slots and is left untouched on failure.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(inputStream, null, options);
        if (options.outHeight > 0 && options.outWidth > 0) {
            size[0] = options.outWidth;
            size[1] = options.outHeight;
            return true;
        }
        return false;
    }

    /**
     * Build Android Bitmap option
     */
    static BitmapFactory.Options createDecodeOptions() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Pixels are kept at source density, so the sample size computed from the measured bounds
        // still applies.
        options.inScaled = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inDither = false;
        options.inJustDecodeBounds = false;
        options.inPurgeable = true;
        options.inInputShareable = true;
        options.inTempStorage = new byte[16384];
        return options;
    }

    /**
     * open input stream for a Content Uri
     *
     * @param context App Context
     * @param uri     Image Content Uri
     */
    static InputStream openContentStream(Context context, Uri uri) {
        try {
            return context.getContentResolver().openInputStream(uri);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * open input stream a local file
     *
     * @param path target file path
     */
    static InputStream openFileStream(String path) {
        try {
            return new FileInputStream(path);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * open input stream
     *
     * @param context App Context
     * @param uri     Target URI
     */
    public static InputStream openStream(Context context, Uri uri) {

        if (uri == null) {
            return null;
        }

        String scheme = uri.getScheme();
        // A uri without a scheme is treated as a plain file path. Unknown schemes give null.
        if (scheme == null || "file".equals(scheme)) {
            return openFileStream(uri.getPath());
        } else if ("content".equals(scheme)) {
            return openContentStream(context, uri);
        } else if ("http".equals(scheme) || "https".equals(scheme)) {
            return openHttpStream(uri);
        } else {
            return null;
        }
    }

    /**
     * open input stream a URI source
     */
    static InputStream openHttpStream(Uri uri) {
        return openHttpStream(uri, new HashSet<String>());
    }

    private static InputStream openHttpStream(Uri uri, Set<String> visited) {
        if (!visited.add(uri.toString())) {
            return null;
        }
        URL url;
        try {
            url = new URL(uri.toString());
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        }

        HttpURLConnection conn;
        try {
            conn = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        // Redirects are followed by hand below, and only 301, 302 and 303 are handled.
        conn.setInstanceFollowRedirects(false);
        int statusCode;
        try {
            statusCode = conn.getResponseCode();
        } catch (IOException e) {
            e.printStackTrace();
            conn.disconnect();
            return null;
        }

        // follow redirect manually
        if (statusCode == 301 || statusCode == 302 || statusCode == 303) {
            String location = conn.getHeaderField("Location");
            conn.disconnect();
            if (location == null) {
                return null;
            }
            URL target;
            try {
                target = new URL(url, location);
            } catch (MalformedURLException e) {
                e.printStackTrace();
                return null;
            }
            // Recurses on the Location target with a fresh connection.
            return openHttpStream(Uri.parse(target.toString()), visited);
        }

        conn.disconnect();
        try {
            // The body is fetched by a second request to the original url, not read from conn.
            return (InputStream) FirebasePerfUrlConnection.getContent(url);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
