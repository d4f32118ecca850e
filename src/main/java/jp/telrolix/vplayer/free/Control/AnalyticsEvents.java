/*
 * Collects event attributes into a map and sends each event to AppsFlyer and, when a GA flag is
 * set, to GAHelper. Most public methods build or receive the map, add location-style keys, start a
 * TreasureData session and hand off to trackEvent. trackEvent appends OS, device, API level,
 * session id and experiment keys before sending. logAdEvent and logVideoEvent instead go through
 * trackItemEvent, which appends item keys, truncated text, an IP address and experiment keys, and
 * starts no session. Maps passed in by callers are changed in place, so the caller sees the added
 * keys afterwards, and a null context makes each logging method return before anything is sent.
 */
package jp.telrolix.vplayer.free.Control;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

import com.appsflyer.AppsFlyerLib;
import com.treasuredata.android.TreasureData;

import java.util.HashMap;
import java.util.Map;

import jp.telrolix.vplayer.free.Model.Episode;

/**
 * AppsFlyer と GA へのイベント計測に利用します
 */
public class AnalyticsEvents {
    private static final String TAG = "AppFlyerHelper";
    /**
     * Model codes compared against Build.MODEL in getDeviceName, where each known code maps to a
     * display name.
     */
    private static final String MODEL_KFTHWA = "KFTHWA";
    private static final String MODEL_KFAPWI = "KFAPWI";
    private static final String MODEL_KFSAWA = "KFSAWA";
    private static final String MODEL_KFMEWI = "KFMEWI";
    private static final String MODEL_KFAUWI = "KFAUWI";
    private static final String MODEL_KFMAWI = "KFMAWI";
    private static final String MODEL_KFDOWI = "KFDOWI";
    private static final String MODEL_KFTHWI = "KFTHWI";
    private static final String MODEL_KFARWI = "KFARWI";
    private static final String MODEL_KFSAWI = "KFSAWI";
    private static final String MODEL_KFFOWI = "KFFOWI";
    private static final String MODEL_KFMUWI = "KFMUWI";
    private static final String MODEL_KFKAWI = "KFKAWI";
    private static final String MODEL_KFSOWI = "KFSOWI";
    private static final String MODEL_KFAPWA = "KFAPWA";
    private static final String MODEL_KFASWI = "KFASWI";
    private static final String MODEL_KFTBWI = "KFTBWI";
    private static final String MODEL_KFGIWI = "KFGIWI";
    private static final String MODEL_KFSUWI = "KFSUWI";
    private static final String MODEL_KFONWI = "KFONWI";
    private static final String KINDLE_FIRE_MODEL = "Kindle Fire";
    private static final String MODEL_KFOT = "KFOT";
    private static final String MODEL_KFTT = "KFTT";
    private static final String MODEL_KFJWI = "KFJWI";
    private static final String MODEL_KFJWA = "KFJWA";

    /**
     * エピソードの情報を付与したイベントを、screen_type をロケーションとして計測
     *
     * @param eventName   イベント名
     * @param screen_type 画面種別（location にも設定される）
     */
    public static void logEpisodeEvent(Context _context, Episode episode, String eventName, String screen_type) {
        // Keys are filled from the Episode getters as they stand, with getNote feeding program-id
        // and getDescription feeding episode-id; episode must be non-null because these getters
        // run before any context check.
        Map<String, Object> eventValue = new HashMap<String, Object>();
        eventValue.put("program-id", episode.getNote());
        eventValue.put("program-title", episode.getSeries());
        eventValue.put("episode-title", episode.getSubtitle());
        eventValue.put("screen_type", screen_type);
        eventValue.put("episode-id", episode.getDescription());

        // screen_type is reused as the location and GA tracking is always on for this path; a null
        // context is only caught inside logEventWithLocation, after the map has been built.
        logEventWithLocation(_context, eventName, screen_type, eventValue, true);
    }

    /**
     * ホーム画面のイベントを計測
     *
     * @param section_name 空文字でなければ section-name として設定
     * @param isGaOptOn    GA Trackを行うか否か
     */
    public static void logHomeEvent(Context _context, String eventName, String section_name, Map<String, Object> eventValue, boolean isGaOptOn) {
        if (_context == null) return;
        // section_name must be non-null because equals is called on it, and an empty string leaves
        // section-name out of the map.
        if (!section_name.equals(""))
            eventValue.put("section-name", section_name);

        // Written after the section check and unconditionally, so any location already in the
        // caller's map is overwritten with home.
        eventValue.put("location", "home");

        // Started before trackEvent because trackEvent reads TreasureData.getSessionId for the
        // session_id key.
        TreasureData.startSession(_context);

        trackEvent(_context, eventValue, eventName, isGaOptOn);
    }

    /**
     * ロケーションを付与したイベントを計測
     *
     * @param location_name 空文字でなければ location として設定
     * @param isGaOptOn     GA Trackを行うか否か
     */
    public static void logEventWithLocation(Context _context, String eventName, String location_name, Map<String, Object> eventValue, boolean isGaOptOn) {
        if (_context == null) return;
        // An empty location_name keeps whatever location key the caller's map already holds, or
        // none; location_name itself must be non-null.
        if (!location_name.equals(""))
            eventValue.put("location", location_name);

        TreasureData.startSession(_context);
        trackEvent(_context, eventValue, eventName, isGaOptOn);
    }

    /**
     * イベントを計測
     */
    public static void logEvent2(Context _context, String eventName, Map<String, Object> eventValue, boolean isGaOptOn) {
        // Plain pass-through that adds no keys beyond those trackEvent appends and leaves the GA
        // decision to the caller.
        if (_context == null) return;
        TreasureData.startSession(_context);
        trackEvent(_context, eventValue, eventName, isGaOptOn);
    }

    /**
     * Same steps as logEvent2: start a session, then call trackEvent with the caller's event name
     * and GA flag.
     */
    public static void logOptionalEvent(Context _context, String eventName, Map<String, Object> eventValue, boolean isGaOptOn) {
        if (_context == null) return;
        TreasureData.startSession(_context);
        trackEvent(_context, eventValue, eventName, isGaOptOn);
    }

    /**
     * イベントを計測（GA にも送信）
     */
    public static void logEpisodeEvent2(Context _context, String eventName, Map<String, Object> eventValue) {
        // Same as logEvent2 but with GA forced on; logDynamicEvent and logNamedEvent follow the
        // identical sequence.
        if (_context == null) return;
        TreasureData.startSession(_context);
        trackEvent(_context, eventValue, eventName, true);
    }

    /**
     * イベントを計測（GA にも送信）
     */
    public static void logDynamicEvent(Context _context, String eventName, Map<String, Object> eventValue) {
        if (_context == null) return;
        TreasureData.startSession(_context);
        trackEvent(_context, eventValue, eventName, true);
    }

    /**
     * leave_app イベントを計測
     */
    public static void logLeaveApp(Context _context, Map<String, Object> eventValue) {
        if (_context == null) return;
        TreasureData.startSession(_context);
        // The event name is fixed, so callers supply only attributes, and GA is always sent.
        trackEvent(_context, eventValue, "leave_app", true);
    }

    /**
     * イベントを計測（GA にも送信）
     */
    public static void logNamedEvent(Context _context, String eventName, Map<String, Object> eventValue) {
        if (_context == null) return;
        TreasureData.startSession(_context);
        trackEvent(_context, eventValue, eventName, true);
    }

    /**
     * start_svod イベントを計測
     */
    public static void logStartSvod(Context _context, String content_id, String program_id, String location, String sectionName, String screen_type) {
        // Builds its own map, so callers cannot add extra keys; content_id, location and
        // screen_type are stored even when empty, while program-id and section-name are optional.
        if (_context == null) return;
        TreasureData.startSession(_context);
        Map<String, Object> eventValue = new HashMap<String, Object>();
        eventValue.put("content-type", "svod");
        eventValue.put("content-id", content_id);
        eventValue.put("location", location);
        eventValue.put("service", screen_type);
        eventValue.put("screen_type", location);
        // program_id and sectionName must be non-null, and an empty string omits program-id or
        // section-name respectively.
        if (!program_id.equals("")) {
            eventValue.put("program-id", program_id);
        }
        if (!sectionName.equals("")) {
            eventValue.put("section-name", sectionName);
        }

        trackEvent(_context, eventValue, "start_svod", true);
    }

    /**
     * view_player_settings イベントを計測
     */
    public static void logViewPlayerSettings(Context _context, Map<String, Object> eventValue) {
        if (_context == null) return;
        TreasureData.startSession(_context);
        trackEvent(_context, eventValue, "view_player_settings", true);
    }

    /**
     * play_first_video_without_preroll イベントを計測
     */
    public static void logPlayFirstVideoWithoutPreroll(Context _context, Map<String, Object> eventValue) {
        if (_context == null) return;
        TreasureData.startSession(_context);
        trackEvent(_context, eventValue, "play_first_video_without_preroll", true);
    }

    /**
     * select イベントを計測（GA には送信しない）
     */
    public static void logSelect(Context _context, Map<String, Object> eventValue) {
        if (_context == null) return;
        TreasureData.startSession(_context);
        trackEvent(_context, eventValue, "select", false);
    }

    /**
     * select_push イベントを計測（GA には送信しない）
     */
    public static void logSelectPush(Context _context, Map<String, Object> eventValue) {
        if (_context == null) return;
        TreasureData.startSession(_context);
        trackEvent(_context, eventValue, "select_push", false);
    }

    // Function for Skip Button Select
    public static void logSkipAction(Context _context, String screenType) {
        // The map goes out through logSelect, so the skip action reaches AppsFlyer only and never
        // GAHelper; the session is started there, not here.
        if (_context == null) return;
        Map<String, Object> eventValue = new HashMap<String, Object>();
        // content-id and content-type are fixed literals, while location and screen_type both
        // carry screenType.
        eventValue.put("content-id", "skip");
        eventValue.put("content-type", "action");
        eventValue.put("location", screenType);
        eventValue.put("screen_type", screenType);
        logSelect(_context, eventValue);
    }

    /**
     * view_campaign_detail イベントを計測（GA には送信しない）
     */
    public static void logViewCampaignDetail(Context _context, Map<String, Object> eventValue) {
        if (_context == null) return;
        TreasureData.startSession(_context);
        // GA flag is false here, as in logSelect and logSelectPush.
        trackEvent(_context, eventValue, "view_campaign_detail", false);
    }

    /**
     * select_campaign_thumbnailイベントを計測
     */
    public static void logSelectCampaignThumbnail(Context _context, Map<String, Object> eventValue) {
        if (_context == null) return;
        TreasureData.startSession(_context);
        trackEvent(_context, eventValue, "select_campaign_thumbnail", true);
    }

    /**
     * select_svod_campaignイベントを計測
     */
    public static void logSelectSvodCampaign(Context _context, String campaign_title, String service_name) {
        if (_context == null) return;
        TreasureData.startSession(_context);
        // location is fixed to campaign_detail and content-type to svod; campaign_title and
        // service_name are stored as given.
        Map<String, Object> eventValue = new HashMap<String, Object>();
        eventValue.put("content-type", "svod");
        eventValue.put("campaign-title", campaign_title);
        eventValue.put("service-name", service_name);
        eventValue.put("location", "campaign_detail");
        trackEvent(_context, eventValue, "select_svod_campaign", true);
    }

    /**
     * select_top_carouselイベントを計測
     */
    public static void logSelectTopCarousel(Context _context, Map<String, Object> eventValue) {
        if (_context == null) return;
        TreasureData.startSession(_context);
        trackEvent(_context, eventValue, "select_top_carousel", true);
    }

    /**
     * change_autoplay_setting イベントを計測
     */
    public static void logChangeAutoplaySetting(Context _context, Map<String, Object> eventValue, boolean isGAOptOn) {
        if (_context == null) return;
        TreasureData.startSession(_context);
        // Unlike the player setting methods below, GA tracking here follows the caller's isGAOptOn
        // flag.
        trackEvent(_context, eventValue, "change_autoplay_setting", isGAOptOn);
    }

    /**
     * change_player_subtitle_setting イベントを計測
     */
    public static void logChangePlayerSubtitleSetting(Context _context, Map<String, Object> eventValue) {
        if (_context == null) return;
        TreasureData.startSession(_context);
        trackEvent(_context, eventValue, "change_player_subtitle_setting", true);
    }

    /**
     * change_player_quality イベントを計測
     */
    public static void logChangePlayerQuality(Context _context, Map<String, Object> eventValue) {
        if (_context == null) return;
        TreasureData.startSession(_context);
        trackEvent(_context, eventValue, "change_player_quality", true);
    }

    /**
     * change_player_speed イベントを計測
     */
    public static void logChangePlayerSpeed(Context _context, Map<String, Object> eventValue) {
        if (_context == null) return;
        TreasureData.startSession(_context);
        trackEvent(_context, eventValue, "change_player_speed", true);
    }

    /**
     * complete_questionnaireイベントを計測
     *
     * @param screen_type 画面種別（location にも設定される）
     */
    public static void logCompleteQuestionnaire(Context _context, String gender, int
            year, String month, String postal_code, String screen_type, boolean isGAOptOn) {
        if (_context == null) return;
        // year is stored as an Integer while month and postal_code stay strings, so value types in
        // the map differ per key.
        Map<String, Object> eventValue = new HashMap<String, Object>();
        eventValue.put("gender", gender);
        eventValue.put("year", year);
        eventValue.put("month", month);
        eventValue.put("postal_code", postal_code);
        eventValue.put("screen_type", screen_type);
        // screen_type fills both the screen_type key and, through logEventWithLocation, the
        // location key unless it is empty.
        logEventWithLocation(_context, "complete_questionnaire", screen_type, eventValue, isGAOptOn);
    }

    /**
     * change_favorite_subscription イベントを計測
     *
     * @param unsubscribed true なら未登録から登録への変更
     */
    public static void logSubscriptionChange(Context _context, String program_id, boolean unsubscribed, String location_name, String screen_type) {
        if (_context == null) return;
        Map<String, Object> values = new HashMap<String, Object>();
        // Both keys derive from one flag: unsubscribed=true records from=unsubscribed and
        // to=subscribed, and false records the reverse.
        values.put("from", unsubscribed ? "unsubscribed" : "subscribed");
        values.put("to", unsubscribed ? "subscribed" : "unsubscribed");
        values.put("content-type", "program");
        values.put("content-id", program_id);
        values.put("screen_type", screen_type);
        // The location comes from location_name, separate from screen_type, and GA is always on.
        logEventWithLocation(_context, "change_favorite_subscription", location_name, values, true);
    }

    /**
     * 広告再生イベントを計測
     *
     * @param video_action イベント名。video_leave の場合は属性情報を付与しない
     */
    public static void logAdEvent(Context _context, String _location, String _player_type, String _screen_type, String _item_id, String _brand, String _category_name, String _item_name, String _ad_data, double duration, String _ad_id, String video_action, String completed_questionnaire_at, String _gender, String _birth_year, String _birth_month, String _genre_current_age, String _posted_code) {
        if (_context == null) return;
        Map<String, Object> eventValue = new HashMap<String, Object>();
        // ad_id is added before the demographic block, so it is present for every video_action,
        // including video_leave.
        eventValue.put("ad_id", _ad_id);

        // For video_leave none of the demographic keys are added and their strings are never read;
        // for other actions each key is added only when its string is non-empty, and all five
        // strings must be non-null.
        if (!video_action.equals("video_leave")) {
            if (!_gender.equals("")) {
                eventValue.put("gender", _gender);
            }
            if (!_birth_year.equals("")) {
                eventValue.put("year", _birth_year);
            }
            if (!_birth_month.equals("")) {
                eventValue.put("month", _birth_month);
            }
            if (!_genre_current_age.equals("")) {
                eventValue.put("current_age", _genre_current_age);
            }
            if (!_posted_code.equals("")) {
                eventValue.put("postal_code", _posted_code);
            }
        }
        // screen_type is fixed to episode_detail regardless of _screen_type, which trackItemEvent
        // stores as ITEM_LOCATION_ID instead; completed_questionnaire_at is included even for
        // video_leave.
        eventValue.put("player_type", _player_type);
        eventValue.put("screen_type", "episode_detail");
        eventValue.put("completed_questionnaire_at", completed_questionnaire_at);
        // video_action becomes the AppsFlyer and GA event name, and GA tracking is always
        // requested.
        trackItemEvent(_context, eventValue, _location, _screen_type, _item_id, _brand, _category_name, _item_name, _ad_data, video_action, true);
    }

    /**
     * 動画視聴イベントを計測
     *
     * @param video_action イベント名。video_leave の場合は属性情報を付与しない
     */
    public static void logVideoEvent(Context _context, String _location, String _player_type, String _screen_type, String _item_id, String _brand, String _category_name, String _item_name, String _ad_data, double duration, double viewed_seconds, int view_percent, String video_action, String completed_questionnaire_at, String _gender, String _birth_year, String _birth_month, String _genre_current_age, String _posted_code) {
        if (_context == null) return;
        Map<String, Object> eventValue = new HashMap<String, Object>();

        // Playback metrics are added for every action, including video_leave; duration and
        // viewed_seconds are doubles and view_percent is an int.
        eventValue.put("duration", duration);
        eventValue.put("viewed_seconds", viewed_seconds);
        eventValue.put("view_percent", view_percent);
        eventValue.put("player_type", _player_type);
        eventValue.put("screen_type", "episode_detail");

        // If we're leaving the video then don't add perspective / demographic stuff to data
        if (!video_action.equals("video_leave")) {
            // Unlike logAdEvent, completed_questionnaire_at sits inside the leave check, so
            // video_leave events omit it.
            eventValue.put("completed_questionnaire_at", completed_questionnaire_at);
            if (!_gender.equals("")) {
                eventValue.put("gender", _gender);
            }
            if (!_birth_year.equals("")) {
                eventValue.put("year", _birth_year);
            }
            if (!_birth_month.equals("")) {
                eventValue.put("month", _birth_month);
            }
            if (!_genre_current_age.equals("")) {
                eventValue.put("current_age", _genre_current_age);
            }
            if (!_posted_code.equals("")) {
                eventValue.put("postal_code", _posted_code);
            }
        }
        // Same hand-off as logAdEvent; inside trackItemEvent only the video_view_0 event name
        // gains an orientation key.
        trackItemEvent(_context, eventValue, _location, _screen_type, _item_id, _brand, _category_name, _item_name, _ad_data, video_action, true);
    }

    /**
     * Modelからデバイス名を取得
     *
     * @param model Build.MODEL の値
     * @return 既知の Fire 端末ならその名称、それ以外は model をそのまま返す
     */
    public static String getDeviceName(String model) {
        // model must be non-null, since a switch on a null String throws NullPointerException;
        // matching is exact and case-sensitive, so MODEL_KFOT returns its name but a lower-case
        // variant falls through.
        switch (model) {
            case KINDLE_FIRE_MODEL:
                return "Kindle Fire (2011)";
            case MODEL_KFOT:
                return "Kindle Fire (2012)";
            case MODEL_KFTT:
                return "Kindle Fire HD (2012)";
            case MODEL_KFJWA:
                return "Kindle Fire HD 8.9 WAN (2012)";
            case MODEL_KFJWI:
                return "Kindle Fire HD 8.9 (2012)";
            case MODEL_KFSOWI:
                return "Kindle Fire HD (2013)";
            case MODEL_KFAPWA:
                return "Kindle Fire HDX 8.9 WAN";
            case MODEL_KFTHWA:
                return "Kindle Fire HDX WAN (2013)";
            case MODEL_KFTHWI:
                return "Kindle Fire HDX (2013)";
            case MODEL_KFAPWI:
                return "Kindle Fire HDX 8.9 (2013)";
            case MODEL_KFSAWA:
                return "Fire HDX 8.9 WAN (2014)";
            case MODEL_KFSAWI:
                return "Fire HDX 8.9 (2014)";
            case MODEL_KFARWI:
                return "Fire HD 6 (2014)";
            case MODEL_KFASWI:
                return "Fire HD 7 (2014)";
            case MODEL_KFMEWI:
                return "Fire HD 8 (2015)";
            case MODEL_KFTBWI:
                return "Fire HD 10 (2015)";
            case MODEL_KFFOWI:
                return "Fire (2015)";
            case MODEL_KFGIWI:
                return "Fire HD 8 (2016)";
            case MODEL_KFAUWI:
                return "Fire 7 (2017)";
            case MODEL_KFKAWI:
                return "Fire HD 8 (2018)";
            case MODEL_KFMAWI:
                return "Fire HD 10 (2019)";
            case MODEL_KFMUWI:
                return "Fire 7 (2019)";
            case MODEL_KFONWI:
                return "Fire HD 8 (2020)";
            case MODEL_KFDOWI:
                return "Fire HD 8 (2017)";
            case MODEL_KFSUWI:
                return "Fire HD 10 (2017)";
        }
        // Unknown models fall through unchanged, so a device without a known code reports its raw
        // Build.MODEL as the device value.
        return model;
    }

    /**
     * アイテム情報を付与したイベントを計測
     *
     * @param _category_access_date イベント名
     * @param track_ga              GA にも送信するか否か
     */
    private static void trackItemEvent(Context _context, Map<String, Object> eventValue, String _location, String sectionName, String _item_id, String _brand, String _category_name, String _item_name, String _ad_data, String _category_access_date, boolean track_ga) {
        if (_context == null) return;
        // Upper-case ITEM_* and LOCATION keys sit alongside the lower-case keys from the callers;
        // the sectionName parameter receives the callers' _screen_type and is stored as
        // ITEM_LOCATION_ID.
        eventValue.put("LOCATION", _location);
        eventValue.put("ITEM_LOCATION_ID", sectionName);
        eventValue.put("ITEM_ID", _item_id);
        // Brand, category, name and cast values pass through AppConfigHelper.truncateText, while
        // location and item id are stored as given.
        eventValue.put("ITEM_BRAND", AppConfigHelper.truncateText(_brand));
        eventValue.put("ITEM_CATEGORY", AppConfigHelper.truncateText(_category_name));
        eventValue.put("ITEM_NAME", AppConfigHelper.truncateText(_item_name));
        eventValue.put("cast", AppConfigHelper.truncateText(_ad_data));
        // An IP address from NetworkUtils.getIpAddress(true) is attached to every item event.
        eventValue.put("ip_address", NetworkUtils.getIpAddress(true));

        // experimentVariant and experimentName are shared static state read on every call; empty
        // strings omit the keys, and both must be non-null because equals is called on them.
        if (!AppConfigHelper.experimentVariant.equals("")) {
            eventValue.put("experiment-variant", AppConfigHelper.experimentVariant);
        }
        if (!AppConfigHelper.experimentName.equals("")) {
            eventValue.put("experiment-name", AppConfigHelper.experimentName);
        }
        AppsFlyerLib appsFlyerInstance = AppsFlyerLib.getInstance();
        // AppsFlyer is logged before the orientation step below, so the orientation key is added
        // only for the GA call.
        appsFlyerInstance.logEvent(_context, _category_access_date, eventValue);
        if (track_ga) {
            // 画面の向きは GA 向けの video_view_0 にのみ付与する
            if (_category_access_date.equals("video_view_0")) {
                Configuration configuration = _context.getResources().getConfiguration();
                // Any orientation other than landscape, including an undefined one, is recorded as
                // portrait.
                eventValue.put("orientation", configuration.orientation == Configuration.ORIENTATION_LANDSCAPE ? "landscape" : "portrait");
            }
            // _category_access_date carries the event name that the callers pass as video_action.
            GAHelper.logMapEvent(eventValue, _category_access_date);
        }
    }

    /**
     * 端末情報を付与したイベントを計測
     *
     * @param event_name イベント名
     * @param track_ga   GA にも送信するか否か
     */
    private static void trackEvent(Context _context, Map<String, Object> eventValue, String event_name, boolean track_ga) {
        if (_context == null) return;
        String osType;
        // os_type is chosen from AppConfigHelper.isDisabledStubTwo(), not from the device model.
        if (AppConfigHelper.isDisabledStubTwo()) {
            osType = "FireTablet";
        } else {
            osType = "Android";
        }
        // device holds the display name from getDeviceName, which falls back to the raw model
        // string.
        String model = android.os.Build.MODEL;
        String deviceN = getDeviceName(model);
        // os_version is the integer API level rather than the release string; for example, a
        // device on API 30 reports 30.
        int os_version = android.os.Build.VERSION.SDK_INT;
        String device = deviceN;

        eventValue.put("os_type", osType);
        eventValue.put("device", device);
        eventValue.put("os_version", os_version);
        // Reads the session started by the calling method; each caller of trackEvent starts a
        // session just before invoking it.
        eventValue.put("session_id", TreasureData.getSessionId(_context));

        // Experiment keys follow the same rule as in trackItemEvent and are added only when the
        // static strings are non-empty.
        if (!AppConfigHelper.experimentVariant.equals("")) {
            eventValue.put("experiment-variant", AppConfigHelper.experimentVariant);
        }
        if (!AppConfigHelper.experimentName.equals("")) {
            eventValue.put("experiment-name", AppConfigHelper.experimentName);
        }
        AppsFlyerLib appsFlyerInstance = AppsFlyerLib.getInstance();
        // The same map object goes to AppsFlyer and then to GAHelper, so both receive identical
        // keys.
        appsFlyerInstance.logEvent(_context, event_name, eventValue);
        if (track_ga) {
            GAHelper.logMapEvent(eventValue, event_name);
        }
    }
}
