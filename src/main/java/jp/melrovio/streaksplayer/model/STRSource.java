/*
 * Describes one playable source, built through the nested Builder: its URL, delivery method, DRM
 * key systems, ad and metrics data, and media labels. The built source keeps the Builder itself as
 * its state, so every getter reads the Builder's fields. buildUpon copies those fields into a
 * fresh Builder to make a modified source. The first key system decides the DRM type and license
 * URL. Replacing the URL through the Builder remembers the first URL as the original.
 */
package jp.melrovio.streaksplayer.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.melrovio.streaksplayer.enums.DeliveryMethod;
import jp.melrovio.streaksplayer.enums.DrmType;

/**
 * 再生ソース（再生APIのsourcesの1件）。
 */
public class STRSource implements Serializable {
    /**
     * This is the same Builder object that was passed to build, so setters called on that Builder
     * afterwards, and appendQueryParameter here, change what this source reports.
     */
    private final Builder values;

    STRSource(Builder builder) {
        this.values = builder;
    }

    public Builder buildUpon() {
        Builder builder = new Builder(values.videoUrl, values.deliveryMethod);
        // The key system list is copied, so adding to the new Builder's list leaves this source
        // alone; the other fields, including the csaiAds list and the header map, are shared
        // references.
        builder.keySystems = new ArrayList<>(values.keySystems);
        builder.cdn = values.cdn;
        builder.id = values.id;
        builder.metrics = values.metrics;
        builder.playbackPolicy = values.playbackPolicy;
        builder.ssaiTrackingType = values.ssaiTrackingType;
        builder.advertising = values.advertising;
        builder.csaiAds = values.csaiAds;
        builder.epg = values.epg;
        builder.channel = values.channel;
        builder.program = values.program;
        builder.mediaId = values.mediaId;
        builder.mediaProjectId = values.mediaProjectId;
        builder.mediaRefId = values.mediaRefId;
        builder.mediaName = values.mediaName;
        builder.mediaType = values.mediaType;
        builder.securityLevel = values.securityLevel;
        // Set directly rather than through videoUrl(), so the new Builder reports the same
        // original URL; for example, a source built with URL a and then replaced by b gives a
        // Builder with videoUrl b and originalUrl a.
        builder.originalUrl = values.originalUrl;
        builder.licenseRequestProperties = values.licenseRequestProperties;
        return builder;
    }

    public String getVideoUrl() {
        return values.videoUrl;
    }

    public DeliveryMethod getDeliveryMethod() {
        return values.deliveryMethod;
    }

    /**
     * Returns the stored list itself, not a copy; it is empty rather than null unless a null list
     * was passed to keySystems.
     */
    public ArrayList<KeySystems> getKeySystem() {
        return values.keySystems;
    }

    /**
     * 先頭のkey systemのDRM種別。DRMなしはnull。
     */
    public DrmType getDrmType() {
        return values.keySystems.isEmpty() ? null : values.keySystems.get(0).getDrmType();
    }

    public List<STRCSAIAd> getCsaiAds() {
        return values.csaiAds;
    }

    /**
     * SSAIの広告トラッキングをするソースならtrue。
     */
    public boolean isSsaiTrackingEnabled() {
        // A null tracking type and an empty one both count as off.
        return values.ssaiTrackingType != null && !values.ssaiTrackingType.isEmpty();
    }

    /**
     * 差し替える前の再生URL。差し替えていなければ再生URL。
     */
    public String getOriginalUrl() {
        // Only a replacement through Builder.videoUrl sets originalUrl; appendQueryParameter
        // doesn't, so without a replacement this returns the URL with any appended query.
        return values.originalUrl != null ? values.originalUrl : values.videoUrl;
    }

    public boolean isDrm() {
        return !values.keySystems.isEmpty();
    }

    /**
     * 先頭のkey systemのライセンスURL。DRMなしはnull。
     */
    public String getLicenseUrl() {
        return values.keySystems.isEmpty() ? null : values.keySystems.get(0).getLicenseUrl();
    }

    public int getSecurityLevel() {
        return values.securityLevel;
    }

    /**
     * ライセンス要求に付けるヘッダー。なければnull。
     */
    public Map<String, String> getLicenseRequestProperties() {
        return values.licenseRequestProperties;
    }

    public static class Builder implements Serializable {
        String videoUrl;
        String originalUrl;
        Map<String, String> licenseRequestProperties;
        final DeliveryMethod deliveryMethod;
        ArrayList<KeySystems> keySystems = new ArrayList<>();
        String cdn;
        String id;
        STRMetrics metrics;
        String playbackPolicy;
        String ssaiTrackingType;
        STRAdvertising advertising;
        List<STRCSAIAd> csaiAds;
        String epg;
        String channel;
        String program;
        String mediaId;
        String mediaProjectId;
        String mediaRefId;
        String mediaName;
        String mediaType;
        /**
         * Stays at -1 unless securityLevel is called.
         */
        int securityLevel = -1;

        public Builder(String videoUrl, DeliveryMethod deliveryMethod) {
            this.videoUrl = videoUrl;
            this.deliveryMethod = deliveryMethod;
        }

        /**
         * Replaces any earlier list with a new one holding just this key system, which then drives
         * getDrmType and getLicenseUrl.
         */
        public Builder keySystems(KeySystems keySystem) {
            this.keySystems = new ArrayList<>();
            this.keySystems.add(keySystem);
            return this;
        }

        public Builder keySystems(ArrayList<KeySystems> keySystems) {
            // Stores the caller's list itself, so later changes to it show through the built
            // source; passing null here makes isDrm, getDrmType and getLicenseUrl throw.
            this.keySystems = keySystems;
            return this;
        }

        public Builder cdn(String cdn) {
            this.cdn = cdn;
            return this;
        }

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder metrics(STRMetrics metrics) {
            this.metrics = metrics;
            return this;
        }

        public Builder playbackPolicy(String playbackPolicy) {
            this.playbackPolicy = playbackPolicy;
            return this;
        }

        public Builder ssaiTrackingType(String ssaiTrackingType) {
            this.ssaiTrackingType = ssaiTrackingType;
            return this;
        }

        public Builder advertising(STRAdvertising advertising) {
            this.advertising = advertising;
            return this;
        }

        public Builder csaiAds(List<STRCSAIAd> csaiAds) {
            this.csaiAds = csaiAds;
            return this;
        }

        public Builder epg(String epg) {
            this.epg = epg;
            return this;
        }

        public Builder channel(String channel) {
            this.channel = channel;
            return this;
        }

        public Builder program(String program) {
            this.program = program;
            return this;
        }

        public Builder mediaId(String mediaId) {
            this.mediaId = mediaId;
            return this;
        }

        public Builder mediaProjectId(String mediaProjectId) {
            this.mediaProjectId = mediaProjectId;
            return this;
        }

        public Builder mediaRefId(String mediaRefId) {
            this.mediaRefId = mediaRefId;
            return this;
        }

        public Builder mediaName(String mediaName) {
            this.mediaName = mediaName;
            return this;
        }

        public Builder mediaType(String mediaType) {
            this.mediaType = mediaType;
            return this;
        }

        public Builder securityLevel(int securityLevel) {
            this.securityLevel = securityLevel;
            return this;
        }

        /**
         * 再生URLを差し替える。最初のURLはgetOriginalUrlで返る。
         */
        public Builder videoUrl(String videoUrl) {
            // Only the first replacement records the prior URL: Builder(a), then videoUrl(b), then
            // videoUrl(c) leaves originalUrl a and videoUrl c.
            if (this.originalUrl == null) this.originalUrl = this.videoUrl;
            this.videoUrl = videoUrl;
            return this;
        }

        public Builder licenseRequestProperties(Map<String, String> licenseRequestProperties) {
            this.licenseRequestProperties = licenseRequestProperties;
            return this;
        }

        public STRSource build() {
            // Passes this Builder without copying it, so the source and the Builder share their
            // fields from here on.
            return new STRSource(this);
        }
    }

    public STRMetrics getMetrics() {
        return values.metrics;
    }

    public String getSourceId() {
        return values.id;
    }

    public String getCdn() {
        return values.cdn;
    }

    public String getPlaybackPolicy() {
        return values.playbackPolicy;
    }

    public String getEpg() {
        return values.epg;
    }

    public String getChannel() {
        return values.channel;
    }

    public String getProgram() {
        return values.program;
    }

    public String getMediaId() {
        return values.mediaId;
    }

    public String getMediaProjectId() {
        return values.mediaProjectId;
    }

    public String getMediaRefId() {
        return values.mediaRefId;
    }

    public String getMediaName() {
        return values.mediaName;
    }

    public String getMediaType() {
        return values.mediaType;
    }

    /**
     * 動画URLにクエリ（"k=v&..."）を足す。空なら何もしない。
     */
    public void appendQueryParameter(String query) {
        if (query == null || query.isEmpty()) return;
        // Picks the separator by whether any '?' is already in the URL: v.m3u8 plus a=1 gives
        // v.m3u8?a=1, and then b=2 gives v.m3u8?a=1&b=2. A null URL throws here.
        values.videoUrl = values.videoUrl + (values.videoUrl.contains("?") ? "&" : "?") + query;
    }
}
