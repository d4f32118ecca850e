/*
 * Decides, from the read of the device document, whether a favorite toggle must create that
 * document or patch one key inside it. It forwards the arguments stored in the owning
 * FavoriteAddCheck.
 */
package jp.telrolix.vplayer.free.Control;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentSnapshot;

class FavoriteAddCheckComplete implements OnCompleteListener<DocumentSnapshot> {
	final FavoriteAddCheck owner;

	final String id;

	FavoriteAddCheckComplete(FavoriteAddCheck owner, String id) {
		this.owner = owner;
		this.id = id;
	}

	@Override
	public void onComplete(@NonNull Task<DocumentSnapshot> task) {
		Logger.info(FavoriteFirestore.getTag(), "CHECK FAVORITE SUCCESSFULLY");
		if (task.isSuccessful()) {
			// A null snapshot, a missing document and a document with no fields all count as
			// absent and lead to a full write. The create path takes no isAdd, so it records the
			// key as added.
			if (task.getResult() == null || !task.getResult().exists() || task.getResult().getData() == null) {
				FavoriteFirestore.addFavorite(this.owner.context, this.id, this.owner.programId, this.owner.extraId, this.owner.episode, this.owner.index, this.owner.imageView, Boolean.valueOf(this.owner.upcoming), this.owner.callback);
			} else {
				FavoriteFirestore.updateFavorite(this.owner.context, this.id, this.owner.programId, this.owner.extraId, this.owner.episode, this.owner.index, this.owner.isAdd, this.owner.imageView, this.owner.upcoming, this.owner.callback);
			}
		} else {
			// A failed read is only logged here; the separate failure listener reports it to the
			// user.
			Logger.info(FavoriteFirestore.getTag(), "Error getting documents: ", task.getException());
		}
	}
}
