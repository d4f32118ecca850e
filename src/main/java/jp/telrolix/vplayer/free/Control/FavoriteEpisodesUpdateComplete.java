/*
 * Continues a batch episode update after the device document has been read, and applies the update
 * only when the document already exists.
 */
package jp.telrolix.vplayer.free.Control;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentSnapshot;

class FavoriteEpisodesUpdateComplete implements OnCompleteListener<DocumentSnapshot> {
	final FavoriteEpisodesUpdateCheck owner;

	final String id;

	FavoriteEpisodesUpdateComplete(FavoriteEpisodesUpdateCheck owner, String id) {
		this.owner = owner;
		this.id = id;
	}

	@Override
	public void onComplete(@NonNull Task<DocumentSnapshot> task) {
		Logger.info(FavoriteFirestore.getTag(), "CHECK FAVORITE SUCCESSFULLY");
		if (task.isSuccessful()) {
			// Unlike the single-favorite path, an absent document ends the flow silently: nothing
			// is written and the callback is not called.
			if (task.getResult() == null || !task.getResult().exists() || task.getResult().getData() == null)
				return;
			FavoriteFirestore.updateFavoriteEpisodes(this.id, this.owner.episodes, this.owner.firstList, this.owner.secondList, this.owner.isAdd, this.owner.flag, this.owner.callback);
			return;
		}
		// Failure is only logged here; the failure listener in FavoriteEpisodesUpdateCheck calls
		// onFailure.
		Logger.info(FavoriteFirestore.getTag(), "Error getting documents: ", task.getException());
	}
}
