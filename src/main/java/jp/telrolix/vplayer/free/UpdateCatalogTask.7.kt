package jp.telrolix.vplayer.free

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.database.sqlite.SQLiteDatabase
import android.os.Build
import android.util.JsonReader
import android.util.JsonToken
import java.io.InputStream
import java.io.InputStreamReader
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.TimeZone
import jp.telrolix.vplayer.free.Control.AppGlobals
import jp.telrolix.vplayer.free.Control.Logger
import jp.telrolix.vplayer.free.Control.StringTriple
import jp.telrolix.vplayer.free.Interface.ActionCallback

open class UpdateCatalogTask(
    private val context: Context,
    private val listener: ActionCallback
) {
    private lateinit var job: Job
    private lateinit var prefs : SharedPreferences
    private lateinit var scope: CoroutineScope
    private lateinit var dispatcher : CoroutineDispatcher
    private var state: State? = null

    companion object {
        // Comma-joined buffer while reading a "genre" array
        private var latestUrl: String? = null
        // Pipe-joined buffer while reading a "thumbnail" array
        private var fallbackUrl: String? = null
    }

    class State

    // ///////////////////////////////////////////////////
    // Internal parser classes
    private class GenreOrderParser(context: Context?) : JsonParser(context) {
        init {
            // The constructor clears genres_order in its own committed transaction, separate from
            // the later one, so a parse that fails afterwards leaves the table empty.
            database.beginTransaction()
            try {
                database.delete("genres_order", null, null)
                database.setTransactionSuccessful()
            } finally {
                database.endTransaction()
            }
        }

        private fun parseEntry(reader: JsonReader, seq: Int) {
            // A non-object entry is skipped but still uses up a seq number, because the caller
            // increments seq before each call.
            if (reader.peek() != JsonToken.BEGIN_OBJECT) {
                reader.skipValue()
                return
            }
            reader.beginObject()
            val values = ContentValues()
            values.put("seq", seq)
            while (reader.hasNext()) {
                when (reader.nextName()) {
                    "key_genre" -> values.put("key_genre", readString(reader))
                    "genre_icon" -> values.put("genre_icon", readString(reader))
                    "genre_name" -> values.put("genre_name", readString(reader))
                    else -> reader.skipValue()
                }
            }
            reader.endObject()
            database.insert("genres_order", null, values)
        }

        private fun parseEntries(reader: JsonReader) {
            // beginArray runs before the transaction starts, so a "genre" value that is not an
            // array throws before anything is deleted.
            reader.beginArray()
            database.beginTransaction()
            try {
                database.delete("genres_order", null, null)
                var seq = 0
                while (reader.hasNext()) {
                    // seq records each entry's position in the array, starting at 0, so the stored
                    // rows keep the server's order.
                    parseEntry(reader, seq++)
                }
                reader.endArray()
                database.setTransactionSuccessful()
            } finally {
                database.endTransaction()
            }
        }

        override fun parse(reader: JsonReader) {
            reader.beginObject()
            while (reader.hasNext()) {
                when (reader.nextName()) {
                    "genre" -> parseEntries(reader)
                    else -> reader.skipValue()
                }
            }
            reader.endObject()
        }
    }

    private inner class NoticeParser(context: Context?) : JsonParser(context) {
        /**
         * These fields are never reset between notices, so a notice that lacks a key inherits the
         * value from the previous notice.
         */
        var title: String? = null
        var message: String? = null
        var url: String? = null
        var platform: String? = null

        private fun parseNotice(reader: JsonReader) {
            if (reader.peek() != JsonToken.BEGIN_OBJECT) {
                reader.skipValue()
                return
            }
            // An error inside one notice is swallowed, and any fields or pendingNotice already set
            // stay in place.
            try {
                reader.beginObject()
                while (reader.hasNext()) {
                    when (reader.nextName()) {
                        "title" -> title = readString(reader)
                        "message" -> message = readString(reader)
                        "url" -> url = readString(reader)
                        "target" -> parseTarget(reader)
                        else -> reader.skipValue()
                    }
                }
                reader.endObject()
            } catch (e: Exception) {
                // ignore
            }
        }

        private fun parseNotices(reader: JsonReader) {
            if (reader.peek() != JsonToken.BEGIN_ARRAY) {
                reader.skipValue()
                return
            }
            try {
                reader.beginArray()
                while (reader.hasNext()) {
                    parseNotice(reader)
                }
                reader.endArray()
            } catch (e: Exception) {
                // ignore
            }
        }

        private fun parseTarget(reader: JsonReader) {
            if (reader.peek() != JsonToken.BEGIN_OBJECT) {
                reader.skipValue()
                return
            }
            reader.beginObject()
            while (reader.hasNext()) {
                when (reader.nextName()) {
                    "android" -> parseAndroidTargets(reader)
                    else -> reader.skipValue()
                }
            }
            reader.endObject()
        }

        private fun parseAndroidTargets(reader: JsonReader) {
            if (reader.peek() != JsonToken.BEGIN_ARRAY) {
                reader.skipValue()
                return
            }
            reader.beginArray()
            while (reader.hasNext()) {
                platform = readString(reader)
                // A target matches "all" or the device's exact release string. The notice takes
                // the title, message and url read so far, so those keys must come before "target".
                // When several targets match, the last one wins.
                if (platform == "all" || platform == Build.VERSION.RELEASE) {
                    val notice = StringTriple()
                    AppGlobals.pendingNotice = notice
                    notice.second = message
                    notice.first = title
                    notice.third = url
                }
            }
            reader.endArray()
        }

        override fun parse(reader: JsonReader) {
            reader.beginObject()
            while (reader.hasNext()) {
                when (reader.nextName()) {
                    "notice" -> parseNotices(reader)
                    else -> reader.skipValue()
                }
            }
            reader.endObject()
        }
    }

    private class LiveParser(context: Context?) : JsonParser(context) {
        init {
            // The constructor clears lives in its own committed transaction. After a failed parse,
            // lives stays empty while episodes_live keeps its old rows.
            database.beginTransaction()
            try {
                database.delete("lives", null, null)
                database.setTransactionSuccessful()
            } finally {
                database.endTransaction()
            }
        }

        private fun parseLiveEntry(reader: JsonReader, programId: String, seq: Int) {
            if (reader.peek() != JsonToken.BEGIN_OBJECT) {
                reader.skipValue()
                return
            }
            reader.beginObject()
            val values = ContentValues()
            // Every row written during one readFrom call gets the same updated_at, taken when
            // reading starts.
            values.put("updated_at", startedAt)
            values.put("program_id", programId)
            values.put("seq", seq)
            while (reader.hasNext()) {
                when (reader.nextName()) {
                    "title" -> values.put("title", readString(reader))
                    "thumbnail" -> values.put("thumbnail", parseThumbnail(reader))
                    "m3u8_url" -> values.put("m3u8_url", readString(reader))
                    "description" -> values.put("description", readString(reader))
                    "video_id" -> values.put("episode_id", readStringOrNumber(reader))
                    "live_chat_id" -> values.put("live_key_id", readString(reader))
                    "share_url" -> values.put("share_url", readString(reader))
                    "official_site_url" -> values.put("site", readString(reader))
                    "streaming_start_date" -> {
                        readString(reader)?.let { value ->
                            values.put("streaming_start_date", value)
                            // The timestamp is null when the date does not parse, but the raw
                            // string is still stored.
                            values.put("streaming_start_ts", timestampOf(value))
                        }
                    }
                    "streaming_end_date" -> {
                        readString(reader)?.let { value ->
                            values.put("streaming_end_date", value)
                            values.put("streaming_end_ts", timestampOf(value))
                        }
                    }
                    "ssai_ad_flag" -> values.put("ssai_ad_flag", readBooleanAsInt(reader))
                    else -> reader.skipValue()
                }
            }
            reader.endObject()
            database.insert("episodes_live", null, values)
        }

        private fun parseLiveEntries(reader: JsonReader, programId: String?, forkZero: Boolean) {
            if (reader.peek() != JsonToken.BEGIN_ARRAY) {
                reader.skipValue()
                return
            }
            reader.beginArray()
            var seq = 0
            while (reader.hasNext()) {
                // seq counts up from 0 only when forkZero is true; otherwise every episode gets 0.
                parseLiveEntry(reader, programId ?: "", if (forkZero) seq++ else 0)
            }
            reader.endArray()
        }

        private fun parseGenreNames(reader: JsonReader): String? {
            return if (reader.peek() == JsonToken.BEGIN_ARRAY) {
                reader.beginArray()
                while (reader.hasNext()) {
                    // Each element is followed by a comma, so ["a","b"] yields "a,b,". An empty
                    // array returns null, and a non-string element adds "null,".
                    latestUrl = if (latestUrl == null) readString(reader) + ","
                    else latestUrl + readString(reader) + ","
                }
                reader.endArray()
                // The shared buffer is cleared on return so the next array starts empty.
                // parseGenreIds and this method use the same buffer.
                latestUrl.also {
                    latestUrl = null
                }
            } else {
                readString(reader)
            }
        }

        private fun parseGenreIds(reader: JsonReader): String? {
            return if (reader.peek() == JsonToken.BEGIN_ARRAY) {
                reader.beginArray()
                while (reader.hasNext()) {
                    // This builds the same comma-terminated list as parseGenreNames and shares its
                    // buffer.
                    latestUrl = if (latestUrl == null) readString(reader) + ","
                    else latestUrl + readString(reader) + ","
                }
                reader.endArray()
                latestUrl.also {
                    latestUrl = null
                }
            } else {
                readString(reader)
            }
        }

        // top-level
        private fun parseLives(reader: JsonReader) {
            // beginArray runs before the transaction starts, so a "lives" value that is not an
            // array throws before either table is touched.
            reader.beginArray()
            database.beginTransaction()
            try {
                // Deleting inside the transaction makes replacing both tables atomic: if parsing
                // throws, these deletes and all inserts roll back together.
                database.delete("lives", null, null)
                database.delete("episodes_live", null, null)
                while (reader.hasNext()) {
                    parseLive(reader)
                }
                reader.endArray()
                database.setTransactionSuccessful()
            } finally {
                database.endTransaction()
            }
        }

        private fun parseLive(reader: JsonReader) {
            if (reader.peek() != JsonToken.BEGIN_OBJECT) {
                reader.skipValue()
                return
            }
            reader.beginObject()
            val values = ContentValues()
            var programId : String? = null
            var forkZero = false
            var genre: String? = null
            // Episodes are tagged with the programId read so far. If "id" comes after "episodes"
            // in the object, those episodes get an empty program_id.
            while (reader.hasNext()) {
                when (reader.nextName()) {
                    "id" -> {
                        values.put("id", readString(reader).also { programId = it })
                    }
                    "testing" -> values.put("testing", readBooleanAsInt(reader))
                    "title" -> values.put("title", readString(reader))
                    "onair_info" -> values.put("onair_info", readString(reader))
                    "official_site_url" -> values.put("site", readString(reader))
                    "genre" -> genre = parseGenreNames(reader)
                    "episodes" -> parseLiveEntries(reader, programId, forkZero)
                    else -> reader.skipValue()
                }
            }
            // The genre is written after the loop and only when present, so a missing genre leaves
            // the column out of the insert.
            genre?.let { values.put("genre", it) }
            reader.endObject()
            database.insert("lives", null, values)
        }

        private fun parseThumbnail(reader: JsonReader): String? {
            return if (reader.peek() == JsonToken.BEGIN_ARRAY) {
                reader.beginArray()
                while (reader.hasNext()) {
                    // Thumbnails are joined with a trailing pipe, so ["x.jpg","y.jpg"] becomes
                    // "x.jpg|y.jpg|". An empty array gives null.
                    fallbackUrl = if (fallbackUrl == null) readString(reader) + "|"
                    else fallbackUrl + readString(reader) + "|"
                }
                reader.endArray()
                fallbackUrl.also {
                    fallbackUrl = null
                }
            } else {
                readString(reader)
            }
        }

        override fun parse(reader: JsonReader) {
            reader.beginObject()
            while (reader.hasNext()) {
                when (reader.nextName()) {
                    "lives" -> parseLives(reader)
                    else -> reader.skipValue()
                }
            }
            reader.endObject()
        }
    }

    private abstract class JsonParser(context: Context?) {
        companion object {
            /**
             * The pattern is read in the device's default time zone, so the same string maps to
             * different epoch values on devices in different zones.
             */
            private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").apply { timeZone = TimeZone.getDefault() }

            /**
             * Each read helper consumes exactly one value and skips a value of the wrong type.
             * This keeps the name/value loops aligned.
             */
            fun readBooleanAsInt(reader: JsonReader): Int? {
                return if (reader.peek() == JsonToken.BOOLEAN) {
                    if (reader.nextBoolean()) 1 else 0
                } else {
                    reader.skipValue()
                    null
                }
            }

            fun readLong(reader: JsonReader): Long? {
                return if (reader.peek() == JsonToken.NUMBER) {
                    reader.nextLong()
                } else {
                    reader.skipValue()
                    null
                }
            }

            fun readString(reader: JsonReader): String? {
                return if (reader.peek() == JsonToken.STRING) {
                    reader.nextString()
                } else {
                    reader.skipValue()
                    null
                }
            }

            @JvmStatic
            protected fun timestampOf(dateStr: String): Long? {
                val datePosition = ParsePosition(0)
                // Parsing from a ParsePosition stops at the end of the pattern, so any text after
                // the seconds is ignored instead of failing.
                val parsedDate = dateFormat.parse(dateStr, datePosition)
                return if (parsedDate != null) {
                    parsedDate.time
                } else {
                    Logger.warn("UpdateCatalogTask", "Failed to parse date: \"${dateStr}\"")
                    null
                }
            }

            fun readStringOrNumber(reader : JsonReader): String? {
                val token = reader.peek()
                return when (token) {
                    JsonToken.STRING -> reader.nextString()
                    // Numbers are read with nextLong, so 12345 becomes "12345", while a fractional
                    // number throws NumberFormatException.
                    JsonToken.NUMBER -> reader.nextLong().toString()
                    else -> {
                        reader.skipValue()
                        null
                    }
                }
            }
        }

        protected var startedAt: Long = 0
        protected var database: SQLiteDatabase

        init {
            database = CatalogDbHelper.getInstance(context).writableDatabase
        }

        fun readFrom(stream: InputStream?) {
            startedAt = System.currentTimeMillis()
            // The input is decoded as UTF-8. Closing the reader in finally also closes the
            // underlying stream.
            val reader = JsonReader(InputStreamReader(stream, "UTF-8"))
            try {
                parse(reader)
            } finally {
                reader.close()
            }
        }

        protected abstract fun parse(reader: JsonReader)
    }
}
