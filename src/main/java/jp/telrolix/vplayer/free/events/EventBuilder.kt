/*
 * Collects optional string attributes for an event through chained with-setters and renders them
 * as one pipe-separated line. Each with-method stores its argument and returns the same instance,
 * so calls can be strung together and the last value set for a field wins. The fields are public
 * vars, so they can also be set directly. toString emits only the fields changed from their
 * initial value, always in the same order, and toEventString puts the event name in front of that
 * text.
 */
package jp.telrolix.vplayer.free.events

class EventBuilder {

    var videoId: String = ""
    var errorMessage: String = ""
    var errorCode: String = ""
    var gender: String = ""
    var year: String = ""
    var month: String = ""
    var postalCode: String = ""
    var jsonName: String = ""
    var jsonUrl: String = ""

    fun withVideoId(videoId: String): EventBuilder {
        this.videoId = videoId
        return this
    }

    fun withYear(year: String): EventBuilder {
        this.year = year
        return this
    }

    /**
     * Example: withVideoId("v1").withYear("1990").toEventString("play") gives "play | video_id :
     * v1 | year : 1990 ". With nothing set, the result is just the name plus a trailing space.
     */
    fun toEventString(eventName: String): String {
        return eventName + " " + this
    }

    fun withErrorCode(errorCode: String): EventBuilder {
        this.errorCode = errorCode
        return this
    }

    fun withErrorMessage(errorMessage: String): EventBuilder {
        this.errorMessage = errorMessage
        return this
    }

    fun withGender(gender: String): EventBuilder {
        this.gender = gender
        return this
    }

    fun withJsonName(jsonName: String): EventBuilder {
        this.jsonName = jsonName
        return this
    }

    fun withJsonUrl(jsonUrl: String): EventBuilder {
        this.jsonUrl = jsonUrl
        return this
    }

    fun withMonth(month: String): EventBuilder {
        this.month = month
        return this
    }

    fun withPostalCode(postCode: String): EventBuilder {
        postalCode = postCode
        return this
    }

    /**
     * The order of the segments comes from the order of the checks below, not from the order in
     * which the setters were called. Each segment ends with a space.
     */
    override fun toString(): String {

        var response = ""

        if (!errorMessage.equals("")) {
            response += "| error_message : $errorMessage "
        }

        if (!videoId.equals("")) {
            response += "| video_id : $videoId "
        }

        if (!errorCode.equals("")) {
            response += "| error_code  :$errorCode "
        }

        if (!gender.equals("")) {
            response += "| gender : $gender "
        }

        if (!year.equals("")) {
            response += "| year : $year "
        }

        if (!month.equals("")) {
            response += "| month : $month "
        }

        if (!postalCode.equals("")) {
            response += "| postal_code : $postalCode "
        }

        if (!jsonName.equals("")) {
            response += "| json_name : $jsonName "
        }

        if (!jsonUrl.equals("")) {
            response += "| json_url : $jsonUrl "
        }

        return response
    }

}
