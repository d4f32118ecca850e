package jp.co.zenneno.videoplayerlib.model

/**
 * Reordering changes ordinal values; append new codes at the end.
 */
enum class ErrorCode {
    // General error
    SYSTEM_ERROR,
    // Initialization error
    INIT_ERROR,
    // Video load xml error
    LOAD_XML_ERROR,
    // Video not found
    VIDEO_NOT_FOUND,
    // Video not playable
    VIDEO_NOT_PLAYABLE,
    // Source not found
    SOURCE_NOT_FOUND
}
