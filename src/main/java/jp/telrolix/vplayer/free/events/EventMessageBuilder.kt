/*
 * Collects answer fields and builds an error-report string: the event name followed by the fields
 * in braces.
 */
package jp.telrolix.vplayer.free.events

/**
 * エラー報告用のメッセージ（イベント名と回答内容）を組み立てる
 */
class EventMessageBuilder {

    /**
     * Insertion order is kept, so the output follows the order of the setter calls. Calling a
     * setter again replaces the value but keeps its first position.
     */
    private val fields = LinkedHashMap<String, String>()

    fun setMessage(message: String) = apply { fields["message"] = message }

    fun setGender(gender: String) = apply { fields["gender"] = gender }

    fun setBirthYear(year: String) = apply { fields["birth_year"] = year }

    fun setBirthMonth(month: String) = apply { fields["birth_month"] = month }

    fun setPostcode(postcode: String) = apply { fields["postcode"] = postcode }

    /**
     * Example: message "x" then gender "m" gives "e {message=x, gender=m}" for eventName "e". With
     * no fields set it gives "e {}".
     */
    fun build(eventName: String): String =
        eventName + fields.entries.joinToString(", ", " {", "}") { "${it.key}=${it.value}" }
}
