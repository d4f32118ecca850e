/*
 * Describes one ad event delivered to listeners: an event type, the roll position, pod information
 * and identifying strings, all fixed at construction. Measurement details are added afterwards
 * through setAdInfo, which returns the same object so it can be chained onto the constructor call.
 */
package jp.melrovio.streaksplayer.model;

/**
 * 広告イベント: 種類と、その広告の情報。
 */
public class STRAd {

    /**
     * IMAのAdEvent.AdEventTypeと同じ並び（SSAIの処理が序数で判別する）に、SSAIのIMPRESSIONを加えたもの。
     */
    public enum STRAdEventType {
        ALL_ADS_COMPLETED,
        AD_BREAK_FETCH_ERROR,
        CLICKED,
        COMPLETED,
        CUEPOINTS_CHANGED,
        CONTENT_PAUSE_REQUESTED,
        CONTENT_RESUME_REQUESTED,
        FIRST_QUARTILE,
        LOG,
        AD_BREAK_READY,
        MIDPOINT,
        PAUSED,
        RESUMED,
        SKIPPABLE_STATE_CHANGED,
        SKIPPED,
        STARTED,
        TAPPED,
        ICON_TAPPED,
        ICON_FALLBACK_IMAGE_CLOSED,
        THIRD_QUARTILE,
        LOADED,
        AD_PROGRESS,
        AD_BUFFERING,
        AD_BREAK_STARTED,
        AD_BREAK_ENDED,
        AD_PERIOD_STARTED,
        AD_PERIOD_ENDED,
        /**
         * Kept after every value that matches IMA; inserting or reordering entries above it would
         * shift the ordinals that the SSAI handling compares.
         */
        IMPRESSION
    }

    /**
     * Whether the ad plays before, during or after the content.
     */
    public enum STRAdRoll {
        PRE_ROLL,
        MID_ROLL,
        POST_ROLL
    }

    private final STRAdEventType eventType;
    private final STRAdRoll role;
    private final STRAdPodInfo adPodInfo;
    private final String adId;
    private final String creativeId;
    private final String title;
    private final String adString;

    public STRAd(STRAdEventType eventType, STRAdRoll role, STRAdPodInfo adPodInfo, String adId, String creativeId,
                 String title, String adString) {
        this.eventType = eventType;
        this.role = role;
        this.adPodInfo = adPodInfo;
        this.adId = adId;
        this.creativeId = creativeId;
        this.title = title;
        this.adString = adString;
    }

    public STRAdEventType getEventType() {
        return eventType;
    }

    public STRAdRoll getRole() {
        return role;
    }

    public STRAdPodInfo getAdPodInfo() {
        return adPodInfo;
    }

    public String getAdId() {
        return adId;
    }

    public String getCreativeId() {
        return creativeId;
    }

    public String getTitle() {
        return title;
    }

    public String getAdString() {
        return adString;
    }

    /**
     * These four fields are not set by the constructor; until setAdInfo runs, the strings are null
     * and the duration is 0.
     */
    private String adSystem;
    private String description;
    private String contentType;
    private double duration;

    /**
     * 計測に送る広告の情報: 配信元の広告システム、説明、MIMEタイプ、尺（秒）。
     */
    public STRAd setAdInfo(String adSystem, String description, String contentType, double duration) {
        this.adSystem = adSystem;
        this.description = description;
        this.contentType = contentType;
        this.duration = duration;
        return this;
    }

    public String getAdSystem() {
        return adSystem;
    }

    public String getDescription() {
        return description;
    }

    public String getContentType() {
        return contentType;
    }

    public double getDuration() {
        return duration;
    }
}
