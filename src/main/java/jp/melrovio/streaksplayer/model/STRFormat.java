/*
 * Copies selected fields of a player Format into a serializable object, so track details can be
 * stored or passed outside the player.
 */
package jp.melrovio.streaksplayer.model;

import com.google.android.exoplayer2.Format;

import java.io.Serializable;

/**
 * トラックの形式（プレイヤーのFormatの写し）。
 */
public class STRFormat implements Serializable {
    public final String label;
    public final String language;
    public final int selectionFlags;
    public final int roleFlags;
    public final int bitrate;
    public final String codecs;
    public final String sampleMimeType;
    public final int width;
    public final int height;
    public final int channelCount;
    public final int sampleRate;

    /**
     * Values are copied as they are, so fields the Format leaves unset keep the Format's own
     * placeholder values, and the copy does not follow later changes.
     */
    public STRFormat(Format format) {
        this.label = format.label;
        this.language = format.language;
        this.selectionFlags = format.selectionFlags;
        this.roleFlags = format.roleFlags;
        this.bitrate = format.bitrate;
        this.codecs = format.codecs;
        this.sampleMimeType = format.sampleMimeType;
        this.width = format.width;
        this.height = format.height;
        this.channelCount = format.channelCount;
        this.sampleRate = format.sampleRate;
    }
}
