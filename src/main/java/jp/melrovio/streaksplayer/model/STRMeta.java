package jp.melrovio.streaksplayer.model;

import java.util.Map;

/**
 * Timed metadata found in the stream: the attributes of an HLS EXT-X-DATERANGE tag by name.
 */
public class STRMeta {
    public final Map<String, String> attributes;

    public STRMeta(Map<String, String> attributes) {
        this.attributes = attributes;
    }
}
