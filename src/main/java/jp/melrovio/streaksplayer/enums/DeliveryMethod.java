/*
 * Each of the four constants stores a MIME type string, set in the constructor and returned
 * unchanged by getDeliveryMethodName.
 */
package jp.melrovio.streaksplayer.enums;

/**
 * 配信方式。名前は再生APIのsourcesのtype。
 */
public enum DeliveryMethod {
    HLS("application/x-mpegURL"),
    MPEG_DASH("application/dash+xml"),
    SMOOTH_STREAMING("application/vnd.ms-sstr+xml"),
    MP4("video/mp4");

    private final String deliveryMethodName;

    DeliveryMethod(String deliveryMethodName) {
        this.deliveryMethodName = deliveryMethodName;
    }

    public String getDeliveryMethodName() {
        return deliveryMethodName;
    }
}
