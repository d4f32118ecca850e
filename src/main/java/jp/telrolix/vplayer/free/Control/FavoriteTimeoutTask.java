/*
 * Delayed check scheduled five seconds after a favorite update. On the Timer thread it tests
 * connectivity and, when offline, posts FavoriteTimeoutUiTask to the UI thread to show the failure
 * message.
 */
package jp.telrolix.vplayer.free.Control;

import android.app.Activity;
import android.content.Context;
import android.widget.ImageView;

import java.util.Timer;
import java.util.TimerTask;

import jp.telrolix.vplayer.free.Interface.ImageCallback;

class FavoriteTimeoutTask extends TimerTask {
	final Timer timer;
	final Context context;
	final ImageCallback callback;
	final boolean isAdd;
	final ImageView imageView;

	FavoriteTimeoutTask(Timer timer,
			Context context,
			ImageCallback callback,
			boolean isAdd,
			ImageView imageView) {
		this.timer = timer;
		this.context = context;
		this.callback = callback;
		this.isAdd = isAdd;
		this.imageView = imageView;
	}

	@Override
	public void run() {
		// Cancelling the owning Timer after its only task lets its thread end. The context must be
		// an Activity for the cast below.
		timer.cancel();
		// Report the failure on the UI thread if the network is not available
		if (!NetworkUtils.isNetworkAvailable(this.context)) {
			((Activity) this.context).runOnUiThread(new FavoriteTimeoutUiTask(this));
		}
	}
}
