package jp.telrolix.vplayer.free.Control;

/**
 * What the last Cast session left behind: whether it ended, and the position it had reached.
 */
public class CastPlaybackState {

    public static boolean castEnded = false;

    public static int positionSec = 0;
}
