/*
 * Holds a media item from the playback API with its ordered sources, and records which sources
 * have failed so playback can fall back to the next one. getCurrentSource, setError and
 * canFallback share the failedSources list: once setError marks a source, getCurrentSource skips
 * it. A Builder creates instances, and buildUpon with refreshBuild makes a copy whose failure list
 * starts empty.
 */
package jp.melrovio.streaksplayer.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

/**
 * 再生APIから取得したメディア。
 */
public class STRMedia extends STRApiObject {
    private final String id;
    private final String refId;
    private final String projectId;
    private final String name;
    private final Map<String, String> adFields;
    private final String type;
    private final ArrayList<STRSource> sources;
    private final STRTracks tracks;
    private final Map<String, Object> customData;
    private final boolean offlinePlay;
    /**
     * Kept per instance and never passed through the Builder, so copies made with refreshBuild
     * start with no failures.
     */
    private final ArrayList<STRSource> failedSources = new ArrayList<>();

    STRMedia(Builder builder) {
        this.id = builder.id;
        this.refId = builder.refId;
        this.projectId = builder.projectId;
        this.name = builder.name;
        // Null maps and lists from the Builder are replaced with empty ones, so getAdFields and
        // getSources never return null; the default empty map cannot be modified.
        this.adFields = builder.adFields != null ? builder.adFields : Collections.<String, String>emptyMap();
        this.type = builder.type;
        this.sources = builder.sources != null ? builder.sources : new ArrayList<STRSource>();
        this.tracks = builder.tracks;
        this.customData = builder.customData;
        this.offlinePlay = builder.offlinePlay;
    }

    public String getId() {
        return id;
    }

    public String getRefId() {
        return refId;
    }

    public String getProjectId() {
        return projectId;
    }

    public String getName() {
        return name;
    }

    public Map<String, String> getAdFields() {
        return adFields;
    }

    public String getType() {
        return type;
    }

    public ArrayList<STRSource> getSources() {
        return sources;
    }

    public STRTracks getTracks() {
        return tracks;
    }

    public Map<String, Object> getCustomData() {
        return customData;
    }

    /**
     * 再生するソース（並べ替え済みのsourcesのうち、エラーになっていない先頭）。なければnull。
     */
    public STRSource getCurrentSource() {
        for (STRSource source : sources) {
            // contains uses equals, so a source equal to a failed one is skipped as well.
            if (!failedSources.contains(source)) return source;
        }
        return null;
    }

    /**
     * sourceをエラーにする。次のgetCurrentSourceは後ろのソースを返す。
     */
    public void setError(STRSource source) {
        // Null and already-failed sources are ignored, so each source is counted once.
        if (source != null && !failedSources.contains(source)) failedSources.add(source);
    }

    public ArrayList<STRSource> getFailedSources() {
        return failedSources;
    }

    /**
     * 今のソースのほかに、エラーになっていないソースがあればtrue。
     */
    public boolean canFallback() {
        // Works on counts only: with 3 sources and 1 failed, 3 - 1 = 2 > 1 gives true; after a
        // second failure, 3 - 2 = 1 gives false.
        return sources.size() - failedSources.size() > 1;
    }

    /**
     * ダウンロード済みのファイルを再生するならtrue。
     */
    public boolean isOfflinePlay() {
        return offlinePlay;
    }

    /**
     * ダウンロードしたファイルの置き場所の名前（メディアID）。
     */
    public String getAssetId() {
        return id;
    }

    public Builder buildUpon() {
        // The same sources list and maps are handed over rather than copied, so the new media
        // shares them with this one.
        return new Builder().id(id).refId(refId).projectId(projectId).name(name).adFields(adFields).type(type)
                .sources(sources).tracks(tracks).customData(customData).offlinePlay(offlinePlay);
    }

    /**
     * エラーの記録を消した写し。
     */
    public STRMedia refreshBuild() {
        return buildUpon().build();
    }

    public boolean isLive() {
        // The comparison ignores case, so "LIVE" counts as live, and a null type does not.
        return "live".equalsIgnoreCase(type);
    }

    public static class Builder {
        String id;
        String refId;
        String projectId;
        String name;
        Map<String, String> adFields;
        String type;
        ArrayList<STRSource> sources;
        STRTracks tracks;
        Map<String, Object> customData;
        /**
         * Defaults to false when offlinePlay is never called.
         */
        boolean offlinePlay;

        public Builder offlinePlay(boolean offlinePlay) {
            this.offlinePlay = offlinePlay;
            return this;
        }

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder refId(String refId) {
            this.refId = refId;
            return this;
        }

        public Builder projectId(String projectId) {
            this.projectId = projectId;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder adFields(Map<String, String> adFields) {
            this.adFields = adFields;
            return this;
        }

        public Builder type(String type) {
            this.type = type;
            return this;
        }

        public Builder sources(ArrayList<STRSource> sources) {
            this.sources = sources;
            return this;
        }

        public Builder tracks(STRTracks tracks) {
            this.tracks = tracks;
            return this;
        }

        public Builder customData(Map<String, Object> customData) {
            this.customData = customData;
            return this;
        }

        public STRMedia build() {
            return new STRMedia(this);
        }
    }
}
