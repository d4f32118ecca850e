/*
 * First step of a batch favorite update for a list of episodes. Once the installation ID is known,
 * it reads devices/<id> and passes the result, with the stored lists and flags, to
 * FavoriteEpisodesUpdateComplete. A failed read is logged and reported to the callback's onFailure
 * with the exception message.
 */
package jp.telrolix.vplayer.free.Control;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.List;

import jp.telrolix.vplayer.free.Interface.EpisodeListCallback;

class FavoriteEpisodesUpdateCheck implements OnSuccessListener<String> {
	/**
	 * Raw lists, passed unchecked to updateFavoriteEpisodes, which treats them as episodes, count
	 * strings and key strings in field order.
	 */
	final List episodes;
	final List firstList;
	final List secondList;
	final boolean isAdd;
	final boolean flag;
	final EpisodeListCallback callback;

	@Override
	public void onSuccess(@NonNull String id) {
		FavoriteFirestore.getFirestore().document(FavoriteFirestore.getDevicesCollection() + "/" + id).get()
				.addOnCompleteListener(new FavoriteEpisodesUpdateComplete(this, id))
				.addOnFailureListener(new OnFailureListener() {
							@Override
							public void onFailure(@NonNull Exception e) {
								Logger.warn(FavoriteFirestore.getTag(), "CHECK FAVORITE FAILED WITH ERROR", e);
								FavoriteEpisodesUpdateCheck.this.callback.onFailure(e.getMessage());
							}
						});
	}

	FavoriteEpisodesUpdateCheck(List episodes,
			List firstList,
			List secondList,
			boolean isAdd,
			boolean flag,
			EpisodeListCallback callback) {
		this.episodes = episodes;
		this.firstList = firstList;
		this.secondList = secondList;
		this.isAdd = isAdd;
		this.flag = flag;
		this.callback = callback;
	}
}
