/*
 * Base activity for the app's screens. It keeps the rotation and tablet settings, records a public
 * IP, and reports when the app is sent to the background. onCreate reads the stored "isTablet"
 * flag from default shared preferences and locks portrait unless it is set. Each onResume
 * registers the activity with CommonKotlin and, on a worker thread, fetches the public IP when
 * connected. When onTrimMemory reports the UI hidden, it flags NetworkUtils, logs a leave-app
 * analytics event, and may swap the launcher alias between two splash activities. The screen type
 * in that event comes from CommonKotlin's shared static state, which onTrimMemory first refreshes
 * with MainActivity's top fragment.
 */
package jp.telrolix.vplayer.free;

import android.app.ActivityManager;
import android.content.ComponentCallbacks2;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.preference.PreferenceManager;
import android.text.Html;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import jp.telrolix.vplayer.free.Control.AnalyticsEvents;
import jp.telrolix.vplayer.free.Control.CommonKotlin;
import jp.telrolix.vplayer.free.Control.NetworkUtil;
import jp.telrolix.vplayer.free.Control.NetworkUtils;
import jp.telrolix.vplayer.free.UI.AnnoucementDetail.AnnouncementDetailFragment;
import jp.telrolix.vplayer.free.UI.Announcement.AnnouncementListFragment;
import jp.telrolix.vplayer.free.UI.CampaignDetail.CampaignDetailFragment;
import jp.telrolix.vplayer.free.UI.ProgramGuide.ProgramGuideFragment;
import jp.telrolix.vplayer.free.UI.Questionaire.NewQuestionnaireFragment;
import jp.telrolix.vplayer.free.UI.ViewAll.ViewAllFragment;
import jp.telrolix.vplayer.free.UI.WatchingFavorite.WatchingFavoriteFragment;
import jp.telrolix.vplayer.free.UI.article.ArticleFragment;
import jp.telrolix.vplayer.free.UI.articleDetail.ArticleDetailFragment;
import jp.telrolix.vplayer.free.UI.home.HomeNewFragment;
import jp.telrolix.vplayer.free.UI.search.SearchFragment;

public class BaseActivity extends AppCompatActivity {

  /**
   * Set in the constructor from the runtime class, so a subclass such as MainActivity gets
   * "MainActivity" rather than "BaseActivity".
   */
  protected String logTag;

  /**
   * Cached from "isTablet" in onCreate; stays false before onCreate runs or when the key was never
   * stored.
   */
  private boolean tablet;

  private SharedPreferences prefs;

  public BaseActivity() {
    logTag = getClass().getSimpleName();
  }

  /**
   * True lets the system pick the orientation from the sensor and user settings; false forces
   * portrait.
   */
  private void setAutoRotation(boolean isEnable) {
    if (isEnable) {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    } else {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
  }

  /**
   * Puts the same screen type under both "location" and "screen_type". The questionnaire flag wins
   * first, then any of the three home-visibility flags, then the activity name, then, for
   * MainActivity only, the current fragment's class. No activity name, a null fragment or no match
   * all give an empty string.
   */
  private Map<String, Object> getAnalyticsParams() {
    Map<String, Object> params = new HashMap<>();
    String screenType = "";
    if (CommonKotlin.getCurrentActivityName() != null) {
      if (CommonKotlin.isQuestionnaireShowing) {
        screenType = "questionnaire";
      } else if (CommonKotlin.isHomeVisible || CommonKotlin.isHomeTabVisible || CommonKotlin.isHomeFeedVisible) {
        screenType = "home";
      } else if (CommonKotlin.getCurrentActivityName().equals("ProgramDetailActivity")) {
        screenType = "program_detail";
      } else if (CommonKotlin.getCurrentActivityName().equals("EpisodeDetailActivity")) {
        screenType = "episode_detail";
      } else if (CommonKotlin.getCurrentActivityName().equals("NewOnboardingActivity")) {
        screenType = "tutorial";
      } else if (CommonKotlin.getCurrentActivityName().equals("MainActivity")) {
        if (CommonKotlin.currentFragment == null) {
          screenType = "";
        } else if (CommonKotlin.currentFragment instanceof HomeNewFragment) {
          screenType = "home";
        } else if (CommonKotlin.currentFragment instanceof ProgramsFragment) {
          screenType = "program_list";
        } else if (CommonKotlin.currentFragment instanceof FavoriteListFragment) {
          screenType = "favorite_list";
        } else if (CommonKotlin.currentFragment instanceof PlayHistoryFragment) {
          screenType = "watching_list";
        } else if (CommonKotlin.currentFragment instanceof WatchingFavoriteFragment) {
          // Page 0 maps to watching and 1 to favorites; any other index, including a negative one,
          // maps to watch later.
          int index = ((WatchingFavoriteFragment) CommonKotlin.currentFragment).getCurrentPage();
          if (index == 0) {
            screenType = "watching_list";
          } else if (index == 1) {
            screenType = "favorite_list";
          } else {
            screenType = "watch_later_list";
          }
        } else if (CommonKotlin.currentFragment instanceof SearchFragment) {
          screenType = "search";
        } else if (CommonKotlin.currentFragment instanceof ArticleFragment) {
          screenType = "article";
        } else if (CommonKotlin.currentFragment instanceof ArticleDetailFragment) {
          screenType = "article_detail";
        } else if (CommonKotlin.currentFragment instanceof ProgramGuideFragment) {
          screenType = "programguide";
        } else if (CommonKotlin.currentFragment instanceof SettingsFragmentMain) {
          screenType = "setting";
        } else if (CommonKotlin.currentFragment instanceof ViewAllFragment) {
          // String concatenation turns a viewAllType of "new" into "view_all_new", and a null into
          // "view_all_null".
          screenType = "view_all_" + CommonKotlin.viewAllType;
        } else if (CommonKotlin.currentFragment instanceof CampaignDetailFragment) {
          screenType = "campaign_detail";
        } else if (CommonKotlin.currentFragment instanceof AnnouncementDetailFragment) {
          screenType = "info_detail";
        } else if (CommonKotlin.currentFragment instanceof AnnouncementListFragment) {
          screenType = "info_list";
        }
      }
    }
    params.put("location", screenType);
    params.put("screen_type", screenType);
    return params;
  }

  /**
   * Disables the old alias before enabling the new one in this package. DONT_KILL_APP keeps the
   * running process alive while the launcher entry changes.
   */
  private void switchLauncherAlias(String fromAlias, String toAlias) {
    // disable current component
    getPackageManager().setComponentEnabledSetting(
      new ComponentName("jp.telrolix.vplayer.free", fromAlias),
      PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

    // enable new component
    getPackageManager().setComponentEnabledSetting(
      new ComponentName("jp.telrolix.vplayer.free", toAlias),
      PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
  }

  /**
   * Both bounds come from preferences in "yyyy-MM-dd HH:mm:ss". An empty or malformed string makes
   * parse throw, and the catch leaves the icon as it is. If the current task was started through
   * an alias (origActivity set), it switches back once the end time has passed. Otherwise it
   * switches to the new icon only strictly between start and end, so both boundary instants are
   * excluded.
   */
  private void updateAlternateIcon() {
    String iconStartDate = prefs.getString("alternate_icon_start_date", "");
    String iconEndDate = prefs.getString("alternate_icon_end_date", "");

    try {
      SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
      Date targetStartDate = dateFormat.parse(iconStartDate);
      Date targetEndDate = dateFormat.parse(iconEndDate);

      long currentTime = System.currentTimeMillis();
      // If getAppTasks returns an empty list, get(0) throws and the catch below ends the method
      // without switching.
      ActivityManager.AppTask taskInfo = (ActivityManager.AppTask) ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE))
                                .getAppTasks().get(0); // 0 is the current task
      if (taskInfo.getTaskInfo().origActivity != null) {
        if (targetEndDate != null && currentTime > targetEndDate.getTime()) {
          switchLauncherAlias("jp.telrolix.vplayer.free.SplashActivityNewIcon", "jp.telrolix.vplayer.free.SplashActivity");
        }
      } else {
        if (targetStartDate != null && targetEndDate != null
          && currentTime > targetStartDate.getTime() && currentTime < targetEndDate.getTime()) {
          switchLauncherAlias("jp.telrolix.vplayer.free.SplashActivity", "jp.telrolix.vplayer.free.SplashActivityNewIcon");
        }
      }
    } catch (Exception e) {
      new String("Change Icon err=" + e.toString());
    }
  }

  /**
   * Blocking network I/O, so it is called from the worker thread started in onResume. All lines
   * are joined with no separator, and markup is stripped before the value is stored under
   * "global_ip". An IOException leaves the previously stored value unchanged.
   */
  public void fetchGlobalIp(String url) {
    StringBuilder result = new StringBuilder();
    try {
      URL source_url = new URL(url);
      // The connection is wrapped by Firebase Performance so the request is measured; reading
      // works the same as on the plain connection.
      URLConnection urlconnection = (URLConnection) FirebasePerfUrlConnection.instrument(source_url.openConnection());

      try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlconnection.getInputStream()))) {
        String line;
        while ((line = bufferedReader.readLine()) != null) {
          result.append(line);
        }
        bufferedReader.close();
      }
      // Html.fromHtml removes tags and decodes entities, so a reply wrapped in HTML still yields
      // just its text.
      String global_ip = Html.fromHtml(result.toString()).toString();

      new String("global_ip === " + global_ip);
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
      prefs.edit().putString("global_ip", global_ip).apply();

    } catch (IOException e) {
    }
  }

  public boolean isTablet() {
    return tablet;
  }

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Must be assigned here before onTrimMemory can call updateAlternateIcon, which reads this
    // field.
    prefs = PreferenceManager.getDefaultSharedPreferences(this);
    tablet = prefs.getBoolean("isTablet", false);
    // Rotation is left free only for tablets; phones stay in portrait.
    setAutoRotation(prefs.getBoolean("isTablet", false));
  }//end onCreate()

  @Override
  public void onCreate(Bundle savedInstance, PersistableBundle p) {
    super.onCreate(savedInstance, p);
  }

  @
  Override
  public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
    new String("isInMultiWindowMode ==== " + isInMultiWindowMode);
    super.onMultiWindowModeChanged(isInMultiWindowMode);
    // Keeps NetworkUtils informed of split-screen state for code that reads it later.
    NetworkUtils.setInMultiWindowMode(isInMultiWindowMode);
  }

  @Override protected void onPause() {
    super.onPause();
  }

  @Override protected void onResume() {
    super.onResume();
    // Registers this activity with CommonKotlin so the activity name checks in getAnalyticsParams
    // see it.
    CommonKotlin.setCurrentActivity(this);
    // A new thread is started on every resume and is not joined; the connectivity check avoids a
    // request that would only fail.
    Thread thread = new Thread(() -> {
      if (NetworkUtil.isConnected(getApplicationContext())) {
        fetchGlobalIp(getString(R.string.global_ip_url));
      }
    });
    thread.start();
  }

  @Override protected void onStart() {
    super.onStart();
  }

  @Override protected void onStop() {
    super.onStop();
  }

  @Override public void onTrimMemory(int level) {
    super.onTrimMemory(level);
    // Runs before the UI-hidden check, so getAnalyticsParams sees the fragment that was on top
    // when the app was left.
    if (this instanceof MainActivity) {
      // A questionnaire on top does not overwrite currentFragment, so the fragment beneath it
      // stays recorded.
      if (!(((MainActivity)this).getTopFragment() instanceof NewQuestionnaireFragment)) {
        CommonKotlin.currentFragment = ((MainActivity) this).getTopFragment();
      }
    }

    // Only the UI-hidden level, when all of the app's UI leaves the screen, logs the event and may
    // switch the icon. Other levels only refresh the fragment above.
    if (level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
      NetworkUtils.setUiHidden(true);
      AnalyticsEvents.logLeaveApp(this, getAnalyticsParams());
      updateAlternateIcon();
    }
  }
}
