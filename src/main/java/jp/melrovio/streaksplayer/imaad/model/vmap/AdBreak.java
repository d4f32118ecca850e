/*
 * Holds one ad break: an identifier, a type, a start offset and the ad tag URL in its nested
 * AdSource. One constructor builds it from a parsed VMAP element, and the other builds it from a
 * CSAI ad, which is always treated as linear.
 */
package jp.melrovio.streaksplayer.imaad.model.vmap;

import jp.melrovio.streaksplayer.imaad.model.TimeOffset;
import jp.melrovio.streaksplayer.model.STRCSAIAd;

/**
 * VMAPの広告ブレーク（vmap:AdBreak）。CSAI広告からも作る。
 */
public class AdBreak {
    public enum BreakType {
        None, Linear, NonLinear, Display;

        /**
         * Matching is exact and case-sensitive, so null or any other text, such as "Linear", gives
         * None.
         */
        static BreakType of(String value) {
            if ("linear".equals(value)) return Linear;
            if ("nonlinear".equals(value)) return NonLinear;
            if ("display".equals(value)) return Display;
            return None;
        }
    }

    public String breakId;
    public BreakType breakType = BreakType.None;
    /** breakType属性の元の文字列 */
    public String brakeTypeStr;
    public TimeOffset timeOffset;
    /**
     * Created together with the break, so callers can set adTagURI without a null check.
     */
    public AdSource adSource = new AdSource();

    public AdBreak() {
    }

    /**
     * CSAI広告のブレーク。割合指定のオフセットはcontentPositionSecに対して決まる。
     */
    public AdBreak(STRCSAIAd ad, long contentPositionSec) {
        this.breakId = "";
        this.brakeTypeStr = "linear";
        this.breakType = BreakType.Linear;
        // With contentPositionSec 600, "10%" resolves to 60 seconds; with 0 it becomes -2.
        this.timeOffset = TimeOffset.parse(ad.getTimeOffset(), contentPositionSec);
        this.adSource.adTagURI = ad.getSrc();
    }

    AdBreak(String breakId, String breakType, String timeOffset) {
        this.breakId = breakId;
        this.brakeTypeStr = breakType;
        this.breakType = BreakType.of(breakType);
        // The duration passed here is 0, so a percentage offset such as "10%" cannot be resolved
        // and becomes -2.
        this.timeOffset = TimeOffset.parse(timeOffset, 0);
    }

    /** vmap:AdSource */
    public static class AdSource {
        public String id;
        /** vmap:AdTagURI（VASTタグのURL） */
        public String adTagURI;
    }
}
