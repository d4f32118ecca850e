package jp.telrolix.vplayer.free

import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.util.JsonReader
import android.util.JsonToken
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

open class UpdateCatalogTask(private val prefs: SharedPreferences, dispatcher: CoroutineDispatcher, parent: Job, private val listener: Interface.ActionCallback) {
    /**
     * The scope's Job is a child of the given parent, so cancelling the parent cancels any work
     * launched here, while a failure here does not cancel sibling scopes of the parent.
     */
    private val scope = CoroutineScope(dispatcher + Job(parent))

    /**
     * Only prints the stack trace; coroutines launched with this handler end quietly and the
     * listener is not told of the failure.
     */
    private val handler = CoroutineExceptionHandler { _, throwable -> throwable.printStackTrace() }

    private class PlaycountParser(context: Context?) : JsonParser(context) {
        @Throws(IOException::class)
        private fun updatePlaycount(reader: JsonReader, episodeId: String) {
            // Non-object values under an episode key are skipped so that one malformed entry does
            // not stop the rest of the map.
            if (reader.peek() != JsonToken.BEGIN_OBJECT) {
                reader.skipValue()
                return
            }

            reader.beginObject()
            val values = ContentValues()
            while (reader.hasNext()) {
                when (reader.nextName()) {
                    "playcount" -> values.put("view_count", getLong(reader))
                    else -> reader.skipValue()
                }
            }
            reader.endObject()

            // Entries without "playcount" leave values empty and issue no update, so an existing
            // view_count is kept rather than cleared.
            if (values.size() > 0) {
                // The key is matched against both episode_id and mdas_id, so one entry can update
                // rows found by either id. Zero matching rows is not an error.
                database().update("episodes", values, "episode_id = ? or mdas_id = ?", arrayOf(episodeId, episodeId))
            }
        }

        @Throws(IOException::class)
        private fun parseVideos(reader: JsonReader) {
            reader.beginObject()
            // All play-count updates share one transaction. If reading fails midway, the finally
            // block ends it without success and every update from this response is rolled back.
            database().beginTransaction()
            try {
                while (reader.hasNext()) {
                    // 各エピソードの "id" は単なるそのキー
                    val episodeId = reader.nextName()
                    updatePlaycount(reader, episodeId)
                }
                reader.endObject()
                database().setTransactionSuccessful()
            } finally {
                database().endTransaction()
            }
        }

        @Throws(IOException::class)
        override fun parse(reader: JsonReader) {
            reader.beginObject()
            while (reader.hasNext()) {
                when (reader.nextName()) {
                    "videos" -> parseVideos(reader)
                    else -> reader.skipValue()
                }
            }
            reader.endObject()
        }

    }

    private class RatingParser(context: Context?) : JsonParser(context) {
        @Throws(IOException::class)
        private fun parseRating(reader: JsonReader) {
            if (reader.peek() != JsonToken.BEGIN_OBJECT) {
                reader.skipValue()
                return
            }

            reader.beginObject()
            val values = ContentValues()
            while (reader.hasNext()) {
                when (reader.nextName()) {
                    "id" -> {
                        val episodeId = getString(reader)
                        values.put("id", episodeId)
                        StringRegistry.items.add(episodeId)
                    }
                    else -> reader.skipValue()
                }
            }
            reader.endObject()
        }

        @Throws(IOException::class)
        private fun parseRatings(reader: JsonReader) {
            reader.beginArray()
            // The registry is replaced before reading, so it holds only ids from this response. If
            // "program" is absent, the previous list stays untouched.
            StringRegistry.items = ArrayList()
            while (reader.hasNext()) {
                parseRating(reader)
            }
            reader.endArray()
        }

        @Throws(IOException::class)
        override fun parse(reader: JsonReader) {
            reader.beginObject()
            while (reader.hasNext()) {
                when (reader.nextName()) {
                    "program" -> parseRatings(reader)
                    else -> reader.skipValue()
                }
            }
            reader.endObject()
        }
    }

    private inner class NotificationParser(context: Context?) : JsonParser(context) {
        @Throws(IOException::class)
        private fun parseNotification(reader: JsonReader) {
            if (reader.peek() != JsonToken.BEGIN_OBJECT) {
                reader.skipValue()
                return
            }
            try {
                reader.beginObject()
                val values = ContentValues()
                var nDate: String? = null
                var nTitle: String? = null
                var nId: Long? = null
                var thumbnail: String? = null
                var title: String? = null
                var content: String? = null
                // Notifications whose publish time is still in the future are not stored
                var skip = false
                while (reader.hasNext()) {
                    when (reader.nextName()) {
                        "notification_date" -> nDate = getString(reader)
                        "notification_title" -> nTitle = getString(reader)
                        "id" -> nId = getLong(reader)
                        "thumbnail" -> thumbnail = getString(reader)
                        "title" -> title = getString(reader)
                        "notification_publish_time" -> try {
                            val notificationDate = getString(reader)
                            val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                            val date = dateFormat.parse(notificationDate)
                            val current = Date(System.currentTimeMillis())
                            // The time is parsed in the device's default time zone. A publish time
                            // equal to the current second counts as future and is skipped. If
                            // parsing fails, skip stays false and the notification is stored.
                            skip = current <= date
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                        "content" -> content = getString(reader)
                        else -> reader.skipValue()
                    }
                }
                reader.endObject()

                if (!skip) {
                    values.put("notification_date", nDate)
                    values.put("notification_title", nTitle)
                    // If "id" was absent, nId is null and the row is inserted with a null
                    // notification_id.
                    values.put("notification_id", nId)
                    values.put("thumbnail", thumbnail)
                    values.put("title", title)
                    values.put("content", content)

                    cache?.put(nId, nId.toString())

                    database().insert("notification", null, values)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }

        @Throws(IOException::class)
        private fun parseNotifications(reader: JsonReader) {
            // A missing or non-array "notification" value is skipped rather than failing the whole
            // parse.
            if (reader.peek() != JsonToken.BEGIN_ARRAY) {
                reader.skipValue()
                return
            }
            try {
                reader.beginArray()
                while (reader.hasNext()) {
                    parseNotification(reader)
                }
                reader.endArray()
            } catch (e: Exception) {
            }

        }

        @Throws(IOException::class)
        override fun parse(reader: JsonReader) {
            reader.beginObject()
            while (reader.hasNext()) {
                when (reader.nextName()) {
                    "notification" -> parseNotifications(reader)
                    else -> reader.skipValue()
                }
            }
            reader.endObject()
        }
    }

    private class ExternalServiceParser(context: Context?) : JsonParser(context) {
        /**
         * Constructing the parser clears paravi_bod_ad at once, even if the response later turns
         * out to have no "external_services" key.
         */
        init {
            database().beginTransaction()
            try {
                database().delete("paravi_bod_ad", null, null)
                database().setTransactionSuccessful()
            } finally {
                database().endTransaction()
            }
        }

        @Throws(IOException::class)
        private fun parseService(reader: JsonReader) {
            if (reader.peek() != JsonToken.BEGIN_OBJECT) {
                reader.skipValue()
                return
            }
            reader.beginObject()
            val values = ContentValues()
            while (reader.hasNext()) {
                when (reader.nextName()) {
                    "description" -> values.put("description", getString(reader))
                    "annotation" -> values.put("annotation", getString(reader))
                    "install_subtitle" -> values.put("install_subtitle", getString(reader))
                    "id" -> values.put("id", getString(reader))
                    "name" -> values.put("name", getString(reader))
                    "service_url" -> values.put("service_url", getString(reader))
                    "install_title" -> values.put("install_title", getString(reader))
                    "logo" -> values.put("logo", getString(reader))
                    "programs" -> values.put("programs", readStringArray(reader))
                    "thumbnail_placeholder" -> values.put("thumbnail_placeholder", getString(reader))
                    "t_programs" -> values.put("t_programs", readStringArray(reader))
                    else -> reader.skipValue()
                }
            }
            reader.endObject()

            // Inserted with whatever keys were present. Unknown keys are dropped, and missing keys
            // are left to the column defaults.
            database().insert("paravi_bod_ad", null, values)
        }

        @Throws(IOException::class)
        private fun parseServices(reader: JsonReader) {
            reader.beginArray()
            database().beginTransaction()
            try {
                // The table is cleared again inside this transaction, so the clear and the new
                // rows commit together. A read error rolls back to the state just before this
                // call.
                database().delete("paravi_bod_ad", null, null)
                while (reader.hasNext()) {
                    parseService(reader)
                }
                reader.endArray()
                database().setTransactionSuccessful()
            } finally {
                database().endTransaction()
            }
        }

        @Throws(IOException::class)
        private fun readStringArray(reader: JsonReader): String? {
            val array = StringBuilder()
            if (reader.peek() != JsonToken.BEGIN_ARRAY) {
                reader.skipValue()
                return null
            }
            reader.beginArray()
            while (reader.hasNext()) {
                array.append(getString(reader))
                array.append(",")
            }
            reader.endArray()
            return array.toString()
        }

        @Throws(IOException::class)
        override fun parse(reader: JsonReader) {
            reader.beginObject()
            while (reader.hasNext()) {
                when (reader.nextName()) {
                    "external_services" -> parseServices(reader)
                    else -> reader.skipValue()
                }
            }
            reader.endObject()
        }
    }

    private inner class ConfigParser(context: Context?) : JsonParser(context) {
        @Throws(IOException::class)
        private fun parseConfig(reader: JsonReader) {
            if (reader.peek() != JsonToken.BEGIN_OBJECT) {
                reader.skipValue()
                return
            }
            reader.beginObject()
            while (reader.hasNext()) {
                when (reader.nextName()) {
                    "perf_disable" -> {
                        val useTimer = getInt(reader)
                        // True only for exactly 1. A null, 0 or any other number stores false.
                        prefs.edit().putBoolean("perf_disable", useTimer != null && useTimer == 1).commit()
                    }
                    "forced_update_version" -> {
                        val code = getString(reader)
                        // Each key is written with its own synchronous commit, so keys read before
                        // a parse error are already saved.
                        prefs.edit().putString("forced_update_version", code).commit()
                    }
                    "review_count" -> {
                        val count = getLong(reader)
                        // The long is narrowed with toInt, so values beyond Int range wrap. A null
                        // value stores 0.
                        prefs.edit().putInt("review_count_value", count?.toInt() ?: 0).commit()
                    }
                    "rating_period_seconds" -> {
                        val days = getLong(reader)
                        // A null value stores 0.
                        prefs.edit().putLong("rating_period_seconds", days ?: 0).commit()
                    }
                    "demographics_count" -> {
                        val count = getLong(reader)
                        prefs.edit().putInt("watched_episode_value", count?.toInt() ?: 0).commit()
                    }
                    "player_recommendation_enable" -> {
                        val enable = getInt(reader)
                        prefs.edit().putBoolean("player_recommendation_enable", enable != null && enable == 1).commit()
                    }
                    "audience_one_enable" -> {
                        val enable = getInt(reader)
                        prefs.edit().putBoolean("audience_one_enable", enable != null && enable == 1).commit()
                    }
                    "audience_one_url" -> {
                        val url = getString(reader)
                        prefs.edit().putString("audience_one_url", url).commit()
                    }
                    else -> reader.skipValue()
                }
            }
            reader.endObject()
        }

        @Throws(IOException::class)
        override fun parse(reader: JsonReader) {
            reader.beginObject()
            while (reader.hasNext()) {
                when (reader.nextName()) {

                    "configuration" -> parseConfig(reader)
                    else -> reader.skipValue()
                }
            }
            reader.endObject()
        }
    }

    private class SponsorParser(context: Context?) : JsonParser(context) {
        /**
         * As in ExternalServiceParser, the sponsor table is emptied as soon as the parser is
         * created, whether or not a "sponsor" array follows.
         */
        init {
            database().beginTransaction()
            try {
                database().delete("sponsor", null, null)
                database().setTransactionSuccessful()
            } finally {
                database().endTransaction()
            }
        }

        @Throws(IOException::class)
        private fun parseSponsor(reader: JsonReader) {
            // A non-object array element is skipped and produces no row.
            if (reader.peek() != JsonToken.BEGIN_OBJECT) {
                reader.skipValue()
                return
            }
            reader.beginObject()
            val values = ContentValues()
            while (reader.hasNext()) {
                when (reader.nextName()) {
                    "name" -> values.put("name", getString(reader))
                    "site" -> values.put("site", getString(reader))
                    "logo" -> values.put("logo", getString(reader))
                    "tab_name" -> values.put("tab_name", getString(reader))
                    "background_color" -> values.put("background_color", getString(reader))
                    else -> reader.skipValue()
                }
            }
            reader.endObject()

            database().insert("sponsor", null, values)
        }

        @Throws(IOException::class)
        private fun parseSponsors(reader: JsonReader) {
            reader.beginArray()
            database().beginTransaction()
            try {
                // Deleting inside the transaction keeps the table from being left half filled.
                // Either all sponsors from this response are stored, or the previous state
                // remains.
                database().delete("sponsor", null, null)
                while (reader.hasNext()) {
                    parseSponsor(reader)
                }
                reader.endArray()
                database().setTransactionSuccessful()
            } finally {
                database().endTransaction()
            }
        }

        @Throws(IOException::class)
        override fun parse(reader: JsonReader) {
            reader.beginObject()
            while (reader.hasNext()) {
                when (reader.nextName()) {
                    "sponsor" -> parseSponsors(reader)
                    else -> reader.skipValue()
                }
            }
            reader.endObject()
        }
    }

    companion object
}
