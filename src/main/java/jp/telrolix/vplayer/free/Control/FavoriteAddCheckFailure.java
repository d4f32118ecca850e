/*
 * Reports a failed read of the device document by showing the add-failure or remove-failure
 * message through the owner's image callback. The owner's isAdd flag picks the message.
 */
package jp.telrolix.vplayer.free.Control;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnFailureListener;

import jp.telrolix.vplayer.free.R;
import jp.telrolix.vplayer.free.VodApplication;

class FavoriteAddCheckFailure implements OnFailureListener {
	final FavoriteAddCheck owner;

	FavoriteAddCheckFailure(FavoriteAddCheck owner) {
		this.owner = owner;
	}

	@Override
	public void onFailure(@NonNull Exception e) {
		Logger.warn(FavoriteFirestore.getTag(), "CHECK FAVORITE FAILED WITH ERROR", e);
		// The early return means only one message is shown.
		if (this.owner.isAdd) {
			this.owner.callback.loadImage(VodApplication.getInstance().getString(R.string.add_favorite_fail),
					this.owner.imageView);
			return;
		}
		this.owner.callback.loadImage(VodApplication.getInstance().getString(R.string.remove_favorite_fail),
				this.owner.imageView);
	}
}
