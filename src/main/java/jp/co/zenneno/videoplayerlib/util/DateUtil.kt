package jp.co.zenneno.videoplayerlib.util

import android.util.Log
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.jvm.JvmStatic

object DateUtil {
    const val DATE_FORMAT = "yyyyMMdd"
    const val DATE_TIME_FORMAT = "yyyyMMddHHmmss"

    /**
     * 現在時刻を指定のフォーマットに変換
     *
     * @param formatString 変換フォーマット
     * @return 現在時刻をフォーマットした値
     */
    @JvmStatic
    fun formatNow(formatString: String?): String {
        // Uses the device's default locale and time zone.
        return formatInZone(Calendar.getInstance().time, formatString, Locale.getDefault())
    }

    /**
     * 文字列を指定のフォーマットに変換.
     *
     * @param dateString   日付文字列
     * @param fromFormat   元のフォーマット
     * @param toFormat     変換フォーマット
     * @param locale       ロケール
     * @return リフォーマットした値
     */
    fun reformat(dateString: String?, fromFormat: String?, toFormat: String?, locale: Locale?): String? {
        try {
            val from = SimpleDateFormat(fromFormat, locale)
            val date = from.parse(dateString)
            // Only ParseException is turned into null. The result is formatted in the default time
            // zone.
            return formatInZone(date, toFormat, locale)
        } catch (e: ParseException) {
            Util.log(Log.getStackTraceString(e))
            return null
        }

    }

    /**
     * 文字列が指定のフォーマットでかつ妥当な日付（存在する日付）かチェックする
     *
     * @param dateString   日付文字列
     * @param format       フォーマット
     * @param locale       ロケール
     * @return 妥当な日付ならtrue
     */
    fun isValidDate(dateString: String?, format: String?, locale: Locale?): Boolean {
        if (dateString == null || format == null) return false
        var ret = false

        try {
            val fmt = SimpleDateFormat(format, locale)
            // Strict parsing rejects out-of-range fields, such as month 13, instead of rolling
            // them over.
            fmt.isLenient = false
            val date = fmt.parse(dateString)
            val rhs = formatInZone(date, format, locale)

            // Round-trip check: input that parses but formats back differently is rejected. For
            // example, a day written without its leading zero fails here.
            ret = dateString == rhs
        } catch (e: ParseException) {
            //ParseExceptionはスルー
        }

        return ret
    }

    /**
     * 日時を指定のフォーマットに変換
     *
     * @param date         日時
     * @param formatString フォーマット
     * @param locale       ロケール
     * @param thisTimeZone タイムゾーン（nullの場合は既定のタイムゾーン）
     * @return フォーマットした値
     */
    @JvmOverloads
    fun formatInZone(date: Date?, formatString: String?, locale: Locale?, thisTimeZone: TimeZone? = null): String {
        val fmt = SimpleDateFormat(formatString, locale)

        // When this is null, SimpleDateFormat keeps its default, the device time zone.
        if (thisTimeZone != null) {
            fmt.timeZone = thisTimeZone
        }

        return fmt.format(date)
    }

    /**
     * 指定された文字列の日時をパースします。
     *
     * @param text 日時
     * @param fmt  フォーマット
     * @param locale ロケール
     * @return パースした値
     */
    fun parseDate(text: String?, fmt: String?, locale: Locale?): Date? {
        var date: Date? = null
        try {
            val format = SimpleDateFormat(fmt, locale)
            // Returns null on ParseException. Parsing is lenient by default, so out-of-range
            // fields roll over instead of failing.
            date = format.parse(text)
        } catch (e: ParseException) {
            Util.log(Log.getStackTraceString(e))
        }

        return date
    }

    /**
     * 現在時刻を取得します。
     */
    fun currentTimeMillis(): Long {
        return Calendar.getInstance().timeInMillis
    }
}
