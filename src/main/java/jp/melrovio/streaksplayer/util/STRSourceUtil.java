/*
 * Builds STRSource lists from media JSON and reshapes them by DRM type. parse reads the
 * media-level fields once and copies them into each source. It creates one source for each usable
 * key system, or one plain source when there are none. If a platform is given, it then calls the
 * public convertSTRSources. Both convert paths first split any source that holds several key
 * systems into single-key-system copies. They then either move one DRM type's sources to the end,
 * keeping relative order, or remove that type entirely. The results are new lists of rebuilt
 * sources, and the input lists are not modified.
 */
package jp.melrovio.streaksplayer.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import jp.melrovio.streaksplayer.enums.DeliveryMethod;
import jp.melrovio.streaksplayer.enums.DrmType;
import jp.melrovio.streaksplayer.model.KeySystems;
import jp.melrovio.streaksplayer.model.STRAdvertising;
import jp.melrovio.streaksplayer.model.STRCSAIAd;
import jp.melrovio.streaksplayer.model.STRMetrics;
import jp.melrovio.streaksplayer.model.STRSource;
import jp.melrovio.streaksplayer.platform.STRPlatform;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 動画配信サービス用の{@link STRSource}ユーティリティークラス。
 *
 */
public final class STRSourceUtil {

  private static final String TAG = "STRSourceUtil";

  private STRSourceUtil() {}

  //
  // methods
  //

  /**
   * Get {@link DeliveryMethod} from DeliveryMethodName
   *
   * @param deliveryMethodName the DeliveryMethodName String
   * @return DeliveryMethod or Null if no match found.
   */
  @Nullable
  private static DeliveryMethod getDeliveryMethod(String deliveryMethodName) {
    // Linear scan over the enum; a null or unmatched name gives null, and parse then skips that
    // source.
    for (DeliveryMethod type : DeliveryMethod.values()) {
      if (deliveryMethodName != null && deliveryMethodName.equals(type.getDeliveryMethodName())) {
        return type;
      }
    }
    return null;
  }

  /**
   * Check the key systems are valid (drm type and license url are set)
   *
   * @param keySystems KeySystems
   * @return is valid
   */
  private static boolean isValidKeySystems(@Nonnull ArrayList<KeySystems> keySystems) {
    // Returns true for an empty list; it returns false as soon as one entry lacks a DRM type or a
    // license URL.
    for (KeySystems keySystem : keySystems) {
      if (keySystem.getDrmType() == null || keySystem.getLicenseUrl() == null) {
        return false;
      }
    }
    return true;
  }

  /**
   * Split the sources per key system and move the sources matching the DrmType to the end.
   *
   * @param sourceList source list
   * @param preferDrmType {@link DrmType}
   * @return sorted sourceList
   */
  @Nonnull
  public static ArrayList<STRSource> sortSTRSources(@Nonnull List<STRSource> sourceList,
      @Nonnull DrmType preferDrmType) {
    // Splits the sources, then moves every source whose DRM type equals preferDrmType to the end.
    return convertSTRSources(sourceList, preferDrmType, true);
  }

  /**
   * Remove the source matching the DrmType
   *
   * @param removeDrmType {@link DrmType}
   * @return removed sourceList
   */
  @Nonnull
  public static ArrayList<STRSource> removeSTRSources(@Nonnull List<STRSource> sourceList,
      @Nonnull DrmType removeDrmType) {
    // Splits the sources, then drops every source whose DRM type equals removeDrmType.
    return convertSTRSources(sourceList, removeDrmType, false);
  }

  @Nonnull
  private static ArrayList<STRSource> convertSTRSources(@Nonnull List<STRSource> sourceList,
      @Nonnull DrmType drmType, boolean sortSources) {
    // convert source key_systems to multiple sources
    ArrayList<STRSource> sources = new ArrayList<>();
    // Given a source with key systems [Widevine, PlayReady], two copies are produced, one holding
    // only Widevine and one holding only PlayReady; this lets sort and remove treat each DRM type
    // separately.
    for (STRSource source : sourceList) {
      if (source.getKeySystem() != null && !source.getKeySystem().isEmpty()) {
        for (KeySystems keySystem : source.getKeySystem()) {
          ArrayList<KeySystems> keySystems = new ArrayList<>();
          keySystems.add(keySystem);
          STRSource convertedSource = source.buildUpon().keySystems(keySystems).build();
          sources.add(convertedSource);
        }
      } else {
        // A source without key systems is still rebuilt, so the result never shares instances with
        // the input.
        STRSource convertedSource = source.buildUpon().build();
        sources.add(convertedSource);
      }
    }

    // The flag selects which operation convertSTRSources performs: sortSTRSources passes true to
    // reorder, and removeSTRSources passes false to filter.
    if (sortSources) {
      sort(sources, drmType);
    } else {
      remove(sources, drmType);
    }

    return sources;
  }

  private static void sort(@Nonnull ArrayList<STRSource> sources, @Nonnull DrmType drmType) {
    // move drm type sources to the end
    List<STRSource> drmTypeSources = new ArrayList<>();
    // Stable partition: for [W1, P1, W2, P2] and PlayReady, the result is [W1, W2, P1, P2].
    for (STRSource source : sources) {
      if (source.getDrmType() == drmType) {
        drmTypeSources.add(source);
      }
    }
    // Removing and then re-adding places the collected sources after all the others, in the order
    // they were found.
    sources.removeAll(drmTypeSources);
    sources.addAll(drmTypeSources);
  }

  private static void remove(@Nonnull ArrayList<STRSource> sources, @Nonnull DrmType drmType) {
    // remove drmType from sources
    Iterator<STRSource> iter = sources.iterator();
    // Uses the iterator's remove so the list can shrink safely during the loop.
    while (iter.hasNext()) {
      STRSource source = iter.next();
      if (source.getDrmType() == drmType) {
        iter.remove();
      }
    }
  }

  @Nonnull
  private static String toString(@Nonnull List<STRSource> sourceList) {
    // Builds a compact debug string listing each source's DRM type names, or "INVALID" for a null
    // type.
    StringBuilder builder = new StringBuilder();
    builder.append("STRSources").append("[");
    for (int i = 0; i < sourceList.size(); i++) {
      STRSource source = sourceList.get(i);
      StringBuilder sourceBuilder = new StringBuilder();
      sourceBuilder.append("KeySystems").append("[");
      for (int j = 0; j < source.getKeySystem().size(); j++) {
        KeySystems keySystem = source.getKeySystem().get(j);
        if (keySystem != null) {
          sourceBuilder.append("KeySystem")
              .append("{")
              .append("drmType=")
              .append((keySystem.getDrmType() == null) ? "INVALID"
                  : keySystem.getDrmType().getDrmTypeName())
              .append("}");
          if (j < source.getKeySystem().size() - 1) {
            sourceBuilder.append(", ");
          }
        }
      }
      sourceBuilder.append("]");
      String videoUrl = source.getVideoUrl();
      int length = videoUrl.length();
      // Shows only the tail of long URLs, starting 20 characters from the end; shorter URLs start
      // at index 0.
      int startPos = (int) ((length > 20) ? length - 20 : 0);
      builder.append("STRSource")
          .append("{")
          .append("videoUrl=")
          .append(videoUrl.substring(startPos, length - 1))
          .append("〜")
          .append(", deliveryMethod=")
          .append(source.getDeliveryMethod())
          .append(", keySystems=")
          .append(sourceBuilder.toString())
          .append("}");
      if (i < sourceList.size() - 1) {
        builder.append(", ");
      }
    }
    builder.append("]");
    return builder.toString();
  }

  //
  // Parser
  //

  @Deprecated
  @Nonnull
  public static ArrayList<STRSource> parse(@Nonnull JSONObject objSrc) {
    // Passing a null platform skips the final split and DRM reordering.
    return parse(objSrc, null);
  }

  /**
   * Parse a JSONObject to a List of STRSources
   *
   * @param objSrc APIから取得したJSONObject
   * @return STRSourceのリスト
   */
  @Deprecated
  @Nonnull
  public static ArrayList<STRSource> parse(@Nonnull JSONObject objSrc, @Nullable STRPlatform strPlatform) {
    // A missing "sources" array yields an empty list rather than null.
    JSONArray sources = objSrc.optJSONArray("sources");
    if (sources == null) {
      return new ArrayList<>();
    }

    // Metrics, advertising, CSAI ads and media identifiers are parsed once and shared by every
    // source built below.
    STRMetrics strMetrics = MetricsParser.parse(objSrc.optJSONObject("metrics"));
    STRAdvertising strAdvertising =
        STRAdvertising.parse(objSrc.optJSONObject("advertising"));
    List<STRCSAIAd> csaiAds = STRCSAIAd.parse(objSrc.optJSONArray("ads"));
    String epgId = STRJSONUtil.optString(objSrc, "epg_id");
    String channel = STRJSONUtil.optString(objSrc, "channel");
    // Falls back to "channel_id" only when "channel" is absent; "program" and "program_id" follow
    // the same rule.
    if (channel == null) {
      channel = STRJSONUtil.optString(objSrc, "channel_id");
    }
    String program = STRJSONUtil.optString(objSrc, "program");
    if (program == null) {
      program = STRJSONUtil.optString(objSrc, "program_id");
    }
    String mediaId = STRJSONUtil.optString(objSrc, "id");
    String mediaProjectId = STRJSONUtil.optString(objSrc, "project_id");
    String mediaRefId = STRJSONUtil.optString(objSrc, "ref_id");
    String mediaName = STRJSONUtil.optString(objSrc, "name");
    String mediaType = STRJSONUtil.optString(objSrc, "type");

    int numSources = sources.length();
    ArrayList<STRSource> arrayList = new ArrayList<>();
    for (int i = 0; i < numSources; i++) {
      JSONObject sourceItem = sources.optJSONObject(i);
      // Entries that are not JSON objects are skipped.
      if (sourceItem == null) {
        continue;
      }

      String videoUrl = STRJSONUtil.optString(sourceItem, "src");
      String type = STRJSONUtil.optString(sourceItem, "type");
      DeliveryMethod deliveryMethod = getDeliveryMethod(type);

      ArrayList<KeySystems> keySystem;
      String cdn;
      String id;
      String policy;
      int securityLevel;
      // A source is kept only when it has a URL and a known delivery type; otherwise it produces
      // nothing.
      if (videoUrl != null && deliveryMethod != null) {
        id = STRJSONUtil.optString(sourceItem, "id");
        cdn = STRJSONUtil.optString(sourceItem, "cdn");

        policy = STRJSONUtil.optString(sourceItem, "policy");

        JSONObject keySystemsJson = sourceItem.optJSONObject("key_systems");
        keySystem = KeySystemParser.parse(keySystemsJson);

        JSONObject ssai = sourceItem.optJSONObject("ssai");
        // Stays an empty string when there is no "ssai" object.
        String ssaiTrackingType = "";
        if (ssai != null) {
          ssaiTrackingType = STRJSONUtil.optString(ssai, "tracking_type");
        }

        // With no key systems, exactly one source is built and its security level is left unset.
        if (keySystem.isEmpty()) {
          STRSource strSource =
              new STRSource.Builder(videoUrl, deliveryMethod).cdn(cdn).id(id)
                  .metrics(strMetrics)
                  .playbackPolicy(policy).ssaiTrackingType(ssaiTrackingType)
                  .advertising(strAdvertising)
                  .csaiAds(csaiAds)
                  .epg(epgId).channel(channel).program(program).mediaId(mediaId)
                  .mediaProjectId(mediaProjectId)
                  .mediaRefId(mediaRefId)
                  .mediaName(mediaName)
                  .mediaType(mediaType)
                  .build();
          arrayList.add(strSource);
        } else {
          for (KeySystems ks : keySystem) {
            // Key systems missing a DRM type or a license URL are skipped; if every entry is
            // skipped, this source contributes nothing.
            if (ks != null && ks.getDrmType() != null && ks.getLicenseUrl() != null) {
              boolean isHdcpNone = (ks.getHdcpLevel() != null && ks.getHdcpLevel().equals("HDCP_NONE"));
              // The level is 3 only when the HDCP level is exactly "HDCP_NONE"; otherwise it is
              // -1.
              securityLevel = isHdcpNone ? 3 : -1;
              STRSource strSource =
                  new STRSource.Builder(videoUrl, deliveryMethod).keySystems(ks)
                      .cdn(cdn).id(id)
                      .metrics(strMetrics)
                      .playbackPolicy(policy)
                      .ssaiTrackingType(ssaiTrackingType)
                      .advertising(strAdvertising)
                      .csaiAds(csaiAds)
                      .epg(epgId)
                      .channel(channel)
                      .program(program)
                      .mediaId(mediaId)
                      .mediaProjectId(mediaProjectId)
                      .mediaRefId(mediaRefId)
                      .mediaName(mediaName)
                      .mediaType(mediaType)
                      .securityLevel(securityLevel)
                      .build();
              arrayList.add(strSource);
            }
          }
        }
      }
    }
    // The platform's DRM support decides the final order and filtering.
    if (strPlatform != null) {
      return convertSTRSources(arrayList, strPlatform);
    }
    return arrayList;
  }

  @Nonnull
  public static ArrayList<STRSource> convertSTRSources(
      @Nonnull List<STRSource> sourceList, @Nonnull STRPlatform strPlatform) {
    // convert source key_systems to multiple sources
    ArrayList<STRSource> sources = new ArrayList<>();
    // Same split as the private convertSTRSources, so every resulting source holds at most one key
    // system.
    for (STRSource source : sourceList) {
      if (source.getKeySystem() != null && !source.getKeySystem().isEmpty()) {
        for (KeySystems keySystem : source.getKeySystem()) {
          ArrayList<KeySystems> keySystems = new ArrayList<>();
          keySystems.add(keySystem);
          STRSource convertedSource = source.buildUpon().keySystems(keySystems).build();
          sources.add(convertedSource);
        }
      } else {
        STRSource convertedSource = source.buildUpon().build();
        sources.add(convertedSource);
      }
    }

    // Either the non-recommended DRM is moved to the end, or, when PlayReady is unsupported, its
    // sources are removed.
    if (strPlatform.isSupportedDrm(DrmType.PLAY_READY)) {
      // 推奨DRMが WideVine の場合は PlayReady のソースを末尾へ移動
      if (strPlatform.getRecommendedDrm().equals(DrmType.WIDE_VINE)) {
        // Recommended Widevine: for [P1, W1], the order becomes [W1, P1].
        sort(sources, DrmType.PLAY_READY);
      } else {
        // それ以外は WideVine のソースを末尾へ移動
        sort(sources, DrmType.WIDE_VINE);
      }
    } else {
      remove(sources, DrmType.PLAY_READY);
    }

    return sources;
  }

}
