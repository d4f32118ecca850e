/*
 * Writes the pending keys with writeFavoriteKeys once the read shows that the device document
 * exists. An absent or empty document ends the flow without calling the callback.
 */
package jp.telrolix.vplayer.free.Control;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentSnapshot;

class FavoriteKeysUpdateComplete implements OnCompleteListener<DocumentSnapshot> {
	final FavoriteKeysUpdateCheck owner;

	final String id;

	FavoriteKeysUpdateComplete(FavoriteKeysUpdateCheck owner, String id) {
		this.owner = owner;
		this.id = id;
	}

	@Override
	public void onComplete(@NonNull Task<DocumentSnapshot> task) {
		Logger.info(FavoriteFirestore.getTag(), "CHECK FAVORITE SUCCESSFULLY");
		if (task.isSuccessful()) {
			if (task.getResult() == null || !task.getResult().exists() || task.getResult().getData() == null)
				return;
			// Existence is checked first because writeFavoriteKeys uses update, which cannot
			// create a document.
			FavoriteFirestore.writeFavoriteKeys(this.id, this.owner.keys, this.owner.callback);
			return;
		}
		Logger.info(FavoriteFirestore.getTag(), "Error getting documents: ", task.getException());
	}
}
