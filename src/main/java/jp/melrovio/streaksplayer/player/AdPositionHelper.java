/*
 * Builds and reshapes the ad schedules the player works from: SortedMaps from a start-time key to
 * lists of CSAIAdWrapper. convertDateRangeToCSAIAd turns HLS DATERANGE segments into SCTE ad
 * breaks, mergeAds combines the breaks of a loaded IMA VMAP with the user's CSAI ads, and
 * selectAds and updateRateAd filter or re-key an existing map, while selectPriRolls and
 * selectScteAd pick individual ads. Every map comes from createSortedMap, whose comparator puts
 * key -1 after all others. The methods keep no state between calls, but updateRateAd changes the
 * wrappers it is given.
 */
package jp.melrovio.streaksplayer.player;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.exoplayer2.util.Util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import jp.melrovio.streaksplayer.hls.STRHlsTagSearcher;
import jp.melrovio.streaksplayer.imaad.ImaAdLoader;
import jp.melrovio.streaksplayer.imaad.model.vmap.AdBreak;
import jp.melrovio.streaksplayer.imaad.model.vmap.VMAP;
import jp.melrovio.streaksplayer.model.CSAIAdWrapper;
import jp.melrovio.streaksplayer.model.DateRangeParams;
import jp.melrovio.streaksplayer.model.STRCSAIAd;

/**
 * IMAの広告とIMA以外の広告を利用しやすい形に変換するヘルパークラス
 */
public class AdPositionHelper {
  public static final String TAG = "AdPositionHelper";

  /**
   * 広告開始時点の比較関数 (-1は末尾に並べる)
   *
   * @return 比較結果
   */
  private static int compareOffsets(Long offset, Long next) {
    // Key -1 sorts after every other key, so for keys 0, -1 and 5000 the map iterates 0, 5000, -1;
    // all other pairs use plain numeric order.
    final Long PRE_PRE_ROLL = -1L;
    if (offset.equals(next)) return 0;
    if (offset.equals(PRE_PRE_ROLL)) return 1;
    if (next.equals(PRE_PRE_ROLL)) return -1;

    return Long.compare(offset, next);
  }

  private static long getPlannedDurationMillis(STRHlsTagSearcher.Segment dateRange) {
    // Returns -1 when there is no segment, no DATERANGE list or no ad-insertion entry.
    if (dateRange == null) return -1;

    if (dateRange.dateRanges == null) return -1;

    // The first insertion entry's plannedDuration is scaled by 1000, e.g. "30.5" gives 30500; a
    // null or non-numeric value makes parseDouble throw.
    DateRangeParams soRange = findInsertionParams(dateRange);
    if (soRange == null) return -1;

    // planned-duration is in in sec
    return (long) (Double.parseDouble(soRange.plannedDuration) * 1000);
  }

  /**
   * Every map in this class is built here so they all share the compareOffsets ordering; a plain
   * TreeMap would put -1 first.
   */
  private static SortedMap createSortedMap() {
    Comparator<Long> adCmp = (offset, next) -> compareOffsets(offset, next);
    SortedMap<Long, List<CSAIAdWrapper>> offsets = new TreeMap<>(adCmp);
    return offsets;
  }

  private static void addScteBreak(
      List breaks,
      SortedMap<Long, List<CSAIAdWrapper>> offsets,
      STRHlsTagSearcher.Segment dateRange,
      STRCSAIAd ad,
      long basePtsUs) {
    // Nothing is added unless the segment has an ad-insertion entry with a non-empty id.
    DateRangeParams soRange = findInsertionRange(dateRange);
    if (soRange == null) return;

    // Start is relativeStartTimeUs divided by 1000, and basePtsUs is subtracted in that same unit.
    // Example: relativeStartTimeUs 65,000,000, basePtsUs 5,000 and a planned 30 s give start
    // 65000, relative start 60000, end 95000 and relative end 90000.
    long startPosUs = dateRange.relativeStartTimeUs / 1000;
    long relativeStartUs = startPosUs - basePtsUs;
    long plannedDurationUs = getPlannedDurationMillis(dateRange);
    long endPosUs = startPosUs + plannedDurationUs;
    long relativeEndUs = endPosUs - basePtsUs;
    // Uses the first insertion entry regardless of id for scte35Out, which may not be the
    // id-checked entry found above; with none, scte35 is set to null.
    DateRangeParams soParams = findInsertionParams(dateRange);
    List<CSAIAdWrapper> scteAd = new ArrayList<>();
    CSAIAdWrapper scteWrap =
        new CSAIAdWrapper(
            ad.buildupon().scte35((soParams != null ? soParams.scte35Out : null)).build());
    // Offsets are divided by 1000 again, so the example yields 60.0 and 90.0.
    scteWrap.startOffset = relativeStartUs / 1000f;
    scteWrap.endOffset = relativeEndUs / 1000f;
    scteAd.add(scteWrap);
    // put replaces any list already at this key, so two breaks with the same relative start keep
    // only the later one.
    offsets.put(relativeStartUs, scteAd);

    if (breaks != null) {
      // breaks receives absolute, not base-relative, values: {65000, 95000, 30000} in the example.
      breaks.add(new long[] {startPosUs, endPosUs, plannedDurationUs});
    }
  }

  /**
   * Precondition: dateRange.dateRanges is non-null. Returns the first non-insertion entry with a non-empty
   * id.
   */
  private static DateRangeParams findNonInsertionRange(STRHlsTagSearcher.Segment dateRange) {
    if (dateRange == null) return null;

    // The cast assumes every element is a DateRangeParams.
    final int rangeSize = dateRange.dateRanges.size();
    for (int i = 0; i < rangeSize; i++) {
      DateRangeParams range = (DateRangeParams) dateRange.dateRanges.get(i);

      if (!range.isAdInsertion() && !TextUtils.isEmpty(range.id)) {
        return range;
      }
    }

    return null;
  }

  /**
   * Precondition: dateRange.dateRanges is non-null. Returns the first insertion entry with a non-empty id.
   */
  private static DateRangeParams findInsertionRange(STRHlsTagSearcher.Segment dateRange) {
    if (dateRange == null) return null;

    final int rangeSize = dateRange.dateRanges.size();
    for (int i = 0; i < rangeSize; i++) {
      DateRangeParams range = (DateRangeParams) dateRange.dateRanges.get(i);

      if (range.isAdInsertion() && !TextUtils.isEmpty(range.id)) {
        return range;
      }
    }

    return null;
  }

  private static DateRangeParams findInsertionParams(STRHlsTagSearcher.Segment dateRange) {
    // Unlike findInsertionRange this ignores the id, and it checks only for an empty list, so
    // dateRanges must be non-null here.
    if (dateRange == null || dateRange.dateRanges.isEmpty()) return null;

    List<DateRangeParams> additional = (List<DateRangeParams>) dateRange.dateRanges;
    for (DateRangeParams param : additional) {
      if (param.isAdInsertion()) {
        return param;
      }
    }

    return null;
  }

  /**
   * HLS SCTEタグを持つライブストリームのDATERANGEタグを広告のチャプタポイントに変換する。
   * DATERANGEタグごとに雛形の広告を元にしたCSAI広告を生成し、開始時点をキーにして返す。
   *
   * @param breaks 広告区間の情報(開始時点, 終了時点, 予定時間)が追記されるリスト
   * @param dateRanges 再生リストのDATERANGEタグ
   * @param basePtsUs 開始時点の基準値
   * @param keepDateRanget 未使用
   * @param ad 雛形となる広告
   * @return 開始時点ごとの広告
   */
  public static SortedMap<Long, List<CSAIAdWrapper>> convertDateRangeToCSAIAd(
          final List<long[]> breaks,
          final List<STRHlsTagSearcher.Segment> dateRanges,
          long basePtsUs,
          boolean keepDateRanget,
          @NonNull final STRCSAIAd ad) {
    // Walks the segments in order, holding in previousRange the latest segment with an insertion
    // entry whose break has not been emitted yet.
    SortedMap<Long, List<CSAIAdWrapper>> offsets = createSortedMap();

    int size = dateRanges.size();
    STRHlsTagSearcher.Segment previousRange = null;
    for (int i = 0; i < size; i++) {
      STRHlsTagSearcher.Segment dateRange = dateRanges.get(i);
      // Null segments, segments with no DATERANGE entries and negative start times are skipped
      // without touching previousRange.
      if (dateRange == null || dateRange.dateRanges.isEmpty() || dateRange.relativeStartTimeUs < 0) continue;

      DateRangeParams nonInsert = findNonInsertionRange(dateRange);
      DateRangeParams insert = findInsertionRange(dateRange);

      // A non-insertion entry closes the pending break: it ends at this segment's start rather
      // than at start plus planned duration, while breaks still records the planned duration.
      // Example: pending start 10,000,000 with 30 s planned, this segment at 35,000,000 and
      // basePtsUs 0 give key 10000, offsets 10.0 to 35.0 and a breaks entry {10000, 35000, 30000}.
      if (nonInsert != null && previousRange != null) {

        long startPosUs = previousRange.relativeStartTimeUs / 1000;
        long relativeStartUs = startPosUs - basePtsUs;
        long plannedDurationUs = getPlannedDurationMillis(previousRange);
        // Util.usToMs divides by 1000 like the start computation above, keeping both ends in one
        // unit.
        long endPosUs = Util.usToMs(dateRange.relativeStartTimeUs);
        long relativeEndUs = endPosUs - basePtsUs;
        DateRangeParams soParams = findInsertionParams(previousRange);
        List<CSAIAdWrapper> scteAd = new ArrayList<>();
        CSAIAdWrapper scteWrap =
            new CSAIAdWrapper(
                ad.buildupon()
                    .scte35((soParams != null ? soParams.scte35Out : null))
                    .build());
        scteWrap.startOffset = relativeStartUs / 1000f;
        scteWrap.endOffset = relativeEndUs / 1000f;
        scteAd.add(scteWrap);
        offsets.put(relativeStartUs, scteAd);

        if (breaks != null) {
          breaks.add(new long[] {startPosUs, endPosUs, plannedDurationUs});
        }

        // Cleared so the same break is not emitted again after the loop.
        previousRange = null;
      }

      // Runs after the closing step, so a segment carrying both entry kinds first ends the pending
      // break and then becomes the next pending one.
      if (insert != null) {
        if (previousRange != null && findInsertionRange(previousRange) != null) {
          // A new insertion while one is pending emits the pending one using its planned duration.
          addScteBreak(breaks, offsets, previousRange, ad, basePtsUs);
        }

        previousRange = dateRange;
      }
    }

    // 最後の一つのみ
    if (previousRange != null) {
      // A break still open at the end of the list is emitted with its planned duration, since no
      // later segment gives its end.
      addScteBreak(breaks, offsets, previousRange, ad, basePtsUs);
    }
    return offsets;
  }

  /**
   * IMAの広告とCSAI広告の統合
   *
   * @param imaLoadState IMAの広告ロード結果
   * @param cSaiAds ユーザー広告
   * @param contentPositionMs CSAI広告のタイムオフセット算出に使う
   * @return 広告開始時点のポジションで並んだ広告
   */
  @NonNull
  public static SortedMap<Long, List<CSAIAdWrapper>> mergeAds(
      @NonNull final ImaAdLoader.AdLoadState imaLoadState,
      @Nullable final List<STRCSAIAd> cSaiAds,
      long contentPositionMs) {

    SortedMap<Long, List<CSAIAdWrapper>> offsets = createSortedMap();

    // EMPTY means no IMA result, so only CSAI ads are considered.
    if (imaLoadState != ImaAdLoader.AdLoadState.EMPTY) {
      List<Float> adPositions = imaLoadState.getOffsets();
      String vastTagContainer = "vast";
      VMAP vmap = imaLoadState.getVmap();
      Iterator<Float> imaOffsetsItr = adPositions.iterator();
      while (imaOffsetsItr.hasNext()) {
        Float offset = imaOffsetsItr.next();

        // Offsets below -1 are dropped; -1 itself is kept.
        if (offset < -1.0f) continue;

        List<AdBreak> adBreaks = vmap.getAdBreaks(offset);
        if (adBreaks == null) continue;

        Iterator<AdBreak> adBreakItr = adBreaks.iterator();
        while (adBreakItr.hasNext()) {
          AdBreak adBreak = adBreakItr.next();
          String vastTagUrl = adBreak.adSource.adTagURI;

          if (TextUtils.isEmpty(vastTagUrl)) continue;

          STRCSAIAd.Builder imaLikeWrap = new STRCSAIAd.Builder().type(vastTagContainer).src(vastTagUrl);
          // The timeOffset string maps 0 to "start", -1 to "end" and any other offset to
          // Float.toString, e.g. 15.0f becomes "15.0".
          imaLikeWrap.timeOffset(
              offset == 0.0f ? "start" :
                  offset == -1.0f ? "end" :
                      offset.toString());
          CSAIAdWrapper ad = new CSAIAdWrapper(imaLikeWrap.build());
          ad.startOffset = offset;
          ad.endOffset = offset;
          ad.adBreak = adBreak;

          // Ads with equal getStartOffsetMs share one list, so IMA breaks at the same time are
          // grouped and CSAI ads added below are appended after them.
          List<CSAIAdWrapper> ads = offsets.get(ad.getStartOffsetMs());
          if (ads == null) {
            ads = new ArrayList<>();
            offsets.put(ad.getStartOffsetMs(), ads);
          }

          ads.add(ad);
        }
      }
    }

    if (cSaiAds != null) {
      // Negative positions are treated as 0; otherwise milliseconds are truncated to whole
      // seconds, e.g. 125900 becomes 125.
      long contentPositionSec = 0;
      if (contentPositionMs >= 0) {
        contentPositionSec = contentPositionMs / 1000;
      }
      Iterator<STRCSAIAd> cSAIAdItr = cSaiAds.iterator();
      while (cSAIAdItr.hasNext()) {
        STRCSAIAd rawAd = cSAIAdItr.next();
        // Null entries and ads whose getTypeFlg() is 1 are left out entirely.
        if (rawAd == null || rawAd.getTypeFlg() == 1) continue;

        CSAIAdWrapper wrapper = new CSAIAdWrapper(rawAd);
        // Offset type 1 skips the AdBreak step, so such ads keep the offsets CSAIAdWrapper gives
        // them and no adBreak; other types get offsets from an AdBreak built with
        // contentPositionSec.
        if (rawAd.getOffsetType() != 1) {
          AdBreak adBreak = new AdBreak(rawAd, contentPositionSec);

          float offset = adBreak.timeOffset.getFloatOffset();
          if (offset < -1.0f) continue;

          wrapper.adBreak = adBreak;
          wrapper.startOffset = offset;
          wrapper.endOffset = offset;
        }

        List<CSAIAdWrapper> ads = offsets.get(wrapper.getStartOffsetMs());
        if (ads == null) {
          ads = new ArrayList<>();
          offsets.put(wrapper.getStartOffsetMs(), ads);
        }

        ads.add(wrapper);
      }
    }

    return offsets;
  }

  /**
   * 広告の開始時点から「特定の種別」のみ取り出す。
   *
   * @param adOffsets 広告の開始時点から広告リスト
   * @param offsetTypes 広告の開始時点の種別のリスト これ以外は削除
   * @return 有効なタイプのみ探し出した広告の開始時点から広告リスト
   */
  public static SortedMap<Long, List<CSAIAdWrapper>> selectAds(
      SortedMap<Long, List<CSAIAdWrapper>> adOffsets, @STRCSAIAd.AD_OFFSET_TYPE int[] offsetTypes) {
    // With no filter the input map itself is returned, not a copy.
    if (offsetTypes == null || offsetTypes.length == 0) {
      return adOffsets;
    }

    SortedMap<Long, List<CSAIAdWrapper>> newOffsets = createSortedMap();
    if (adOffsets != null) {
      for (Long offset : adOffsets.keySet()) {
        List<CSAIAdWrapper> adList = adOffsets.get(offset);
        if (adList == null || adList.isEmpty()) continue;

        // Only the first ad's offset type decides for the whole list, and kept lists are shared
        // with the input map.
        int type = adList.get(0).ad.getOffsetType();
        for (int accept : offsetTypes) {
          if (accept == type) {
            newOffsets.put(offset, adList);
            break;
          }
        }
      }
    }

    return newOffsets;
  }

  /**
   * 利用可能なプリロールの検出
   *
   * @param adLoadState IMAの広告情報
   * @param cSaiAds STREAKSプレーヤーの広告情報
   * @return プリロール
   */
  @NonNull
  public static List<CSAIAdWrapper> selectPriRolls(
      @NonNull ImaAdLoader.AdLoadState adLoadState, @Nullable List<STRCSAIAd> cSaiAds) {
    List<CSAIAdWrapper> priRolls = new ArrayList<>();
    if (adLoadState != ImaAdLoader.AdLoadState.EMPTY) {
      VMAP vmap = adLoadState.getVmap();
      // Only breaks at offset 0 count; IMA entries come first in the result, followed by CSAI ads
      // with offset type 0 in list order.
      List<AdBreak> adBreaks = vmap.getAdBreaks(0.0f);
      String vastTagContainer = "vast";
      Iterator<AdBreak> adBreakItr = adBreaks.iterator();
      while (adBreakItr.hasNext()) {
        AdBreak adBreak = adBreakItr.next();
        String vastTagUrl = adBreak.adSource.adTagURI;
        if (TextUtils.isEmpty(vastTagUrl)) continue;

        STRCSAIAd.Builder imaLikeWrap = new STRCSAIAd.Builder().type(vastTagContainer).src(vastTagUrl).timeOffset("start");
        CSAIAdWrapper ad = new CSAIAdWrapper(imaLikeWrap.build());
        ad.startOffset = 0.0f;
        ad.adBreak = adBreak;

        priRolls.add(ad);
      }
    }

    if (cSaiAds != null) {
      Iterator<STRCSAIAd> cSAIAdItr = cSaiAds.iterator();
      while (cSAIAdItr.hasNext()) {
        STRCSAIAd rawAd = cSAIAdItr.next();
        if (rawAd == null || rawAd.getOffsetType() != 0) continue;

        CSAIAdWrapper wrapper = new CSAIAdWrapper(rawAd);
        // Built with position 0 rather than the current playback position.
        wrapper.adBreak = new AdBreak(rawAd, 0);
        wrapper.startOffset = 0.0f;

        priRolls.add(wrapper);
      }
    }

    return priRolls;
  }

  /**
   * 有効なSCTEタグを持つ広告
   *
   * @param cSaiAds ユーザーの入力した広告リスト
   * @return 有効なSCTEタグを持つ広告
   */
  @Nullable
  public static STRCSAIAd selectScteAd(List<STRCSAIAd> cSaiAds) {
    if (cSaiAds == null) return null;

    Iterator<STRCSAIAd> adIt = cSaiAds.iterator();
    while (adIt.hasNext()) {
      STRCSAIAd ad = adIt.next();
      // Returns the first offset-type-1 ad in list order; later ones are ignored.
      if (ad.getOffsetType() == 1) return ad;
    }

    return null;
  }

  /**
   * ユーザー指定時間の更新 ユーザーの指定した時間を更新する。
   *
   * @param adOffsets 広告情報
   * @param contentPositionMs コンテンツの再生時間
   * @return 更新された広告情報
   */
  public static SortedMap<Long, List<CSAIAdWrapper>> updateRateAd(
      SortedMap<Long, List<CSAIAdWrapper>> adOffsets, long contentPositionMs) {
    // Builds a new map but reuses the wrapper objects, so the updated offsets and adBreak are also
    // visible through the input map.
    SortedMap<Long, List<CSAIAdWrapper>> offsets = createSortedMap();
    long contentPositionSec = 0;
    if (contentPositionMs >= 0) {
      contentPositionSec = contentPositionMs / 1000;
    }
    if (adOffsets != null) {
      for (Long offset : adOffsets.keySet()) {
        List<CSAIAdWrapper> adList = adOffsets.get(offset);
        if (adList == null) continue;

        Iterator<CSAIAdWrapper> adItr = adList.iterator();
        while (adItr.hasNext()) {
          CSAIAdWrapper wrapper = adItr.next();

          // ユーザー指定時間の広告のみ時間を更新する
          if (wrapper.ad.getOffsetType() == 3) {
            AdBreak adBreak = new AdBreak(wrapper.ad, contentPositionSec);

            float newOffset = adBreak.timeOffset.getFloatOffset();
            // A wrapper whose recomputed offset falls below -1 is left out of the new map, though
            // it remains in the input map.
            if (newOffset < -1.0f) continue;

            wrapper.adBreak = adBreak;
            wrapper.startOffset = newOffset;
            wrapper.endOffset = newOffset;
          }

          // Every other wrapper is re-filed under its possibly new start, so wrappers that moved
          // can join a list already at their new key.
          List<CSAIAdWrapper> wrappers = offsets.get(wrapper.getStartOffsetMs());
          if (wrappers == null) {
            wrappers = new ArrayList<>();
            offsets.put(wrapper.getStartOffsetMs(), wrappers);
          }

          wrappers.add(wrapper);
        }
      }
    }
    return offsets;
  }
}
