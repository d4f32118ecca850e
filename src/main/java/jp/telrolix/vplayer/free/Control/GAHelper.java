/*
 * Builds analytics events for two back ends. Firebase Analytics, reached through analytics(),
 * receives Bundles of string, int and double parameters under an event name. The Google Analytics
 * Tracker from tracker() receives event and timing hits. Both instances come from VodApplication
 * and are shared by all callers. The Action, Category and Screen enums turn constants into
 * localized labels from string resources, so each lookup needs a Context. Many log methods shorten
 * brand, category, name and cast text with AppConfigHelper.truncateText, and several attach an
 * ip_address read from default shared preferences.
 */
package jp.telrolix.vplayer.free.Control;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;

import androidx.preference.PreferenceManager;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Iterator;
import java.util.Map;

import jp.telrolix.vplayer.free.R;
import jp.telrolix.vplayer.free.VodApplication;

public class GAHelper
{
    /**
     * Labels for tracker actions. getName maps EnterScreen, ExitScreen and Click to string
     * resources; Select has no case and falls through to null.
     */
    public enum Action
    {
	EnterScreen,
	ExitScreen,
	Select,
	Click;

	public String getName( Context context )
	{
	    switch ( this ) {
	    case EnterScreen:
		return context.getString( R.string.ga_screen_start );
            case ExitScreen:
		return context.getString( R.string.ga_screen_stop );
	    case Click:
		return context.getString( R.string.ga_click );
	    }

	    return null;
	}
    }

    public enum Category
    {
	Screen,
	UserEvent,
	ApiRequest,
	AppEvent,
	Exception;

	/**
	 * Every constant has its own case, so the trailing app-event label is reached only if a
	 * constant is added without one.
	 */
	public String getName( Context context )
	{
	    switch ( this ) {
	    case Screen:
		return context.getString( R.string.ga_category_screen );
	    case UserEvent:
		return context.getString( R.string.ga_category_user_event );
	    case AppEvent:
		return context.getString( R.string.ga_category_app_event );
	    case ApiRequest:
		return context.getString( R.string.ga_api_request );
	    case Exception:
		return context.getString( R.string.ga_category_exception );
            }

	    return context.getString( R.string.ga_category_app_event );
	}
    }

    public enum Screen
    {
	Splash,
	WelCome,
	Home,
	ProgramList,
	ProgramDetail,
	EpisodeDetail,
	HistoryDetail,
	Setting,
	NewsList,
	NewsDetail,
	ConfigDisplay,
	Website;

	/**
	 * Each constant maps to exactly one string resource id. resId starts at 0 but every case sets
	 * it before getString runs, and the default branch returning null is reached only by a
	 * constant without a case.
	 */
	public String getName( Context context )
	{
	    int resId = 0;

	    switch ( this ) {
	    case Splash:
		resId = R.string.ga_splash;
		break;
	    case WelCome:
		resId = R.string.ga_welCome;
		break;
	    case Home:
		resId = R.string.ga_home;
		break;
	    case ProgramList:
		resId = R.string.ga_program_list;
		break;
	    case ProgramDetail:
		resId = R.string.ga_program_detail;
		break;
	    case EpisodeDetail:
		resId = R.string.ga_episodes_detail;
		break;
	    case HistoryDetail:
		resId = R.string.ga_history;
		break;
	    case Setting:
		resId = R.string.ga_settings;
		break;
	    case NewsList:
		resId = R.string.ga_news_list;
		break;
	    case NewsDetail:
		resId = R.string.ga_news_detail;
		break;
	    case ConfigDisplay:
		resId = R.string.ga_quality_config;
		break;
	    case Website:
		resId = R.string.ga_website;
		break;
	    default:
		return null;
	    }

            return context.getString( resId );
	}
    }


    /**
     * Rounds through BigDecimal with HALF_UP, so ties go away from zero: roundTo(2.5, 0) gives 3.0
     * and roundTo(-2.5, 0) gives -3.0. The BigDecimal holds the exact binary value of the double,
     * and that value is what gets rounded. A negative places throws IllegalArgumentException, and
     * NaN or infinity throws NumberFormatException from the BigDecimal constructor.
     */
    public static double roundTo( double value, int places )
    {
	if ( places < 0 )
	    throw new IllegalArgumentException();

	BigDecimal bd = new BigDecimal( value );
	bd = bd.setScale( places, RoundingMode.HALF_UP );

	return bd.doubleValue();
    }


    /**
     * Every log method below fetches the instance through this call each time rather than holding
     * its own reference.
     */
    public static FirebaseAnalytics analytics()
    {
        return VodApplication.getFirebaseAnalytics();
    }

    public static Tracker tracker()
    {
        return VodApplication.getTracker();
    }

    /**
     * context is not read. The device name comes from Build.MODEL through
     * AnalyticsEvents.getDeviceName, and timestamp is the current wall-clock time in milliseconds
     * stored as a string.
     */
    public static void logDeviceEvent( Context context, String itemId,
				       String itemBrand, String itemCategory,
				       String itemName, String eventName )
    {
        Bundle params = new Bundle();
        params.putString( "device_name", AnalyticsEvents.getDeviceName( Build.MODEL ) );
        params.putString( "os_version", Build.VERSION.RELEASE );
        params.putString( "timestamp", String.valueOf( System.currentTimeMillis() ) );
        params.putString( "ITEM_ID", itemId );
        params.putString( "ITEM_BRAND", AppConfigHelper.truncateText( itemBrand ) );
        params.putString( "ITEM_CATEGORY", AppConfigHelper.truncateText( itemCategory ) );
        params.putString( "ITEM_NAME", AppConfigHelper.truncateText( itemName ) );
        analytics().logEvent( eventName, params );
    }

    /**
     * Sends view_homescreen with an empty parameter bundle.
     */
    public static void logHomeScreen()
    {
        Bundle params = new Bundle();
        analytics().logEvent( "view_homescreen", params );
    }

    public static void logSearch( Context context, String search_term, int size )
    {
        Bundle params = new Bundle();
        params.putString( "search_term", search_term );
        params.putInt( "number_of_search_result", size );
        // Prefers the stored global_ip preference. Java evaluates arguments first, so
        // NetworkUtils.getIpAddress(true) runs on every call even when the preference is present.
        params.putString( "ip_address",
                          PreferenceManager.getDefaultSharedPreferences( context ).getString( "global_ip",
                                                                    NetworkUtils.getIpAddress( true ) ) );
        analytics().logEvent( "search", params );
    }

    /**
     * viewSeconds is stored as a string, not a number, and location and itemId are stored without
     * truncation.
     */
    public static void logViewSeconds( Context context, String location, String itemId,
				       String itemBrand, String itemCategory,
				       String itemName, String viewSeconds, String eventName )
    {
        Bundle params = new Bundle();
        params.putString( "LOCATION", location );
        params.putString( "ITEM_ID", itemId );
        params.putString( "ITEM_BRAND", AppConfigHelper.truncateText( itemBrand ) );
        params.putString( "ITEM_CATEGORY", AppConfigHelper.truncateText( itemCategory ) );
        params.putString( "ITEM_NAME", AppConfigHelper.truncateText( itemName ) );
        params.putString( "view_seconds", viewSeconds );

        analytics().logEvent( eventName, params );
    }

    public static void logSelectContent( Context context, String location,
					 String select_content, String itemId,
					 String itemBrand, String itemCategory, String eventName )
    {
        Bundle params = new Bundle();
        params.putString( "LOCATION", location );
        params.putString( "select_content", select_content );
        params.putString( "ITEM_ID", itemId );
        params.putString( "ITEM_BRAND", AppConfigHelper.truncateText( itemBrand ) );
        params.putString( "ITEM_CATEGORY", AppConfigHelper.truncateText( itemCategory ) );
        analytics().logEvent( eventName, params );
    }

    /**
     * isEpisode chooses which key pair holds key and name: EPISODE_KEY and EPISODE_NAME when true,
     * PROGRAM_KEY and PROGRAM_NAME otherwise. The Boolean is unboxed at the if, so a null argument
     * throws NullPointerException.
     */
    public static void logPageEvent( Boolean isEpisode, String eventName,
				     String pageTitle, String key, String name )
    {
        Bundle params = new Bundle();
        params.putString( "PAGE_TITLE", pageTitle );

        if ( isEpisode ) {
            params.putString( "EPISODE_KEY", key );
            params.putString( "EPISODE_NAME", name );
        }
        else {
            params.putString( "PROGRAM_KEY", key );
            params.putString( "PROGRAM_NAME", name );
        }

        analytics().logEvent( eventName, params );
    }

    public static void logItemEvent( Context context, String contentType,
                                     String itemId, String eventName )
    {
        Bundle params = new Bundle();
        params.putString( "CONTENT_TYPE", contentType );
        params.putString( "ITEM_ID", itemId );
        analytics().logEvent( eventName, params );
    }

    /**
     * Copies each entry as a string parameter. Keys must be Strings or the cast throws
     * ClassCastException, and every '-' becomes '_', so "item-id" is sent as "item_id". Values go
     * through toString, so a null value throws NullPointerException. Keys that differ only by '-'
     * versus '_' collapse into one, and the entry iterated last wins.
     */
    public static void logMapEvent( Map<String, Object> paramsMap, String eventName )
    {
        Bundle params = new Bundle();
        Iterator it = paramsMap.entrySet().iterator();

        while ( it.hasNext() ) {
            Map.Entry pair = ( Map.Entry )it.next();
	    String key = ( String )pair.getKey();
	    key = key.replace( '-', '_' );
            params.putString( key, pair.getValue().toString() );
        }

        analytics().logEvent( eventName, params );
    }

    /**
     * contentType is written under both ad_id and player_type. VALUE is the only double parameter,
     * and screenType and completedQuestionnaireAt are stored as given.
     */
    public static void logLocationItemEvent( Context context, String location,
					     String screenType, String itemLocationId,
					     String itemId, String itemBrand,
					     String itemCategory, String itemName,
					     String cast, double value,
					     String contentType, String eventName,
					     String completedQuestionnaireAt )
    {
        Bundle params = new Bundle();
        params.putString( "LOCATION", location );
        params.putString( "ITEM_LOCATION_ID", itemLocationId );
        params.putString( "ITEM_ID", itemId );
        params.putString( "ITEM_BRAND", AppConfigHelper.truncateText( itemBrand ) );
        params.putString( "ITEM_CATEGORY", AppConfigHelper.truncateText( itemCategory ) );
        params.putString( "ITEM_NAME", AppConfigHelper.truncateText( itemName ) );
        params.putString( "cast", AppConfigHelper.truncateText( cast ) );
        params.putString( "completed_questionnaire_at", completedQuestionnaireAt );
        params.putString( "ad_id", contentType );
        params.putString( "player_type", contentType );
        params.putString( "SCREEN_TYPE", screenType );
        params.putDouble( "VALUE", value );
        params.putString( "ip_address",
                          PreferenceManager.getDefaultSharedPreferences( context ).getString( "global_ip",
                                                                    NetworkUtils.getIpAddress( true ) ) );

        analytics().logEvent( eventName, params );
    }

    /**
     * speed is stored as a string under SPEED alongside the truncated item fields.
     */
    public static void logSpeedEvent( Context context, String location, String itemId,
				      String itemBrand, String itemCategory,
				      String itemName, String speed, String eventName )
    {
        Bundle params = new Bundle();
        params.putString( "LOCATION", location );
        params.putString( "ITEM_ID", itemId );
        params.putString( "ITEM_BRAND", AppConfigHelper.truncateText( itemBrand ) );
        params.putString( "ITEM_CATEGORY", AppConfigHelper.truncateText( itemCategory ) );
        params.putString( "ITEM_NAME", AppConfigHelper.truncateText( itemName ) );
        params.putString( "SPEED", speed );
        analytics().logEvent( eventName, params );
    }

    /**
     * Always logs under the fixed event name share and copies location into both LOCATION and
     * SCREEN_TYPE. Brand, category and name are stored without truncateText.
     */
    public static void logShare( Context context, String location,
				 String itemLocationId, String itemId,
				 String itemBrand, String itemCategory, String itemName,
				 String contentType )
    {
        Bundle params = new Bundle();
        params.putString( "LOCATION", location );
        params.putString( "SCREEN_TYPE", location );
        params.putString( "ITEM_LOCATION_ID", itemLocationId );
        params.putString( "ITEM_ID", itemId );
        params.putString( "ITEM_BRAND", itemBrand );
        params.putString( "ITEM_CATEGORY", itemCategory );
        params.putString( "ITEM_NAME", itemName );
        params.putString( "CONTENT_TYPE", contentType );

        analytics().logEvent( "share", params );
    }

    /**
     * Uses lower-case keys item_id, item_name and screen_name with untruncated values; context is
     * unused.
     */
    public static void logItemScreen( Context context, String eventName, String itemId,
				      String itemName, String screenName )
    {
        Bundle params = new Bundle();
        params.putString( "item_id", itemId );
        params.putString( "item_name", itemName );
        params.putString( "screen_name", screenName );
        analytics().logEvent( eventName, params );
    }

    public static void logItemClick( Context context, String location, String itemId,
				     String itemBrand, String itemCategory, String itemName,
				     String eventName )
    {
        Bundle params = new Bundle();
        params.putString( "LOCATION", location );
        params.putString( "ITEM_ID", itemId );
        params.putString( "ITEM_BRAND", AppConfigHelper.truncateText( itemBrand ) );
        params.putString( "ITEM_CATEGORY", AppConfigHelper.truncateText( itemCategory ) );
        params.putString( "ITEM_NAME", AppConfigHelper.truncateText( itemName ) );
        analytics().logEvent( eventName, params );
    }

    /**
     * Like logItemScreen, this uses lower-case keys and stores brand and name untruncated.
     */
    public static void logBrandItemEvent( Context context, String eventName,
					  String screenName, String itemBrand, String itemName )
    {
        Bundle params = new Bundle();
        params.putString( "screen_name", screenName );
        params.putString( "item_brand", itemBrand );
        params.putString( "item_name", itemName );
        analytics().logEvent( eventName, params );
    }

    /**
     * Sets Firebase user properties, which stay on the analytics instance for later events, unlike
     * the per-event bundles elsewhere.
     */
    public static void setUserProperties( String childBirthYear, String childGender )
    {
        analytics().setUserProperty( "tx_birth_year", childBirthYear );
        analytics().setUserProperty( "tx_gender", childGender );
    }

    public static void logInactiveRecommendation( String itemId )
    {
        Bundle params = new Bundle();
        params.putString( "item_id", itemId );
        analytics().logEvent( "inactive_recommendation", params );
    }

    public static void logSearchItem( Context context, String searchTerm,
				      String location, String itemLocationId,
				      String itemId, String itemBrand,
				      String itemCategory, String itemName, String eventName )
    {
        Bundle params = new Bundle();
        params.putString( "SEARCH_TERM", searchTerm );
        params.putString( "LOCATION", location );
        params.putString( "ITEM_LOCATION_ID", itemLocationId );
        params.putString( "ITEM_ID", itemId );
        params.putString( "ITEM_BRAND", AppConfigHelper.truncateText( itemBrand ) );
        params.putString( "ITEM_CATEGORY", AppConfigHelper.truncateText( itemCategory ) );
        params.putString( "ITEM_NAME", AppConfigHelper.truncateText( itemName ) );
        // Reads preferences through the application context; the fallback IP is still computed on
        // every call, as in logSearch.
        params.putString( "ip_address",
                          PreferenceManager.getDefaultSharedPreferences( context.getApplicationContext() ).getString( "global_ip",
                                                                                            NetworkUtils.getIpAddress( true ) ) );
        analytics().logEvent( eventName, params );
    }

    public static void logVideoView( Context context, String location,
				     String itemLocationId, String itemId,
				     String itemBrand, String itemCategory,
				     String itemName, String cast,
				     double duration, double viewedSeconds, int viewPercent,
				     String eventName )
    {
        Configuration config = context.getResources().getConfiguration();
        Bundle params = new Bundle();

        params.putString( "LOCATION", location );
        params.putString( "ITEM_LOCATION_ID", itemLocationId );
        params.putString( "ITEM_ID", itemId );
        params.putString( "ITEM_BRAND", AppConfigHelper.truncateText( itemBrand ) );
        params.putString( "ITEM_CATEGORY", AppConfigHelper.truncateText( itemCategory ) );
        params.putString( "ITEM_NAME", AppConfigHelper.truncateText( itemName ) );
        params.putString( "cast", AppConfigHelper.truncateText( cast ) );
        params.putDouble( "duration", duration );
        params.putDouble( "viewed_seconds", viewedSeconds );
        params.putInt( "view_percent", viewPercent );
        params.putString( "ip_address",
                          PreferenceManager.getDefaultSharedPreferences( context ).getString( "global_ip",
                                                                    NetworkUtils.getIpAddress( true ) ) );
        // Only the event named exactly video_view_0 carries orientation. Any configuration other
        // than landscape, including an undefined one, is reported as portrait.
        if ( eventName.equals( "video_view_0" ) )
            params.putString( "orientation",
                              ( config.orientation == Configuration.ORIENTATION_LANDSCAPE ) ?
                              "landscape" :
                              "portrait" );

        analytics().logEvent( eventName, params );
    }

    /**
     * Sets the screen name on the shared Tracker before sending, and the name stays set for later
     * hits from any caller. The category is always UserEvent, and passing Action.Select supplies a
     * null action name.
     */
    public static void sendScreenEvent( Context context, Screen screen,
					Action action, String label )
    {
	Tracker t = tracker();

	t.setScreenName( screen.getName( context ) );

	HitBuilders.EventBuilder eventBuilder =
	    new HitBuilders.EventBuilder()
	    .setCategory( Category.UserEvent.getName( context ) )
	    .setAction( action.getName( context ) )
	    .setLabel( label );

	t.send( eventBuilder.build() );
    }

    /**
     * The timing category is fixed to ApiRequest. The category argument becomes the label, name
     * becomes the variable, and timeInMs is the value in milliseconds.
     */
    public static void sendTiming( Context context, Screen screen,
				   String category, String name, long timeInMs )
    {
	Tracker t = tracker();

	t.setScreenName( screen.getName( context ) );

	t.send( new HitBuilders.TimingBuilder()
		.setCategory( Category.ApiRequest.getName( context ) )
		.setLabel( category )
		.setVariable( name )
		.setValue( timeInMs )
		.build() );
    }

    /**
     * Any configuration orientation other than landscape is reported as portrait.
     */
    public static void logScreenItem( Context context, Screen screen )
    {
        Configuration config = context.getResources().getConfiguration();
        Bundle params = new Bundle();
	params.putString( "screen_name", screen.getName( context ) );
        params.putString( "orientation",
                          ( config.orientation == Configuration.ORIENTATION_LANDSCAPE ) ?
                          "landscape" :
                          "portrait" );
        analytics().logEvent( "screen_item", params );
    }

    /**
     * Sends two Firebase events in order: screen_item from logScreenItem, then screen_event with
     * the Screen category, the EnterScreen action and the screen label.
     */
    public static void logScreenEnter( Context context, Screen screen )
    {
	GAHelper.logScreenItem( context, screen );
	Bundle params = new Bundle();
	params.putString( "item_category", GAHelper.Category.Screen.getName( context ) );
	params.putString( "item_action", GAHelper.Action.EnterScreen.getName( context ) );
	params.putString( "item_label", screen.getName( context ) );
	GAHelper.analytics().logEvent( "screen_event", params );
    }

    public static void logScreenExit( Context context, Screen screen )
    {
	Bundle params = new Bundle();
	params.putString( "item_category", GAHelper.Category.Screen.getName( context ) );
	params.putString( "item_action", GAHelper.Action.ExitScreen.getName( context ) );
	params.putString( "item_label", screen.getName( context ) );
	// Carries the same fields as logScreenEnter with the ExitScreen action, but is logged as
	// user_event and sends no screen_item event.
	GAHelper.analytics().logEvent( "user_event", params );
    }
}
