/*
 * Shrinks a bitmap to fit inside a width-by-height box, keeping its aspect ratio and never
 * enlarging it, and can rotate it by an orientation in degrees; scaleBitmap is the case with no
 * rotation. When nothing needs changing, the same Bitmap is returned, which
 * BitmapLoader.decodeWithRetry checks by identity before recycling its input.
 */
package jp.telrolix.vplayer.free.Helper.BitmapUtil;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public class BitmapScaler {
    public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) throws OutOfMemoryError {
        return scaleAndRotateBitmap(bitmap, width, height, 0);
    }

    public static Bitmap scaleAndRotateBitmap(Bitmap bitmap, int width, int height, int orientation) throws OutOfMemoryError {
        int newWidth;
        int imgWidth = bitmap.getWidth();
        int imgHeight = bitmap.getHeight();

        int boxWidth = width;
        int boxHeight = height;
        // For a quarter turn the box is swapped so the fit is done before rotating; 1000x2000 into
        // 500x400 at 90 degrees is compared against 400x500, scales to 250x500, and after rotating
        // is 500x250.
        if (orientation == 90 || orientation == 270) {
            boxWidth = height;
            boxHeight = width;
        }

        boolean scale = false;
        if (imgWidth <= boxWidth && imgHeight <= boxHeight) {
            newWidth = imgWidth;
            height = imgHeight;
        } else {
            scale = true;
            // The image is fitted by the axis that overflows the box by the larger ratio; for
            // example, 2000x1000 in a 500x500 box becomes 500x250.
            if ((long) imgWidth * boxHeight >= (long) imgHeight * boxWidth) {
                newWidth = boxWidth;
                height = (int) (imgHeight * ((float) boxWidth / (float) imgWidth));
            } else {
                newWidth = (int) (imgWidth * ((float) boxHeight / (float) imgHeight));
                height = boxHeight;
            }
        }

        Bitmap result = bitmap;
        if (scale || orientation != 0) {
            // Without rotation createScaledBitmap is enough; with rotation one matrix scales and
            // then rotates in a single createBitmap pass.
            if (orientation == 0) {
                result = Bitmap.createScaledBitmap(bitmap, newWidth, height, true);
            } else {
                Matrix matrix = new Matrix();
                matrix.postScale((float) newWidth / (float) imgWidth, (float) height / (float) imgHeight);
                matrix.postRotate(orientation);
                result = Bitmap.createBitmap(bitmap, 0, 0, imgWidth, imgHeight, matrix, true);
            }
        }
        return result;
    }
}
