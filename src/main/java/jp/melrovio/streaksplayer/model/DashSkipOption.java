package jp.melrovio.streaksplayer.model;

/**
 * Options for skipping DASH chunks, handed through PlaybackParams to the DASH chunk source.
 */
public class DashSkipOption {
}
