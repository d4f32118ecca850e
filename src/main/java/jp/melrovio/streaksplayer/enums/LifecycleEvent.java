/*
 * The constants carry no data; they name playback states, completion, parameter and volume
 * changes, and error kinds, with ordinals following declaration order.
 */
package jp.melrovio.streaksplayer.enums;

/**
 * プレイヤーのライフサイクルイベント。
 */
public enum LifecycleEvent {
    IDLE,
    READY,
    PLAY,
    PAUSE,
    BUFFERING,
    BUFFER_EMPTY,
    BUFFERING_TIMEOUT,
    LIKELY_TO_KEEP_UP,
    END,
    CONTENT_COMPLETE,
    ALL_COMPLETE,
    TERMINATE,
    TIMELINE_UPDATE,
    PLAYBACK_PARAMETER_CHANGE,
    VOLUME_CHANGE,
    ERROR,
    SOURCE_ERROR,
    RENDERER_ERROR,
    DRM_ERROR,
    DRM_UNSUPPORTED_ERROR,
    LICENSE_ERROR,
    LIVE_BEHIND_ERROR,
    SSAI_SESSION_INVALID
}
