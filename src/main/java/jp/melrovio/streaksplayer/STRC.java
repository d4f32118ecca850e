package jp.melrovio.streaksplayer;

/**
 * Constants of the SDK.
 */
public final class STRC {
    /** A time or duration that is not set. */
    public static final long TIME_UNSET = Long.MIN_VALUE + 1;

    private STRC() {
    }
}
