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

    STRMedia(Builder builder) {
        this.id = builder.id;
        this.refId = builder.refId;
        this.projectId = builder.projectId;
        this.name = builder.name;
        this.adFields = builder.adFields != null ? builder.adFields : Collections.<String, String>emptyMap();
        this.type = builder.type;
        this.sources = builder.sources != null ? builder.sources : new ArrayList<STRSource>();
        this.tracks = builder.tracks;
        this.customData = builder.customData;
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
     * 再生するソース（並べ替え済みのsourcesの先頭）。ソースがなければnull。
     */
    public STRSource getCurrentSource() {
        return sources.isEmpty() ? null : sources.get(0);
    }

    public boolean isLive() {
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
