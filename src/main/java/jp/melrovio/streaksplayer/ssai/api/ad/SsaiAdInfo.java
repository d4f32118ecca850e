/*
 * Top-level result of ad info parsing: the list of ad breaks in the order they were read.
 */
package jp.melrovio.streaksplayer.ssai.api.ad;

import java.util.List;

/**
 * SSAIの広告情報（広告ブレークの一覧）。
 */
public class SsaiAdInfo {
    public final List<SsaiAdGroup> adGroups;

    public SsaiAdInfo(List<SsaiAdGroup> adGroups) {
        this.adGroups = adGroups;
    }
}
