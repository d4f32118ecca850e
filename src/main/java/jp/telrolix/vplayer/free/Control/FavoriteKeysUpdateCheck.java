/*
 * Holds the keys to add while the installation ID is fetched, then reads devices/<id> and passes
 * the snapshot to FavoriteKeysUpdateComplete. A failed read is only logged, so the callback hears
 * nothing in that case.
 */
package jp.telrolix.vplayer.free.Control;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.List;

import jp.telrolix.vplayer.free.Interface.EpisodeListCallback;

class FavoriteKeysUpdateCheck implements OnSuccessListener<String> {
	final List keys;
	final EpisodeListCallback callback;

	@Override
	public void onSuccess(@NonNull String id) {
		FavoriteFirestore.getFirestore().document(FavoriteFirestore.getDevicesCollection() + "/" + id).get()
				.addOnCompleteListener(new FavoriteKeysUpdateComplete(this, id))
				.addOnFailureListener(new OnFailureListener() {
							@Override
							public void onFailure(@NonNull Exception e) {
								Logger.warn(FavoriteFirestore.getTag(), "CHECK FAVORITE FAILED WITH ERROR", e);
							}
						});
	}

	FavoriteKeysUpdateCheck(List keys,
			EpisodeListCallback callback) {
		this.keys = keys;
		this.callback = callback;
	}
}
