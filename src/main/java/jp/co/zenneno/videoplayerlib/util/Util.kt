/*
 * Gathers stateless helpers for the player library: URL query building and encoding, a blocking
 * HTTP GET that returns the response body as text, and lenient parsing of numbers and booleans
 * with fallbacks. It also covers joining, splitting and comparing strings that may be null,
 * dp-to-pixel conversion and a whitespace trim. Most helpers test null and empty strings with
 * isEmpty and return a default instead of throwing. The number parsers chain, with parseInt
 * calling parseIntOr, which calls parseIntegerOrNull.
 */
package jp.co.zenneno.videoplayerlib.util

import android.content.Context
import android.util.Base64
import com.google.firebase.perf.network.FirebasePerfUrlConnection
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.io.UnsupportedEncodingException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Arrays
import jp.co.zenneno.videoplayerlib.model.QualityType

class Util {
    companion object {
        @JvmStatic
        fun addQueryParams(url: String, key: String?, value: String?): String {
            var ret = url
            if (!isEmpty(ret) && !isEmpty(key)) {
                val connector = if (!ret.contains("?")) "?" else "&"
                if (!ret.endsWith(connector)) {
                    ret += connector
                }
                try {
                    ret += URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(value ?: "", "UTF-8")
                } catch (e: UnsupportedEncodingException) {
                    e.printStackTrace()
                }

            }
            return ret
        }

        /**
         * Code 1 maps to MIDDLE and 2 to LOW; every other code, including 0 and negatives, maps to
         * AUTO.
         */
        fun qualityFromCode(code: Int): QualityType {
            var ret = QualityType.AUTO
            when (code) {
                1 -> ret = QualityType.MIDDLE
                2 -> ret = QualityType.LOW
            }
            return ret
        }

        /**
         * Messages go to logMessage, whose body does nothing, so these calls produce no output.
         */
        @JvmStatic fun log(msg: String) {
            logMessage("BCVideoPlayer", msg, true)
        }

        fun logMessage(tag: String?, msg: String, newLine: Boolean) {
            // Logging is disabled.
        }

        /**
         * dp/px変換
         */
        @JvmStatic
        fun dpToPx(context: Context?, dp: Float): Float {
            if (context != null) {
                val scale = context.resources.displayMetrics.density
                return dp * scale
            }
            return 0f
        }

        @JvmStatic
        fun urlEncode(str: String?): String? {
            // Null or empty input comes back as given; otherwise spaces become "+" and reserved
            // characters become %XX escapes.
            var ret = str
            if (isEmpty(str)) {
                return ret
            }
            try {
                ret = URLEncoder.encode(str, "UTF-8")
            } catch (e: UnsupportedEncodingException) {
                e.printStackTrace()
            }

            return ret
        }

        /**
         * http get (with basic 認証)
         */
        @JvmStatic @JvmOverloads @Throws(IOException::class)
        fun httpGetWithAuth(urlString: String, signature: String? = null, anonymousSourceId: String? = null): String {
            var urlConnection: HttpURLConnection?
            var burl: BufferedReader? = null
            var ret: String? = null

            log("# http get : " + urlString)

            val url = URL(urlString)
            urlConnection = FirebasePerfUrlConnection.instrument(url.openConnection()) as HttpURLConnection
            urlConnection!!.setRequestMethod("GET")
            urlConnection.setConnectTimeout(20000)
            urlConnection.setReadTimeout(20000)
            // The header is sent only when both parts are non-empty. Its value is "basic "
            // followed by the Base64 of "signature:anonymousSourceId" on one line, because NO_WRAP
            // leaves out line breaks.
            if (!isEmpty(signature) && !isEmpty(anonymousSourceId)) {
                urlConnection.setRequestProperty("Authorization", "basic " + Base64.encodeToString((signature + ":" + anonymousSourceId).toByteArray(), Base64.NO_WRAP))
            }
            urlConnection.connect()
            val sb = StringBuffer()
            try {
                // Reads 4096-character chunks until read returns -1. An error status makes
                // getInputStream throw, and the finally block still closes the reader and
                // disconnects before the exception reaches the caller.
                burl = BufferedReader(InputStreamReader(urlConnection!!.getInputStream()))
                val buffer = CharArray(1024 * 4)
                while (true) {
                    val len = burl.read(buffer)
                    if (len == -1) break
                    sb.append(buffer, 0, len)
                }
            } finally {
                burl?.close()
                urlConnection.disconnect()
            }
            ret = sb.toString()

            return ret
        }

        @JvmStatic fun orDefault(value: String?, defaultValue: String): String {
            return value ?: defaultValue
        }

        /**
         * 文字列判定
         */
        @JvmStatic
        fun isEmpty(str: String?): Boolean {
            return str == null || str.length == 0
        }

        /**
         * 文字列結合
         */
        fun join(list: List<String>?, separator: String?): String? {
            if (list != null && separator != null) {
                val ret = StringBuilder("")
                val len = list.size
                // Separators go only between items, so ["a","b","c"] with "," gives "a,b,c", and
                // an empty list gives "".
                for (i in 0..len - 1) {
                    if (i >= 1) {
                        ret.append(separator)
                    }
                    ret.append(list.get(i) ?: "")
                }
                return ret.toString()
            }
            return null
        }

        @JvmStatic
        fun or(value: String?, replacing: String): String {
            if (value == null) {
                return replacing
            }
            return value
        }

        @JvmStatic fun splitList(value: String?, replacing: String): List<String> {
            if (value != null) {
                // Drops the last character before splitting, so "a,b," becomes ["a","b"], and an
                // empty string gives one empty item. The list from Arrays.asList has a fixed size,
                // so adding to it or removing from it throws.
                val actual = if (value.length > 0) value.substring(0, value.length - 1) else value
                val list = actual.split(",").toTypedArray()
                val ret = Arrays.asList(*list)
                return ret
            }

            return ArrayList<String>()
        }

        @JvmStatic fun equalsOrIgnoreCase(actual: String?, other: String, ignoreCase: Boolean): Boolean {
            // A null or empty actual never counts as equal, even when other is empty too.
            if (isEmpty(actual)) {
                return false
            }
            return if (ignoreCase) actual.equals(other, ignoreCase = true) else actual == other
        }

        @JvmStatic fun parseBoolean(strVal: String?, defaultVal: Boolean): Boolean {
            var ret = defaultVal
            if (!isEmpty(strVal)) {
                // True for "true" in any letter case or for "1". Any other non-empty text, such as
                // "yes", gives false, not the default.
                ret = java.lang.Boolean.parseBoolean(strVal) || strVal == "1"
            }
            return ret
        }

        @JvmStatic fun parseInt(strVal: String?, fallbackValue: Int): Int {
            return parseIntOr(strVal, 10, fallbackValue)
        }

        @JvmStatic fun parseIntOr(strVal: String?, radix: Int, fallbackValue: Int): Int {
            return parseIntegerOrNull(strVal, radix) ?: fallbackValue
        }

        @JvmStatic fun parseIntegerOrNull(strVal: String?, radix: Int): Int? {
            var ret: Int?
            try {
                // A null input, text that is not valid in the radix, or a value outside the Int
                // range throws NumberFormatException here and turns into null; "ff" with radix 16
                // gives 255.
                ret = Integer.valueOf(strVal, radix)
            } catch (ignored: NumberFormatException) {
                ret = null
            }

            return ret
        }

        fun trim(string: String): String {
            if (!isEmpty(string)) {
                var i = 0
                var j = string.length - 1
                var started = false

                // Moves i forward past leading characters at or below 0x20 until one is kept, then
                // moves j back past trailing ones, so "  ab\n" gives "ab". An all-whitespace
                // string leaves i one past j, so the result is empty.
                while (i <= j) {
                    val index = if (started) j else i
                    val match = string[index].toInt() <= 0x20
                    if (!started) {
                        if (!match) {
                            started = true
                        } else {
                            i++
                        }
                    } else {
                        if (!match) {
                            break
                        } else {
                            j--
                        }
                    }

                }
                return string.subSequence(i, j + 1).toString()
            }
            return string
        }
    }
}
