/*
 * Data holder for an error: a mutable nullable message plus a list of detail strings.
 */
package jp.telrolix.vplayer.free.response

data class ErrorResponse(
        var message: String? ,
        val details: List<String>
)
