/*
 * Reads a VMAP XML string with a pull parser into a flat list of AdBreak objects, and lets callers
 * select breaks by start offset. While scanning, the break opened by the last AdBreak start tag
 * receives any AdSource id and AdTagURI found before its end tag. Element names are compared
 * without their namespace prefix, so "vmap:AdBreak" and "AdBreak" both match.
 */
package jp.melrovio.streaksplayer.imaad.model.vmap;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

/**
 * VMAP文書。広告ブレークを開始時点ごとに引ける。
 */
public class VMAP {
    private final List<AdBreak> adBreaks = new ArrayList<>();

    /**
     * vmap:AdBreakとその中のvmap:AdSource/vmap:AdTagURIを読む。
     */
    public static VMAP parse(String xml) throws XmlPullParserException, IOException {
        VMAP vmap = new VMAP();
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(xml));
        AdBreak current = null;
        boolean hasRoot = false;
        // Only start tags do real work; the single end tag that matters is AdBreak's, which closes
        // the current break.
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event != XmlPullParser.START_TAG) {
                // Clearing current here means AdSource or AdTagURI elements outside any AdBreak
                // are ignored instead of overwriting the previous break.
                if (event == XmlPullParser.END_TAG && "AdBreak".equals(localName(parser.getName()))) current = null;
                continue;
            }
            String name = localName(parser.getName());
            if ("VMAP".equals(name)) {
                hasRoot = true;
            } else if ("AdBreak".equals(name)) {
                current = new AdBreak(parser.getAttributeValue(null, "breakId"),
                        parser.getAttributeValue(null, "breakType"),
                        parser.getAttributeValue(null, "timeOffset"));
                vmap.adBreaks.add(current);
            } else if ("AdSource".equals(name) && current != null) {
                current.adSource.id = parser.getAttributeValue(null, "id");
            } else if ("AdTagURI".equals(name) && current != null) {
                // nextText reads the element's text and leaves the parser on its end tag, so the
                // loop's next() continues after it; surrounding whitespace is trimmed from the
                // URL.
                current.adSource.adTagURI = parser.nextText().trim();
            }
        }
        // A document without a VMAP element anywhere is rejected, even if it contained AdBreak
        // elements.
        if (!hasRoot) throw new XmlPullParserException("VMAPではありません。");
        return vmap;
    }

    private static String localName(String name) {
        // Keeps the part after the first colon, so "vmap:AdTagURI" becomes "AdTagURI".
        int colon = name.indexOf(':');
        return colon < 0 ? name : name.substring(colon + 1);
    }

    /**
     * Returns the live list, so changes made by the caller change this document.
     */
    public List<AdBreak> getAdBreaks() {
        return adBreaks;
    }

    /**
     * 開始時点（秒）が一致するブレーク。なければ空のリスト。
     */
    public List<AdBreak> getAdBreaks(float offset) {
        List<AdBreak> result = new ArrayList<>();
        for (AdBreak adBreak : adBreaks) {
            // Uses exact float equality, so pass the same sentinel values TimeOffset produces,
            // such as 0 for pre-roll and -1 for post-roll; breaks whose timeOffset is null are
            // skipped.
            if (adBreak.timeOffset != null && adBreak.timeOffset.getFloatOffset() == offset) {
                result.add(adBreak);
            }
        }
        return result;
    }
}
