/*
 * Connects to a second Firebase project whose settings come from a bundled JSON asset, then
 * streams fan comments for one chat. getInstance builds one shared FanFireStore. Its init reads
 * the asset, parses it with Gson and registers a named FirebaseApp; if any step throws, the
 * Firestore handle stays null. addCommentListener then attaches a snapshot listener to the whole
 * collection. Each update passes through onSnapshot, which either forwards the error or hands the
 * ChatListener the list that toChatItems filtered and sorted.
 */
package jp.telrolix.vplayer.free.UI.chats

import android.content.Context

import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.QuerySnapshot
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import jp.telrolix.vplayer.free.VodApplication

import java.io.BufferedReader
import java.io.FileNotFoundException
import java.io.InputStreamReader

import jp.telrolix.vplayer.free.Control.CommonKotlin
import jp.telrolix.vplayer.free.Model.ItemChat

class FanFireStore(private val context: Context) {
    private val collectionName = "fan_comments_zapier"
    /**
     * This is null until init succeeds. Later access goes through ?., so a failed setup yields no
     * listener instead of a crash.
     */
    private var firestore: FirebaseFirestore? = null

    init {
        if (firestore == null) {
            try {
                val json = readAssetFile(context, "fan.json")
                val fanObj = json.fromJson2<FanObj>()
                val fOptions: FirebaseOptions = FirebaseOptions.Builder()
                    .setApiKey(fanObj.fan_api_key)
                    .setApplicationId(fanObj.fan_app_id)
                    .setDatabaseUrl(fanObj.fan_database_url)
                    .setProjectId(fanObj.fan_project_id)
                    .build()
                // initializeApp rejects a name already in use, so a second construction would
                // throw here and leave firestore null. getInstance avoids this by reusing one
                // instance.
                val fan = FirebaseApp.initializeApp(VodApplication.getInstance(), fOptions, "Fan firebase")
                firestore = FirebaseFirestore.getInstance(fan)
            } catch (e: Exception) {
                // firestore 保持为 null，之后不会注册监听
            }
        }
    }

    /**
     * Any failure while opening or reading the asset is rethrown as a bare FileNotFoundException
     * without the original cause. The catch block in init absorbs it.
     */
    @Throws(FileNotFoundException::class)
    private fun readAssetFile(context: Context, fileName: String): String {
        try {
            val stream = context.getAssets().open(fileName)
            return BufferedReader(InputStreamReader(stream, Charsets.UTF_8)).use { reader ->
                reader.readText()
            }
        } catch (e: Exception) {
            throw FileNotFoundException()
        }
    }

    /**
     * The SerializedName annotations bind each property to the JSON key of the same name in the
     * asset.
     */
    data class FanObj(
        @SerializedName("fan_api_key") val fan_api_key: String,
        @SerializedName("fan_app_id") val fan_app_id: String,
        @SerializedName("fan_database_url") val fan_database_url: String,
        @SerializedName("fan_project_id") val fan_project_id: String
    )

    /**
     * Because T is reified, TypeToken captures the concrete type at each call site, here FanObj. A
     * malformed string makes Gson throw, and init catches that.
     */
    inline fun <reified T> String.fromJson2(): T {
        val gson = Gson()
        val type = object : TypeToken<T>() {}.type
        return gson.fromJson(this, type)
    }

    private fun onSnapshot(
        listener: ChatListener,
        chatId: String,
        documentSnapshots: QuerySnapshot?,
        e: FirebaseFirestoreException?
    ) {
        // An error ends handling of this event, so onChats is not called for it.
        if (e != null) {
            listener.onError(e)
            return
        }
        // An empty result set produces an empty onChats call, so listeners learn that the list
        // became empty.
        if (documentSnapshots != null && documentSnapshots.getDocuments() != null
        ) {
            listener.onChats(
                toChatItems(
                    documentSnapshots.getDocuments(),
                    chatId
                )
            )
        }
    }

    /**
     * Returns null when setup failed (firestore is null) or when registration throws. Otherwise
     * the caller owns the returned registration.
     */
    fun addCommentListener(chatId: String, listener: ChatListener): ListenerRegistration? {
        try {
            // Listens to the whole collection. Filtering by chatId happens on the client in
            // toChatItems. The caller removes the returned registration when its screen goes.
            return firestore?.collection(collectionName)?.addSnapshotListener { value, error ->
                onSnapshot(listener, chatId, value, error)
            }
        } catch (t: Exception) {
            t.getStackTrace()
        }
        return null
    }

    private fun toChatItems(
        snapshots: List<DocumentSnapshot>,
        chatId: String
    ): List<ItemChat> {
        val items: MutableList<ItemChat> = ArrayList<ItemChat>()
        for (snapshot in snapshots) {
            var item: ItemChat? = null
            // post_id is compared as text through toString, so a non-string id in Firestore still
            // matches its string form.
            if (snapshot.getData()?.get("post_id").toString() == chatId) {
                val string = snapshot.getData()?.get("created_at").toString()
                // A created_at that fails to parse makes datetime fall back to 0. The > 0 check
                // then drops that post entirely.
                val date = CommonKotlin.parseDate(string)
                val datetime = if (date != null) date.getTime() else 0L
                if (datetime > 0) {
                    // Both the raw created_at text and its parsed date and milliseconds are passed
                    // on; the four middle arguments are always 0.
                    item = ItemChat(
                        snapshot.getData()?.get("comment_id").toString(),
                        snapshot.getData()?.get("comment_body").toString(),
                        snapshot.getData()?.get("customer_name").toString(),
                        0,
                        0,
                        0,
                        0,
                        date,
                        string,
                        datetime
                    )
                }
            }
            if (item != null) items.add(item)
        }
        // Oldest first by createdAtTime, with id breaking ties. For example, two posts at 1000 ms
        // with ids "b" and "a" come out as a, then b.
        return items.sortedWith(compareBy(
            { it.createdAtTime },
            {it.id}
        ))
    }

    companion object {
        /**
         * Kept for the life of the process, together with the Context passed on the first call.
         */
        private var instance: FanFireStore? = null

        /**
         * Later calls ignore their context argument and return the instance created first.
         */
        fun getInstance(context: Context): FanFireStore {
            if (instance == null) {
                instance = FanFireStore(context)
            }
            return instance!!
        }
    }


}
