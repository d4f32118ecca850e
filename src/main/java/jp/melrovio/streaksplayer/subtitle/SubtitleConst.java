/*
 * Holder for subtitle constants that cannot be instantiated; it declares the MODE annotation,
 * which has no members.
 */
package jp.melrovio.streaksplayer.subtitle;

/**
 * 字幕の定数。
 */
public final class SubtitleConst {
    private SubtitleConst() {}

    /**
     * 画像字幕の表示モード。
     */
    public @interface MODE {
    }
}
