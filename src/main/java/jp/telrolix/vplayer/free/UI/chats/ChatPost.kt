/*
 * Holds one chat post in mutable fields and turns it into a string-keyed map. Fields are usually
 * filled through chained with* calls, each of which changes the same instance and returns it.
 * toMap then copies them under snake_case or CommonKotlin-supplied keys.
 */
package jp.telrolix.vplayer.free.UI.chats

import com.google.firebase.Timestamp

import java.util.HashMap

import jp.telrolix.vplayer.free.Control.CommonKotlin

/**
 * 评论帖子。
 */
class ChatPost {
    var message: String? = null
    var userName: String? = null
    var platform: String? = null
    var likeCount: Int = 0
    var dislikeCount: Int = 0
    var reportCount: Int = 0
    var starCount: Int = 0
    var isDeleted: Boolean = false
    var isImportant: Boolean = false
    var isModerator: Boolean = false
    var createdAt: Timestamp? = null

    /**
     * A new HashMap is built on every call, so changing the post afterwards does not change maps
     * already returned.
     */
    fun toMap(): Map<String, Any?> {
        val result: MutableMap<String, Any?> = HashMap<String, Any?>()

        result["message"] = message
        result["user_name"] = userName
        // The fixed string "Android" is written here whatever the platform field holds;
        // withPlatform changes only the object, never this entry.
        result["platform"] = "Android"
        // The four counter keys come from CommonKotlin, so their names are defined there. Each
        // count is 0 unless set through its with* method.
        result[CommonKotlin.reactionCountKey1()] = likeCount
        result[CommonKotlin.reactionCountKey2()] = dislikeCount
        result[CommonKotlin.reactionCountKey3()] = reportCount
        result[CommonKotlin.reactionCountKey4()] = starCount
        result["is_deleted"] = isDeleted
        result["is_important"] = isImportant
        result["is_moderator"] = isModerator
        // A null createdAt is still put as a key with a null value rather than left out of the
        // map.
        result["created_at"] = createdAt
        return result
    }

    /**
     * Builder-style setters: each assigns one field and returns this, so calls chain. For example,
     * ChatPost().withMessage(m).withUserName(n).toMap() gives a map with both values set.
     */
    fun withUserName(user_name: String): ChatPost {
        this.userName = user_name
        return this
    }

    fun withCreatedAt(createdAt: Timestamp?): ChatPost {
        this.createdAt = createdAt
        return this
    }

    fun withDeleted(isDeleted: Boolean): ChatPost {
        this.isDeleted = isDeleted
        return this
    }

    fun withImportant(important: Boolean): ChatPost {
        this.isImportant = important
        return this
    }

    fun withModerator(moderator: Boolean): ChatPost {
        this.isModerator = moderator
        return this
    }

    fun withMessage(message: String): ChatPost {
        this.message = message
        return this
    }

    fun withPlatform(platform: String): ChatPost {
        this.platform = platform
        return this
    }

    fun withLikeCount(likeCount: Int): ChatPost {
        this.likeCount = likeCount
        return this
    }

    fun withDislikeCount(dislikeCount: Int): ChatPost {
        this.dislikeCount = dislikeCount
        return this
    }

    fun withReportCount(reportCount: Int): ChatPost {
        this.reportCount = reportCount
        return this
    }

    fun withStarCount(starCount: Int): ChatPost {
        this.starCount = starCount
        return this
    }


}
