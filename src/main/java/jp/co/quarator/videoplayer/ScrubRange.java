/*
 * Holds a time range in milliseconds with an optional thumbnail that can be set after
 * construction. Equality, hashing and toString use only the start and end, so two ranges with
 * different thumbnails are equal, and the copy helpers return new ranges without a thumbnail.
 */
package jp.co.quarator.videoplayer;

import android.graphics.Bitmap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ScrubRange {
    private final int startMs;
    private final int endMs;
    @Nullable
    private Bitmap thumbnail;

    /**
     * No ordering check is made; a start after the end is stored as given.
     */
    public ScrubRange(int startMs, int endMs) {
        this.startMs = startMs;
        this.endMs = endMs;
    }

    public int component1() {
        return startMs;
    }

    public int component2() {
        return endMs;
    }

    public int getStartMs() {
        return startMs;
    }

    public int getEndMs() {
        return endMs;
    }

    @Nullable
    public Bitmap getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(@Nullable Bitmap thumbnail) {
        this.thumbnail = thumbnail;
    }

    @Override
    public boolean equals(@Nullable Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ScrubRange)) {
            return false;
        }
        ScrubRange range = (ScrubRange) other;
        return startMs == range.startMs && endMs == range.endMs;
    }

    @Override
    public int hashCode() {
        // For start 1000 and end 2000 the hash is 31 * 1000 + 2000 = 33000.
        int result = startMs;
        return 31 * result + endMs;
    }

    @NotNull
    @Override
    public String toString() {
        return "Scrub(startMs=" + startMs + ", endMs=" + endMs + ")";
    }

    @NotNull
    public ScrubRange copy(int startMs, int endMs) {
        return new ScrubRange(startMs, endMs);
    }

    // Bit 1 of the mask keeps the original start, bit 2 keeps the original end.
    public static ScrubRange copy(ScrubRange original, int startMs, int endMs, int mask, Object unused) {
        if ((mask & 1) != 0) {
            startMs = original.startMs;
        }
        if ((mask & 2) != 0) {
            endMs = original.endMs;
        }
        return original.copy(startMs, endMs);
    }
}
