/*
 * Builds a readable name for a media track from its format fields. The track type comes from the
 * sample MIME type or is inferred from codecs, dimensions or audio properties. Each kind of track
 * joins its own set of parts: unknown parts become empty strings and are skipped, and a fully
 * empty name becomes a generic unknown-track string.
 */
package jp.melrovio.streaksplayer.widget;

import android.content.res.Resources;
import android.text.TextUtils;

import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.Util;

import java.util.Locale;

import jp.melrovio.streaksplayer.R;
import jp.melrovio.streaksplayer.model.STRFormat;

public class STRDefaultTrackNameProvider implements STRTrackNameProvider {
    private final Resources resources;

    public STRDefaultTrackNameProvider(Resources resources) {
        // Throws at construction if resources is null, since the name parts are formatted from it.
        this.resources = Assertions.checkNotNull(resources);
    }

    @Override
    public String getTrackName(STRFormat format) {
        int trackType = inferPrimaryTrackType(format);
        String trackName;
        // 2: video, 1: audio
        if (trackType == 2) {
            // For a 1280x720 video at bitrate 2500000 with no role bits, the empty role part is
            // skipped, leaving the resolution resource formatted with 1280 and 720 joined to the
            // bitrate resource formatted with 2.5.
            trackName =
                    joinWithSeparator(
                            buildRoleString(format), buildResolutionString(format), buildBitrateString(format));
        } else if (trackType == 1) {
            trackName =
                    joinWithSeparator(
                            buildLabelOrLanguageString(format),
                            buildAudioChannelString(format),
                            buildBitrateString(format));
        } else {
            // Reached for text tracks and also when the type cannot be inferred (-1); in that case
            // the header is empty and only label, role or language remain.
            trackName = joinWithSeparator(buildTextHeader(format), buildLabelOrLanguageString(format));
        }
        return trackName.length() == 0 ? resources.getString(R.string.str_track_unknown) : trackName;
    }

    @Override
    public boolean isDefault(STRFormat format) {
        // Tests bit 0x1 of the selection flags; the two methods below test 0x2 and 0x4 the same
        // way.
        return (format.selectionFlags & 1) != 0;
    }

    @Override
    public boolean isForced(STRFormat format) {
        return (format.selectionFlags & 2) != 0;
    }

    @Override
    public boolean isAutoSelect(STRFormat format) {
        return (format.selectionFlags & 4) != 0;
    }

    private String buildTextHeader(STRFormat format) {
        // 3: text track
        if (MimeTypes.getTrackType(format.sampleMimeType) != 3) {
            return "";
        }
        // These three MIME types are grouped as closed captions; any other text MIME type gets the
        // generic text-track string.
        if ("application/cea-608".equals(format.sampleMimeType)
                || "application/cea-708".equals(format.sampleMimeType)
                || "application/x-mp4-cea-608".equals(format.sampleMimeType)) {
            return resources.getString(R.string.str_track_text_closed_captions);
        }
        return resources.getString(R.string.str_track_text_except_closed_captions);
    }

    private String buildResolutionString(STRFormat format) {
        int width = format.width;
        int height = format.height;
        // -1 marks an unknown dimension; if either one is unknown, no resolution is shown.
        return width == -1 || height == -1
                ? ""
                : resources.getString(R.string.str_track_resolution, width, height);
    }

    private String buildAudioChannelString(STRFormat format) {
        int channelCount = format.channelCount;
        if (channelCount == -1 || channelCount < 1) {
            return "";
        }
        // Six and seven channels both map to the 5.1 label and eight to 7.1; counts such as 3, 4,
        // 5 or 9 and above fall back to the generic surround label.
        switch (channelCount) {
            case 1:
                return resources.getString(R.string.str_track_mono);
            case 2:
                return resources.getString(R.string.str_track_stereo);
            case 6:
            case 7:
                return resources.getString(R.string.str_track_surround_5_point_1);
            case 8:
                return resources.getString(R.string.str_track_surround_7_point_1);
            default:
                return resources.getString(R.string.str_track_surround);
        }
    }

    private String buildLabelOrLanguageString(STRFormat format) {
        String trackName = joinWithSeparator(buildLabelString(format), buildRoleString(format));
        // The language is used only when there is no label and no role bit is set, so a labelled
        // track never shows its language.
        return TextUtils.isEmpty(trackName) ? buildLanguageString(format) : trackName;
    }

    private String buildLabelString(STRFormat format) {
        return TextUtils.isEmpty(format.label) ? "" : format.label;
    }

    private String buildLanguageString(STRFormat format) {
        String language = format.language;
        // An empty or "und" tag yields no text; the display name is given in the device's default
        // locale.
        return TextUtils.isEmpty(language) || "und".equals(language) ? "" :
                (Util.SDK_INT >= 21
                        ? Locale.forLanguageTag(language)
                        : new Locale(language))
                        .getDisplayName();
    }

    private String buildBitrateString(STRFormat format) {
        int bitrate = format.bitrate;
        return bitrate == -1 ? "" :
                resources.getString(R.string.str_track_bitrate, bitrate / 1000000f);
    }

    private String buildRoleString(STRFormat format) {
        String trackName = "";
        if ((format.roleFlags & 2) != 0) {
            trackName = resources.getString(R.string.str_track_role_alternate);
        }
        if ((format.roleFlags & 4) != 0) {
            trackName = joinWithSeparator(trackName, resources.getString(R.string.str_track_role_supplementary));
        }
        if ((format.roleFlags & 8) != 0) {
            trackName = joinWithSeparator(trackName, resources.getString(R.string.str_track_role_commentary));
        }
        // Caption or describes-music-and-sound flags
        if ((format.roleFlags & 0x440) != 0) {
            trackName = joinWithSeparator(trackName, resources.getString(R.string.str_track_role_closed_captions));
        }
        return trackName;
    }

    private String joinWithSeparator(String... items) {
        String itemList = "";
        for (String item : items) {
            // Empty items are skipped; the first non-empty item is taken as is and each later one
            // is merged into the text so far through the list resource, so ("", "A", "B") becomes
            // that resource formatted with A and B.
            if (item.length() > 0) {
                if (TextUtils.isEmpty(itemList)) {
                    itemList = item;
                } else {
                    itemList = resources.getString(R.string.str_item_list, itemList, item);
                }
            }
        }
        return itemList;
    }

    private static int inferPrimaryTrackType(STRFormat format) {
        int trackType = MimeTypes.getTrackType(format.sampleMimeType);
        // The MIME type wins when it yields a type; the fallbacks below run in order, so video
        // evidence beats audio evidence, and -1 is returned when nothing applies.
        if (trackType != -1) {
            return trackType;
        }
        // Attempt to infer the track type from the codecs.
        if (MimeTypes.getVideoMediaMimeType(format.codecs) != null) {
            return 2;
        }
        if (MimeTypes.getAudioMediaMimeType(format.codecs) != null) {
            return 1;
        }
        // Attempt to infer the track type from the width (or height).
        if (format.width != -1 || format.height != -1) {
            return 2;
        }
        // Attempt to infer the track type from the channel count (or sample rate).
        if (format.channelCount != -1 || format.sampleRate != -1) {
            return 1;
        }
        return -1;
    }
}
