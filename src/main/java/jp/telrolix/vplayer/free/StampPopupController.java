/*
 * Declares a single method that shows a stamp popup from a context and three int ids. The nested
 * helper fills in defaults before calling an implementation: when bit 8 is set in the mask,
 * drawableId becomes 0. A non-null superMarker throws instead of delegating.
 */
package jp.telrolix.vplayer.free;

import android.content.Context;

import org.jetbrains.annotations.NotNull;

public interface StampPopupController {
    void showStampPopup(@NotNull Context context, int stampsId, int commentsId, int drawableId);

    public static final class StampPopupDefaults {
        // Applies the default value of the last argument when its bit is set in the mask
        public static void showStampPopup(StampPopupController controller, Context context, int stampsId, int commentsId, int drawableId, int defaultsMask, Object superMarker) {
            if (superMarker != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: showStampPopup");
            } else {
                // Only bit 8 is checked. For example, mask 8 with drawableId 5 passes 0, while
                // mask 0 passes 5 through.
                if ((defaultsMask & 8) != 0) {
                    drawableId = 0;
                }

                controller.showStampPopup(context, stampsId, commentsId, drawableId);
            }
        }
    }
}
