/*
 * Models a list of tracks read from a JSON object's "tracks" array, each track carrying id, label,
 * type, kind, source, language and four flags. STRTracks.parse calls STRTrack.parse for each array
 * entry and hands the collected list to Builder.build. buildUpon on either class returns a builder
 * prefilled from the current values. The outer buildUpon also rebuilds every track, so the copied
 * list holds new STRTrack objects.
 */
package jp.melrovio.streaksplayer.model;

import androidx.annotation.Nullable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import jp.melrovio.streaksplayer.util.STRJSONUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class STRTracks extends STRApiObject implements Serializable {
    private final List<STRTrack> tracks;

    /**
     * Stores the list reference as given; null is accepted and is what parse produces when the
     * JSON has no tracks array.
     */
    public STRTracks(List<STRTrack> tracks) {
        this.tracks = tracks;
    }

    @Nullable
    public static STRTracks parse(JSONObject json) {
        // Returns null only for a null object. A JSON object without a "tracks" array still yields
        // an STRTracks whose list is null, while an empty array yields an empty list.
        if (json == null) return null;
        Builder builder = new Builder();
        JSONArray tracksJsonArray = json.optJSONArray("tracks");
        if (tracksJsonArray != null) {
            List<STRTrack> sources = new ArrayList<>();
            for (int i = 0, e = tracksJsonArray.length(); i < e; i++) {
                // Entries that are not JSON objects come back as null from optJSONObject, so
                // STRTrack.parse returns null and they are skipped; an array holding an object,
                // the number 5 and another object gives two tracks.
                STRTrack track = STRTrack.parse(tracksJsonArray.optJSONObject(i));
                if (track != null) {
                    sources.add(track);
                }
            }
            builder.tracks(sources);
        }
        return builder.build();
    }

    /**
     * Each track is rebuilt through its own builder, so the new list and its elements are separate
     * from this instance's; a null list stays unset in the builder.
     */
    public Builder buildUpon() {
        Builder builder = new Builder();
        if (tracks != null){
            int count = tracks.size();
            List<STRTrack> tracksCopy = new ArrayList<>();
            for (int i = 0; i < count; i++){
                tracksCopy.add(tracks.get(i).buildUpon().build());
            }
            builder.tracks(tracksCopy);
        }
        return builder;
    }

    /**
     * Returns the stored list itself, so changes made through it show up in this object.
     */
    public List<STRTrack> getTracks() {
        return tracks;
    }

    /**
     * The list starts as null, so build without tracks gives an STRTracks with a null list.
     */
    public static final class Builder {
        private List<STRTrack> tracks;

        public STRTracks build() {
            return new STRTracks(tracks);
        }

        public Builder tracks(List<STRTrack> tracks) {
            this.tracks = tracks;
            return this;
        }
    }

    /**
     * A single track whose fields are all final and set only through the constructor, normally by
     * way of Builder.
     */
    public static final class STRTrack implements Serializable {
        private final String id;
        private final String src;
        private final String type;
        private final String srclang;
        private final boolean isDefault;
        private final boolean forced;
        private final String kind;
        private final String label;
        private final boolean autoselect;
        private final boolean m3u8_embeded;

        /**
         * Arguments run id, label, type, kind, src, srclang, then isDefault, autoselect, forced
         * and m3u8_embeded, which is the order Builder.build passes them in.
         */
        public STRTrack(String id, String label, String type, String kind, String src, String srclang, boolean isDefault, boolean autoselect, boolean forced, boolean m3u8_embeded) {
            this.id = id;
            this.label = label;
            this.type = type;
            this.kind = kind;
            this.src = src;
            this.srclang = srclang;
            this.isDefault = isDefault;
            this.autoselect = autoselect;
            this.forced = forced;
            this.m3u8_embeded = m3u8_embeded;
        }

        @Nullable
        public static STRTrack parse(JSONObject json) {
            // Strings are read through STRJSONUtil.optString and flags through optBoolean, which
            // gives false for a missing key. The JSON key "default" fills isDefault, and
            // "m3u8_embeded" fills the last flag.
            if (json == null) return null;
            return new Builder()
                    .id(STRJSONUtil.optString(json, "id"))
                    .label(STRJSONUtil.optString(json, "label"))
                    .type(STRJSONUtil.optString(json, "type"))
                    .kind(STRJSONUtil.optString(json, "kind"))
                    .src(STRJSONUtil.optString(json, "src"))
                    .srclang(STRJSONUtil.optString(json, "srclang"))
                    .isDefault(json.optBoolean("default"))
                    .autoselect(json.optBoolean("autoselect"))
                    .forced(json.optBoolean("forced"))
                    .m3u8Embeded(json.optBoolean("m3u8_embeded"))
                    .build();
        }

        /**
         * Prefills a new Builder with every field, so calling build on it yields an equal but
         * separate STRTrack.
         */
        public Builder buildUpon() {
            return new Builder()
                    .id(id)
                    .label(label)
                    .type(type)
                    .kind(kind)
                    .src(src)
                    .srclang(srclang)
                    .isDefault(isDefault)
                    .autoselect(autoselect)
                    .forced(forced)
                    .m3u8Embeded(m3u8_embeded);
        }

        public String getId() {
            return id;
        }

        public String getKind() {
            return kind;
        }

        public String getLabel() {
            return label;
        }

        public String getSrc() {
            return src;
        }

        public String getSrclang() {
            return srclang;
        }

        public String getType() {
            return type;
        }

        public boolean isAutoselect() {
            return autoselect;
        }

        public boolean isDefault() {
            return isDefault;
        }

        public boolean isForced() {
            return forced;
        }

        public boolean isM3u8_embeded() {
            return m3u8_embeded;
        }

        /**
         * Strings start as null and flags as false until set; each setter returns the builder so
         * calls can be chained.
         */
        public static class Builder {
            private String id;
            private String label;
            private String type;
            private String kind;
            private String src;
            private String srclang;
            private boolean isDefault;
            private boolean autoselect;
            private boolean forced;
            private boolean m3u8_embeded;

            public Builder() {
            }

            public Builder autoselect(boolean autoselect) {
                this.autoselect = autoselect;
                return this;
            }

            public STRTrack build() {
                return new STRTrack(id, label, type, kind, src, srclang, isDefault, autoselect, forced, m3u8_embeded);
            }

            public Builder forced(boolean forced) {
                this.forced = forced;
                return this;
            }

            public Builder id(String id) {
                this.id = id;
                return this;
            }

            public Builder isDefault(boolean isDefault) {
                this.isDefault = isDefault;
                return this;
            }

            public Builder kind(String kind) {
                this.kind = kind;
                return this;
            }

            public Builder label(String label) {
                this.label = label;
                return this;
            }

            public Builder m3u8Embeded(boolean m3u8_embeded) {
                this.m3u8_embeded = m3u8_embeded;
                return this;
            }

            public Builder src(String src) {
                this.src = src;
                return this;
            }

            public Builder srclang(String srclang) {
                this.srclang = srclang;
                return this;
            }

            public Builder type(String type) {
                this.type = type;
                return this;
            }
        }
    }
}
