package jp.telrolix.vplayer.free

import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.text.TextUtils
import androidx.preference.PreferenceManager
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.stream.MalformedJsonException
import java.io.IOException
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import jp.telrolix.vplayer.free.Control.AppConfigHelper
import jp.telrolix.vplayer.free.Control.CommonKotlin
import jp.telrolix.vplayer.free.Interface.ActionCallback
import jp.telrolix.vplayer.free.response.VodChatResponse
import jp.telrolix.vplayer.free.retrofit.ApiService
import jp.telrolix.vplayer.free.retrofit.RetrofitProvider
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.json.JSONException
import retrofit2.Response

open class UpdateCatalogTask(mContext: Context, mListener: ActionCallback) {
    private val context: Context
    private val listener: ActionCallback

    private var apiService: ApiService?
    private val job: CompletableJob = SupervisorJob()
    /**
     * A SupervisorJob on the main dispatcher means a failing child does not cancel the scope. Work
     * meant for background threads has to switch dispatchers itself.
     */
    private val scope: CoroutineScope = CoroutineScope(job + Dispatchers.Main)
    /**
     * This handler only logs. If loadAllData throws, await rethrows, saveReadMarks is skipped, and
     * listener.onAction is never called.
     */
    private val myExceptionHandler: CoroutineExceptionHandler = CoroutineExceptionHandler { _, throwable ->
        throwable.printStackTrace()
    }

    private val readMarkCache: HashMap<Long, String>?
    private var updateState: UpdateState? = null

    private val prefs: SharedPreferences

    class UpdateState

    init {
        this.context = mContext
        this.listener = mListener
        val ret = RetrofitProvider.getRetrofit(mContext)
        apiService = ret?.create(ApiService::class.java)
        readMarkCache = HashMap()
        prefs = PreferenceManager.getDefaultSharedPreferences(mContext)
        // This must stay last in init: the launched coroutine reads context, apiService,
        // readMarkCache and prefs.
        loadDataFromUrl()
    }

    private suspend fun loadVodChat() {
        var url = ""
        try {
            // url is assigned inside the try so the error report carries it. It stays "" if
            // getString itself fails.
            url = context.getString(ResourceIds.StringRes.vod_chat_url)
            val response: Response<VodChatResponse>? = apiService?.fetchVodChats(url)
            // A null service, response or body yields an empty list, so vodChats is never left
            // null.
            CommonKotlin.vodChats = response?.body()?.vodChats ?: ArrayList()
        } catch (e: Exception) {
            // On failure the list is reset to empty rather than keeping earlier data.
            CommonKotlin.vodChats = ArrayList()
            CommonKotlin.reportError(e.message.toString(), url, "Vod_Chats")
            e.printStackTrace()
        }
    }

    private suspend fun loadInstanceInfo() {
        var url = ""
        try {
            val iid = CommonKotlin.instanceId
            val serverKey = context.getString(ResourceIds.StringRes.cloud_server_key)

            // The URL is built even when iid is null. No request is made and no error is reported
            // in that case.
            url = context.getString(ResourceIds.StringRes.information_app_instances_url) + iid + "?details=true"
            if (iid != null) {
                val urls = URL(url)
                val connection = urls.openConnection() as HttpsURLConnection
                connection.setRequestProperty("Content-Type", "application/json")
                connection.setRequestProperty("Authorization", "key=$serverKey")
                val infoParser = CatalogJsonParser(context)
                infoParser.parse(connection.inputStream)
            }
        } catch (e: NumberFormatException) {
            CommonKotlin.reportError(context.getString(ResourceIds.StringRes.json_error_format), url, context.getString(ResourceIds.StringRes.str_ageGenderProperty))
        } catch (e: JSONException) {
            CommonKotlin.reportError(context.getString(ResourceIds.StringRes.json_error_format), url, context.getString(ResourceIds.StringRes.str_ageGenderProperty))
        } catch (e: MalformedJsonException) {
            CommonKotlin.reportError(context.getString(ResourceIds.StringRes.json_error_format), url, context.getString(ResourceIds.StringRes.str_ageGenderProperty))
        } catch (e: JsonParseException) {
            CommonKotlin.reportError(context.getString(ResourceIds.StringRes.json_error_format), url, context.getString(ResourceIds.StringRes.str_ageGenderProperty))
        } catch (e: Exception) {
            CommonKotlin.reportError(e.message.toString(), url, context.getString(ResourceIds.StringRes.str_ageGenderProperty))
            e.printStackTrace()
        }
    }

    fun cancel() {
        // This cancels job as well, so a load in progress stops and listener.onAction is not called.
        scope.cancel()
    }

    fun getScope(): CoroutineScope {
        return scope
    }

    fun getState(): UpdateState? {
        return updateState
    }

    fun getJob(): CompletableJob {
        return job
    }

    fun loadDataFromUrl() {
        scope.launch(myExceptionHandler) {
            AppConfigHelper.statusText = ""
            CommonKotlin.setLoading(false)
            // loadAllData runs on IO. The code after await resumes on Main.
            val res = async(Dispatchers.IO) {
                loadAllData(this@UpdateCatalogTask)
            }
            res.await()
            saveReadMarks()
            // This cancels only the launched coroutine, not the task's scope.
            this.cancel()
        }
    }

    /**
     * This runs once. After "save_notification" is true, the cache is never written again.
     * listener.onAction is called on every path.
     */
    fun saveReadMarks(){
        val isSaved = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("save_notification",false)
        if (!isSaved) {
            // An empty cache writes nothing, yet the flag is still set, so later runs skip the
            // write too.
            if (readMarkCache != null && readMarkCache.size > 0) {
                val gson = Gson()
                context?.let {
                    // Gson writes the Long keys as strings, for example {"12":"x"}.
                    val json = gson.toJson(readMarkCache)
                    PreferenceManager.getDefaultSharedPreferences(it).edit()
                            .putString("mark_read_notification",json).apply()
                }
            }
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("save_notification",true).apply()
        }
        listener.onAction()
    }

    fun setState(state: UpdateState?) {
        updateState = state
    }

    /**
     * This reads root.td.android, an array of version names. If any entry equals this app's
     * versionName or "all", td_flag is set to false. Nothing here sets it back to true.
     */
    private inner class AnalyticsParser constructor(context: Context?) : JsonSectionParser(context) {
        @Throws(IOException::class)
        private fun parseAndroidArray(reader: android.util.JsonReader) {
            // A value of the wrong shape is skipped rather than read, so it does not throw.
            if (reader.peek() != android.util.JsonToken.BEGIN_ARRAY) {
                reader.skipValue()
                return
            }
            reader.beginArray()
            while (reader.hasNext()) {
                val vn = readString(reader)
                try {
                    // The version name is looked up again for each element. A lookup failure is
                    // only logged, and the loop goes on.
                    val packageName = context.packageManager.getPackageInfo(context.packageName, 0).versionName
                    if (TextUtils.equals(vn, packageName) || TextUtils.equals(vn, "all") ) {
                        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("td_flag", false).apply()
                    }
                } catch (e: PackageManager.NameNotFoundException) {
                    e.printStackTrace()
                }

            }
            reader.endArray()

        }

        @Throws(IOException::class)
        private fun parseTdObject(reader: android.util.JsonReader) {
            if (reader.peek() != android.util.JsonToken.BEGIN_OBJECT) {
                reader.skipValue()
                return
            }
            reader.beginObject()
            while (reader.hasNext()) {
                val name = reader.nextName()
                if (name == "android") {
                    parseAndroidArray(reader)
                } else {
                    reader.skipValue()
                }
            }
            reader.endObject()
        }

        @Throws(IOException::class)
        override fun parseRoot(reader: android.util.JsonReader) {
            reader.beginObject()
            while (reader.hasNext()) {
                val name = reader.nextName()
                if (name == "td") {
                    parseTdObject(reader)
                } else {
                    reader.skipValue()
                }
            }
            reader.endObject()
        }

    }

    private class EditorChoiceParser constructor(context: Context?) : JsonSectionParser(context) {

        /**
         * This clears editor_choice on construction and commits at once, so the table stays empty
         * even if parsing later fails or the root has no "editor_choice" key.
         */
        init {
            getDatabase().beginTransaction()
            try {
                getDatabase().delete("editor_choice", null, null)
                getDatabase().setTransactionSuccessful()
            } finally {
                getDatabase().endTransaction()
            }
        }

        @Throws(IOException::class)
        private fun parseChoice(reader: android.util.JsonReader, n: Int) {
            if (reader.peek() != android.util.JsonToken.BEGIN_OBJECT) {
                reader.skipValue()
                return
            }
            reader.beginObject()
            val values = ContentValues()
            // seq is the array position. Non-object entries are skipped but still use up an index,
            // so [obj, 5, obj] stores seq 0 and 2.
            values.put("seq", n)
            while (reader.hasNext()) {
                val name = reader.nextName()
                when (name) {
                    "program_id" -> {
                        values.put("program_id", readString(reader))
                    }
                    "tag" -> {
                        values.put("tag", readString(reader))
                    }
                    else -> reader.skipValue()
                }
            }
            reader.endObject()
            getDatabase().insert("editor_choice", null, values)
        }

        @Throws(IOException::class)
        private fun parseChoices(reader: android.util.JsonReader) {
            // A non-array value throws here, before any transaction is opened.
            reader.beginArray()
            getDatabase().beginTransaction()
            // The delete and all inserts share one transaction. If parsing throws, endTransaction
            // runs without success and the inserts roll back.
            try {
                getDatabase().delete("editor_choice", null, null)
                var index = 0
                while (reader.hasNext()) {
                    parseChoice(reader, index)
                    index++
                }
                reader.endArray()
                getDatabase().setTransactionSuccessful()
            } finally {
                getDatabase().endTransaction()
            }
        }

        @Throws(IOException::class)
        override fun parseRoot(reader: android.util.JsonReader) {
            reader.beginObject()
            while (reader.hasNext()) {
                val name = reader.nextName()
                if (name == "editor_choice") {
                    parseChoices(reader)
                } else {
                    reader.skipValue()
                }
            }
            reader.endObject()
        }
    }

    private class GenreParser constructor(context: Context?) : JsonSectionParser(context) {
        private val genreContext: Context? = context

        /**
         * Stored names keep their saved order. An empty table falls back to the defaults below.
         */
        private fun loadGenreNames(): ArrayList<String> {
            var genreNames: ArrayList<String> = ArrayList()
            var cursor = getDatabase().query("genres_order", arrayOf("genre_name"), null, null, null, null, null, null)
            if (cursor.count > 0) {
                while (cursor.moveToNext()) {
                    genreNames.add(cursor.getString(0))
                }
            }
            if (genreNames.isEmpty()) {
                genreNames = defaultGenreNames()
            }
            return genreNames
        }

        private fun defaultGenreNames(): ArrayList<String> {
            val defaultNames = ArrayList<String>()
            // The position in this list becomes genre_id, so reordering it changes every id stored
            // for these names.
            defaultNames.add("すべて")
            defaultNames.add("ドラマ")
            defaultNames.add("バラエティ")
            defaultNames.add("報道・ドキュメンタリー")
            defaultNames.add("アニメ")
            defaultNames.add("スポーツ")
            return defaultNames
        }

        @Throws(IOException::class)
        private fun parseGenre(reader: android.util.JsonReader, sequence: Int, genreNames: ArrayList<String>) {
            if (reader.peek() != android.util.JsonToken.BEGIN_OBJECT) {
                reader.skipValue()
                return
            }
            reader.beginObject()
            val values = ContentValues()
            // The id defaults to the array position and is replaced only by a non-null name. With
            // the default list, "アニメ" gives 4, and an unknown "映画" gives 6 and is appended, so a
            // later "映画" also gives 6.
            var id = sequence
            while (reader.hasNext()) {
                val name = reader.nextName()
                if (name == "name") {
                    val genreName = readString(reader)
                    values.put("name", genreName)
                    if (genreName != null) {
                        if (genreNames.contains(genreName)) {
                            id = genreNames.indexOf(genreName)
                        } else if (genreName != "") {
                            id = genreNames.size
                            genreNames.add(genreName)
                        }
                    }
                } else if (name == "programs") {
                    // Programs are written with the id known at this point, so "name" must come
                    // before "programs" in the object. If it comes after, the program rows get the
                    // array position as genre_id while the genres row gets the name's index.
                    parseGenrePrograms(reader, id)
                } else {
                    reader.skipValue()
                }
            }
            // This is put after the loop so the row uses the final id, whatever the key order.
            values.put("genre_id", id)
            reader.endObject()
            getDatabase().insert("genres", null, values)
        }

        @Throws(IOException::class)
        private fun parseGenres(reader: android.util.JsonReader) {
            reader.beginArray()
            getDatabase().beginTransaction()
            try {
                // Both tables are cleared inside the same transaction as the inserts, so a parse
                // failure restores the previous rows.
                getDatabase().delete("genre_programs", null, null)
                getDatabase().delete("genres", null, null)
                // Names added while parsing live only in this list. The genres_order table is
                // never updated here.
                val genreNames = loadGenreNames()
                var index = 0
                while (reader.hasNext()) {
                    parseGenre(reader, index, genreNames)
                    index++
                }
                reader.endArray()
                getDatabase().setTransactionSuccessful()
            } finally {
                getDatabase().endTransaction()
            }
        }

        @Throws(IOException::class)
        private fun parseGenreProgram(reader: android.util.JsonReader, genreId: Int, sequence: Int) {
            if (reader.peek() != android.util.JsonToken.BEGIN_OBJECT) {
                reader.skipValue()
                return
            }
            reader.beginObject()
            val values = ContentValues()
            values.put("genre_id", genreId)
            values.put("seq", sequence)
            while (reader.hasNext()) {
                when (reader.nextName()) {
                    "id" -> {
                        values.put("program_id", readString(reader))
                    }
                    "title" -> {
                        values.put("title", readString(reader))
                    }
                    "title_kana" -> {
                        values.put("title_kana", readString(reader))
                    }
                    "tvchannel" -> {
                        values.put("tvchannel", readString(reader))
                    }
                    "logo" -> {
                        values.put("logo", readString(reader))
                    }
                    "last_episode_streaming_start_date" -> {
                        val lastEpisodeStartDate = readString(reader)
                        // A null date leaves the column unset. Only this date goes through
                        // parseDate; the on-air date below is stored as the raw string.
                        if (lastEpisodeStartDate != null) {
                            values.put("last_episode_streaming_start_date", parseDate(lastEpisodeStartDate))
                        }
                    }
                    "last_episode_onair_start_date" -> {
                        values.put("last_episode_onair_start_date", readString(reader))
                    }
                    else -> reader.skipValue()
                }
            }
            reader.endObject()
            getDatabase().insert("genre_programs", null, values)
        }

        @Throws(IOException::class)
        private fun parseGenrePrograms(reader: android.util.JsonReader, genreIndex: Int) {
            // A programs value that is not an array is skipped, and the genre keeps no program
            // rows.
            if (reader.peek() != android.util.JsonToken.BEGIN_ARRAY) {
                reader.skipValue()
                return
            }
            reader.beginArray()
            var index = 0
            while (reader.hasNext()) {
                // Skipped non-object entries still advance the index, so seq can have gaps.
                parseGenreProgram(reader, genreIndex, index)
                index++
            }
            reader.endArray()
        }

        @Throws(IOException::class)
        override fun parseRoot(reader: android.util.JsonReader) {
            reader.beginObject()
            while (reader.hasNext()) {
                val name = reader.nextName()
                if (name == "genres") {
                    parseGenres(reader)
                } else {
                    reader.skipValue()
                }
            }
            reader.endObject()
        }
    }

    companion object
}
