/*
 * Parses media JSON into an STRMedia and fills CSAI ad URL templates with real values. fromJson
 * hands the "sources" array and the DRM ordering to STRSourceUtil.parse. replaceAdSrc works on a
 * source list by rebuilding each source with ads processed by the list-of-ads overload. That
 * overload substitutes bracketed tags, appends leftover values as query parameters for offset
 * types 1 to 3, and then fills the fixed timestamp, correlator, random and referer tags. The class
 * holds no state apart from the compiled tag pattern.
 */
package jp.melrovio.streaksplayer.util;

import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.VisibleForTesting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.melrovio.streaksplayer.model.STRCSAIAd;
import jp.melrovio.streaksplayer.model.STRMedia;
import jp.melrovio.streaksplayer.model.STRSource;
import jp.melrovio.streaksplayer.model.STRTracks;
import jp.melrovio.streaksplayer.platform.STRPlatform;

import org.json.JSONObject;

/**
 * 動画配信サービス用の{@link STRMedia}ユーティリティークラス。
 *
 */
public class STRMediaUtil {

  public static final String TAG = "STRMediaUtil";

  /**
   * Captures the tag name in group 2, between an opening '[' or '{' and a closing ']' or '}'; the
   * two brackets need not pair, and the name cannot contain brackets or braces.
   */
  private static final Pattern REGEX_AD_TAG =
      Pattern.compile("([\\[|\\{])([^\\[|\\{|\\]|\\}]+?)([\\]|\\}])");

  //
  // Parser
  //

  @Deprecated
  public static STRMedia fromJson(String jsonStr) {
    // Passing a null platform means the parsed sources keep their JSON order, and no DRM source is
    // moved or dropped.
    return fromJson(jsonStr, null);
  }

  /**
   * 引数のJSON文字列からSTRMedia形式のオブジェクトを生成して返す。
   *
   * @param jsonStr : JSON文字列
   * @param strPlatform : STRPlatform
   * @return STRMedia形式のオブジェクト
   */
  public static STRMedia fromJson(String jsonStr, STRPlatform strPlatform) {
    // Any exception during parsing, whether from the JSON text or from a nested parser, makes the
    // method return null, so callers must check the result.
    try {
      JSONObject jObj = new JSONObject(jsonStr);
      STRMedia media =
          new STRMedia.Builder()
              .id(STRJSONUtil.optString(jObj, "id"))
              .refId(STRJSONUtil.optString(jObj, "ref_id"))
              .projectId(STRJSONUtil.optString(jObj, "project_id"))
              .name(STRJSONUtil.optString(jObj, "name"))
              .adFields(STRJSONUtil.optStringMap(jObj.optJSONObject("ad_fields")))
              .type(STRJSONUtil.optString(jObj, "type"))
              .sources(STRSourceUtil.parse(jObj, strPlatform))
              .tracks(STRTracks.parse(jObj))
              .customData(STRJSONUtil.optMap(jObj.optJSONObject("custom_data")))
              .build();
      return media;
    } catch (Exception e) {
      return null;
    }
  }

  //
  // methods
  //

  /**
   * 引数のsourcesに含まれるCSAI広告の広告URLをプレースホルダーから実データへ置換する。
   *
   * @param sources : STRSource
   * @param replaceValues : 置換対象となる値マップ
   * @param prefix : 対象キーのプレフィックス文字列
   * @return 変換されたSTRSourceオブジェクト
   */
  public static ArrayList<STRSource> replaceAdSrc(
      ArrayList<STRSource> sources, Map<String, String> replaceValues, String prefix) {
    // A null list or a null value map returns the same list instance unchanged, without copying
    // it.
    if (sources == null || replaceValues == null) {
      return sources;
    }
    ArrayList<STRSource> replaced = new ArrayList<>();
    for (STRSource org : sources) {
      // Each source is rebuilt rather than edited, so the input sources keep their original ads.
      replaced.add(
          org.buildUpon().csaiAds(replaceAdSrc(org.getCsaiAds(), replaceValues, prefix)).build());
    }
    return replaced;
  }

  /**
   * 引数のcsaiAdsに含まれる広告URLをプレースホルダーから実データへ置換する。
   * オフセット種別が1〜3の広告では、置換されなかった値をクエリパラメーターとして広告URLに付与する。
   *
   * @param csaiAds : 変換対象のCSAI広告用URLを保持するオブジェクト
   * @param replaceValues : 置換対象となる値マップ
   * @param prefix : 対象キーのプレフィックス文字列
   * @return 変換されたSTRCSAIAdリスト
   */
  @VisibleForTesting
  public static List<STRCSAIAd> replaceAdSrc(
      List<STRCSAIAd> csaiAds, Map<String, String> replaceValues, String prefix) {
    // With a null value map, nothing is replaced; the input list itself is returned.
    if (csaiAds == null || replaceValues == null) {
      return csaiAds;
    }
    List<STRCSAIAd> replaced = new ArrayList<>();
    for (STRCSAIAd org : csaiAds) {
      // Null entries are dropped from the result, so the result can be shorter than the input.
      if (org == null) {
        continue;
      }
      STRCSAIAd ad = org;
      String orgSrc = org.getOrgSrc();
      // An ad with an empty orgSrc is added as the same object, with src left untouched.
      if (!TextUtils.isEmpty(orgSrc)) {
        // Starts with every value; keys whose tag is found in the URL are removed, so only unused
        // keys remain for the query-parameter step.
        Map<String, String> customTagMap = new HashMap<>(replaceValues);
        StringBuffer stringBuffer = new StringBuffer().append(orgSrc);
        Matcher matcher;
        StringBuffer replaceBuffer;
        // With prefix "cust_", the tag "[cust_uid]" looks up key "uid"; tags without the prefix,
        // such as "[timestamp]", are skipped here and left for the fixed replacements below.
        if (!TextUtils.isEmpty(prefix)) {
          matcher = REGEX_AD_TAG.matcher(orgSrc);
          replaceBuffer = new StringBuffer();
          while (matcher.find()) {
            String token = matcher.group(2);
            if (token == null || !token.startsWith(prefix)) {
              continue;
            }
            String key = token.substring(prefix.length());
            if (!replaceValues.containsKey(key)) {
              continue;
            }
            String value = replaceValues.get(key);
            if (value != null) {
              matcher.appendReplacement(replaceBuffer, Matcher.quoteReplacement(value));
            }
            // The key is removed even when its value is null, so a tag that was matched is never
            // also added as a query parameter.
            customTagMap.remove(key);
          }
        } else {
          matcher = REGEX_AD_TAG.matcher(stringBuffer.toString());
          replaceBuffer = new StringBuffer();
          while (matcher.find()) {
            String key = matcher.group(2);
            // Without a prefix, the whole tag text is the lookup key.
            if (!replaceValues.containsKey(key)) {
              continue;
            }
            String value = replaceValues.get(key);
            if (value != null) {
              matcher.appendReplacement(replaceBuffer, Matcher.quoteReplacement(value));
            }
            customTagMap.remove(key);
          }
        }
        // Copies the text after the last replacement; if no tag was replaced, this yields the
        // whole orgSrc.
        matcher.appendTail(replaceBuffer);
        String src = replaceBuffer.toString();
        // Only these offset types receive unused values as query parameters; for other types,
        // unused values are discarded.
        if (org.getOffsetType() == 1
            || org.getOffsetType() == 2
            || org.getOffsetType() == 3) {
          if (!customTagMap.isEmpty()) {
            Uri tmp = Uri.parse(src);
            Uri.Builder builder = tmp.buildUpon();
            for (Map.Entry<String, String> entry : customTagMap.entrySet()) {
              String value = entry.getValue();
              String key = entry.getKey();
              // A null value still adds the key, as "key=".
              if (value == null) {
                value = "";
              }
              builder.appendQueryParameter(key, value);
            }
            src = builder.toString();
          }
        }
        if (!TextUtils.isEmpty(src)) {
          // Timestamp and correlator both get the same epoch-millisecond value.
          String curMsec = String.valueOf(System.currentTimeMillis());
          src = src.replace("[timestamp]", curMsec).replace("[correlator]", curMsec);

          StringBuilder random = new StringBuilder();
          for (int ii = 0; ii < 10; ii++) {
            random.append(new Random().nextInt(10));
          }
          // The round trip through Long drops leading zeros, so the digits "0071234567" become
          // "71234567".
          src = src.replace("[avail.random]", String.valueOf(Long.valueOf(random.toString())));

          src = src.replace("[session.referer]", "");
        }

        // The new ad keeps the original orgSrc, so the same template can be processed again with
        // other values.
        ad =
            new STRCSAIAd.Builder()
                .type(org.getType())
                .orgSrc(org.getOrgSrc())
                .src(src)
                .timeOffset(org.getTimeOffset())
                .build();
      }
      replaced.add(ad);
    }
    return replaced;
  }
}
