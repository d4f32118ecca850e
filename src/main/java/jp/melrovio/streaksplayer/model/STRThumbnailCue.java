/*
 * Holds one thumbnail cue: its time range, the sprite image's file name and base URL, and the grid
 * the sprite is cut into. The Builder gathers the values, with setCrwhi parsing the grid from one
 * comma-separated string, and build copies them into final fields.
 */
package jp.melrovio.streaksplayer.model;

/**
 * サムネイルVTTの1キュー: スプライト画像1枚と、その格子（列×行、1コマの大きさと間隔）。
 * 時刻はマイクロ秒、intervalは秒。
 */
public class STRThumbnailCue {
    public final long startTime;
    public final long endTime;
    public final String fileName;
    public final String baseUrl;
    public final int columns;
    public final int rows;
    public final int width;
    public final int height;
    public final float interval;

    STRThumbnailCue(Builder builder) {
        this.startTime = builder.startTime;
        this.endTime = builder.endTime;
        this.fileName = builder.fileName;
        this.baseUrl = builder.baseUrl;
        this.columns = builder.columns;
        this.rows = builder.rows;
        this.width = builder.width;
        this.height = builder.height;
        this.interval = builder.interval;
    }

    public static class Builder {
        long startTime;
        long endTime;
        String fileName;
        String baseUrl;
        /**
         * A cue whose crwhi value is never set is a single 1 by 1 tile, with width, height and
         * interval left at 0.
         */
        int columns = 1;
        int rows = 1;
        int width;
        int height;
        float interval;

        public Builder setStartTime(long startTime) {
            this.startTime = startTime;
            return this;
        }

        public Builder setEndTime(long endTime) {
            this.endTime = endTime;
            return this;
        }

        public Builder setFileName(String fileName) {
            this.fileName = fileName;
            return this;
        }

        public Builder setBaseUrl(String baseUrl) {
            this.baseUrl = baseUrl;
            return this;
        }

        /**
         * "列,行,幅,高さ,間隔" の値（#crwhi=の右辺）。
         */
        public Builder setCrwhi(String crwhi) {
            // Expects five parts in the order columns, rows, width, height, interval:
            // 5,4,160,90,2.5 gives 5 columns, 4 rows, 160 by 90 tiles and 2.5 seconds. Parts past
            // the fifth are ignored; fewer parts throw ArrayIndexOutOfBoundsException, and a part
            // that is not a number throws NumberFormatException.
            String[] values = crwhi.split(",");
            columns = Integer.parseInt(values[0].trim());
            rows = Integer.parseInt(values[1].trim());
            width = Integer.parseInt(values[2].trim());
            height = Integer.parseInt(values[3].trim());
            interval = Float.parseFloat(values[4].trim());
            return this;
        }

        public STRThumbnailCue build() {
            return new STRThumbnailCue(this);
        }
    }
}
