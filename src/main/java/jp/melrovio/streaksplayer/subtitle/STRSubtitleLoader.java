/*
 * Downloads several WebVTT files in parallel and merges their cues into one time-ordered subtitle.
 * execute cancels any previous run, starts one STRSubtitleDownloadTask per non-null URL and tracks
 * each in a ParseUnit keyed by URL. Each completion goes through cleanUp, which records the
 * outcome, reports a failure to listeners at once and counts down unitCounter. When the count
 * reaches zero, the cues of all successful files are merged, sorted by start time and delivered
 * through onParseFinished. cancel stops pending downloads and drops the map so that late results
 * are ignored.
 */
package jp.melrovio.streaksplayer.subtitle;

import android.os.Looper;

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

import jp.melrovio.streaksplayer.model.STRWebvttCueInfo;
import jp.melrovio.streaksplayer.streaks_api.request.ApiRequest;
import jp.melrovio.streaksplayer.streaks_api.settings.StreaksApiSettings;
import jp.melrovio.streaksplayer.util.STRUtil;

public class STRSubtitleLoader {

    public static final String TAG = STRSubtitleLoader.class.getName();

    /**
     * 字幕解析済
     */
    private static final int PARSE_SUCCESS = 2;
    /**
     * 字幕解析失敗
     */
    private static final int PARSE_FAIL = 3;

    /**
     * 字幕解析中
     */
    private static final int PARSE_START = 1;

    /**
     * 字幕未解析
     */
    private static final int PARSE_NOT_START = 0;

    /**
     * 字幕解析タスクのキャンセル
     */
    private static final int PARSE_CANCEL = 4;

    /**
     * 字幕の解析状態
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface PARSE_RESULT {

    }

    /**
     * Null before the first execute and after cancel; cleanUp and callParseAsyncTask return early
     * while it is null.
     */
    private Map<String, ParseUnit> mParseTarget;

    /**
     * 字幕解析件数
     */
    private int unitCounter;

    private List<STRSubtitleListener> mListeners = new ArrayList<>();

    /**
     * Guards the per-unit bookkeeping and counter decrement in cleanUp.
     */
    private final Object lock = new Object();
    @Nullable
    private Map<String, Integer> subtitleForegroundColorsConfig;
    @Nullable
    private Map<String, Integer> subtitleBackgroundColorsConfig;

    /**
     * Notifies each non-null listener in list order. The indices of null entries are collected and
     * passed to STRUtil.clearListItem after the loop, not removed during it.
     */
    private void callFail(Exception e, String tag) {
        List<Integer> rmCache = new ArrayList<>();
        for (int i = 0; i < mListeners.size(); i++) {
            STRSubtitleListener temp = mListeners.get(i);
            if(temp == null){
                rmCache.add(i);
                continue;
            }
            temp.onParseFailed(e, tag);
        }
        STRUtil.clearListItem(rmCache, mListeners);
    }

    private void callParseAsyncTask(@NonNull final String url) {
        if (mParseTarget == null) return;
        STRSubtitleDownloadTask task = new STRSubtitleDownloadTask(
                Looper.getMainLooper(),
                subtitleForegroundColorsConfig,
                subtitleBackgroundColorsConfig
        );

        // Each file gets its own settings object whose base URL is the file URL, so the download
        // task chooses an HTTP or file source from it.
        StreaksApiSettings settings = new StreaksApiSettings(url,
                STRUtil.getDefaultUserAgent(null),
                STRUtil.getStreaksApiStreaksClient(null));

        ApiRequest.RequestHandle<STRWebvttCueInfo> handle = task.getModel(settings, new ApiRequest.Callback<List<STRWebvttCueInfo>>() {
            @Override
            public void onSuccess(List<STRWebvttCueInfo> data) {
                STRSubtitleLoader.this.cleanUp(url, PARSE_SUCCESS, data, null);
            }

            @Override
            public void onFail(Exception e) {
                STRSubtitleLoader.this.cleanUp(url, PARSE_FAIL, null, e);
            }

        });

        // Stored after the request has started; a duplicate URL replaces the earlier unit in the
        // map, but both still count toward unitCounter.
        ParseUnit unit = new ParseUnit(url, handle);
        unit.status = PARSE_START;
        mParseTarget.put(url, unit);
    }

    private void callSuccess(STRWebvttSubtitle subtitle) {
        List<Integer> rmCache = new ArrayList<>();
        for (int i = 0; i < mListeners.size(); i++) {
            STRSubtitleListener temp = mListeners.get(i);
            if(temp == null){
                rmCache.add(i);
                continue;
            }
            temp.onParseFinished(subtitle);
        }
        STRUtil.clearListItem(rmCache, mListeners);
    }

    private void cleanUp(@NonNull String url, int status, @Nullable List<STRWebvttCueInfo> cues, @Nullable Exception e) {
        synchronized (lock) {
            // Returns without touching the counter when cancel has run or the URL is unknown.
            if (mParseTarget == null) return;
            ParseUnit temp = mParseTarget.get(url);
            if (temp == null) return;
            unitCounter--;
            temp.status = status;
            temp.cues = cues;
            // Clearing the handle marks the unit finished, so cancel skips it.
            temp.mTask = null;
            // A failure is reported immediately with the URL. The file still counts as done, so
            // the merged result is still delivered when the count reaches zero.
            if (e != null) {
                callFail(e, temp.url);
            }
        }
        // For example, with three URLs of which one is null, the counter starts at 3 and execute
        // lowers it to 2; after two completions it is 0 and the merge runs, even if one of them
        // failed.
        if (unitCounter <= 0) {
            List<STRWebvttCueInfo> list = new ArrayList<>();
            for (ParseUnit unit : mParseTarget.values()) {
                // Failed units keep null cues and contribute nothing.
                if (unit.cues == null) continue;
                list.addAll(unit.cues);
            }
            // 時間順にソート
            Collections.sort(list, new Comparator<STRWebvttCueInfo>() {
                @Override
                public int compare(STRWebvttCueInfo o1, STRWebvttCueInfo o2) {
                    // Ascending by startTimeUs. The sort is stable, but cues that share a start
                    // time keep HashMap iteration order, which is unspecified.
                    return Long.valueOf(o1.startTimeUs).compareTo(o2.startTimeUs);
                }
            });
            STRSubtitleLoader.this.callSuccess(new STRWebvttSubtitle(list));
        }
    }

    public void addListener(STRSubtitleListener listener) {
        if (listener == null) return;
        mListeners.add(listener);
    }

    public void cancel() {
        if (mParseTarget == null) return;
        for (ParseUnit unit : mParseTarget.values()) {
            // Only units still running hold a handle; cleanUp clears it for finished ones.
            if (unit.mTask != null) unit.mTask.cancel();
        }
        mParseTarget = null;
    }


    /**
     * 渡されたベースURLで字幕ファイルの解析を開始します
     *
     * @param baseUrlArray 字幕ファイルのベースURL
     */
    public void execute(@NonNull final String[] baseUrlArray) {
        cancel();
        mParseTarget = new HashMap<>();
        int arrayLen = baseUrlArray.length;
        // Starts at the full array length, and null entries are subtracted in the loop. If the
        // array is empty or every entry is null, no task starts and listeners are never called.
        unitCounter = arrayLen;

        for (String baseUrl : baseUrlArray) {
            if (baseUrl == null) {
                unitCounter--;
                continue;
            }
            callParseAsyncTask(baseUrl);
        }
    }

    public void removeListener(STRSubtitleListener listener) {
        if (listener == null) return;
        mListeners.remove(listener);
    }

    /**
     * 字幕解析状態監視のリスナー
     */
    public interface STRSubtitleListener {
        void onParseFinished(STRWebvttSubtitle subTitle);

        void onParseFailed(Exception e, String tag);
    }

    public void setSubtitleColorsConfig(@Nullable Map<String, Integer> foregroundColors, @Nullable Map<String, Integer> backgroundColors) {
        this.subtitleForegroundColorsConfig = foregroundColors;
        this.subtitleBackgroundColorsConfig = backgroundColors;
    }

    class ParseUnit {
        String url;
        List<STRWebvttCueInfo> cues;
        ApiRequest.RequestHandle<STRWebvttCueInfo> mTask;
        /**
         * Set to PARSE_START when the request starts and to PARSE_SUCCESS or PARSE_FAIL in
         * cleanUp; this class only writes it.
         */
        int status = PARSE_NOT_START;

        ParseUnit(String url, ApiRequest.RequestHandle<STRWebvttCueInfo> task) {
            this.url = url;
            this.mTask = task;
        }
    }
}
