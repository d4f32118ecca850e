/*
 * Besides the loader methods, it defines the callback the loader uses, a position and duration
 * pair, and AdGroupState, which tracks one ad break. set starts a break at its first ad with a
 * copy of the tag list. incrementAdIndexInGroupIndex advances through the break,
 * isFinishAllAdsInOffset tells when the tags are used up, and clear returns every field to its
 * empty value.
 */
package jp.melrovio.streaksplayer.imaad;

import androidx.annotation.Nullable;

import com.google.ads.interactivemedia.v3.api.AdDisplayContainer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.melrovio.streaksplayer.model.CSAIAdWrapper;
import jp.melrovio.streaksplayer.model.STRAd;
import jp.melrovio.streaksplayer.model.STRAdPodInfo;

/**
 * 広告タグを1件ずつリクエストして広告用プレイヤーで再生するローダー。
 */
public interface AdsLoader2 {
    void requestAd(STRAdPodInfo podInfo, String adTagUrl);

    void skipAd();

    boolean isSetupFinished();

    @Nullable
    AdDisplayContainer getAdDisplayContainer();

    void destroyAdsManager();

    void releaseAdsLoader();

    void releaseAdDisplayContainer();

    void release();

    /**
     * ローダーから再生側への通知と、再生側の状態の問い合わせ。
     */
    interface AdLoaderCallback {
        void onSetupFinished();

        void onAdLoaded(String adUrl);

        void onAdFail(Exception ex);

        void onAdEvent(STRAd ad);

        @Nullable
        ContentProgress getContentProgress();

        int getVolume();
    }

    /**
     * コンテンツの再生位置と長さ（ミリ秒、長さ不明は-1）。
     */
    final class ContentProgress {
        public final long positionMs;
        public final long durationMs;

        public ContentProgress(long positionMs, long durationMs) {
            this.positionMs = positionMs;
            this.durationMs = durationMs;
        }
    }

    /**
     * 1つの広告ブレーク（同じ開始位置の広告タグの並び）と、その中で再生中の広告の番号。
     */
    class AdGroupState {
        /** ブレークの開始位置（ミリ秒）。-1はポストロール */
        public long startPositionMs = -1L;
        /**
         * Both indices are -1 when no break is set.
         */
        public int currentAdGroupIndex = -1;
        public int currentAdIndexInGroupIndex = -1;
        /** 広告をリクエストして結果を待っている間true */
        public boolean isLoading = false;
        private List<CSAIAdWrapper> adTags = Collections.emptyList();

        /**
         * The count of groups before this one becomes its index: with two breaks already, this
         * break gets index 2.
         */
        public void set(long positionMs, int availableAdGroupCount, List<CSAIAdWrapper> adTags) {
            this.startPositionMs = positionMs;
            this.currentAdGroupIndex = availableAdGroupCount;
            this.currentAdIndexInGroupIndex = 0;
            this.isLoading = false;
            // The list is copied so later changes by the caller leave the break unchanged; null
            // becomes an empty list.
            this.adTags = adTags == null ? Collections.<CSAIAdWrapper>emptyList() : new ArrayList<>(adTags);
        }

        public void clear() {
            this.startPositionMs = -1L;
            this.currentAdGroupIndex = -1;
            this.currentAdIndexInGroupIndex = -1;
            this.isLoading = false;
            this.adTags = Collections.emptyList();
        }

        /** ブレークに広告タグがあればtrue */
        public boolean isActive() {
            return !adTags.isEmpty();
        }

        public void incrementAdIndexInGroupIndex() {
            this.currentAdIndexInGroupIndex++;
        }

        /** 広告の番号がブレークの広告数を超えていればtrue */
        public boolean isFinishAllAdsInOffset() {
            // With three tags this turns true once the index reaches 3; with no tags it is true
            // right after set.
            return currentAdIndexInGroupIndex >= adTags.size();
        }

        @Nullable
        public Object getAdTag(int index) {
            // Out-of-range indices, including -1 after clear, give null instead of throwing.
            return 0 <= index && index < adTags.size() ? adTags.get(index) : null;
        }

        @Nullable
        public Object getCurrentAdTag() {
            return getAdTag(currentAdIndexInGroupIndex);
        }

        public List<CSAIAdWrapper> getAllAdTags() {
            // Returns the stored list itself, not another copy.
            return adTags;
        }

        /**
         * 位置は1から、ポッドの番号はブレークの番号、オフセットはブレーク開始（秒）。
         */
        public STRAdPodInfo getAdPodInfo() {
            // For the first of three tags in a break at 30000 ms, this gives position 1, a total
            // of 3 and an offset of 30.0.
            STRAdPodInfo info = new STRAdPodInfo(currentAdIndexInGroupIndex + 1, adTags.size(), startPositionMs / 1000.0);
            info.setPodIndex(currentAdGroupIndex);
            return info;
        }
    }
}
