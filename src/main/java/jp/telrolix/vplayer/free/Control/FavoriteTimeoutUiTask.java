/*
 * Runs on the UI thread and shows the add-failure or remove-failure message through the stored
 * callback, chosen by the owner's isAdd flag. Though it is a TimerTask, it is used here only as
 * the Runnable passed to runOnUiThread.
 */
package jp.telrolix.vplayer.free.Control;

import android.view.View;

import java.util.TimerTask;

import jp.telrolix.vplayer.free.R;
import jp.telrolix.vplayer.free.VodApplication;

class FavoriteTimeoutUiTask extends TimerTask {
	final FavoriteTimeoutTask owner;

	FavoriteTimeoutUiTask(FavoriteTimeoutTask owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		View view = new View(owner.context);
		if (owner.isAdd) {
			owner.callback.loadImage(VodApplication.getInstance().getString(R.string.add_favorite_fail),
					owner.imageView);
			return;
		}
		owner.callback.loadImage(VodApplication.getInstance().getString(R.string.remove_favorite_fail),
				owner.imageView);
	}
}
