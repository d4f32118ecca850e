/*
 * Firestore transaction body that reads a favorite count document, adds a signed delta and writes
 * the result back. The new count becomes the task's value. Because it runs inside a transaction,
 * concurrent changes are retried rather than overwriting each other.
 */
package jp.telrolix.vplayer.free.Control;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.Transaction;

import java.util.HashMap;
import java.util.Map;

class FavoriteCountTransaction implements Transaction.Function<Long> {
	final DocumentReference reference;
	final int count;

	// Adds the delta to the stored count, never going below zero
	@Override
	@Nullable
	public Long apply(@NonNull Transaction transaction) throws FirebaseFirestoreException {
		long newCount;
		DocumentSnapshot snapshot = transaction.get(this.reference);
		if (snapshot.exists()) {
			Long docCount = snapshot.getLong("count");
			// An existing document without a count field resets to 0 instead of taking the delta.
			// Example: stored 3 with delta -5 gives -2, which is clamped to 0 below.
			newCount = docCount != null ? docCount + this.count : 0L;
		} else {
			// A missing document starts from zero, so only a positive delta survives: +1 gives 1,
			// while -1 gives 0.
			newCount = this.count > 0 ? (long) this.count : 0L;
		}
		if (newCount < 0L)
			newCount = 0L;
		Map<String, Object> data = new HashMap<>();
		data.put("count", newCount);
		// set replaces the whole document, leaving only the count field.
		transaction.set(this.reference, data);
		return newCount;
	}

	FavoriteCountTransaction(DocumentReference reference, int count) {
		this.reference = reference;
		this.count = count;
	}
}
