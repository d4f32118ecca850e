/*
 * Carries the arguments of one favorite toggle across asynchronous steps. Once the Firebase
 * installation ID arrives, it reads the devices document named by that ID.
 * FavoriteAddCheckComplete then creates or patches that document, and FavoriteAddCheckFailure
 * reports a failed read through the callback. Both listeners read this object's fields directly.
 */
package jp.telrolix.vplayer.free.Control;

import android.content.Context;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnSuccessListener;

import jp.telrolix.vplayer.free.Interface.ImageCallback;
import jp.telrolix.vplayer.free.Model.Episode;

class FavoriteAddCheck implements OnSuccessListener<String> {
	final Context context;
	final String programId;
	final String extraId;
	final Episode episode;
	final int index;
	final boolean isAdd;
	final ImageView imageView;
	final boolean upcoming;
	final ImageCallback callback;

	@Override
	public void onSuccess(@NonNull String id) {
		// The path is devices/<installation id>, the same one FavoriteFirestore writes to. Both
		// listeners get this object so they can reuse the stored arguments.
		FavoriteFirestore.getFirestore().document(FavoriteFirestore.getDevicesCollection() + "/" + id).get()
				.addOnCompleteListener(new FavoriteAddCheckComplete(this, id))
				.addOnFailureListener(new FavoriteAddCheckFailure(this));
	}

	FavoriteAddCheck(Context context,
			String programId,
			String extraId,
			Episode episode,
			int index,
			boolean isAdd,
			ImageView imageView,
			boolean upcoming,
			ImageCallback callback) {
		this.context = context;
		this.programId = programId;
		this.extraId = extraId;
		this.episode = episode;
		this.index = index;
		this.isAdd = isAdd;
		this.imageView = imageView;
		this.upcoming = upcoming;
		this.callback = callback;
	}
}
