package jp.melrovio.streaksplayer.model;

/**
 * 広告イベント: 種類と、その広告の情報。
 */
public class STRAd {

    public enum STRAdEventType {
        LOADED,
        CONTENT_PAUSE_REQUESTED,
        STARTED,
        AD_PROGRESS,
        PAUSED,
        RESUMED,
        COMPLETED,
        ALL_ADS_COMPLETED
    }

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
}
