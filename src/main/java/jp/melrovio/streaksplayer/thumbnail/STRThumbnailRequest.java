/*
 * Downloads one thumbnail WebVTT file and parses it into STRThumbnailCue objects for an
 * OnThumbnailAsyncListener. execute picks an HTTP data source for URLs that start with "http" and
 * a file data source otherwise, wraps it in a ParsingLoadable with this class as the parser, and
 * starts a StreaksLoader. The loader calls parse, which reads the whole stream and decodes it with
 * STRThumbnailvttDecoder. Every listener call is posted to a Handler on the constructing thread's
 * looper, or on the main looper when that thread has none. After a load error, LoadErrorPolicy
 * chooses between retrying and giving up, and a failure is reported through maybeThrowError after
 * a short delay.
 */
package jp.melrovio.streaksplayer.thumbnail;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.android.exoplayer2.source.LoadEventInfo;
import com.google.android.exoplayer2.source.MediaLoadData;
import com.google.android.exoplayer2.upstream.StreaksFileDataSource;
import com.google.android.exoplayer2.upstream.StreaksLoader;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.LoadErrorHandlingPolicy;
import com.google.android.exoplayer2.upstream.Loader;
import com.google.android.exoplayer2.upstream.ParsingLoadable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

import jp.melrovio.streaksplayer.model.STRThumbnailCue;
import jp.melrovio.streaksplayer.streaks_api.LoadErrorPolicy;

public class STRThumbnailRequest implements ParsingLoadable.Parser<List<STRThumbnailCue>> {
	public static final String TAG = STRThumbnailRequest.class.getSimpleName();

	private final String userAgent;
	private final String url;
	private final Handler handler;
	private OnThumbnailAsyncListener listener;
	private StreaksLoader loader;
	private LoadErrorPolicy errorHandlingPolicy;

	public STRThumbnailRequest(String url, String userAgent, OnThumbnailAsyncListener listener) {
		this.url = url;
		this.userAgent = userAgent;
        this.listener = listener;
		Looper myLooper = Looper.myLooper();
		// Binding to the constructing thread's looper makes callbacks run on the thread that
		// created the request whenever it has a looper.
		this.handler = new Handler(myLooper != null ? myLooper : Looper.getMainLooper());
	}

	public interface OnThumbnailAsyncListener {
		void onSuccess(List<STRThumbnailCue> result);
		void onFail(Exception e);
		void onCancel();
	}

	/**
	 * Reads in 1024-byte chunks until read returns -1; for example, 2500 bytes arrive as 1024,
	 * 1024 and 452.
	 */
	private byte[] readAllByte(InputStream inputStream) throws IOException {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		try {
			byte[] buffer = new byte[1024];
			int n;
			while (true) {
				n = inputStream.read(buffer);
				if (n < 0) {
					break;
				}
				output.write(buffer, 0, n);
			}
			return output.toByteArray();
		} catch (IOException e) {
			throw e;
		} finally {
			output.close();
		}
	}

	@Override
	public List<STRThumbnailCue> parse(Uri uri, InputStream inputStream) throws IOException {
		// Any decoding exception is wrapped in an IOException, the only checked exception the
		// Parser signature allows.
		try {
			byte[] data = readAllByte(inputStream);
			ByteBuffer dataBuffer = ByteBuffer.wrap(data);
			STRThumbnailvttDecoder decoder = new STRThumbnailvttDecoder();
			// The limit of the wrapped buffer equals data.length, so the decoder is given the
			// whole array.
			return decoder.decode(data, dataBuffer.limit(), true, url);
		} catch (Exception ex) {
			throw new IOException("STRThumbnailCue" + "のパースに失敗しました。", ex);
		}
	}

	/**
	 * Does nothing when no loader exists or it is not loading. onCancel is posted only after
	 * cancelLoading().
	 */
	public void cancel() {
		if (loader == null || !loader.isLoading()) return;

		loader.cancelLoading();
		if(null != handler) handler.post(() -> {
			if(null != listener) listener.onCancel();
		});
	}

	public void execute() {

		if (url == null || TextUtils.isEmpty(url)) {
			if(null != handler && null != listener) handler.post(() -> listener.onFail(new IllegalStateException("URLが指定されていません")));
			return;
		}

		// Any load already running on this instance is cancelled before its loader is replaced.
		cancel();

		loader = new StreaksLoader("Loader:ThumbnailRequest");
		errorHandlingPolicy = new LoadErrorPolicy();
		// The "http" prefix also matches https URLs.
		DataSource mediaDataSource = url.startsWith("http") ? new DefaultHttpDataSource.Factory().setUserAgent(userAgent).createDataSource() : new StreaksFileDataSource();
		// The same value 10001 is passed here as the loadable type and below to
		// getMinimumLoadableRetryCount.
		ParsingLoadable<List<STRThumbnailCue>> loadable = new ParsingLoadable<>(mediaDataSource, Uri.parse(url), 10001, STRThumbnailRequest.this);

		try {
			loader.startLoading(loadable, new StreaksLoader.Callback() {
				@Override
				public void onLoadCanceled(Loader.Loadable loadable, long elapsedRealtimeMs, long loadDurationMs, boolean released) {
					// ignore.
				}
				@Override
				public void onLoadCompleted(Loader.Loadable loadable, long elapsedRealtimeMs, long loadDurationMs) {
					// The loader is released before success is posted, and the parsed list is read
					// back from the loadable.
					loader.release();
					handler.post(() -> {
						if(null != listener) listener.onSuccess((List<STRThumbnailCue>) ((ParsingLoadable) loadable).getResult());
					});
				}
				@Override
				public Loader.LoadErrorAction onLoadError(Loader.Loadable loadable, long elapsedRealtimeMs, long loadDurationMs, IOException error, int errorCount) {
					// The load details are packed into a LoadErrorInfo so that the policy can
					// choose a retry delay.
					ParsingLoadable parsingLoadable = (ParsingLoadable) loadable;
					LoadEventInfo dataSpec = new LoadEventInfo(parsingLoadable.loadTaskId, parsingLoadable.dataSpec, parsingLoadable.getUri(), parsingLoadable.getResponseHeaders(), elapsedRealtimeMs, loadDurationMs, parsingLoadable.bytesLoaded());
					MediaLoadData LoadEvent = new MediaLoadData(parsingLoadable.type);
					LoadErrorHandlingPolicy.LoadErrorInfo loadErrorInfo =
							new LoadErrorHandlingPolicy.LoadErrorInfo(
									dataSpec,
									LoadEvent,
									error,
									errorCount);
					long retryDelayMs = errorHandlingPolicy.getRetryDelayMsFor(loadErrorInfo);
					// unset retry delay: do not retry
					boolean shouldNotRetry = retryDelayMs == -9223372036854775807L;

					// rethrow the loader error after a short delay and report it
					handler.postDelayed(() -> {
						try {
							// If maybeThrowError throws after 100 ms, the loader is released and
							// the failure is posted; if nothing is thrown, this post reports
							// nothing.
							loader.maybeThrowError();
						} catch (Exception ex) {
							loader.release();
							handler.post(() -> {
								if(null != listener) listener.onFail(ex);
							});
						}
					}, 100);

					// Returns Loader.DONT_RETRY_FATAL when no retry delay is given. Otherwise it retries
					// after retryDelayMs.
					return shouldNotRetry ? Loader.DONT_RETRY_FATAL : Loader.createRetryAction(false, retryDelayMs);
				}
			}, this.errorHandlingPolicy.getMinimumLoadableRetryCount(10001));
		} catch (Exception e) {
			// If startLoading itself throws, the loader is released and the failure is reported
			// asynchronously.
			loader.release();
			handler.post(() -> {
				if(null != listener) listener.onFail(e);
			});
		}
	}
}
