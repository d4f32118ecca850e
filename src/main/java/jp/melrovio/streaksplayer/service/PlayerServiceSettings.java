/*
 * Holds the settings for the player's playback service (notification channel, notification id and
 * texts, icons, increment, control flags, speed, bitrate and video size limits), built through the
 * nested Builder. The Builder starts from its own defaults and takes chained setters. build()
 * creates an instance with the no-arg constructor and then assigns every field, overwriting what
 * that constructor set. After build, only background playing, the next and previous flags, speed,
 * bitrate and max video size can be changed through setters; the other values are read-only. The
 * class is Serializable, so an instance can be serialized as a whole.
 */
package jp.melrovio.streaksplayer.service;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;

import java.io.Serializable;

import jp.melrovio.streaksplayer.ResourceIds;

public class PlayerServiceSettings implements Serializable {
    /**
     * Notification channel id that Builder uses when channelId() is not called.
     */
    private static final String DEFAULT_CHANNEL_ID = "playback_channel";
    /**
     * The default channel name and description are string resource ids from ResourceIds.Strings,
     * not literal text.
     */
    private static final int DEFAULT_CHANNEL_NAME_RES = ResourceIds.Strings.playback_channel_name;
    private static final int DEFAULT_CHANNEL_DESCRIPTION_RES = ResourceIds.Strings.playback_channel_description;
    private static final int DEFAULT_NOTIFICATION_ID = 1;
    /**
     * 10 * 1000 = 10000 ms, so the default increment is 10 seconds.
     */
    private static final int DEFAULT_INCREMENTS_MS = 10 * 1000;

    private String channelId;
    private @StringRes
    int channelName;
    private @StringRes
    int channelDescription;
    private int notificationId;
    /**
     * Boxed so it can be null. Only an instance made directly with the constructor keeps null,
     * because build() always assigns the Builder's int color, which is 0 unless set.
     */
    private Integer color;
    private int incrementMs;
    private String contentTitle;
    private String contentText;
    private String subText;
    private String largeIconUriStr;
    private @DrawableRes
    int smallIconRes;
    private boolean enableBackgroundPlaying;
    private boolean seekable;
    private boolean hasNext;
    private boolean hasPrevious;
    private boolean stoppable;
    private boolean useChronometer;
    /**
     * The constructor does not set this, so a directly constructed instance has 0.0f; the Builder
     * supplies 1.0f.
     */
    private float speed;
    /**
     * Both the constructor and the Builder start from -1 when no bitrate is chosen.
     */
    private int bitrate;
    /**
     * Stored as given: the same array reference passes from Builder to settings and through the
     * getter and setter, so later edits to that array are visible here. No length is enforced.
     */
    private int[] maxVideoSize;
    // 音声と映像を切り離すケース
    private boolean isSeparatedMedia;
    // isSeparatedMediaがfalseの場合のバックグラウンド再生時のビットレート
    private int bgBitrateIfNotSeparatedMedia;

    /**
     * Sets only color, bitrate and the two separated-media fields. Every other field keeps its
     * Java default (null, 0, false or 0.0f) until build() or a setter overwrites it; for example,
     * notificationId and incrementMs are 0 here, not the Builder defaults.
     */
    public PlayerServiceSettings() {
        this.color = null;
        this.bitrate = -1;
        this.isSeparatedMedia = false;
        this.bgBitrateIfNotSeparatedMedia = -1;
    }

    public String getChannelId() {
        return channelId;
    }

    public int getChannelName() {
        return channelName;
    }

    public int getChannelDescription() {
        return channelDescription;
    }

    public int getNotificationId() {
        return notificationId;
    }

    /**
     * Returns null only for an instance not made through Builder; built instances return the boxed
     * Builder color, 0 by default.
     */
    public Integer getColor() {
        return color;
    }

    public int getIncrementMs() {
        return incrementMs;
    }

    public String getContentTitle() {
        return contentTitle;
    }

    public String getContentText() {
        return contentText;
    }

    public String getSubText() {
        return subText;
    }

    public String getLargeIconUriStr() {
        return largeIconUriStr;
    }

    public int getSmallIconRes() {
        return smallIconRes;
    }

    public boolean isEnableBackgroundPlaying() {
        return enableBackgroundPlaying;
    }

    public boolean isSeekable() {
        return seekable;
    }

    public boolean hasNext() {
        return hasNext;
    }

    public boolean hasPrevious() {
        return hasPrevious;
    }

    public boolean isStoppable() {
        return stoppable;
    }

    public boolean isUseChronometer() {
        return useChronometer;
    }

    /**
     * Each setter stores one value and returns this builder, so calls can be chained before
     * build(). One Builder can be built more than once, and each build() produces a separate
     * settings object holding the current values.
     */
    public static class Builder {
        private String channelId;
        private @StringRes
        int channelName;
        private @StringRes
        int channelDescription;
        private int notificationId;
        /**
         * A primitive int here, unlike the nullable Integer in the settings, so a built instance
         * always has a color value.
         */
        private int color;
        private int incrementMs;
        private String contentTitle;
        private String contentText;
        private String subText;
        private String largeIconUriStr;
        private @DrawableRes
        int smallIconRes;
        private boolean enableBackgroundPlaying;
        private boolean isSeekable;
        private boolean hasNext;
        private boolean hasPrevious;
        private boolean isStoppable;
        private boolean useChronometer;
        private float speed;
        private int bitrate;
        private int[] maxVideoSize;
        private boolean isSeparatedMedia;
        private int bgBitrateIfNotSeparatedMedia;

        /**
         * Content title, text, sub text, large icon URI, small icon resource and max video size
         * are not set here, so they stay null or 0 unless their setters are called.
         */
        public Builder() {
            this.channelId = DEFAULT_CHANNEL_ID;
            this.channelName = DEFAULT_CHANNEL_NAME_RES;
            this.channelDescription = DEFAULT_CHANNEL_DESCRIPTION_RES;
            this.notificationId = DEFAULT_NOTIFICATION_ID;
            this.color = 0;
            this.incrementMs = DEFAULT_INCREMENTS_MS;
            this.enableBackgroundPlaying = false;
            this.isSeekable = true;
            this.hasNext = false;
            this.hasPrevious = false;
            this.isStoppable = true;
            this.useChronometer = true;
            this.speed = 1.0f;
            this.bitrate = -1;
            this.isSeparatedMedia = false;
            this.bgBitrateIfNotSeparatedMedia = -1;
        }

        /**
         * The no-arg constructor runs first, and every field is then assigned, so the
         * constructor's color, bitrate and separated-media values are replaced by the Builder's.
         */
        public PlayerServiceSettings build() {
            final PlayerServiceSettings settings = new PlayerServiceSettings();
            settings.channelId = channelId;
            settings.channelName = channelName;
            settings.channelDescription = channelDescription;
            settings.notificationId = notificationId;
            settings.incrementMs = incrementMs;
            // Autoboxes the int color to Integer, so the result is never null.
            settings.color = color;
            settings.enableBackgroundPlaying = enableBackgroundPlaying;
            settings.contentTitle = contentTitle;
            settings.contentText = contentText;
            settings.subText = subText;
            settings.largeIconUriStr = largeIconUriStr;
            settings.smallIconRes = smallIconRes;
            // The Builder's isSeekable and isStoppable map onto the settings fields seekable and
            // stoppable.
            settings.seekable = isSeekable;
            settings.hasNext = hasNext;
            settings.hasPrevious = hasPrevious;
            settings.stoppable = isStoppable;
            settings.useChronometer = useChronometer;
            settings.speed = speed;
            settings.bitrate = bitrate;
            settings.maxVideoSize = maxVideoSize;
            settings.isSeparatedMedia = isSeparatedMedia;
            settings.bgBitrateIfNotSeparatedMedia = bgBitrateIfNotSeparatedMedia;
            return settings;
        }

        public Builder channelId(String channelId) {
            this.channelId = channelId;
            return this;
        }

        public Builder channelName(@StringRes int channelName) {
            this.channelName = channelName;
            return this;
        }

        public Builder channelDescription(@StringRes int channelDescription) {
            this.channelDescription = channelDescription;
            return this;
        }

        public Builder notificationId(int notificationId) {
            this.notificationId = notificationId;
            return this;
        }

        public Builder color(int color) {
            this.color = color;
            return this;
        }

        /**
         * Value is in milliseconds. There is no range check, so zero or negative values are stored
         * as they are.
         */
        public Builder incrementMs(int incrementMs) {
            this.incrementMs = incrementMs;
            return this;
        }

        public Builder largeIconUriStr(String largeIconUriStr) {
            this.largeIconUriStr = largeIconUriStr;
            return this;
        }

        public Builder smallIconRes(@DrawableRes int smallIconRes) {
            this.smallIconRes = smallIconRes;
            return this;
        }

        public Builder contentTitle(String contentTitle) {
            this.contentTitle = contentTitle;
            return this;
        }

        public Builder contentText(String contentText) {
            this.contentText = contentText;
            return this;
        }

        public Builder subText(String subText) {
            this.subText = subText;
            return this;
        }

        public Builder enableBackgroundPlaying(boolean enableBackgroundPlaying) {
            this.enableBackgroundPlaying = enableBackgroundPlaying;
            return this;
        }

        public Builder isSeekable(boolean isSeekable) {
            this.isSeekable = isSeekable;
            return this;
        }

        public Builder hasNext(boolean hasNext) {
            this.hasNext = hasNext;
            return this;
        }

        public Builder hasPrevious(boolean hasPrevious) {
            this.hasPrevious = hasPrevious;
            return this;
        }

        public Builder isStoppable(boolean isStoppable) {
            this.isStoppable = isStoppable;
            return this;
        }

        public Builder useChronometer(boolean useChronometer) {
            this.useChronometer = useChronometer;
            return this;
        }

        public Builder speed(float speed) {
            this.speed = speed;
            return this;
        }

        public Builder bitrate(int bitrate) {
            this.bitrate = bitrate;
            return this;
        }

        public Builder maxVideoSize(int[] maxVideoSize) {
            this.maxVideoSize = maxVideoSize;
            return this;
        }

        public Builder isSeparatedMedia(boolean isSeparatedMedia) {
            this.isSeparatedMedia = isSeparatedMedia;
            return this;
        }

        public Builder bgBitrateIfNotSeparatedMedia(int bgBitrateIfNotSeparatedMedia) {
            this.bgBitrateIfNotSeparatedMedia = bgBitrateIfNotSeparatedMedia;
            return this;
        }
    }

    /**
     * Background playing and the next and previous flags can change after build. There are no
     * setters for channel, notification, icon or text fields.
     */
    public void setEnableBackgroundPlaying(boolean enableBackgroundPlaying) {
        this.enableBackgroundPlaying = enableBackgroundPlaying;
    }

    public void setHasNext(boolean hasNext) {
        this.hasNext = hasNext;
    }

    public void setHasPrevious(boolean hasPrevious) {
        this.hasPrevious = hasPrevious;
    }

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public int getBitrate() {
        return bitrate;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    public int[] getMaxVideoSize() {
        return maxVideoSize;
    }

    public void setMaxVideoSize(int[] maxVideoSize) {
        this.maxVideoSize = maxVideoSize;
    }

    /**
     * isSeparatedMedia and bgBitrateIfNotSeparatedMedia have getters but no setters, so they are
     * fixed once build() has run.
     */
    public boolean isSeparatedMedia() {
        return isSeparatedMedia;
    }

    public int getBgBitrateIfNotSeparatedMedia() {
        return bgBitrateIfNotSeparatedMedia;
    }
}
