/*
 * Loads thumbnail cue lists from several URLs and delivers one merged result. execute cancels any
 * previous batch, keys a ParseUnit for each non-null URL in mParseTarget, and starts an
 * STRThumbnailRequest for it, with unitCounter counting the requests still outstanding. Each
 * request's success or failure reaches cleanUp, which records the outcome under the lock and
 * reports a failure to listeners immediately. Once the counter reaches zero, all parsed cues are
 * merged by start time into one STRThumbnail for the listeners. A cancelled request never reaches
 * cleanUp.
 */
package jp.melrovio.streaksplayer.thumbnail;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.melrovio.streaksplayer.model.STRThumbnailCue;
import jp.melrovio.streaksplayer.util.STRUtil;

public class STRThumbnailLoader {
	public static final String TAG = STRThumbnailLoader.class.getName();

	private static final int PARSE_NOT_START = 0;
	private static final int PARSE_START = 1;
	private static final int PARSE_SUCCESS = 2;
	private static final int PARSE_FAIL = 3;
	private static final int PARSE_CANCEL = 4;
	@IntDef({PARSE_NOT_START, PARSE_START, PARSE_SUCCESS, PARSE_FAIL, PARSE_CANCEL})
	@Retention(RetentionPolicy.SOURCE)
	public @interface PARSE_RESULT{}

	public interface STRThumbnailListener {

		void onParseFinished(STRThumbnail thumbnail);
		void onParseFailed(Exception e, String url);

	}

	/**
	 * Per-URL state: mTask is cleared once the request finishes, and cues stays null when it
	 * failed.
	 */
	class ParseUnit {
		STRThumbnailRequest mTask;
		@PARSE_RESULT int status = PARSE_NOT_START;
		String url;
		List<STRThumbnailCue> cues;

		ParseUnit(String url, STRThumbnailRequest mTask) {
			this.url = url;
			this.mTask = mTask;
		}
	}

	private Map<String, ParseUnit> mParseTarget;
	private List<STRThumbnailListener> mListeners = new ArrayList<STRThumbnailListener>();

	private int unitCounter;
	private final Object lock = new Object();


	/**
	 * Null listener entries are skipped and their indexes are passed to STRUtil.clearListItem
	 * after the loop.
	 */
	private void callFail(Exception e, String url) {
		List<Integer> remove = new ArrayList<>();
		for(int index = 0; index < mListeners.size(); index++) {
			STRThumbnailListener l = mListeners.get(index);
			if(null == l) {
				remove.add(index);
				continue;
			}

			l.onParseFailed(e, url);
		}

		STRUtil.clearListItem(remove, mListeners);
	}

	private void callSuccess(STRThumbnail thumbnail) {
		List<Integer> remove = new ArrayList<>();
		for(int index = 0; index < mListeners.size(); index++) {
			STRThumbnailListener l = mListeners.get(index);
			if(null == l) {
				remove.add(index);
				continue;
			}

			l.onParseFinished(thumbnail);
		}

		STRUtil.clearListItem(remove, mListeners);
	}


	public void addListener(STRThumbnailListener l) {
		if(null == l) return;
		mListeners.add(l);
	}

	/**
	 * Only units that are still running have a task to cancel; dropping the map makes any late
	 * callback return early in cleanUp.
	 */
	public void cancel() {
		if(null == mParseTarget) return;
		for(ParseUnit value : mParseTarget.values()) {
			if(null != value.mTask) {
				value.mTask.cancel();
			}
		}

		mParseTarget = null;
	}

	public void execute(@NonNull String... urlList) {
		cancel();

		mParseTarget = new HashMap<>();
		// The counter starts at the array length and drops for each null URL, so {"a", null, "b"}
		// leaves 2; an empty array starts no request, so no listener is ever called.
		unitCounter = urlList.length;

		for(String url : urlList) {
			if(null == url) {
				unitCounter--;
				continue;
			}
			callParseAsyncTask(url);
		}
	}

	private void callParseAsyncTask(@NonNull final String url) {
		if(null == mParseTarget) return;
		final STRThumbnailRequest task = new STRThumbnailRequest(url,
				STRUtil.getDefaultUserAgent(null),
				new STRThumbnailRequest.OnThumbnailAsyncListener() {

					@Override public void onCancel() {
						//someone cancel. do nothing.
					}

					@Override
					public void onFail(Exception e) {
							cleanUp(url, PARSE_FAIL, null, e);
					}

					@Override
					public void onSuccess(List<STRThumbnailCue> thumbnailCueList) {
						cleanUp(url, PARSE_SUCCESS, thumbnailCueList, null);
					}
				});

		ParseUnit au = new ParseUnit(url, task);
		au.status = PARSE_START;

		// Outcomes reach cleanUp through Handler posts, so on that handler's looper thread the put
		// below completes before any callback runs. A duplicate URL replaces the earlier map
		// entry, but both requests still decrement the counter through it.
		task.execute();
		mParseTarget.put(url, au);
	}

	public void removeListener(STRThumbnailListener l) {
		if(null == l) return;
		mListeners.remove(l);
	}

	private void cleanUp(@NonNull String url, @PARSE_RESULT int status, @Nullable List<STRThumbnailCue> result, @Nullable Exception e) {
		synchronized (lock) {
			if(null == mParseTarget) return;
			ParseUnit au = mParseTarget.get(url);
			if(null == au) return;

			// Each finished request counts toward completion, whether it succeeded or failed.
			unitCounter--;
			au.status = status;
			au.cues = result;
			au.mTask = null;

			if(null != e) {
				callFail(e, url);
			}
		}

		// All requests finished: merge every parsed cue sorted by start time
		if(unitCounter <= 0) {
			// Failed units have null cues and are skipped, so a batch where every request failed
			// still delivers an STRThumbnail with an empty list.
			List<STRThumbnailCue> all = new ArrayList<>();
			for(ParseUnit a : mParseTarget.values()) {
				List<STRThumbnailCue> c = a.cues;
				if(c == null) continue;

				all.addAll(c);
			}

			Collections.sort(all, new Comparator<STRThumbnailCue>() {
				@Override
				public int compare(STRThumbnailCue o1, STRThumbnailCue o2) {
					// Sorting is by ascending startTime; Collections.sort is stable, so cues with
					// equal start times keep the HashMap's unspecified iteration order.
					return Long.valueOf(o1.startTime).compareTo(Long.valueOf(o2.startTime));
				}
			});
			STRThumbnail thumbnail = new STRThumbnail(all);
			callSuccess(thumbnail);
		}
	}
}
