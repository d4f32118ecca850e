/*
 * Reads and writes a Firestore chat room and its "chats" subcollection, and keeps the room's
 * counters for chats and for four reaction types in step with those comments. Every path is built
 * by roomPath from isLivestream and the room id, so that flag decides which top-level collection
 * is used. Reaction toggles go in a fixed order: the comment's count, then the room's per-type
 * total, then a transactional recalculation of the overall total, and finally the local
 * "reaction_live" SQLite table. Live listeners for chats and the pin are kept in fields so that
 * removeListeners can detach them.
 */
package jp.telrolix.vplayer.free.UI.chats

import android.content.ContentValues
import android.content.Context
import android.database.Cursor

import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.Transaction

import jp.telrolix.vplayer.free.CatalogDbHelper
import jp.telrolix.vplayer.free.Control.CommonKotlin
import jp.telrolix.vplayer.free.Control.Logger
import jp.telrolix.vplayer.free.Model.ChatModel

class ChatManager {

    val tag = "ChatManager"
    private val db = FirebaseFirestore.getInstance()

    private val livestreamPrefix = "livestream_chat/"
    private val vodPrefix        = "new_vod_chat/"
    private val pinnedMessageIdField        = "pinned_message_id"
    private val titleField                  = "title"
    private val totalReactionsField         = "total_reactions"
    private val totalReactions1Field        = "total_reactions_1"
    private val totalReactions2Field        = "total_reactions_2"
    private val totalReactions3Field        = "total_reactions_3"
    private val totalReactions4Field        = "total_reactions_4"

    private val totalChatsField             = "total_chats"
    /**
     * Read by roomPath on every call, so it must be set before any method is used. Changing it
     * later does not move listeners that are already registered.
     */
    var isLivestream : Boolean = false
    /**
     * Held so that observeChats registers only once and removeListeners can detach it.
     */
    var chatsListener        : ListenerRegistration? = null
    var pinListener          : ListenerRegistration? = null

    fun deleteComment(id: String, commentId :String){
        // All reads happen before any write in this transaction, as Firestore transactions
        // require. The comment's own reaction counts are read so the room totals can be reduced by
        // exactly that amount. If the comment is missing or the room path is invalid, nothing is
        // written and the transaction still succeeds.
        val sfDocRef = db.runTransaction  (fun (transaction: Transaction): Void? {
            // Get a reference to the comment document
            val dr = db.collection(roomPath(id) + "/chats").document(commentId)

            // Get a reference to the chat document
            val ref: DocumentReference? = documentRef(id)

            // Get the comment document
            val snapshot = transaction.get(dr)

            // If the comment document exists
            if (snapshot.exists() && ref != null) {

                subtractReactions(ref, transaction, snapshot)

                // Delete the comment document
                transaction.delete(dr)
                // Update the total number of chats
                transaction.update(ref, totalChatsField, FieldValue.increment(-1))
            }

            return null
        })

        // If the transaction was successful, log a message
        sfDocRef.addOnSuccessListener {
            Logger.debug(tag, "Transaction success!")
            // Runs in its own transaction after the delete has committed, so the pin can be
            // cleared when a deleted comment was pinned.
            clearPinIfMatches(id, commentId)
        }

        // If the transaction failed, log a message
        sfDocRef.addOnFailureListener { e ->
            Logger.warn(tag, "Transaction failure.", e)
        }
    }
    /**
     * The caller owns the returned registration and must remove it. It is null when the room path
     * cannot be built.
     */
    fun observeChatDocument(id: String, l: DocumentListener): ListenerRegistration? {
        return documentRef(id)?.addSnapshotListener { snapshot, e ->
            notifyChatDocument(l, snapshot, e)
        }
    }

    fun fetchChatDocument(id: String, l: DocumentListener) {
        // Only a successful read reaches the listener; a failed read produces no callback.
        documentRef(id)?.get()?.addOnCompleteListener { task ->
            if (task.isComplete && task.isSuccessful) {
                val result = task.result
                l.onDocument(result)
            }
        }
    }

    fun fetchComment(id: String, commentId: String, l: DocumentListener) {
        val dr = db.collection(roomPath(id) + "/chats").document(commentId)
        dr.get().addOnSuccessListener { snapshot ->
            l.onDocument(snapshot)
        }
    }

    /**
     * Returns the comment ids and reaction types stored locally for this room, or null if the
     * query throws.
     */
    fun queryReactions(context: Context, id: String): Cursor? {
        val db       = CatalogDbHelper.getInstance(context).readableDatabase
        val projection = arrayOf("comment_id", "type")
        val selection  = "key = ?"
        var cursor: Cursor? = null
        try {
            cursor = db.query("reaction_live",
                projection, selection, arrayOf(id), null, null, null)
        } catch (_: Exception) { }
        return cursor
    }

    /**
     * reactionTypeOld is the comment's current reactions as text; reactionTypeNew is the one being
     * toggled. For example, if the old value holds the new type, the comment count is decremented
     * and the type removed; otherwise it is incremented and added.
     */
    fun toggleReaction(context: Context, id: String, commentId: String, reactionTypeOld: String, reactionTypeNew: String, l: ChatListener?) {
        val reactions = CommonKotlin.parseReactions(reactionTypeOld)

        val dr = db.document(roomPath(id) + "/chats/" + commentId)
        dr.get()?.addOnCompleteListener { task: Task<DocumentSnapshot> ->
            if (task.isComplete && task.isSuccessful) {
                val updates = HashMap<String, Any>()

                // Toggle the new reaction type on the comment
                if (reactions.contains(reactionTypeNew)) {
                    updates[reactionKey(reactionTypeNew)] = FieldValue.increment(-1)
                    reactions.remove(reactionTypeNew)
                } else {
                    updates[reactionKey(reactionTypeNew)] = FieldValue.increment(1)
                    reactions.add(reactionTypeNew)
                }

                // The room totals and the local table change only after this comment update
                // succeeds, so a failed write leaves all three untouched.
                val p = dr.update(updates)
                p.addOnSuccessListener {
                    // This receives the original reactionTypeOld string, not the edited set, so it
                    // picks the same increment or decrement as the comment update above.
                    updateReactionCounts(id, reactionTypeOld, reactionTypeNew)
                    if (reactions.isEmpty()) {
                        // An empty set means the user no longer has a reaction on this comment, so
                        // its local rows for this room are deleted. Otherwise a row with the
                        // remaining set as text is inserted.
                        deleteReaction(context, id, commentId, reactionTypeNew)
                    } else {
                        insertReaction(context, id, commentId, reactions.toString())
                    }
                    l?.onSnapshot(null)
                }
            }
        }
    }

    fun incrementChatCount(id: String) {
        updateTotalChats(id, 1)
    }

    /**
     * While chatsListener is set, a later call is ignored even for a different room or listener,
     * until removeListeners runs.
     */
    fun observeChats(id: String, l: ChatListener) {
        val q = db.collection(roomPath(id) + "/chats")
            .orderBy("created_at", Query.Direction.ASCENDING)
        if (chatsListener == null) {
            chatsListener = q.addSnapshotListener{ snapshot, e ->
                if (e != null) {
                    l.onError(e)
                } else {
                    l.onSnapshot(snapshot)
                }
            }
        }
    }


    /**
     * Same single-registration rule as observeChats, guarded by pinListener.
     */
    fun observePin(id: String, l: DocumentListener) {
        val ref = documentRef(id)
        if (pinListener == null) {
            pinListener = ref?.addSnapshotListener{ snapshot, e ->
                if (e != null) {
                    l.onError(e)
                } else if (snapshot != null) {
                    l.onDocument(snapshot)
                }
            }
        }
    }

    fun observeChatModel(id: String, l: ChatModelListener) {
        val ref = documentRef(id)
        val reg = ref?.addSnapshotListener{ snapshot, e ->
            notifyChatModel(l, snapshot, e)
        }
        // This registration is not kept in this class, so removeListeners does not detach it. The
        // next registration replaces and detaches it.
        CommonKotlin.setTotalChatsListener(reg)
    }

    fun updatePinnedMessage(id: String, idComment: String) {
        val ref = documentRef(id)
        ref?.update(pinnedMessageIdField, idComment)
    }

    fun removeListeners() {
        chatsListener?.remove(); chatsListener = null
        pinListener?.remove();   pinListener   = null
    }


    fun deleteReaction(context: Context, id: String, commentId: String, type: String) {
        CatalogDbHelper.getInstance(context).writableDatabase
            .delete("reaction_live", "key = ? AND comment_id = ?", arrayOf(id, commentId))
    }

    fun insertReaction(context: Context, id: String?, idComment: String?, fromValue: String?) {
        val cv = ContentValues()
        cv.put("key", id)
        cv.put("comment_id", idComment)
        cv.put("type", fromValue)
        cv.put("created_at", System.currentTimeMillis())
        CatalogDbHelper.getInstance(context).writableDatabase.insert("reaction_live", null, cv)
    }

    fun addComment(id: String, data: Map<String, Any?>, l: ChatListener?) {
        val ref: CollectionReference = db.collection("${roomPath(id)}/chats")
        // The chat counter is raised in a separate write after the add succeeds, so the two are
        // not atomic.
        ref.add(data).addOnSuccessListener {
            l?.onSnapshot(null)
            incrementChatCount(id)
        }
    }

    /**
     * Adjusts only the per-type room total, using the same contains test as toggleReaction. The
     * overall total is then rebuilt from the four per-type fields rather than incremented.
     */
    fun updateReactionCounts(id: String, reactionTypeOld: String, reactionTypeNew: String) {
        val reactionTotalOld = CommonKotlin.parseReactions(reactionTypeOld)

        val dr = documentRef(id)

        val updates = HashMap<String, Any>()
        if (reactionTotalOld.contains(reactionTypeNew)) {
            updates[totalReactionsFieldFor(reactionTypeNew)] = FieldValue.increment(-1)
        } else {
            updates[totalReactionsFieldFor(reactionTypeNew)] = FieldValue.increment(1)
        }

        dr?.update(updates)?.addOnSuccessListener {
            recalculateTotalReactions(id)
        }
    }

    private fun roomPath(id: String): String {
        return if (isLivestream) livestreamPrefix + id else vodPrefix + id
    }

    private fun notifyChatDocument(l: DocumentListener,
                                   snapshot: DocumentSnapshot?, e: FirebaseFirestoreException?) {
        // An error and a missing document both reach the listener as a null model.
        if (e != null) { l.onModel(null); return }
        val data = snapshot?.data
        val model = if (snapshot != null && snapshot.exists()) {
            val pinCode = data?.get("pin_code")?.toString() ?: ""
            val pinId   = data?.get("pinned_message_id")?.toString() ?: ""
            val title   = data?.get(titleField)?.toString() ?: ""
            ChatModel(pinCode = pinCode, pinMessageId = pinId, title = title)
        } else null
        l.onModel(model)
    }
    /**
     * db.document rejects paths that do not name a document, for example an id that contains a
     * slash. In that case the method returns null, and callers skip their work through ?.
     */
    private fun documentRef(id: String): DocumentReference? {
        return try {
            db.document(roomPath(id))
        } catch (e: Exception) {
            e.stackTrace
            null
        }
    }
    private fun reactionKey(reaction: String): String {
        // Any reaction that matches none of ids 2 to 4 falls back to count key 1.
        var key = CommonKotlin.reactionCountKey1()
        if (reaction == CommonKotlin.reactionId2()) key = CommonKotlin.reactionCountKey2()
        else if (reaction == CommonKotlin.reactionId3()) key = CommonKotlin.reactionCountKey3()
        else if (reaction == CommonKotlin.reactionId4()) key = CommonKotlin.reactionCountKey4()
        return key
    }
    private fun totalReactionsFieldFor(reaction: String): String {
        // Uses the same fallback as reactionKey, so unknown types go to total_reactions_1.
        var field = totalReactions1Field
        if (reaction == CommonKotlin.reactionId2()) field = totalReactions2Field
        else if (reaction == CommonKotlin.reactionId3()) field = totalReactions3Field
        else if (reaction == CommonKotlin.reactionId4()) field = totalReactions4Field
        return field
    }
    /**
     * Missing counts read as 0. For example, a comment with counts 2, 0, 1, 0 lowers
     * total_reactions_1 by 2, total_reactions_3 by 1 and total_reactions by 3.
     */
    private fun subtractReactions(reference : DocumentReference, transaction: Transaction, snapshot : DocumentSnapshot) {
        val reactions1 = snapshot.getLong(CommonKotlin.reactionCountKey1()) ?: 0
        val reactions2 = snapshot.getLong(CommonKotlin.reactionCountKey2()) ?: 0
        val reactions3 = snapshot.getLong(CommonKotlin.reactionCountKey3()) ?: 0
        val reactions4 = snapshot.getLong(CommonKotlin.reactionCountKey4()) ?: 0

        // Calculate the total reactions
        val totalReactions = reactions1 + reactions2 + reactions3 + reactions4

        // Decrement the reaction counts

        transaction.update(reference, totalReactions1Field, FieldValue.increment(-reactions1))
        transaction.update(reference, totalReactions2Field, FieldValue.increment(-reactions2))
        transaction.update(reference, totalReactions3Field, FieldValue.increment(-reactions3))
        transaction.update(reference, totalReactions4Field, FieldValue.increment(-reactions4))

        // Decrement the total reactions
        transaction.update(reference, totalReactionsField, FieldValue.increment(-totalReactions))

    }
    private fun updateTotalChats(id: String, amount: Long) {
        val ref = documentRef(id)
        ref?.update(totalChatsField, FieldValue.increment(amount))
    }
    private fun notifyChatModel(l: ChatModelListener, snapshot: DocumentSnapshot?, e: FirebaseFirestoreException?) {
        if (e != null) { l.onError(e); return }
        var total = 0
        var pinId = ""
        var title = ""
        try {
            // If the field is missing, the value becomes the text "null" and toInt throws. All
            // three values then keep their defaults, even when the pin or title is present. A
            // missing pin id that gets past this yields the text "null".
            total = snapshot?.get(totalChatsField).toString().toInt()
            pinId = snapshot?.get(pinnedMessageIdField).toString()
            title = snapshot?.get(titleField)?.toString() ?: ""
        } catch (_: NumberFormatException) { /* keep defaults */ }
        val preChatModel = ChatModel()
        preChatModel.totalChat = total
        preChatModel.pinMessageId = pinId
        preChatModel.title = title
        l.onChat(preChatModel)
    }
    private fun recalculateTotalReactions(id: String) {
        // Writes an absolute sum instead of an increment, so total_reactions is rebuilt from the
        // per-type fields. For example, 2 + 0 + 1 + 0 gives 3.
        val sfDocRef = db.runTransaction(fun (transaction: Transaction): Void? {
            // Get a reference to the chat document
            val reference: DocumentReference? = documentRef(id)
            if (reference != null) {
                // Get the reaction counts
                val snapshot = transaction.get(reference)
                val reactions1 = snapshot.getLong(totalReactions1Field) ?: 0
                val reactions2 = snapshot.getLong(totalReactions2Field) ?: 0
                val reactions3 = snapshot.getLong(totalReactions3Field) ?: 0
                val reactions4 = snapshot.getLong(totalReactions4Field) ?: 0

                // Calculate the total reactions
                val totalReactions = reactions1 + reactions2 + reactions3 + reactions4

                // Update the total reactions
                transaction.update(reference, totalReactionsField, totalReactions)
            }

            return null
        })

        sfDocRef.addOnSuccessListener { }
    }
    private fun clearPinIfMatches(id: String, deletedCommentId: String) {
        val sfDocRef = db.runTransaction(fun (transaction: Transaction): Void? {
            val reference: DocumentReference? = documentRef(id)
            if (reference != null) {
                val snapshot = transaction.get(reference)
                if (snapshot.exists()) {
                    // Check if the pinned message document ID is the same as the deleted comment ID
                    val pinnedMessageId = snapshot.get(pinnedMessageIdField).toString()
                    if (deletedCommentId == pinnedMessageId) {
                        // Update the pinned message document ID to an empty string
                        transaction.update(reference, pinnedMessageIdField, "")
                    }
                }
            }

            return null
        })

        // If the transaction was successful, log a message
        sfDocRef.addOnSuccessListener {
            Logger.debug(tag, "Delete Pin Transaction success!")
        }

        // If the transaction failed, log a message
        sfDocRef.addOnFailureListener { e ->
            Logger.warn(tag, "Delete Pin Transaction failure.", e)
        }
    }

}
