/*
 * Turns per-star counters into an average and records a user's vote. fetchRating reads the
 * program's document, and computeAverage returns the weighted mean and sets ratingCount as a side
 * effect, which the reporting check reads right after. submitRating reads the same document and
 * builds one update: plus one on the new star's counter, and minus one on the old star's counter
 * when the user already rated differently. If the document is missing, it is created instead. Only
 * after the remote write succeeds does the listener hear of it and the local row get written.
 * Callers must set hasRating before submitting, because it chooses both the decrement and
 * update-versus-insert.
 */
package jp.telrolix.vplayer.free.UI.programDetail

import android.content.ContentValues
import android.content.Context
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import jp.telrolix.vplayer.free.CatalogDbHelper

/**
 * Keeps per-star vote counters in Firestore documents under programs_rating/ and mirrors the
 * user's own rating in the local ratings table. getInstance shares one instance, so hasRating and
 * ratingCount are shared state.
 */
class ProgramRatingStore {
    private val db = FirebaseFirestore.getInstance()
    /**
     * Document paths are this prefix followed by the program id, e.g. "programs_rating/abc".
     */
    private val basePath = getCollectionPath()
    private val oneStarKey = "one_star"
    private val twoStarKey = "two_star"
    private val threeStarKey = "three_star"
    private val fourStarKey = "four_star"
    private val fiveStarKey = "five_star"

    /**
     * Set from outside through setHasRating, and switched to true by saveLocalRating after its
     * first insert.
     */
    private var hasRating: Boolean = false
    private var ratingCount = 0

    fun setHasRating(hasRating: Boolean) {
        this.hasRating = hasRating
    }

    /**
     * If the read fails or the document does not exist, the listener is never called.
     */
    fun fetchRating(id: String, listener: RatingListener) {
        val docRef = getDocumentReference(id)

        docRef?.get()?.addOnCompleteListener {
            if (it.isComplete && it.isSuccessful) {
                val document = it.result as DocumentSnapshot
                if (document.exists()) {
                    // Example: counts 1,0,2,3,4 give 10 votes and a weighted sum of
                    // 1+0+6+12+20=39, so the average is 3.9.
                    val rating = computeAverage(document)
                    // only report an average backed by at least 10 ratings and of 3 or more
                    if (ratingCount >= 10 && rating >= 3f) {
                        listener.onAverageRatingChanged(rating)
                    }
                }

            }
        }
    }

    fun submitRating(context: Context, id: String, oldRating: Float, rating: Float, listener: RatingListener) {
        val docRef = getDocumentReference(id)
        docRef?.get()?.addOnCompleteListener {
            if (it.isComplete && it.isSuccessful) {
                val key = keyForRating(rating)
                val document = it.result as DocumentSnapshot
                if (document.exists()) {
                    val alterQuery = hashMapOf<String, Any>()
                    alterQuery[key] = FieldValue.increment(1)

                    // Example: changing from 2 to 4 stars sends four_star +1 and two_star −1 in
                    // one update.
                    if (hasRating && oldRating > 0f && oldRating != rating) {
                        val oldKey = keyForRating(oldRating)
                        val oldValue = (it.result as DocumentSnapshot).get(oldKey)
                        // The old counter is read back as text and parsed. It is decremented only
                        // while above zero, so it cannot go negative.
                        if (oldValue.toString().toInt() > 0)
                            alterQuery[oldKey] = FieldValue.increment(-1)
                    }

                    // FieldValue.increment is applied by Firestore on the server, so concurrent
                    // voters do not overwrite each other's counts.
                    docRef.update(alterQuery).addOnSuccessListener {
                        //save rating locally - update contents if exist otherwise create a new entry
                        listener.onRatingSubmitted()
                        saveLocalRating(context, rating, id)
                    }.addOnFailureListener {
                        listener.onDismiss()
                    }

                } else {
                    // A missing document is created with this rating as its first vote.
                    createRatingDocument(context, rating, key, id, listener)
                }

            }
        }
    }

    private fun getCollectionPath(): String = "programs_rating/"
    /**
     * Any exception while building the reference yields null. The callers' safe calls then do
     * nothing and no listener method runs.
     */
    private fun getDocumentReference(id: String): DocumentReference? {
        var docRef: DocumentReference? = null
        try {
            docRef = db.document(buildDocumentPath(id))
        } catch (e: Exception) {
            e.stackTrace

        }
        return docRef
    }

    private fun buildDocumentPath(id: String): String {
        return "$basePath$id"
    }

    /**
     * The float is truncated, so 3.7 maps to three_star. Anything whose integer part is not 1 to
     * 4, including 0, maps to five_star.
     */
    private fun keyForRating(rating: Float): String {
        return when (rating.toInt()) {
            1 -> oneStarKey
            2 -> twoStarKey
            3 -> threeStarKey
            4 -> fourStarKey
            else -> fiveStarKey
        }
    }

    private fun computeAverage(document: DocumentSnapshot): Float {
        val oneStar = Integer.parseInt(document.get(oneStarKey).toString())
        val twoStar = Integer.parseInt(document.get(twoStarKey).toString())
        val threeStar = Integer.parseInt(document.get(threeStarKey).toString())
        val fourStar = Integer.parseInt(document.get(fourStarKey).toString())
        val fiveStar = Integer.parseInt(document.get(fiveStarKey).toString())

        val total = oneStar + twoStar + threeStar + fourStar + fiveStar
        ratingCount = total
        val totalRatingCount = (oneStar)+(twoStar*2)+(threeStar*3)+(fourStar*4)+(fiveStar*5)
        return (totalRatingCount.toFloat()/total)
    }

    /**
     * Every star counter starts at zero so that computeAverage finds all five fields.
     */
    private fun buildInitialCounts(): MutableMap<String, Number> {
        val json = HashMap<String, Number>()
        json[oneStarKey] = 0
        json[twoStarKey] = 0
        json[threeStarKey] = 0
        json[fourStarKey] = 0
        json[fiveStarKey] = 0
        return json
    }

    /**
     * Example: a first vote of 4 writes one_star..three_star = 0, four_star = 1, five_star = 0.
     */
    private fun createRatingDocument(context: Context, rating: Float, key: String, documentId: String, listener: RatingListener) {
        val json = buildInitialCounts()
        json[key] = 1
        db.collection(getCollectionPath()).document(documentId).set(json).addOnSuccessListener {
            listener.onRatingSubmitted()
            saveLocalRating(context, rating, documentId)
        }.addOnFailureListener {
            listener.onDismiss()
        }
    }

    /**
     * The value is stored as truncated integer text, so 4.5 is saved as "4". An existing row is
     * matched by program_id.
     */
    private fun saveLocalRating(context: Context, newRating: Float, id: String) {
        val db = CatalogDbHelper.getInstance(context).writableDatabase // write to db
        val contentValues = ContentValues()
        when {
            hasRating -> {
                contentValues.put("rating_value", newRating.toInt().toString())
                db.update("ratings", contentValues,"program_id = ?", arrayOf(id))
            }
            else -> {
                contentValues.put("program_id", id)
                contentValues.put("rating_value", newRating.toInt().toString())
                db.insert("ratings", null, contentValues)
                hasRating = true
            }
        }
    }

    companion object {
        private var instance: ProgramRatingStore? = null
        /**
         * The instance is created on the first call and returned on every later call.
         */
        fun getInstance(): ProgramRatingStore {
            return instance ?: run {
                instance = ProgramRatingStore()
                instance!!
            }
        }
    }
}
