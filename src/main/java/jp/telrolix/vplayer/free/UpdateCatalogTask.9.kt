package jp.telrolix.vplayer.free

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.text.TextUtils
import android.util.JsonReader
import android.util.JsonToken
import com.google.firebase.analytics.FirebaseAnalytics

open class UpdateCatalogTask(
      context: Context
    , private val listener: jp.telrolix.vplayer.free.Interface.ActionCallback
) {
    private val context = context
    private val job: Job
    private val scope: CoroutineScope
    private val errorHandler: CoroutineExceptionHandler
    private val prefs: SharedPreferences

    companion object

    class UpdateState

    /**
     * Reads birth year and gender from the "rel" object and, when the user agreed to it, copies
     * them into FirebaseAnalytics user properties and prefs.
     */
    private inner class UpdateUserPropertyParser(context: Context) : JsonParser(context) {
        override fun parseJson(reader: JsonReader) {
            reader.beginObject()

            // The flag is cleared before any parsing, so it stays false even if the JSON has no
            // "rel" key or parsing fails later.
            prefs.edit()
                .putBoolean("age_gender_property_upgrade_app", false)
                .apply()
            while (reader.hasNext()) {
                if (reader.nextName() == "rel") {
                    parse(reader)
                } else reader.skipValue()
            }
            reader.endObject()
        }

        private fun parse(reader: JsonReader) {
            // Leaf values under "rel" keys are skipped, so only nested objects are searched.
            if (reader.peek() != JsonToken.BEGIN_OBJECT) {
                reader.skipValue()
                return
            }
            reader.beginObject()

            // These are per call. Properties are set only when a gender key and a birth key appear
            // in the same object. Keys at different nesting levels do not combine.
            var gender: String? = null
            var birth: String? = null
            while (reader.hasNext()) {
                val jsonName = reader.nextName()
                when {
                    jsonName == "topics" -> {
                        parse(reader)
                    }
                    jsonName.startsWith("dev-") -> {
                        // "dev-gender_M" maps to "1" and "dev-gender_F" to "2". Other "dev-" keys
                        // leave gender unchanged, and a later gender key overwrites an earlier
                        // one.
                        if (jsonName == "dev-gender_M") {
                            gender = "1"
                        } else if (jsonName == "dev-gender_F") {
                            gender = "2"
                        }
                        parse(reader)
                    }
                    jsonName.startsWith("birth_") -> {
                        // "birth_1990" gives "1990" and "birth_1990_x" also gives "1990". "birth_"
                        // gives an empty string.
                        val dates = jsonName.split("_".toRegex())
                        birth = dates[1]
                        parse(reader)
                    }
                    else -> reader.skipValue()
                }
            }
            reader.endObject()

            // Nothing is sent or stored unless "register_birth_gender" is true.
            if (prefs.getBoolean("register_birth_gender", false)) {
                if (gender != null && birth != null) {
                    jp.telrolix.vplayer.free.Control.Logger.debug("UpdateCatalogTask", "Update user property")
                    val fa = FirebaseAnalytics.getInstance(context)
                    fa.setUserProperty("tx_birth_year", birth)
                    fa.setUserProperty("tx_gender", gender)
                    prefs.edit().putString("birth", birth).apply()
                    prefs.edit().putString("gender", gender).apply()
                }
            }
        }
    }

    private inner class AppVersionParser(context: Context) : JsonParser(context) {
        override fun parseJson(reader: JsonReader) {
            reader.beginObject()
            while (reader.hasNext()) {
                if (reader.nextName() == "android") {
                    checkAppVersion(reader)
                } else reader.skipValue()
            }
            reader.endObject()
        }

        private fun checkAppVersion(reader: JsonReader) {
            // A non-array "android" value is skipped without notifying.
            if (reader.peek() != JsonToken.BEGIN_ARRAY) {
                reader.skipValue()
                return
            }
            reader.beginArray()
            while (reader.hasNext()) {
                val appVersion = JsonValueReader.readString(reader)
                try {
                    val pInfo =
                        context.packageManager.getPackageInfo(context.packageName, 0)
                    // notifyState fires once per array entry that equals the installed
                    // versionName. Duplicate entries notify more than once.
                    if (TextUtils.equals(appVersion, pInfo.versionName)) {
                        notifyState(UpdateState())
                    }
                } catch (e: PackageManager.NameNotFoundException) {
                    // A lookup failure only skips that entry. Later entries are still compared.
                    e.printStackTrace()
                }

            }
            reader.endArray()
        }


    }

    private class TimelineParser(context: Context) : JsonParser(context) {
        override fun parseJson(reader: JsonReader) {
            reader.beginObject()
            while (reader.hasNext()) {
                val jsonName = reader.nextName()
                if (jsonName == "programs") {
                    parsePrograms(reader)
                } else reader.skipValue()
            }
            reader.endObject()
        }

        private fun parsePrograms(reader: JsonReader) {
            reader.beginArray()
            // The whole refresh runs in one transaction. If parsing throws partway, endTransaction
            // runs without setTransactionSuccessful, so the old catalog stays as it was and no
            // half-written rows remain.
            db.beginTransaction()
            try {
                while (reader.hasNext()) {
                    parseProgram(reader)
                }
                reader.endArray()
                // Every row written in this pass is stamped with the same txTime. Deleting rows
                // with updated_at below it removes the programs and episodes that this feed no
                // longer lists.
                val whereValue = txTime.toString()
                val whereArgs = arrayOf(whereValue)
                var whereClause = "updated_at < ?"
                db.delete("programs", whereClause, whereArgs)

                whereClause = "updated_at < ?"
                db.delete("episodes", whereClause, whereArgs)
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
        }

        private fun parseProgram(reader: JsonReader) {
            var programId: String? = null
            var type: String? = null
            var genres: Array<String?>? = null

            reader.beginObject()

            val values = ContentValues()
            values.put("updated_at", txTime)
            while (reader.hasNext()) {
                when (val jsonName = reader.nextName()) {
                    "share_url" -> {
                        values.put("share_url", JsonValueReader.readString(reader))
                    }
                    "id" -> {
                        programId = JsonValueReader.readString(reader)
                        values.put("program_id", programId)
                    }
                    "priority" -> {
                        values.put("priority", JsonValueReader.readInt(reader))
                    }
                    "logo" -> {
                        values.put("logo", parseThumbnail(reader))
                    }
                    "type" -> {
                        type = JsonValueReader.readString(reader)
                        values.put("type", type)
                    }
                    "site" -> {
                        values.put("site", JsonValueReader.readString(reader))
                    }
                    "genre" -> {
                        genres = parseGenres(reader)
                    }
                    "title" -> {
                        values.put("title", JsonValueReader.readString(reader))
                    }
                    "bc_playlist_id" -> {
                        values.put("bc_playlist_id", JsonValueReader.readString(reader))
                    }
                    "keywords" -> {
                        values.put("keywords", JsonValueReader.readString(reader))
                    }
                    "overview" -> {
                        values.put("overview", JsonValueReader.readString(reader))
                    }
                    "tvchannel" -> {
                        values.put("tvchannel", JsonValueReader.readString(reader))
                    }
                    "thumbnail" -> {
                        values.put("thumbnail", parseThumbnail(reader))
                    }
                    "copyright" -> {
                        values.put("copyright", JsonValueReader.readString(reader))
                    }
                    "onair_info" -> {
                        val str = JsonValueReader.readString(reader)
                        values.put("oa_info", str)
                    }
                    "episodes" -> {
                        // The episodes take programId and type as read so far. The "id" and "type"
                        // keys must come before "episodes" in the object. Otherwise the episodes
                        // are stored with a null program_id and with isIkkyo false.
                        parseEpisodes(reader, programId, "ikkyo" == type)
                    }
                    else -> reader.skipValue()
                }
            }
            reader.endObject()

            // The program row is inserted after its episodes, inside the same transaction. It is
            // inserted even when no "id" key was seen.
            db.insert("programs", null, values)
            if (genres != null) {
                val value2 = ContentValues().apply {
                    put("program_id", programId)
                }
                // One program_genres row is inserted per array entry, with the same program_id.
                // Duplicate genres give duplicate rows.
                for (genre in genres) {
                    value2.put("genre", genre)
                    db.insert("program_genres", null, value2)
                }
            }
        }

        /**
         * Returns null when "genre" is not an array. In that case no genre rows are written.
         */
        private fun parseGenres(reader: JsonReader): Array<String?>? {
            val ret: Array<String?>?
            if (reader.peek() == JsonToken.BEGIN_ARRAY) {
                reader.beginArray()
                val generes = ArrayList<String?>()
                while (reader.hasNext()) {
                    val genre = JsonValueReader.readString(reader)
                    generes.add(genre)
                }
                reader.endArray()
                ret = generes.toTypedArray<String?>()
            } else {
                reader.skipValue()
                ret = null
            }
            return ret
        }

        private fun parseEpisodes(reader: JsonReader, programId: String?, isIkkyo: Boolean) {
            // A non-array "episodes" value adds no episodes. The program row is still inserted.
            if (reader.peek() != JsonToken.BEGIN_ARRAY) {
                reader.skipValue()
                return
            }
            reader.beginArray()
            // seq is the position in the array, not a count of stored rows. Skipped or non-object
            // entries still advance it, so stored episodes can have gaps such as 0, 2, 3.
            var seq = 0
            while (reader.hasNext()) {
                parseEpisode(reader, programId, seq, isIkkyo)
                seq++
            }
            reader.endArray()
        }

        private fun parseEpisode(reader: JsonReader, programId: String?, seq: Int, isIkkyo: Boolean) {

            if (reader.peek() != JsonToken.BEGIN_OBJECT) {
                reader.skipValue()
                return
            }

            // Episodes outside their streaming period are not stored.
            var skip = false

            reader.beginObject()

            val values = ContentValues()

            values.put("updated_at", txTime)
            values.put("program_id", programId)
            values.put("seq", seq)
            // ikkyo_type is "ikkyo" only when the parent program's type is "ikkyo", and null
            // otherwise.
            values.put("ikkyo_type", if (isIkkyo) "ikkyo" else null)
            while (reader.hasNext()) {
                when (reader.nextName()) {
                    "cast" -> {
                        values.put("cast", JsonValueReader.readString(reader))
                    }
                    "dauc" -> {
                        values.put("dauc", JsonValueReader.readBoolean(reader))
                    }
                    "description" -> {
                        values.put("description", JsonValueReader.readString(reader))
                    }
                    "display_streaming_end_date" -> {
                        values.put("display_streaming_end_date", JsonValueReader.readBoolean(reader))
                    }
                    "duration" -> {
                        values.put("duration", JsonValueReader.readInt(reader))
                    }
                    "streaming_end_date" -> {
                        val str = JsonValueReader.readString(reader)
                        if (str != null) {
                            val ts = parseTimestamp(str)
                            values.put("streaming_end_date", str)
                            values.put("streaming_end_ts", ts)
                            // An episode whose end time is already past at txTime is dropped. An
                            // unparseable date gives a null ts, which never causes a skip, but the
                            // raw string is still stored.
                            if (ts != null && ts < txTime)
                                skip = true
                        }

                    }
                    "episode_number" -> {
                        values.put("episode_number", JsonValueReader.readInt(reader))
                    }
                    "ikkyoflag" -> {
                        try {
                            val ikkyoflag = JsonValueReader.readBoolean(reader)
                            // A null flag is stored as 0. If reading throws, the column is left
                            // unset and parsing continues with the next key.
                            values.put("ikkyoflag", ikkyoflag ?: 0)
                        } catch (ex: Exception) {
                            jp.telrolix.vplayer.free.Control.Logger.debug("UpdateCatalogTask", "error=$ex")
                        }
                    }
                    "autoplay" -> {
                        values.put("autoplay", JsonValueReader.readBoolean(reader))
                    }
                    "mdas_id" -> {
                        values.put("mdas_id", JsonValueReader.readString(reader))
                    }
                    "recommend" -> {
                        values.put("recommend", JsonValueReader.readBoolean(reader))
                    }
                    "next_onair_start_date" -> {
                        val str = JsonValueReader.readString(reader)
                        values.put("next_oa_start_date", str)
                    }
                    "onair_start_date" -> {
                        val str = JsonValueReader.readString(reader)
                        values.put("oa_start_date", str)
                    }
                    "streaks_ref_id" -> {
                        values.put("streaks_ref_id", JsonValueReader.readString(reader))
                    }
                    "streaming_start_date" -> {
                        val str = JsonValueReader.readString(reader)
                        if (str != null) {
                            val ts = parseTimestamp(str)
                            values.put("streaming_start_date", str)
                            values.put("streaming_start_ts", ts)
                            // An episode whose start time is still after txTime is dropped as
                            // well. Only a stored row receives episode_type "episode".
                            if (ts != null && ts > txTime) {
                                skip = true
                            }
                        }
                    }
                    "vr_beacon_flag" -> {
                        values.put("vr_beacon_flag", JsonValueReader.readBoolean(reader))
                    }
                    "share_url" -> {
                        values.put("share_url", JsonValueReader.readString(reader))
                    }
                    "title" -> {
                        values.put("title", JsonValueReader.readString(reader))
                    }
                    "video_id" -> {
                        val str = JsonValueReader.readId(reader)
                        values.put("episode_id", str)
                    }
                    "thumbnail" -> {
                        values.put("thumbnail", parseThumbnail(reader))
                    }
                    else -> reader.skipValue()
                }
            }
            reader.endObject()

            if (!skip) {
                values.put("episode_type", "episode")
                db.insert("episodes", null, values)
            }
        }

        // An array of thumbnails is stored as one "|"-separated string.
        private fun parseThumbnail(reader: JsonReader): String? {
            val ret: String?
            if (reader.peek() == JsonToken.BEGIN_ARRAY) {
                reader.beginArray()
                while (reader.hasNext()) {
                    // Every URL is followed by "|", including the last one. For example, ["a","b"]
                    // gives "a|b|". An empty array returns null.
                    cachedUrl = if (cachedUrl == null) JsonValueReader.readString(reader) + "|"
                    else cachedUrl + JsonValueReader.readString(reader) + "|"
                }
                reader.endArray()
                ret = cachedUrl
                // cachedUrl is cleared so the next thumbnail array starts empty.
                cachedUrl = null
            } else {
                ret = JsonValueReader.readString(reader)
            }
            return ret
        }
    }
}
