/*
 * Downloads a JSON feed of live programs from a URL picked by preferences, writes the programs and
 * their episodes into the SQLite tables "lives" and "episodes_live", and then tells the listener.
 * Building a LiveTask starts this at once: loadDataFromUrl launches on the Main dispatcher,
 * fetchLiveStream runs on the IO dispatcher, and the opened stream goes to LiveParser. LiveParser
 * walks the JSON with a streaming JsonReader. The root object leads to the "lives" array, then
 * each program, then each program's episodes, and every row is updated or inserted by its id. The
 * companion's genreBuffer and thumbnailBuffer are static state that the parser shares while it
 * joins array values into one string.
 */
package jp.telrolix.vplayer.free

import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.util.JsonReader
import android.util.JsonToken
import androidx.preference.PreferenceManager
import com.google.firebase.perf.network.FirebasePerfUrlConnection
import com.google.gson.JsonParseException
import android.util.MalformedJsonException
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.net.URL
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.TimeZone
import jp.telrolix.vplayer.free.Control.AppConfigHelper
import jp.telrolix.vplayer.free.Control.CommonKotlin
import jp.telrolix.vplayer.free.Control.Logger
import jp.telrolix.vplayer.free.Interface.ActionCallback
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.json.JSONException

/**
 * Building an instance starts a load through init, and listener.onAction runs after the fetch
 * coroutine finishes without an uncaught exception.
 */
class LiveTask(mContext: Context, private val listener: ActionCallback) {

    private val context: Context = mContext
    private val logTag = "LiveTask"

    val job = Job()
    /**
     * Coroutines in scope run on the Main dispatcher as children of job, so cancelling job stops
     * any load still running.
     */
    val scope = CoroutineScope(job + Dispatchers.Main)

    /**
     * Installed only on the launch in loadDataFromUrl, it logs the message of any throwable that
     * fetchLiveStream does not catch.
     */
    private val exceptionHandler = CoroutineExceptionHandler { _, throwable ->
        Logger.info(logTag, "throwable = ${throwable.message}")
    }

    companion object {
        private const val TAG = "LiveStreamTask"
        /**
         * These sit in the companion, so all LiveTask instances and parsers share them; each join
         * sets its buffer back to null before returning.
         */
        private var genreBuffer: String? = null
        private var thumbnailBuffer: String? = null
    }

    /**
     * init runs before prefs below is assigned, but the launched body is dispatched later on Main,
     * so prefs is set by the time fetchLiveStream reads it.
     */
    init {
        loadDataFromUrl()
    }

    private val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext)

    /**
     * Holds a writable database from CatalogDbHelper and a timestamp for one parse; subclasses
     * supply parseBody and callers use parseStream.
     */
    private abstract class LiveParserBase(context: Context?) {

        protected var database: SQLiteDatabase =
            CatalogDbHelper.getInstance(context).writableDatabase

        // Set once per parseStream call, so every episode row written in one parse gets the same
        // updated_at value.
        protected var lastUpdated = 0L

        companion object JsonValues {

            private val dateFormat: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").apply {
                timeZone = TimeZone.getDefault()
            }

            @JvmStatic
            protected fun parseDate(dateStr: String): Long? {
                val pos = ParsePosition(0)

                val date = dateFormat.parse(dateStr, pos)

                return if (date != null) {
                    date.time
                } else {
                    "Failed to parse date: \"$dateStr\""
                    null
                }
            }

            /**
             * Like the other readers below, it skips any value of the wrong type, including JSON
             * null, so the reader always moves past the value; true gives 1 and false gives 0.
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

            /**
             * A number such as 12345 becomes "12345"; a number that is not an exact long, such as
             * 1.5, makes nextLong throw NumberFormatException, which fetchLiveStream catches.
             */
            fun readStringOrNumber(reader: JsonReader): String? {
                val peek = reader.peek()
                return if (peek == JsonToken.STRING) {
                    reader.nextString()
                } else if (peek == JsonToken.NUMBER) {
                    val longVal = reader.nextLong()
                    longVal.toString()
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
        }

        // An implementation must consume the whole top-level value from the reader.
        protected abstract fun parseBody(reader: JsonReader)

        // Stamps lastUpdated before parsing, decodes the stream as UTF-8, and closes the reader,
        // and with it the stream, even when parsing throws.
        fun parseStream(stream: InputStream?) {
            this.lastUpdated = System.currentTimeMillis()
            val reader = JsonReader(InputStreamReader(stream, "UTF-8"))
            try {
                parseBody(reader)
            } finally {
                reader.close()
            }
        }
    }

    private class LiveParser(val context: Context?):
        LiveTask.LiveParserBase(context) {

        init {
            database.beginTransaction()
            try {
                database.setTransactionSuccessful()
            } finally {
                database.endTransaction()
            }
        }

        /**
         * Only the "lives" key of the root object is read; every other key's value is skipped
         * whole.
         */
        override fun parseBody(reader: JsonReader) {
            reader.beginObject()
            while (reader.hasNext()) {
                when(reader.nextName()) {
                    "lives" -> parseLives(reader)
                    else -> reader.skipValue()
                }
            }
            reader.endObject()
        }

        /**
         * One transaction covers the whole array; if any element throws, endTransaction runs
         * without setTransactionSuccessful, and all rows written from this array roll back.
         */
        private fun parseLives(reader: JsonReader) {
            reader.beginArray()
            // 配列

            database.beginTransaction()
            try {
                while (reader.hasNext()) {
                    parseLive(reader)
                }
                reader.endArray()
                database.setTransactionSuccessful()
            } finally {
                database.endTransaction()
            }

        }

        /**
         * Non-object elements are skipped; known keys go into ContentValues and the program's
         * episodes are written while the object is still being read.
         */
        private fun parseLive(reader: JsonReader) {
            if (reader.peek() != JsonToken.BEGIN_OBJECT) {
                reader.skipValue()
                return
            }

            reader.beginObject()
            val values = ContentValues()
            var id: String? = null
            var genres: String? = null

            while (reader.hasNext()) {

                when (reader.nextName()) {
                    "testing" -> {
                        val isTest = JsonValues.readBooleanAsInt(reader)
                        values.put("testing", isTest)
                    }
                    "id" -> {
                        val sid= JsonValues.readString(reader)
                        id = sid
                        values.put("id", id)
                    }
                    "genre" -> {
                        genres = parseGenre(reader)

                    }
                    "title" -> {
                        val title = JsonValues.readString(reader)
                        values.put("title", title)
                    }
                    "onair_info" -> {
                        val op = JsonValues.readString(reader)
                        values.put("onair_info", op)
                    }
                    "episodes" -> {
                        // Episodes receive the id read so far, so "id" must come before "episodes"
                        // in the object or their program_id is null; the flag here is false, so
                        // their seq is null.
                        parseEpisodes(reader, id, "ikkyo" == null
                        )
                    }
                    else -> reader.skipValue()
                }
            }
            // genre is left out when absent, so an update keeps the genre already stored for that
            // program.
            if (genres != null) {
                values.put("genre", genres)
            }

            reader.endObject()

            // A null id is counted as "" here; when no row matches, the program is inserted,
            // otherwise only the columns in values are overwritten.
            if (DatabaseUtils.queryNumEntries(database, "lives", "id = ?", arrayOf(id ?: "")) > 0) {
                database.update("lives", values, "id = ?", arrayOf(id))
            } else {
                database.insert("lives", null, values)
            }
        }
        /**
         * Array elements are joined with a trailing comma: ["a","b"] gives "a,b,", and a
         * non-string element appears as "null,". A non-array value is read as a single string.
         */
        private fun parseGenre(reader: JsonReader): String? {
            if (reader.peek() == JsonToken.BEGIN_ARRAY) {
                reader.beginArray()
                while (reader.hasNext()) {
                    genreBuffer = if (genreBuffer == null) "${JsonValues.readString(reader)}," else
                        genreBuffer + "${JsonValues.readString(reader)},"
                }
                reader.endArray()
                val g = genreBuffer
                genreBuffer = null
                return g
            } else {
                return JsonValues.readString(reader)
            }
        }

        /**
         * With the flag set, episodes get seq 0, 1, 2 in array order; without it every seq is
         * null. A value that is not an array is skipped.
         */
        private fun parseEpisodes(reader: JsonReader, id: String?, isIkkyoGenre: Boolean) {
            if (reader.peek() != JsonToken.BEGIN_ARRAY) {
                reader.skipValue()
                return
            }

            var seq = if (isIkkyoGenre) 0 else null
            reader.beginArray()
            // 配列

            while (reader.hasNext()) {
                parseEpisode(reader, id, seq)
                if (isIkkyoGenre) {
                    seq = seq?.plus(1)
                }
            }
            reader.endArray()
        }

        /**
         * Each row always carries updated_at, program_id and seq; other columns are set only for
         * keys present in the object.
         */
        private fun parseEpisode(reader: JsonReader, id: String?, seq: Int?) {
            if (reader.peek() != JsonToken.BEGIN_OBJECT) {
                // オブジェクトではない
                reader.skipValue()
                return
            }
            reader.beginObject()
            // オブジェクト

            val values = ContentValues()

            // 更新時間
            values.put("updated_at", lastUpdated)
            values.put("program_id", id)
            values.put("seq", seq)
            var currentId = ""
            while (reader.hasNext()) {
                when (reader.nextName()) {
                    "video_id" -> {
                        (JsonValues.readStringOrNumber(reader) ?: "").let { idc ->
                            currentId = idc
                            values.put("episode_id", idc)
                        }
                    }
                    "live_chat_id"  -> {
                        val liveKeyId: String? = JsonValues.readString(reader)
                        values.put("live_key_id", liveKeyId)
                    }
                    "streaming_start_date" -> {
                        // Both the raw string and its millisecond value are stored; the ts column
                        // is null when parseDate cannot read the string.
                        val startTime: String? = JsonValues.readString(reader)
                        if (startTime != null) {
                            // 日時の文字列をミリ秒に変換
                            val ts = parseDate(startTime)
                            values.put("streaming_start_date", startTime)
                            values.put("streaming_start_ts", ts)
                        }
                    }
                    "streaming_end_date" -> {
                        val endTime: String? =JsonValues.readString(reader)
                        if (endTime != null) {
                            // 日時の文字列をミリ秒に変換
                            val ts = parseDate(endTime)
                            values.put("streaming_end_date", endTime)
                            values.put("streaming_end_ts", ts)
                        }
                    }
                    "m3u8_url" -> {
                        val m3u8Url = JsonValues.readString(reader)
                        values.put("m3u8_url", m3u8Url)
                    }
                    "description" -> {
                        val caption = JsonValues.readString(reader)
                        values.put("description", caption)
                    }
                    "title" -> {
                        val title = JsonValues.readString(reader)
                        values.put("title", title)
                    }
                    "thumbnail" -> {
                        val st = parseThumbnail(reader)
                        values.put("thumbnail", st)
                    }
                    "ssai_ad_flag" -> {
                        val flag = JsonValues.readBooleanAsInt(reader)
                        values.put("ssai_ad_flag", flag)
                    }
                    "official_site_url" -> {
                        val ofs = JsonValues.readString(reader)
                        // official_site_url is stored under the column name "site".
                        values.put("site", ofs)
                    }
                    "share_url" -> {
                        val shareUrl = JsonValues.readString(reader)
                        values.put("share_url", shareUrl)
                    }
                    else -> {
                        reader.skipValue()
                    }
                }
            }
            reader.endObject()

            // Episodes are matched on episode_id, so with no video_id every such episode matches
            // on "" and updates the same row once one exists.
            if (DatabaseUtils.queryNumEntries(database, "episodes_live", "episode_id = ?", arrayOf(currentId)) > 0) {
                database.update("episodes_live", values, "episode_id = ?", arrayOf(currentId))
            } else {
                database.insert("episodes_live", null, values)
            }
        }

        /**
         * Elements are joined with a trailing "|": ["x","y"] gives "x|y|"; a non-array value is
         * read as a single string.
         */
        private fun parseThumbnail(reader: JsonReader): String? {
            if (reader.peek() == JsonToken.BEGIN_ARRAY) {
                reader.beginArray()
                while (reader.hasNext()) {
                    thumbnailBuffer = if (thumbnailBuffer == null) "${JsonValues.readString(reader)}|" else
                        thumbnailBuffer + "${JsonValues.readString(reader)}|"
                }
                reader.endArray()
                val s = thumbnailBuffer
                thumbnailBuffer = null
                return s
            } else {
                return JsonValues.readString(reader)
            }
        }
    }

    /**
     * A "live_url" preference of 1 picks the dev URL preference; any other value picks the normal
     * one. Each falls back to a string resource, and a null preference gives "".
     */
    private fun fetchLiveStream() {
        var url = ""
        try {
            url = if (prefs.getInt("live_url", 0) == 1) {
                prefs.getString("dev_live_stream_url",
                    context.getString(R.string.default_dev_live_stream_url)
                ) ?: ""
            } else {
                prefs.getString("live_stream_url",
                    context.getString(R.string.default_live_stream_url)
                ) ?: ""
            }
            // An empty url makes URL throw MalformedURLException, an IOException, which the last
            // catch logs.
            LiveParser(context).parseStream(FirebasePerfUrlConnection.openStream(URL(url)))
        } catch (ex: NumberFormatException) {
            CommonKotlin.logError(context.getString(R.string.json_error_format), url,
                context.getString(R.string.str_live)
            )
        } catch (ex: JSONException) {
            CommonKotlin.logError(context.getString(R.string.json_error_format), url,
                context.getString(R.string.str_live)
            )
        } catch (ex: MalformedJsonException) {
            CommonKotlin.logError(context.getString(R.string.json_error_format), url,
                context.getString(R.string.str_live)
            )
        } catch (ex: JsonParseException) {
            CommonKotlin.logError(context.getString(R.string.json_error_format), url,
                context.getString(R.string.str_live)
            )
        } catch (ex: FileNotFoundException) {
            CommonKotlin.logError(ex.message.toString(), url, context.getString(R.string.str_live))
            ex.printStackTrace()
        } catch (ex: IOException) {
            CommonKotlin.logError(ex.message.toString(), url, context.getString(R.string.str_live))
        }
    }

    /**
     * Clears AppConfigHelper.statusText, runs the fetch on IO, and resumes on Main to call the
     * listener.
     */
    fun loadDataFromUrl() {

        scope.launch(exceptionHandler) {
            AppConfigHelper.statusText = ""

            // async completes only after its child launch finishes, so await waits for the whole
            // download and parse.
            val job = async(Dispatchers.IO) {
                launch { fetchLiveStream() }
            }
            job.await()
            // Any exception that fetchLiveStream does not catch fails this coroutine and goes to
            // exceptionHandler, so onAction is not called.
            listener.onAction()
            // This cancels only the coroutine launched above, which is already at its end, so
            // scope and job stay usable for later calls.
            cancel()
        }
    }
}
