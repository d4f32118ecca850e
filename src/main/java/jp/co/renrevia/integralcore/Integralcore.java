/*
 * Collects device and app details into a measure record, queues it, and sends queued records as
 * GET query strings to a measure endpoint; it also fetches or posts questionnaire records to a
 * second endpoint. Every public entry point first runs doInit, which reads a JSON asset once into
 * static fields that all later requests share: endpoints, site hash, timeouts, attempt count,
 * queue cap and debug logging. The work then moves to an AsyncTask background method. The measure
 * task builds the record, lets the caller's function rewrite it, queues it and calls access to
 * transmit. The questionnaire task builds a base record, then either posts it or obtains a
 * checksum and fetches, and hands the result to the callback; identifiers and the checksum persist
 * as small text files under the app's files directory.
 */
package jp.co.renrevia.integralcore;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import androidx.annotation.RequiresPermission;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import jp.co.renrevia.integralcore.dtos.IntegralcoreMeasureDto;
import jp.co.renrevia.integralcore.dtos.QuestionnaireDto;
import jp.co.renrevia.integralcore.enums.DEVICE_TYPE;
import jp.co.renrevia.integralcore.enums.OS_TYPE;
import jp.co.renrevia.integralcore.enums.REQUEST_TYPE;
import jp.co.renrevia.integralcore.interfaces.IntegralcoreFunction;
import jp.co.renrevia.integralcore.utils.JsonUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Integralcore.
 */
public class Integralcore {

  /** TAG. */
  private static String TAG = "integralcore";

  /** Config file name. */
  private static String CONFIG = "integralcore.json";

  /** SDK VERSION. */
  private static final String VERSION = "1.3.0.1";

  /** Measure endpoint. */
  private static String measureUrl = "https://measure.dev.analytics.example/measure";

  /** DMGR endpoint. */
  private static String dmgrUrl = "https://measure.dev.analytics.example/dmgr";

  /** Site hash. */
  private static String siteHash;

  /** Debug mode. */
  private static boolean isDebug;

  /** Connect timeout. */
  private static int connectTimeout = 1000;

  /** Read timeout. */
  private static int readTimeout = 1000;

  /** Retry count. */
  private static int retryCount = 3;

  /** Queue length. */
  private static int queueLength = 10;

  /** Local file name, stored unique user id. */
  private static final String uuidFileName = "uuid.txt";

  /** Local file name, stored DMGR check sum. */
  private static final String dmgrCheckSumFileName = "dmgrCheckSum.txt";

  /** Init status. */
  private static boolean initialized;

  /** Measure queue. */
  private static Queue<IntegralcoreMeasureDto> queue = new ConcurrentLinkedQueue<>();

  /** Location manager. */
  private static LocationManager locationManager;

  /** Location. */
  private static Location location;


  /**
   * MEMO: Parent class can't be instantiated.
   */
  private Integralcore() {
  }

  /**
   * doInit.
   *
   * @param context Context.
   * @return Status.
   */
  public static synchronized boolean doInit(final Context context) {
    // Settings are read once and cached in static fields. The method is synchronized, so
    // concurrent first calls from several entry points parse the asset one at a time, and once a
    // call has succeeded every later call returns here without reading anything. A failed call
    // leaves initialized false, so the next entry point tries the whole read again.
    if (initialized) {
      return true;
    }

    // A null context fails before any field is touched, so the defaults stay as they are.
    if (context == null) {
      return false;
    }

    // The settings come from the APK's assets, not from the files directory that holds the
    // identifier and checksum files.
    AssetManager assetManager = context.getResources().getAssets();
    InputStream is = null;
    InputStreamReader is2 = null;
    BufferedReader br = null;
    try {
      is = assetManager.open(CONFIG);
      is2 = new InputStreamReader(is);
      br = new BufferedReader(is2);

      // Lines are joined without their line breaks before parsing.
      StringBuilder sb = new StringBuilder();
      String line;
      while ((line = br.readLine()) != null) {
        sb.append(line);
      }

      publishLog("json = ", sb.toString());
      JSONObject json = new JSONObject(sb.toString());
      // Each key is optional: wherever JsonUtil yields null, the field keeps its built-in default.
      // Fields are assigned as parsing proceeds, so an override applied here stays in place even
      // if a later step makes this call return false.
      String measureUrl1 = JsonUtil.readJsonNodeAsString(json, "measure-url");
      if (measureUrl1 != null) {
        measureUrl = measureUrl1;
      }
      String siteHash1 = JsonUtil.readJsonNodeAsString(json, "site-hash");
      if (siteHash1 != null) {
        siteHash = siteHash1;
      }
      Boolean isDebug1 = JsonUtil.readJsonNodeAsBoolean(json, "debug");
      if (isDebug1 != null) {
        isDebug = isDebug1;
      }
      Integer connectTimeout1 = JsonUtil.readJsonNodeAsInteger(json, "connect-timeout");
      if (connectTimeout1 != null) {
        connectTimeout = connectTimeout1;
      }
      Integer readTimeout1 = JsonUtil.readJsonNodeAsInteger(json, "read-timeout");
      if (readTimeout1 != null) {
        readTimeout = readTimeout1;
      }
      Integer retryCount1 = JsonUtil.readJsonNodeAsInteger(json, "retry-count");
      if (retryCount1 != null) {
        retryCount = retryCount1;
      }
      Integer queueLength1 = JsonUtil.readJsonNodeAsInteger(json, "queue-length");
      if (queueLength1 != null) {
        queueLength = queueLength1;
      }
      String dmgrUrl1 = JsonUtil.readJsonNodeAsString(json, "dmgr-url");
      if (dmgrUrl1 != null) {
        dmgrUrl = dmgrUrl1;
      }

    } catch (IOException e) {
      // Each failure path returns false, so initialized stays false. The catch for Exception also
      // covers runtime errors thrown by the JsonUtil readers.
      publishLog("Config file is not found. e = ", e.getMessage());
      return false;

    } catch (JSONException e) {
      publishLog("Config file is unparsable. e = ", e.getMessage());
      return false;

    } catch (Exception e) {
      publishLog("Unexpected error. e = ", e.getMessage());
      return false;

    } finally {
      // Each stream is closed in its own try, so a failure closing one does not stop the others
      // from being closed.
      if (is != null) {
        try {
          is.close();
        } catch (Exception ignore) {
        }
      }
      if (is2 != null) {
        try {
          is2.close();
        } catch (Exception ignore) {
        }
      }
      if (br != null) {
        try {
          br.close();
        } catch (Exception ignore) {
        }
      }
    }

    // site-hash is the only required setting. Without it, initialization fails even though the
    // other values read above were already applied.
    if (siteHash == null) {
      publishLog("site-hash is null.");
      return false;
    }

    publishLog("measureUrl = ", measureUrl);
    publishLog("siteHash = ", siteHash.toString());
    publishLog("debug = ", Boolean.toString(isDebug));
    publishLog("connectTimeout = ", Integer.toString(connectTimeout));
    publishLog("readTimeout = ", Integer.toString(readTimeout));
    publishLog("retryCount = ", Integer.toString(retryCount));
    publishLog("queueLength = ", Integer.toString(queueLength));
    publishLog("dmgrUrl = ", dmgrUrl);

    // This is set only after every check passed. It is the only assignment to initialized, so from
    // here on the configuration is not reread for the life of the process.
    initialized = true;
    return true;
  }

  /**
   * send.<br/>* Integral-Core Measure Request Activity/Fragment Life Cycle.
   *
   * @param context Context.
   */
  @RequiresPermission(allOf = {Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE})
  public static void send(final Context context) {
    // Delegates with no function and no callback, so the record is sent exactly as built and the
    // response body is not handed back.
    send(context, null, null);
  }

  /**
   * send.
   *
   * @param context  Context.
   * @param function Integral-Core Measure Request Activity/Fragment Life Cycle.
   */
  @RequiresPermission(allOf = {Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE})
  public static void send(final Context context, final IntegralcoreFunction<IntegralcoreMeasureDto, IntegralcoreMeasureDto> function) {
    // Delegates without a callback, so the function can rewrite the record before it is queued,
    // but the response body is not passed on.
    send(context, function, null);
  }

  /**
   * send.<br/>* Integral-Core Measure Request Activity/Fragment Life Cycle.
   *
   * @param context  Context.
   * @param function Integral-Core Measure Request Activity/Fragment Life Cycle.
   * @param callback Integral-Core Measure Request Callback.
   */
  @RequiresPermission(allOf = {Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE})
  public static void send(final Context context,
                          final IntegralcoreFunction<IntegralcoreMeasureDto, IntegralcoreMeasureDto> function,
                          final IntegralcoreFunction<Object, Object> callback) {

    // Initialization runs on the calling thread, and all network and file work then runs in the
    // AsyncTask. If init fails, nothing is queued and no earlier queued records are sent by this
    // call.
    publishLog("Integralcore");
    if(!doInit(context)) {
      publishLog("Initialization error.");
      return;
    }

    IntegralcoreAsyncTask asyncTask = new IntegralcoreAsyncTask();
    // The order of these arguments is the contract with doInBackground, which reads slot 0 as the
    // context, slot 1 as the function and slot 2 as the callback.
    asyncTask.execute(context, function, callback);
  }

  /**
   * fetchQuestionnaireDto.<br/>* Integral-Core Function Questionnaire Fetch Request Activity/Fragment Life Cycle.
   *
   * @param context  Context.
   * @param function Integral-Core Questionnaire Fetch Request Activity/Fragment Life Cycle.
   */
  @RequiresPermission(allOf = {Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE})
  public static void fetchQuestionnaireDto(final Context context,
      final IntegralcoreFunction<QuestionnaireDto, QuestionnaireDto> function) {

    // The caller's single function goes into the callback slot of the four-argument overload. It
    // therefore receives the fetched result after the request, rather than rewriting the request
    // beforehand.
    Integralcore.fetchQuestionnaireDto(context, null, function, null);
  }
  /**
   * fetchQuestionnaireDto.<br/>* Integral-Core Function Questionnaire Fetch Request Activity/Fragment Life Cycle.
   *
   * @param context  Context.
   * @param function Integral-Core Questionnaire Fetch Request Activity/Fragment Life Cycle.
   * @param partnerCookieId Partner Cookie Id.
   */
  @RequiresPermission(allOf = {Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE})
  public static void fetchQuestionnaireDto(final Context context,
      final IntegralcoreFunction<QuestionnaireDto, QuestionnaireDto> function, final String partnerCookieId) {

    // As in the overload above, the lone function lands in the callback slot and gets the result;
    // only the partner cookie id is added.
    Integralcore.fetchQuestionnaireDto(context, null, function, partnerCookieId);
  }

  /**
   * fetchQuestionnaireDto.<br/>* Integral-Core Function Questionnaire Fetch Request Activity/Fragment Life Cycle.
   *
   * @param context  Context.
   * @param function Integral-Core Questionnaire Fetch Request Activity/Fragment Life Cycle.
   * @param callback Integral-Core Questionnaire Fetch Request Callback.
   * @param partnerCookieId Partner Cookie Id.
   */
  @RequiresPermission(allOf = {Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE})
  public static void fetchQuestionnaireDto(final Context context,
      final IntegralcoreFunction<QuestionnaireDto, QuestionnaireDto> function,
      final IntegralcoreFunction<QuestionnaireDto, QuestionnaireDto> callback, final String partnerCookieId) {

    // Initialization failure returns silently, so neither the function nor the callback is ever
    // invoked.
    if(!doInit(context)) {
      publishLog("Initialization error.");
      return;
    }

    IntegralcoreQuestionnaireAsyncTask asyncTask = new IntegralcoreQuestionnaireAsyncTask();
    // A null in slot 1 is what makes the task choose fetch mode, because it finds no
    // QuestionnaireDto there.
    asyncTask.execute(context, null, function, callback, partnerCookieId);
  }

  /**
   * sendQuestionnaireDto.<br/>* Integral-Core Questionnaire Request Activity/Fragment Life Cycle.
   *
   * @param context  Context.
   * @param questionnaireDto Integral-Core Questionnaire.
   * @param function Integral-Core Questionnaire Request Activity/Fragment Life Cycle.
   */
  @RequiresPermission(allOf = {Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE})
  public static void sendQuestionnaireDto(final Context context,
                                          final QuestionnaireDto questionnaireDto,
                                          final IntegralcoreFunction<QuestionnaireDto, QuestionnaireDto> function) {

    // The caller's function is passed as the callback of the five-argument overload, so it
    // receives the server result, not the outgoing record.
    Integralcore.sendQuestionnaireDto(context, questionnaireDto, null, function, null);
  }

  /**
   * sendQuestionnaireDto.<br/>* Integral-Core Questionnaire Request Activity/Fragment Life Cycle.
   *
   * @param context  Context.
   * @param questionnaireDto Integral-Core Questionnaire.
   * @param function Integral-Core Questionnaire Request Activity/Fragment Life Cycle.
   * @param partnerCookieId Partner Cookie Id.
   */
  @RequiresPermission(allOf = {Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE})
  public static void sendQuestionnaireDto(final Context context,
                                          final QuestionnaireDto questionnaireDto,
                                          final IntegralcoreFunction<QuestionnaireDto, QuestionnaireDto> function, final String partnerCookieId) {

    // The function again fills the callback slot, with the partner cookie id passed along for the
    // request body.
    Integralcore.sendQuestionnaireDto(context, questionnaireDto, null, function, partnerCookieId);
  }

  /**
   * sendQuestionnaireDto.<br/>* Integral-Core Questionnaire Request Activity/Fragment Life Cycle.
   *
   * @param context  Context.
   * @param questionnaireDto Integral-Core Questionnaire.
   * @param function Integral-Core Questionnaire Request Activity/Fragment Life Cycle.
   * @param callback Integral-Core Questionnaire Request Callback.
   * @param partnerCookieId Partner Cookie Id.
   */
  @RequiresPermission(allOf = {Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE})
  public static void sendQuestionnaireDto(final Context context,
                                          final QuestionnaireDto questionnaireDto,
                                          final IntegralcoreFunction<QuestionnaireDto, QuestionnaireDto> function,
                                          final IntegralcoreFunction<QuestionnaireDto, QuestionnaireDto> callback, final String partnerCookieId) {

    // On initialization failure nothing is sent and the callback is not called.
    if(!doInit(context)) {
      publishLog("Initialization error.");
      return;
    }

    IntegralcoreQuestionnaireAsyncTask asyncTask = new IntegralcoreQuestionnaireAsyncTask();
    // A non-null questionnaireDto in slot 1 selects send mode. If the caller passes null here, the
    // task finds nothing in slot 1 and runs fetch mode instead.
    asyncTask.execute(context, questionnaireDto, function, callback, partnerCookieId);
  }

  /**
   * setupCoordinate.
   *
   * @param context  Context.
   */
  @RequiresPermission(allOf = {Manifest.permission.ACCESS_FINE_LOCATION})
  private void setupCoordinate(final Context context) {
    // locationManager is stored before the GPS provider check. So once any call gets past the
    // permission check, later calls return here, even if that earlier call stopped because GPS was
    // off.
    if(locationManager != null) {
      return;
    }

    // Without fine location permission, nothing is stored, so a later call made after the
    // permission is granted tries again.
    if(ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
      publishLog("ACCESS_FINE_LOCATION is not permitted");
      return;
    }

    locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
    boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    if(!gpsEnabled) {
      publishLog("locationManager.isProviderEnabled = false");
      return;
    }

    // The returned provider is discarded; the call has no effect on what follows.
    locationManager.getProvider(LocationManager.GPS_PROVIDER);

    // The listener only keeps the latest fix in the static location field and writes it to the
    // log; the other three callbacks do nothing.
    LocationListener locationListener = new LocationListener() {
      @Override
      public void onLocationChanged(Location location) {
        Integralcore.location = location;
        Log.d("GPS", "Lat=" + location.getLatitude() + "\nLng=" + location.getLongitude());
      }

      @Override
      public void onProviderDisabled(String provider) {
      }

      @Override
      public void onProviderEnabled(String provider) {
      }

      @Override
      public void onStatusChanged(String provider, int status, Bundle extras) {
      }
    };

    // A minimum time of 0 and a minimum distance of 0 request every update the GPS provider
    // delivers.
    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, (float)0.0, locationListener);
  }

  /**
   * access.<br/>* Sends the queued measure requests, removing each one once it got HTTP 200.
   *
   */
  private static synchronized void access() {

    // Synchronized so two background tasks cannot send the same head record at once. A record
    // leaves the queue only after a 200 response or when it has no URL. A head that fails every
    // attempt stays in place, the next loop turn peeks it again, and the records behind it wait
    // for a later call. For example, with three queued records, a failing head and retryCount 3,
    // the head is tried nine times and the other two remain queued.
    if (queue == null || queue.isEmpty()) {
      return;
    }

    // The size is taken once, so records offered by other threads during this pass are left for
    // the next call.
    int l = queue.size();
    for (int i = 0; i < l; i++) {
      IntegralcoreMeasureDto pop = queue.peek();

      if (pop == null) {
        break;
      }

      // A record without a URL is dropped rather than kept, since it would otherwise block every
      // record behind it.
      if(pop.measureUrl == null) {
        publishLog("Measure Url is invalid.");
        queue.poll();
        continue;
      }

      StringBuilder url = new StringBuilder();
      url.append(pop.measureUrl);
      url.append("?");

      // The query is built by reflection from the fields the DTO class itself declares, skipping
      // measureUrl and callback. Java does not specify the order getDeclaredFields returns, and
      // inherited fields are not included. A null value still produces "name=" with an empty
      // value. Values are appended without URL encoding, which is why ref is encoded before it is
      // queued. For example, siteHash abc and width 1080 yield "?siteHash=abc&width=1080" in
      // reflection order.
      Field[] fieldArray = pop.getClass().getDeclaredFields();
      int k = 0;
      for (Field field : fieldArray) {
        try {
          field.setAccessible(true);

          if("measureUrl".equals(field.getName())) {
            continue;
          }
          if("callback".equals(field.getName())) {
            continue;
          }

          // k grows only for fields that were not skipped by continue, so every emitted pair
          // except the first is preceded by "&".
          if(k > 0) {
            url.append("&");
          }

          url.append(field.getName());
          url.append("=");
          if(field.get(pop) != null) {
            url.append(field.get(pop));
          }

        } catch (Exception e) {
          publishLog("Query Error. e = ", e.getMessage());
        }
        k++;
      }

      // retryCount is the total number of attempts, not the number of extra ones; a value of 0
      // sends nothing. Each attempt opens a new connection wrapped by Firebase Performance
      // Monitoring and applies the configured timeouts.
      for (int j = 0; j < retryCount; j++) {
        if (j > 0) {
          publishLog("retry = ", Integer.toString(j));
        }
        HttpURLConnection urlConnection = null;
        try {
          urlConnection = (HttpURLConnection)FirebasePerfUrlConnection.instrument(new URL(url.toString()).openConnection());
          urlConnection.setReadTimeout(readTimeout);
          urlConnection.setConnectTimeout(connectTimeout);

          publishLog("request = ", url.toString());
          StringBuilder response = new StringBuilder();
          // For error statuses, getInputStream throws. The exception is caught below and the next
          // attempt starts.
          try (InputStream inputStream = urlConnection.getInputStream();
               InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
               BufferedReader bufferedReader = new BufferedReader(inputStreamReader)) {

            // Only 200 counts as delivered. Any other success code, such as 204, leaves the record
            // queued and starts another attempt.
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {

              String line;
              while ((line = bufferedReader.readLine()) != null) {
                response.append(line);
              }

              // The raw response body goes to the callback only when doInBackground attached one
              // and set isSdkCallback. The callback runs on this background thread.
              if (pop.callback != null
                  && pop.isSdkCallback != null && pop.isSdkCallback == true) {

                pop.callback.apply(response.toString());
              }
              // Removing the head only after the 200 means a record whose attempts all fail is
              // retried in the next pass or the next call.
              queue.poll();
              break;
            }

          } finally {
            // Runs for every attempt, logging an empty body when nothing was read.
            publishLog("response = ", response.toString());
          }

        } catch (Exception e) {
          publishLog("error = ", e.getMessage());
        }
      }
    }

    return;

  }

  /**
   * supplyIuid.
   *
   * @param context Context.
   * @return String.
   */
  private static String supplyIuid(final Context context) {

    // The advertising ID is preferred unless the user limited ad tracking. The lookup blocks and
    // is not allowed on the main thread, and every caller here runs inside a doInBackground
    // method. Any failure, such as missing Play services, is only logged.
    String iuid = null;

    try {
      AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
      boolean limitAdTrackingEnabled = info.isLimitAdTrackingEnabled();
      publishLog("limitAdTrackingEnabled = ", Boolean.toString(limitAdTrackingEnabled));

      if(!limitAdTrackingEnabled) {
        iuid = info.getId();
      }

    } catch(Exception e) {
      publishLog("error = ", e.getMessage());
    }

    // When the advertising ID is limited or unavailable, iuid falls back to the persisted UUID, so
    // iuid and uuid then hold the same value.
    if(iuid == null) {
      iuid = supplyUuid(context);
    }

    return iuid;

  }

  /**
   * supplyUuid.
   *
   * @param context Context.
   * @return String.
   */
  private static String supplyUuid(final Context context) {

    // The UUID lives as the first line of uuid.txt under files/integralcore. It is reused while
    // that file can be read; otherwise a new random one is created and written.
    File targetDir = new File(context.getFilesDir(), "integralcore");

    String uuid;

    FileInputStream is = null;
    InputStreamReader is2 = null;
    BufferedReader br = null;
    try {

      // A missing directory or file is raised as IOException so it shares the fallback path with
      // read errors.
      if(!targetDir.exists()) {
        throw new IOException("Directory is not found");
      }

      File file = new File(targetDir, uuidFileName);
      if(!file.exists()) {
        throw new IOException("File is not found");
      }

      is = new FileInputStream(file);
      is2 = new InputStreamReader(is);
      br = new BufferedReader(is2);
      // readLine returns null for an empty file, which also leads to a new UUID below.
      uuid = br.readLine();
      publishLog("uuid = ", uuid);

    } catch (IOException e) {
      uuid = null;
      publishLog("error = ", e.getMessage());

    } finally {
      if(br != null) {
        try {
          br.close();
        } catch (IOException e) {
          publishLog("error = ", e.getMessage());
        }
      }
      if(is2 != null) {
        try {
          is2.close();
        } catch (IOException e) {
          publishLog("error = ", e.getMessage());
        }
      }
      if(is != null) {
        try {
          is.close();
        } catch (IOException e) {
          publishLog("error = ", e.getMessage());
        }
      }
    }

    // If writing fails, the new value is still returned but not kept. The next call then finds no
    // file and produces a different UUID.
    if(uuid == null) {
      uuid = UUID.randomUUID().toString();

      File file = new File(targetDir.getPath(), uuidFileName);

      FileOutputStream os = null;
      try {

        if(!targetDir.exists()) {
          // The result of mkdirs is not checked; if the directory cannot be made, opening the
          // output stream throws an IOException, which is logged.
          targetDir.mkdirs();
        }
        if(file.exists()) {
          file.delete();
        }

        os = new FileOutputStream(file);
        // No line terminator is written, so readLine above returns the whole value.
        os.write(uuid.getBytes());
        publishLog("uuid = ", uuid);

      } catch (IOException e) {
        publishLog("error = ", e.getMessage());

      } finally {
        if(os != null) {
          try {
            os.close();
          } catch (IOException e) {
            publishLog("error = ", e.getMessage());
          }
        }
      }
    }

    return uuid;
  }

  /**
   * generateXResponseString.
   *
   * @return X-RESPONSE Header.
   */
  private static String generateXResponseString() {

    // Encodes the device model as uppercase hex, two digits per byte, for the X-RESPONSE request
    // header. For example, a model of "AB" gives bytes 0x41 and 0x42, and the result is "4142".
    byte[] byteArray = Build.MODEL.getBytes();
    StringBuilder builder = new StringBuilder();
    for (byte b : byteArray) {
      // Formatter treats a negative byte as unsigned, so a byte of -1 prints as "FF" and each byte
      // always gives exactly two digits.
      builder.append(String.format("%02X", b));
    }
    String response = builder.toString();

    Integralcore.publishLog("X-RESPONSE:", response);

    return response;
  }

  /**
   * publishLog.
   *
   * @param logs Log.
   */
  private static void publishLog(final String... logs) {
    // Silent unless the configured debug flag is on. Calls made before doInit has read the config
    // therefore log nothing, because isDebug defaults to false.
    if(!isDebug) {
      return;
    }

    // The pieces are joined with no separator, and a null piece appears as the text "null".
    StringBuilder sb = new StringBuilder();
    for (String log : logs) {
      sb.append(log);
    }
    Log.d(TAG, sb.toString());
  }

  /** Integralcore Async Task. */
  private static class IntegralcoreAsyncTask extends AsyncTask<Object, Object, Object> {

    /**
     * doInBackground.
     *
     * @param params Params.
     * @return Result.
     */
    @RequiresPermission(allOf = {Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE})
    @Override
    protected Object doInBackground(Object... params) {

      // The result is always null, so onPostExecute receives nothing useful. Initialization is
      // checked again here because this runs on the background thread after send returned.
      if (!initialized) {
        return null;
      }

      // A null context cannot reach this point, because doInit returns false for it and send then
      // stops before the task starts.
      Context context = (Context) params[0];

      IntegralcoreFunction<Object, Object> function = null;
      // The instanceof check turns a null slot into a null function instead of a failed cast.
      if (params.length > 1 && params[1] instanceof IntegralcoreFunction) {
        function = (IntegralcoreFunction<Object, Object>) params[1];
      }

      IntegralcoreFunction<Object, Object> callback = null;
      if (params.length > 2 && params[2] instanceof IntegralcoreFunction) {
        callback = (IntegralcoreFunction<Object, Object>) params[2];
      }

      publishLog("context = ", context != null ? context.toString() : "null");
      publishLog("function = ", function != null ? function.toString() : "null");
      publishLog("callback = ", callback != null ? callback.toString() : "null");

      // The record starts from the configured endpoint, debug flag and site hash, so access needs
      // no other source for the URL.
      IntegralcoreMeasureDto d = new IntegralcoreMeasureDto();

      d.measureUrl = measureUrl;
      d.isDebug = isDebug;
      d.siteHash = siteHash;

      d.integralcoreSdkVersion = VERSION;
      d.requestType = REQUEST_TYPE.MEASURE.value;
      // supplyIuid may read the UUID file itself, so the file can be read twice for one record.
      d.iuid = supplyIuid(context);
      d.uuid = supplyUuid(context);

      String applicationId = null;
      if ((applicationId = context.getPackageName()) != null) {
        d.packageName = applicationId;
      }

      d.sdk = Build.VERSION.SDK_INT;
      d.deviceType = DEVICE_TYPE.SP.value;
      d.osType = OS_TYPE.ANDROID.value;
      // getDisplayLanguage gives the language's display name in the default locale, such as
      // "English", not a language code.
      d.language = context.getResources().getConfiguration().locale.getDisplayLanguage();

      // Width and height are the default display's size in pixels, as reported by getMetrics.
      WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
      Display disp = wm.getDefaultDisplay();
      DisplayMetrics dm = new DisplayMetrics();
      disp.getMetrics(dm);
      d.width = dm.widthPixels;
      d.height = dm.heightPixels;

      // If getPackageInfo throws, pageIdentify and url stay unset. Both take the context's simple
      // class name, such as "MainActivity", so they name a screen only when the context is an
      // Activity.
      try {
        PackageManager manager = context.getPackageManager();
        manager.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
        d.pageIdentify = context.getClass().getSimpleName();
        d.url = context.getClass().getSimpleName();

      } catch (Exception e) {
        publishLog("Unknown Package Error e = ", e.getMessage());
      }

      // The ACCESS_NETWORK_STATE permission is needed here. isWifiConntected is left at its
      // default when there is no active, connected network.
      ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
      if (networkInfo != null && networkInfo.isConnected()) {
        d.isWifiConntected = networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
      }

      // Only an Activity context adds deep link and caller data. The intent URI is URL-encoded
      // because access puts it raw into the query string. getCallingActivity is non-null only when
      // the activity was started for a result.
      if (context instanceof Activity) {
        Activity activity = (Activity) context;
        Intent intent = activity.getIntent();
        Uri uri = intent.getData();
        if (uri != null) {
          try {
            d.ref = URLEncoder.encode(uri.toString(), "UTF-8");

          } catch (UnsupportedEncodingException e) {
            publishLog("Encode Error = ", e.getMessage());
          }
        }
        ComponentName componentName = activity.getCallingActivity();
        if (componentName != null) {
          String callingPackageName = componentName.getPackageName();
          String callingClassName = componentName.getClassName();
          if (callingPackageName != null) {
            d.callingPackageName = callingPackageName;
          }
          if (callingClassName != null) {
            d.callingClassName = callingClassName;
          }
        }

      }

      // access uses isSdkCallback and callback together to decide whether the response body is
      // handed back.
      d.isSdkCallback = false;
      if (callback != null) {
        d.isSdkCallback = true;
        d.callback = callback;
      }

      // The caller's function has the last word and may return a different object. It must return
      // a non-null IntegralcoreMeasureDto, because of the cast and because ConcurrentLinkedQueue
      // rejects null.
      if (function != null) {
        d = (IntegralcoreMeasureDto) function.apply(d);
      }

      // queueLength caps the backlog. With the default of 10 and ten records already waiting, the
      // new record is dropped, but access still runs to drain the existing ones.
      if (queue.size() < queueLength) {
        queue.offer(d);
        publishLog("queue.size() = ", Integer.toString(queue.size()));
      }
      // Sending happens on this same background thread and blocks it until every attempt in the
      // pass is done.
      access();
      publishLog("queue.size() = ", Integer.toString(queue.size()));

      return null;
    }

  }

  /** Integralcore Questionnaire Async Task. */
  private static class IntegralcoreQuestionnaireAsyncTask extends AsyncTask<Object, Object, Object> {

    /**
     * doInBackground.
     *
     * @param params Params.
     * @return Result.
     */
    @RequiresPermission(allOf = {Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE})
    @Override
    protected Object doInBackground(Object... params) {

      // Returns null in every case. Any result or failure reaches the caller only through the
      // callback.
      if (!Integralcore.initialized) {
        return null;
      }

      Context context = (Context) params[0];

      QuestionnaireDto questionnaireDto = null;
      // Each slot is type-checked, so a null or mismatched argument leaves the variable null
      // instead of throwing.
      if (params.length > 1 && params[1] instanceof QuestionnaireDto) {
        questionnaireDto = (QuestionnaireDto) params[1];
      }

      IntegralcoreFunction<QuestionnaireDto, QuestionnaireDto> function = null;
      if (params.length > 2 && params[2] instanceof IntegralcoreFunction) {
        function = (IntegralcoreFunction<QuestionnaireDto, QuestionnaireDto>) params[2];
      }

      IntegralcoreFunction<QuestionnaireDto, QuestionnaireDto> callback = null;
      if (params.length > 3 && params[3] instanceof IntegralcoreFunction) {
        callback = (IntegralcoreFunction<QuestionnaireDto, QuestionnaireDto>) params[3];
      }

      String partnerCookieId = null;
      if (params.length > 4 && params[4] instanceof String) {
        partnerCookieId = (String) params[4];
      }

      publishLog("context = ", context != null ? context.toString() : "null");
      publishLog("questionnaireDto = ", questionnaireDto != null ? questionnaireDto.toString() : "null");
      publishLog("function = ", function != null ? function.toString() : "null");
      publishLog("callback = ", callback != null ? callback.toString() : "null");
      publishLog("partnerCookieId = ", partnerCookieId != null ? partnerCookieId : "null");

      // Send: True, Fetch: False
      boolean isQuestionnaireDtoSendMode = false;
      // The mode depends only on whether the caller supplied a DTO, not on any of its field
      // values.
      if(questionnaireDto != null) {
        isQuestionnaireDtoSendMode = true;
      }
      publishLog("isQuestionnaireDtoSendMode = ", Boolean.toString(isQuestionnaireDtoSendMode));

      // When the caller supplied a DTO, that same object is filled in place, so its site hash,
      // identifiers and user agent are overwritten.
      QuestionnaireDto dto = Integralcore.createBaseQuestionnaireDto(context, questionnaireDto);

      // The function runs after the base fields are set, so it can override them, and before the
      // mode-specific request is made.
      if(function != null) {
        dto = function.apply(dto);
      }

      // DMGR Sending Mode
      if(isQuestionnaireDtoSendMode) {
        // Send mode posts the record and returns the same object, updated from the response.
        dto = Integralcore.sendQuestionnaireDto(context, dto, partnerCookieId);

        // DMGR Fetching Mode
      } else {
        // In fetch mode, a checksum already on the DTO, from the stored file or the function, is
        // used as is. Only when it is missing is the server asked for one.
        if (dto.dmgrCheckSum == null) {
          dto.dmgrCheckSum = Integralcore.fetchDmgrCheckSum(context);
        }
        // If no checksum could be obtained, no fetch is made and the callback receives the base
        // DTO unchanged.
        if (dto.dmgrCheckSum != null) {
          dto = Integralcore.fetchQuestionnaireDto(context, dto, partnerCookieId);
        }
      }

      // The callback runs on the background thread and receives the DTO on failure too, flagged
      // through setSdkConnectionError where the request failed.
      if (callback != null) {
        callback.apply(dto);
      }

      return null;
    }

  }

  private static QuestionnaireDto fetchQuestionnaireDto(final Context context, final QuestionnaireDto dto, final String partnerCookieId) {

    // requestType is forced here, so a value set by the caller's function is replaced before the
    // query is built.
    dto.requestType = REQUEST_TYPE.QUESTIONNAIRE_FETCH.value;

    StringBuilder url = new StringBuilder();
    url.append(dmgrUrl);
    url.append("?");

    int k = 0;
    // Unlike access, only non-null fields go into the query. Values are appended without URL
    // encoding apart from userAgent, which createBaseQuestionnaireDto already encoded.
    Field[] fieldArray2 = dto.getClass().getDeclaredFields();
    for (Field field : fieldArray2) {

      try {
        field.setAccessible(true);
        if (field.get(dto) == null) {
          continue;
        }
        if (k > 0) {
          url.append("&");
        }

        url.append(field.getName());
        url.append("=");
        if(field.get(dto) != null) {
          url.append(field.get(dto));
        }

      } catch (Exception e) {
        publishLog("Query Error. e = ", e.getMessage());
      }
      k++;
    }

    // The partner cookie id is appended last and unencoded. It follows "&" only when at least one
    // field was written.
    if(partnerCookieId != null) {
      if(k > 0) {
        url.append("&");
      }
      url.append("partnerCookieId=" + partnerCookieId);
    }


    // Each attempt starts from a fresh QuestionnaireDto, so the result holds only what the
    // response supplied, not the request fields. With retryCount 0, the input DTO is returned
    // unchanged.
    QuestionnaireDto ret = dto;

    for (int j = 0; j < retryCount; j++) {
      ret = new QuestionnaireDto();

      HttpURLConnection httpURLConnection = null;
      try {
        httpURLConnection = (HttpURLConnection)FirebasePerfUrlConnection.instrument(new URL(url.toString()).openConnection());
        httpURLConnection.setReadTimeout(readTimeout);
        httpURLConnection.setConnectTimeout(connectTimeout);
        // The X-RESPONSE header carries the hex-encoded device model on every attempt.
        httpURLConnection.setRequestProperty("X-RESPONSE", generateXResponseString());

        publishLog("request = ", url.toString());
        StringBuilder sb = new StringBuilder();
        InputStream i = null;
        InputStreamReader in = null;
        BufferedReader br = null;
        try {
          // HttpURLConnection throws FileNotFoundException for 404 and 410, which are handled just
          // below. Other error statuses throw IOException and reach the outer catch.
          i = httpURLConnection.getInputStream();
          in = new InputStreamReader(i);
          br = new BufferedReader(in);

          String line;
          while ((line = br.readLine()) != null) {
            sb.append(line);
          }

        } catch (FileNotFoundException fe) {
          InputStream es = null;
          InputStreamReader er = null;
          BufferedReader err = null;
          try {
            es = httpURLConnection.getErrorStream();
            er = new InputStreamReader(es);
            err = new BufferedReader(er);

            sb = new StringBuilder();
            String line;
            while ((line = err.readLine()) != null) {
              sb.append(line);
            }

            // An error body that is not JSON throws to the outer catch. One without "errors"
            // records the status, marks a connection error and retries; the continue runs the
            // enclosing finally blocks first.
            JSONObject jsonObject = new JSONObject(sb.toString());
            if(jsonObject.isNull("errors")) {
              publishLog("error = ", fe.getMessage());
              publishLog("response = ", sb.toString());
              ret.statusCode = httpURLConnection.getResponseCode();
              ret.setSdkConnectionError();
              continue;
            }
            // With an "errors" array, the errors are kept and execution falls through, so the same
            // error body is also parsed below for data and request.
            ret.errors = JsonUtil.readJsonArrayAsJsonList(jsonObject.getJSONArray("errors"));

          } finally {
            if(es != null) {
              es.close();
            }
            if(er != null) {
              er.close();
            }
            if(err != null) {
              err.close();
            }
          }

        } finally {
          if(i != null) {
            i.close();
          }
          if(in != null) {
            in.close();
          }
          if(br != null) {
            br.close();
          }
        }

        publishLog("response = ", sb.toString());

        // The body must be a JSON object; anything else throws JSONException, and the outer catch
        // retries.
        JSONObject json = new JSONObject(sb.toString());

        if(!json.isNull("data")) {
          JSONObject data = json.getJSONObject("data");
          ret.postDatetime = JsonUtil.readJsonNodeAsString(data, "postDatetime");
          ret.userCookieId = JsonUtil.readJsonNodeAsString(data, "userCookieId");
          ret.birthYyyymm01 = JsonUtil.readJsonNodeAsString(data, "birthYyyymm01");
          ret.postCode = JsonUtil.readJsonNodeAsString(data, "postCode");
          ret.prefName = JsonUtil.readJsonNodeAsString(data, "prefName");
          ret.prefCode = JsonUtil.readJsonNodeAsString(data, "prefCode");
          ret.cityName = JsonUtil.readJsonNodeAsString(data, "cityName");
          ret.cityCode = JsonUtil.readJsonNodeAsString(data, "cityCode");
          ret.genderCode = JsonUtil.readJsonNodeAsInteger(data, "genderCode");
          ret.siteName = JsonUtil.readJsonNodeAsString(data, "siteName");
          ret.userAgent = JsonUtil.readJsonNodeAsString(data, "userAgent");
        }

        if(!json.isNull("request")) {
          JSONObject request = json.getJSONObject("request");
          ret.ish = JsonUtil.readJsonNodeAsString(request, "ish");
          ret.siteUrl = JsonUtil.readJsonNodeAsString(request, "siteUrl");
          ret.iuid = JsonUtil.readJsonNodeAsString(request, "iuid");
          ret.requestType = JsonUtil.readJsonNodeAsInteger(request, "requestType");
        }

        // Reaching here ends the loop on the first parsed response, whatever the status code,
        // including an error body that carried "errors".
        ret.statusCode = httpURLConnection.getResponseCode();

        break;

      } catch (Exception e) {
        // The status comes from the connection when there is one, otherwise -1. getResponseCode
        // can itself fail, which also yields -1.
        publishLog("error = ", e.getMessage());

        if (httpURLConnection != null) {
          try {
            ret.statusCode = httpURLConnection.getResponseCode();

          } catch (IOException e2) {
            ret.statusCode = -1;
            publishLog("error = ", e2.getMessage());
          }
        } else {
          ret.statusCode = -1;
        }

        // After the last failing attempt, the fresh DTO from that attempt is what gets returned,
        // carrying its status and the error flag.
        ret.setSdkConnectionError();
        continue;
      }
    }

    return ret;
  }

  private static QuestionnaireDto sendQuestionnaireDto(final Context context, final QuestionnaireDto dto, final String partnerCookieId) {
    // The POST body is a JSON object of the DTO's non-null fields plus partnerCookieId.
    // requestType is set first so that it is included.
    JSONObject jsonObject = new JSONObject();
    dto.requestType = REQUEST_TYPE.QUESTIONNAIRE_SEND.value;

    if(partnerCookieId != null) {
      try {
        jsonObject.put("partnerCookieId", partnerCookieId);

      } catch (Exception e) {
        publishLog("Query Error. e = ", e.getMessage());
      }
    }

    // setAccessible is not called here, so a non-public field would throw IllegalAccessException
    // and be skipped with only a log line.
    Field[] fieldArray = dto.getClass().getDeclaredFields();
    for (Field field : fieldArray) {
      try {
        if (field.get(dto) == null) {
          continue;
        }
        jsonObject.put(field.getName(), field.get(dto));

      } catch (Exception e) {
        publishLog("Query Error. e = ", e.getMessage());
      }
    }

    HttpURLConnection httpURLConnection = null;
    // Each attempt opens a new connection and writes the whole body again.
    for (int i = 0; i < retryCount; i++) {
      try {
        URL obj = new URL(dmgrUrl);
        httpURLConnection = (HttpURLConnection)FirebasePerfUrlConnection.instrument(obj.openConnection());
        httpURLConnection.setReadTimeout(readTimeout);
        httpURLConnection.setConnectTimeout(connectTimeout);
        httpURLConnection.setDoOutput(true);
        httpURLConnection.setRequestMethod("POST");
        httpURLConnection.setRequestProperty("X-RESPONSE", generateXResponseString());

        OutputStream os = null;
        try {
          os = httpURLConnection.getOutputStream();
          // The body is sent as UTF-8 bytes.
          os.write(jsonObject.toString().getBytes("UTF-8"));
          os.flush();

          publishLog("body = ", jsonObject.toString());

          // Reading the status code completes the request, so the status is stored before the
          // response body is read.
          dto.statusCode = httpURLConnection.getResponseCode();

        } finally {
          if (os != null) {
            os.close();
          }
        }

        publishLog("request = ", obj.toString());
        StringBuilder sb = new StringBuilder();
        InputStream is = null;
        InputStreamReader in = null;
        BufferedReader br = null;
        // As in the fetch method, only 404 and 410 arrive as FileNotFoundException; other error
        // statuses go to the outer catch.
        try {
          is = httpURLConnection.getInputStream();
          in = new InputStreamReader(is);
          br = new BufferedReader(in);

          String line;
          while ((line = br.readLine()) != null) {
            sb.append(line);
          }

        } catch (FileNotFoundException fe) {
          InputStream es = null;
          InputStreamReader er = null;
          BufferedReader err = null;
          try {
            es = httpURLConnection.getErrorStream();
            er = new InputStreamReader(es);
            err = new BufferedReader(er);

            sb = new StringBuilder();
            String line;
            while ((line = err.readLine()) != null) {
              sb.append(line);
            }

            JSONObject json = new JSONObject(sb.toString());
            // An error body without "errors" marks a connection error and repeats the whole POST.
            if(json.isNull("errors")) {
              publishLog("error = ", fe.getMessage());
              publishLog("response = ", sb.toString());
              dto.setSdkConnectionError();
              continue;
            }
            // When errors are present, they are kept and the same body is parsed below as a normal
            // response.
            dto.errors = JsonUtil.readJsonArrayAsJsonList(json.getJSONArray("errors"));

          } finally {
            if(es != null) {
              es.close();
            }
            if(er != null) {
              er.close();
            }
            if(err != null) {
              err.close();
            }
          }

        } finally {
          if(is != null) {
            is.close();
          }
          if(in != null) {
            in.close();
          }
          if(br != null) {
            br.close();
          }
        }

        publishLog("response = ", sb.toString());

        JSONObject json = new JSONObject(sb.toString());

        if(!json.isNull("data")) {
          JSONObject data = json.getJSONObject("data");
          dto.postDatetime = JsonUtil.readJsonNodeAsString(data, "postDatetime");
          dto.userCookieId = JsonUtil.readJsonNodeAsString(data, "userCookieId");
          dto.birthYyyymm01 = JsonUtil.readJsonNodeAsString(data, "birthYyyymm01");
          dto.postCode = JsonUtil.readJsonNodeAsString(data, "postCode");
          dto.prefName = JsonUtil.readJsonNodeAsString(data, "prefName");
          dto.prefCode = JsonUtil.readJsonNodeAsString(data, "prefCode");
          dto.cityName = JsonUtil.readJsonNodeAsString(data, "cityName");
          dto.cityCode = JsonUtil.readJsonNodeAsString(data, "cityCode");
          dto.genderCode = JsonUtil.readJsonNodeAsInteger(data, "genderCode");
          dto.siteName = JsonUtil.readJsonNodeAsString(data, "siteName");
          dto.userAgent = JsonUtil.readJsonNodeAsString(data, "userAgent");
        }

        if(!json.isNull("request")) {
          JSONObject request = json.getJSONObject("request");
          dto.ish = JsonUtil.readJsonNodeAsString(request, "ish");
          dto.siteUrl = JsonUtil.readJsonNodeAsString(request, "siteUrl");
          dto.iuid = JsonUtil.readJsonNodeAsString(request, "iuid");
          // A checksum returned by the server is copied onto the DTO and persisted below, so later
          // fetches can read it from the file in createBaseQuestionnaireDto.
          dto.dmgrCheckSum = JsonUtil.readJsonNodeAsString(request, "dmgrCheckSum");
          dto.requestType = JsonUtil.readJsonNodeAsInteger(request, "requestType");
        }

        dto.statusCode = httpURLConnection.getResponseCode();

        // A failure writing the checksum file is only logged; the DTO is still returned.
        if(dto.dmgrCheckSum != null) {
          try {
            File targetDir = new File(context.getFilesDir(), "integralcore");
            writeDmgrCheckSumFile(dto.dmgrCheckSum, targetDir);
          } catch (Exception e) {
            publishLog("error = ", e.getClass().toString(), ":", e.getMessage());
          }
        }

        // The first response that parses ends the method, whatever its status code.
        return dto;

      } catch (Exception e) {
        // The status comes from the connection when available, otherwise -1, and the DTO is
        // flagged before the next attempt.
        publishLog("error = ", e.getMessage());

        if (httpURLConnection != null) {
          try {
            dto.statusCode = httpURLConnection.getResponseCode();

          } catch (IOException e2) {
            dto.statusCode = -1;
            publishLog("error = ", e2.getMessage());
          }
        } else {
          dto.statusCode = -1;
        }

        dto.setSdkConnectionError();
        continue;
      }
    }

    // Reached only when every attempt failed, or when retryCount is 0, in which case the DTO
    // returns without any request being made.
    return dto;
  }

  private static String fetchDmgrCheckSum(final Context context) {

    // The query is built from fixed parameters rather than from DTO fields. The identifiers are
    // computed again, which can mean another advertising ID lookup and file read. Values are
    // appended unencoded.
    StringBuilder url = new StringBuilder();
    url.append(dmgrUrl);
    url.append("?");
    url.append("requestType=");
    url.append(REQUEST_TYPE.DMGR_CHECK_SUM_FETCH.value);
    url.append("&ish=");
    url.append(siteHash);
    url.append("&iuid=");
    url.append(supplyIuid(context));
    url.append("&uuid=");
    url.append(supplyUuid(context));
    url.append("&integralcoreSdkVersion=");
    url.append(VERSION);

    String dmgrCheckSum = null;

    for (int i = 0; i < retryCount; i++) {
      HttpURLConnection httpURLConnection = null;
      try {
        httpURLConnection = (HttpURLConnection)FirebasePerfUrlConnection.instrument(new URL(url.toString()).openConnection());
        httpURLConnection.setReadTimeout(readTimeout);
        httpURLConnection.setConnectTimeout(connectTimeout);
        httpURLConnection.setRequestProperty("X-RESPONSE", generateXResponseString());

        publishLog("request = ", url.toString());
        StringBuilder sb = new StringBuilder();
        InputStream is = null;
        InputStreamReader in = null;
        BufferedReader br = null;
        try {
          is = httpURLConnection.getInputStream();
          in = new InputStreamReader(is);
          br = new BufferedReader(in);

          String line;
          while ((line = br.readLine()) != null) {
            sb.append(line);
          }

        } catch (FileNotFoundException fe) {
          // For 404 or 410, the error body is only logged; the continue after the inner finally
          // starts the next attempt.
          InputStream es = null;
          InputStreamReader er = null;
          BufferedReader err = null;
          try {
            es = httpURLConnection.getErrorStream();
            er = new InputStreamReader(es);
            err = new BufferedReader(er);

            sb = new StringBuilder();
            String line;
            while ((line = err.readLine()) != null) {
              sb.append(line);
            }

            publishLog("error = ", fe.getMessage());
            publishLog("response = ", sb.toString());

          } finally {
            if(es != null) {
              es.close();
            }
            if(er != null) {
              er.close();
            }
            if(err != null) {
              err.close();
            }
          }
          continue;

        } finally {
          if(is != null) {
            is.close();
          }
          if(in != null) {
            in.close();
          }
          if(br != null) {
            br.close();
          }
        }

        publishLog("response = ", sb.toString());

        // A successful response without "data" still ends the loop with a null checksum, so it is
        // not retried.
        JSONObject json = new JSONObject(sb.toString());

        if(!json.isNull("data")) {
          JSONObject data = json.getJSONObject("data");
          dmgrCheckSum = JsonUtil.readJsonNodeAsString(data, "dmgrCheckSum");
        }

        break;

      } catch (Exception e) {
        publishLog("error = ", e.getMessage());
      }
    }

    // With no checksum, nothing is persisted and null is returned, which makes the task skip the
    // questionnaire fetch.
    if(dmgrCheckSum == null) {
      return dmgrCheckSum;
    }

    // The checksum is stored so that createBaseQuestionnaireDto can load it on later calls without
    // another request.
    try {
      File targetDir = new File(context.getFilesDir(), "integralcore");
      writeDmgrCheckSumFile(dmgrCheckSum, targetDir);

    } catch (Exception e) {
      publishLog("error = ", e.getClass().toString(), ":", e.getMessage());
    }

    return dmgrCheckSum;
  }

  private static QuestionnaireDto createBaseQuestionnaireDto(final Context context, final QuestionnaireDto questionnaireDto) {
    QuestionnaireDto dto;
    // A caller-supplied DTO is reused and changed in place rather than copied.
    if(questionnaireDto != null) {
      dto = questionnaireDto;

    } else {
      dto = new QuestionnaireDto();
    }

    // These assignments overwrite anything the caller put in the same fields. Only the task's
    // function, which runs afterwards, can change them again. siteUrl holds the app's package
    // name.
    dto.ish = siteHash;
    dto.siteUrl = context != null ? context.getPackageName(): null;
    dto.integralcoreSdkVersion = VERSION;
    dto.iuid = supplyIuid(context);
    dto.uuid = supplyUuid(context);

    // Read device stored local file.
    if(dto.dmgrCheckSum == null) {
      // The file is read only when no checksum is present. A missing file or directory arrives as
      // IOException and only gets logged, leaving the checksum null so fetch mode asks the server.
      try {
        File targetDir = new File(context.getFilesDir(), "integralcore");
        String dmgrCheckSum = readDmgrCheckSumFile(targetDir);
        dto.dmgrCheckSum = dmgrCheckSum;

      } catch (IOException e) {
        publishLog("error = ", e.getClass().toString(), ":", e.getMessage());
      }
    }

    try {
      // The userAgent is URL-encoded so it can be placed raw in the fetch query; the encoded form
      // is also what send mode posts. If http.agent is unset, encode throws NullPointerException,
      // which is caught, and userAgent keeps its previous value.
      String userAgent = System.getProperty("http.agent");
      dto.userAgent = URLEncoder.encode(userAgent, "UTF-8");

    } catch (Exception e) {
      publishLog("error = ", e.getClass().toString(), ":", e.getMessage());
    }

    return dto;
  }

  private static String readDmgrCheckSumFile(final File targetDir) throws IOException {
    // Unlike supplyUuid, exceptions are not caught here but passed to the caller.
    FileInputStream is = null;
    InputStreamReader is2 = null;
    BufferedReader br = null;
    String dmgrCheckSum;
    try {

      if(!targetDir.exists()) {
        throw new IOException("Directory is not found.[ " + targetDir.getAbsolutePath() + "]");
      }

      File file = new File(targetDir, dmgrCheckSumFileName);
      if(!file.exists()) {
        throw new IOException("File is not found.[ " + file.getAbsolutePath() + "]");
      }

      is = new FileInputStream(file);
      is2 = new InputStreamReader(is);
      br = new BufferedReader(is2);
      // Only the first line is read, and an empty file gives null.
      dmgrCheckSum = br.readLine();
      publishLog("dmgrCheckSum = ", dmgrCheckSum);

    } finally {
      if(is != null) {
        is.close();
      }
      if(is2 != null) {
        is2.close();
      }
      if(br != null) {
        br.close();
      }
    }

    return dmgrCheckSum;
  }

  private static void writeDmgrCheckSumFile(final String dmgrCheckSum, final File targetDir) throws IOException {
    // A failed mkdirs throws, so the write below is not attempted.
    if(!targetDir.exists()) {
      boolean mkdirsResult = targetDir.mkdirs();

      if(!mkdirsResult) {
        throw new IOException("Directory not created.[" + targetDir.getAbsolutePath() + "]");
      }
    }
    publishLog("targetDir.exists() = ", Boolean.toString(targetDir.exists()));

    File file = new File(targetDir.getPath(), dmgrCheckSumFileName);
    // Any previous checksum file is removed, so the file holds only the latest value.
    if(file.exists()) {
      file.delete();
    }

    FileOutputStream os = null;
    try {
      os = new FileOutputStream(file);
      // No line terminator is written, so readDmgrCheckSumFile gets the whole value back from its
      // single readLine.
      os.write(dmgrCheckSum.getBytes());
      publishLog("dmgrCheckSum = ", dmgrCheckSum);

    } finally {
      if(os != null) {
        os.close();
      }
    }

  }

}
