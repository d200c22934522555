/*
 * Hosts the hybrid app's Cordova web view and connects it to the native map, details and PIN
 * screens and to the idle timer. Static fields hold the shared web view, the login and native-page
 * flags and the pause timestamp. Native screens and plugins can therefore call the static helpers,
 * which run JavaScript router commands through the cached web view and skip their work while it is
 * not yet cached. onPause stops the idle timer and records the time. onResume compares that time
 * with the ten-minute timeout and may call handlePin, which either shows the PIN check screen or
 * logs the user out. Touches and key presses restart the idle timer while the user is logged in,
 * and the timer's expiry message also reaches handlePin.
 */
package app.core;

import app.util.DeviceUtils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.accenture.cordova.concealer.PrefsRetriever;
import com.facebook.android.crypto.keychain.SharedPrefsBackedKeyChain;
import com.facebook.crypto.Crypto;
import com.facebook.crypto.Entity;
import com.facebook.crypto.util.SystemNativeCryptoLibrary;
import com.melbevan.cs.constants.Constants;
import com.melbevan.cs.util.AppTimer;
import com.melbevan.cs.util.Storage;
import com.melbevan.mfm.activities.POIDetailsActivity;
import com.melbevan.mfm.activities.PinActivity;
import com.melbevan.mfm.activities.PinCheckActivity;
import com.melbevan.mfm.activities.SearchResultsActivity;
import com.melbevan.mfm.activities.StationDetailsActivity;
import com.melbevan.mfm.activities.StationFinderActivity;
import com.melbevan.mfm.activities.VehicleLocatorActivity;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import app.core.security.PinManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.engine.SystemWebView;

/**
 * The constructor stores itself in instance, so getInstance returns the most recently constructed
 * activity, or null before any has been constructed.
 */
@SuppressWarnings({ "deprecation", "boxing" })
public class AppFacade extends CordovaActivity
{
  // True while a native map screen is meant to be in front of the web view. startMap and
  // startVehicleLocatorMap set it, and the logout, page-change and transitionToWebView paths clear
  // it. onResume reads it to reopen the station map.
  public static boolean bNative = false;
  // Set through setBLoggedIn. The idle timer is restarted on resume, touch and key press only
  // while this is true.
  public static boolean bLoggedIn = false;
  // When true and no vehicle locator instance exists, onResume on any page other than the station
  // finder relaunches the vehicle locator map. Teardown paths reset it.
  public static boolean isVehicleLocatorActive = false;
  // Elapsed-realtime timestamp in milliseconds of the last onPause. -1 means the activity was
  // never paused, and onResume checks the timeout only when the value is positive.
  public static long passcodeTimer = -1;
  // Stops showCheckPin from launching the PIN check screen twice. showCheckPin clears it after
  // launching, and handlePin sets it again before asking for the PIN.
  public static boolean pinCheckable = true;
  public static AppFacade instance = null;

  // Ten minutes in milliseconds: 10 * 60 * 1000 = 600000.
  public final static long PASSCODE_TIMEOUT = 10 * 60 * 1000L;

  // Shared web view, cached on first use by onResume and loadUrl. Static helpers do nothing while
  // it is null.
  public static SystemWebView sWebView = null;
  // Created in onCreate. startMap and startVehicleLocatorMap read it, so they must not run before
  // onCreate.
  public Storage store = null;
  // Request code passed with the permission request and matched in onRequestPermissionsResult.
  // Results with any other code go to the superclass.
  public static final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 124;
  public Location mCurrentLocation;

  public LocationRequest mLocationRequest;
  public FusedLocationProviderClient mFusedLocationClient;
  public Context mContext;

  // Reacts to the idle timer messages
  public Handler appTimerHandler = new Handler(new Handler.Callback()
  {
    // Only TIMER_EXPIRED acts, by calling handlePin, and arg1 carries the minute count. Returning
    // false leaves the message unhandled, so the Handler's own handleMessage still runs after this
    // callback.
    @Override
    public boolean handleMessage(Message msg)
    {
      String text = null;

      switch (msg.what)
      {
        case Constants.TIMER_STARTED:
          text = "Idle timer started";
          break;
        case Constants.TIMER_STOPPED:
          text = "Idle timer stopped";
          break;
        case Constants.TIMER_RESTARTED:
          text = "Idle timer restarted";
          break;
        case Constants.TIMER_EXPIRED:
          text = "Idle timer expired " + msg.arg1 + " minutes";
          handlePin();
          break;
        default:
          text = "Unknown message code";
      }

      if (text != null)
      {
        String tag = TAG;
      }
      return false;
    }
  });

  public Handler getAppTimerHandler()
  {
    return appTimerHandler;
  }

  /**
   * Called when the activity will start interacting with the user.
   */
  @Override
  public void onResume()
  {
    // Caches the Cordova view on the first resume so the static helpers can reach it. loadUrl does
    // the same.
    if (sWebView == null)
    {
      sWebView = (SystemWebView) super.appView.getView();
    }

    String url = sWebView.getUrl();

    logLifecycle("onResume");

    // On the station finder page, a set bNative means the native map was showing, so it is
    // reopened. On any other page, open station finder screens are closed. The vehicle locator is
    // closed if it is still open, or relaunched if it is flagged active but no instance exists.
    if (url != null)
    {
      if (url.contains("index.html#stationFinder"))
      {
        if (bNative)
        {
          startMap();
        }
      }
      else
      {
        if(StationFinderActivity.instance != null){
          StationFinderActivity.finishAllScreens();
        }
        if(VehicleLocatorActivity.instance != null){
          VehicleLocatorActivity.closeVehicleLocator();
        }
        else if (isVehicleLocatorActive) {
          startVehicleLocatorNativeMap();
        }
      }
    }

    super.onResume();

    // Example: paused at 1,000,000 ms and resumed at 1,700,000 ms gives 700,000 ms, which reaches
    // the 600,000 ms timeout, so handlePin runs. Below the timeout it still runs when PinManager
    // reports pinSet.
    if (passcodeTimer > 0) // set in onPause
    {
      long timeSincePause = SystemClock.elapsedRealtime() - passcodeTimer;

      PinManager pinManager = PinManager.getInstance();

      if (timeSincePause >= PASSCODE_TIMEOUT || pinManager.pinSet)
      {
        handlePin();
      }
    }

    if (bLoggedIn)
    {
      // Resume the idle timer
      AppTimer.getInstance().restartTimer();
    }
    // refresh the biometric availability
    detectBiometricCapability();
  }

  // With a stored PIN, pinCheckable is set again so that showCheckPin may launch the check screen.
  // Without a PIN, the user is logged out unless persistent login is stored as on; if it is on,
  // nothing happens.
  public void handlePin()
  {
    PinManager pinManager = PinManager.getInstance();

    if (pinManager.hasPin())
    {
      pinCheckable = true;
      showCheckPin();
    }
    else
    {
      Storage store = new Storage(this);
      Boolean blnpersistentlogin = Boolean
          .valueOf(store.isPersistentLogin());
      if (!blnpersistentlogin)
      {
        logUserOutNow();
      }
    }
  }

  // Static so the timer and native screens can call it, and it does nothing until the web view is
  // cached. It closes every native screen, stops the idle timer, and clears the PIN and biometric
  // unlock. It then runs the web app's stopTimer and logout, with showLoading before them and
  // hideLoading after.
  static public void logUserOutNow()
  {
    if (sWebView != null)
    {
      bNative = false;
      sWebView.stopLoading();
      AppTimer.getInstance().stopTimer();
      if(StationFinderActivity.instance != null){
        StationFinderActivity.finishAllScreens();
      }
      if(PinActivity.instance != null){
        PinActivity.instance.finish();
      }
      if(PinCheckActivity.instance != null){
        PinCheckActivity.instance.finish();
      }
      if(VehicleLocatorActivity.instance != null){
        VehicleLocatorActivity.closeVehicleLocator();
      }
      isVehicleLocatorActive = false;
      PinManager pinManager = PinManager.getInstance();
      pinManager.clearPin();
      pinManager.disableTouchId();
      String js =
          "require('models/pinModel').stopTimer();"
              + "require('UXInterface').showLoading();"
              + "require('app/router').logout();require('UXInterface').hideLoading();";
      sWebView.loadUrl("javascript:" + js);
    }
  }

  // Launches the check screen only when none is open and pinCheckable is true, then clears
  // pinCheckable. A second caller therefore cannot stack another check screen until handlePin sets
  // the flag again.
  public void showCheckPin()
  {
    if (PinCheckActivity.instance == null)
    {
      if (pinCheckable)
      {
        Intent intentPinCheck = new Intent(this, PinCheckActivity.class);
        intentPinCheck.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intentPinCheck);
        pinCheckable = false;
      }
    }
  }

  // Posted to the UI thread because WebView methods must be called there. It closes the native
  // map, details and search screens, skipping the closing animation for the last two, then calls
  // the router's forceGoToWithAVDRefresh for the activity page.
  private void gotoActivity()
  {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (sWebView != null) {
          bNative = false;
          sWebView.stopLoading();
          if(StationFinderActivity.instance != null){
            StationFinderActivity.finishAllScreens();
          }
          if(VehicleLocatorActivity.instance != null){
            isVehicleLocatorActive = false;
            VehicleLocatorActivity.closeVehicleLocator();
          }
          if(StationDetailsActivity.instance != null){
            StationDetailsActivity.instance.finish();
          }
          if(POIDetailsActivity.instance != null){
            POIDetailsActivity.instance.finish();
            POIDetailsActivity.instance.overridePendingTransition(0, 0);
          }
          if(SearchResultsActivity.instance != null){
            SearchResultsActivity.instance.finish();
            SearchResultsActivity.instance.overridePendingTransition(0, 0);
          }

          String js =
                  "require('app/router').forceGoToWithAVDRefresh('activity')";
          sWebView.loadUrl("javascript:" + js);
        }
      }
    });
  }

  public AppFacade()
  {
    instance = this;
  }

  public static AppFacade getInstance()
  {
    return instance;
  }

  // Lets other components store or clear the timestamp that onResume compares. A value of zero or
  // less turns off the timeout check on the next resume.
  public static void setPasscodeTimer(long in_passcodeTimer)
  {
    passcodeTimer = in_passcodeTimer;
  }

  public static long getPasscodeTimer()
  {
    return passcodeTimer;
  }

  public static void pokePasscodeScreen()
  {
  }

  private void logLifecycle(String method)
  {
    getClass().getSimpleName();
  }

  // The event is dispatched first and its result is returned unchanged. The timer restart happens
  // only while the user is logged in.
  @Override
  public boolean dispatchTouchEvent(MotionEvent ev)
  {
    boolean handled=super.dispatchTouchEvent(ev);

    if (bLoggedIn)
    {
      // Update Timer so that it doesn't expire on a user who is tapping all the time
      AppTimer.getInstance().restartTimer();
    }

    return handled;
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    if (bLoggedIn)
    {
      AppTimer.getInstance().restartTimer();
    }

    // When the web view has history, the back key moves back through it and the key is consumed.
    // Otherwise the default key handling runs.
    if (keyCode == KeyEvent.KEYCODE_BACK && this.appView.canGoBack()) {
      if (sWebView != null) {
        sWebView.goBack();
      }
      return true;
    }

    return super.onKeyDown(keyCode, event);
  }

  /**
   * Called when the activity is first created.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    logLifecycle("onCreate");

    // initialize PinManager class
    PinManager pinManager = PinManager.getInstance();

    // PinManager must be initialized with the application context before hasPin is called below.
    pinManager.initialize(this.getApplicationContext());

    store = new Storage(this);

    // Store whether biometric authentication is available
    detectBiometricCapability();

    // Ask for permissions when no PIN is set, otherwise check the PIN
    if (!pinManager.hasPin())
    {
      requestPermissions();
    }
    else
    {
      showCheckPin();
    }
    mContext = this;
    mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

  }

  @Override
  public void onRestart()
  {
    super.onRestart();
    logLifecycle("onRestart");
  }

  @Override
  public void onStart()
  {
    super.onStart();
    logLifecycle("onStart");
  }

  /**
   * Called when this component loses focus
   */
  @Override
  public void onPause()
  {
    super.onPause();

    logLifecycle("onPause");

    // The idle timer stays stopped while the activity is paused, and onResume restarts it if the
    // user is still logged in.
    AppTimer.getInstance().stopTimer();

    // Track the passcode timer
    passcodeTimer = SystemClock.elapsedRealtime();
  }

  @Override
  public void onStop()
  {
    super.onStop();
    logLifecycle("onStop");
  }

  /**
   * Called when this component is destroyed by the system
   */
  @Override
  public void onDestroy()
  {
    super.onDestroy();
    logLifecycle("onDestroy");
  }

  // Called on every create and resume, so the stored flag follows changes to the device's
  // biometric setup. The bytes of "true" or "false" are encrypted with an entity named after the
  // key and stored under TOUCH_ID_AVAILABLE. If the crypto library is unavailable or encryption
  // throws, nothing is written and any earlier value stays.
  private void detectBiometricCapability()
  {
    Context ctx = this.getApplicationContext();

    // Create a new crypto instance, using our shared preferences key chain
    Crypto crypto = new Crypto(new SharedPrefsBackedKeyChain(ctx),
        new SystemNativeCryptoLibrary());

    PrefsRetriever pr = new PrefsRetriever(ctx);

    boolean touchIdAvailable = DeviceUtils.isBiometricAvailable(getApplicationContext());

    // Store the encrypted availability flag
    if (touchIdAvailable)
    {
      if (crypto.isAvailable())
      {
        // Generate a new entity object for the key
        Entity cryptoKey = new Entity("TOUCH_ID_AVAILABLE");
        try
        {
          pr.set("TOUCH_ID_AVAILABLE", crypto.encrypt("true".getBytes(), cryptoKey));
        }
        catch (Exception e)
        {
          // ignored
        }
      }
    }
    else if (crypto.isAvailable())
    {
      // Generate a new entity object for the key
      Entity cryptoKey = new Entity("TOUCH_ID_AVAILABLE");
      try
      {
        pr.set("TOUCH_ID_AVAILABLE", crypto.encrypt("false".getBytes(), cryptoKey));
      }
      catch (Exception e)
      {
        // ignored
      }
    }
  }

  // Opens the PIN setup screen without a transition animation.
  public void showSetPin()
  {
    Intent intentSetPin = new Intent(this, PinActivity.class);
    intentSetPin.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    startActivity(intentSetPin);
  }

  // The native station map opens only when the stored region is not Europe. Otherwise bNative
  // keeps its value and the web page stays in front.
  public void startMap()
  {
    if (!this.store.getIsEurope()) {
      bNative = true;
      startNativeMap();
    }
  }

  // Registers the native plugins after Cordova's own setup. The false argument to PluginEntry
  // means each plugin is created on first use rather than at startup.
  @Override
  public void init()
  {
    super.init();

    appView.getPluginManager().addService(
            new PluginEntry("inAppNotifications",
                    "com.melbevan.mfm.plugins.InAppNotifications", false));

    appView.getPluginManager().addService(
            new PluginEntry("GAPlugin",
                    "com.melbevan.mfm.plugins.GAPlugin", false));

    appView.getPluginManager().addService(
            new PluginEntry("FirebaseAnalyticsPlugin",
                    "com.melbevan.mfm.plugins.FirebaseAnalyticsPlugin", false));

    appView.getPluginManager().addService(
            new PluginEntry("powersaver",
                    "com.melbevan.mfm.plugins.PowerSaver", false));

    appView.getPluginManager().addService(
            new PluginEntry("nativepagehandler",
                    "com.melbevan.mfm.plugins.NativePageHandlerPlugin", false));

    appView.getPluginManager().addService(
            new PluginEntry("DataTransferPlugin",
                    "com.melbevan.mfm.plugins.DataTransferPlugin", false));
  }

  // Caches the web view before the first load so the static helpers work from the start.
  @Override
  public void loadUrl(String url)
  {
    if (sWebView == null)
    {
      sWebView = (SystemWebView) super.appView.getView();
    }

    super.loadUrl(url);
  }

  // Shows the dialog over whichever native screen is in front, checked in this order: station
  // finder, vehicle locator, station details, search results, POI details. If none is in front, no
  // dialog is shown. positiveText must not be null. Its button appears only when positiveText is
  // non-empty. That button logs out for a message containing the logout text, only dismisses for
  // code "17", and otherwise goes to the activity page. Code "17" also gets no neutral button.
  public void showPushDialogPopUp(final String message, String titleText, String positiveText, String neutralText, String code) {

    AlertDialog.Builder alert = null;

    if (StationFinderActivity.isVisible) {
      alert = new AlertDialog.Builder(StationFinderActivity.instance, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
    } else if (VehicleLocatorActivity.visible) {
      alert = new AlertDialog.Builder(VehicleLocatorActivity.instance, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
    } else if (StationDetailsActivity.resumed) {
      alert = new AlertDialog.Builder(StationDetailsActivity.instance, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
    } else if (SearchResultsActivity.resumed) {
    alert = new AlertDialog.Builder(SearchResultsActivity.instance, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
    } else if (POIDetailsActivity.isResumed) {
    alert = new AlertDialog.Builder(POIDetailsActivity.instance, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
    } else {
      return;
    }

    alert.setMessage(message);
    alert.setTitle(titleText);
    alert.setCancelable(true);
    if (!positiveText.equals("")) {
      alert.setNegativeButton(positiveText, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(final DialogInterface dialog, final int whichButton) {
          if (message.contains("Logout and switch accounts?")) {
            logUserOutNow();
          } else if ("17".equals(code)) {
            //do nothing
          } else {
            gotoActivity();
          }
          dialog.dismiss();
        }
      });
    }

    if (!("17".equals(code))) {
      alert.setNeutralButton(neutralText, new DialogInterface.OnClickListener() {
      public void onClick(final DialogInterface dialog, final int whichButton) {
        dialog.dismiss();
      }
      });
    }

    alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
      public void onCancel(final DialogInterface dialog) {
        dialog.dismiss();
      }
    });
    alert.create();
    alert.show();
  }


  public boolean isNativePage() {
    return bNative;
  }

  public void setBLoggedIn(boolean loggedIn) {
    bLoggedIn = loggedIn;
  }

  // The Boolean is unboxed on assignment, so passing null throws NullPointerException.
  public void setIsNativePage(Boolean inNative) {
    bNative = inNative;
  }


  // destinationUrl is appended as the query string of a Google Maps address, and the intent is
  // restricted to the Google Maps app. If that app cannot handle the intent, nothing happens.
  public void openInMaps(String destinationUrl){
    Uri gmmIntentUri = Uri.parse("http://maps.google.com/maps?" + destinationUrl);
    Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
    mapIntent.setPackage("com.google.android.apps.maps");
    if (mapIntent.resolveActivity(getPackageManager()) != null) {
      startActivity(mapIntent);
    }
  }

  // Same region check as startMap, but it opens the vehicle locator map.
  public void startVehicleLocatorMap()
  {
    if (!this.store.getIsEurope()) {
      bNative = true;
      startVehicleLocatorNativeMap();
    }
  }

  // The two map launchers do not check the region themselves; startMap and startVehicleLocatorMap
  // do that check.
  public void startNativeMap()
  {
    Intent intentMap = new Intent(this, StationFinderActivity.class);
    intentMap.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    startActivity(intentMap);
  }

  public void startVehicleLocatorNativeMap() {
    Intent intentMap = new Intent(this, VehicleLocatorActivity.class);
    intentMap.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    startActivity(intentMap);
  }

  // Each of the following router helpers runs one JavaScript call and does nothing while the web
  // view is not cached.
  public static void goToNextPage() {

    if (sWebView != null) {
      String js =
              "require('app/router').goToNextPage()";
      sWebView.loadUrl("javascript:" + js);
    }
  }

  public static void goToPreviousPage() {
    if (sWebView != null) {
      String js =
              "require('app/router').back()";
      sWebView.loadUrl("javascript:" + js);
    }
  }

  // Native map screens are closed first so the web page is visible. pagename is placed inside
  // single quotes in the script, with true as the router's second argument. For example,
  // staticGotoPage("home") sends the same script as staticGoHome.
  public static void staticGotoPage(String pagename) {

    if (sWebView == null) {
      return;
    }

    bNative = false;

    sWebView.stopLoading();
    if(StationFinderActivity.instance != null){
      StationFinderActivity.finishAllScreens();
    }
    if(VehicleLocatorActivity.instance != null){
      isVehicleLocatorActive = false;
      VehicleLocatorActivity.closeVehicleLocator();
    }
    String js = "require('app/router').forceGoTo('" + pagename + "', true)";
    sWebView.loadUrl("javascript:" + js);
  }

  public static void staticGoHome()
  {
    if (sWebView == null)
    {
      return;
    }

    bNative = false;

    sWebView.stopLoading();
    if(StationFinderActivity.instance != null){
      StationFinderActivity.finishAllScreens();
    }
    if(VehicleLocatorActivity.instance != null){
      isVehicleLocatorActive = false;
      VehicleLocatorActivity.closeVehicleLocator();
    }
    String js = "require('app/router').forceGoTo('home', true)";
    sWebView.loadUrl("javascript:" + js);
  }

  public static void updateVehicle() {

    if (sWebView != null) {
      String js =
              "require('models/updateModel').sendUpdateVehicleCommand('')";
      sWebView.loadUrl("javascript:" + js);
    }
  }

  // The Boolean is turned into a quoted string, so the script receives 'true', 'false' or 'null'
  // as text rather than as a boolean.
  public static void onFingerprintPermissionChange(Boolean status) {
    String js =
        "require('models/AccountModel').updateFingerprintPermissionChangeFromNative('" + status + "')";
    if (sWebView != null) {
      sWebView.loadUrl("javascript:" + js);
    }
  }

  public static void startAVDpolling() {
    if (sWebView != null) {
      String js =
              "app.avdModel.startPolling()";
      sWebView.loadUrl("javascript:" + js);
    }
  }

  // Loads the URL as given, so callers can pass either a javascript: URL or a page address.
  public static void staticLoadUrl(String url)
  {
    if (sWebView != null)
    {
      sWebView.loadUrl(url);
    }
  }

  // Closes the native screens and the PIN setup screen but, unlike the navigation helpers, runs no
  // script, so the web view stays on its current page.
  public static void transitionToWebView()
  {
    if (sWebView == null)
    {
      return;
    }

    bNative = false;

    sWebView.stopLoading();
    if(StationFinderActivity.instance != null){
      StationFinderActivity.finishAllScreens();
    }
    if(PinActivity.instance != null){
      PinActivity.instance.finish();
    }
    if(VehicleLocatorActivity.instance != null){
      VehicleLocatorActivity.closeVehicleLocator();
    }
  }

  public static void staticDispatchTouchEvent()
  {
    if (sWebView != null)
    {
      String js = "cordova.fireDocumentEvent('touchend')";
      sWebView.loadUrl("javascript:" + js);
    }
  }

  public static void staticPauseNative() {

    String js =
        "var stateController = require('controller/state'); "
            + "stateController.pauseNative(); stateController.pause();";
    if (sWebView != null) {
      sWebView.loadUrl("javascript:" + js);
    }
  }

  public static void staticResumeNative()
  {
    // The resume count is always sent as the string "1".
    String count = "1";
    String js =
        "var stateController = require('controller/state'); "
            + "stateController.resumeNative(); "
            + "stateController.resume('" + count + "');";
    if (sWebView != null)
    {
      sWebView.loadUrl("javascript:" + js);
    }
  }

  public static void staticSyncTimers()
  {
  }

  // Only permissions not yet granted are requested, all in one system dialog. If all three are
  // already granted, no request is made.
  public void requestPermissions() {
      List<String> permissions = new ArrayList<>();

      permissions.add(android.Manifest.permission.ACCESS_FINE_LOCATION);
      permissions.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
      permissions.add(android.Manifest.permission.GET_ACCOUNTS);

      List<String> permsNeeded = checkPermission(permissions);

      if (permsNeeded.size() > 0) {
        ActivityCompat.requestPermissions(this, permsNeeded.toArray(new String[permsNeeded.size()]),
                REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
      }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String permissions[], int[] grantResults) {
    switch (requestCode) {
      case REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS:
        for (int i = 0; i < permissions.length; i++) {
          if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
            String perm = permissions[i];
          }
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }


  // Returns the permissions that are not yet granted, in input order. An empty input gives an
  // empty list.
  private List<String> checkPermission(List<String> permissions) {

    List<String> permsNeeded = new ArrayList<>();

    for (String permission : permissions) {
      if (ContextCompat.checkSelfPermission(getApplicationContext(), permission)
              != PackageManager.PERMISSION_GRANTED)
        permsNeeded.add(permission);
    }
    return permsNeeded;
  }

  // Returns display names for permissions whose rationale the system says to show, in input order.
  private List<String> shouldShowRequestPermissionRationale(List<String> permissions) {
    List<String> showRationale = new ArrayList<>();

    for (String permission : permissions) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
        String name = getName(permission);
        // unknown permissions are skipped
        if (name != null)
          showRationale.add(name);
      }
    }

    return showRationale;
  }

  // Maps four permissions to display names and returns null for any other.
  private String getName(String permission) {
    switch (permission) {
      case android.Manifest.permission.ACCESS_FINE_LOCATION:
        return("Location");
      case android.Manifest.permission.WRITE_EXTERNAL_STORAGE:
        return("Storage");
      case android.Manifest.permission.CAMERA:
        return("Camera");
      case android.Manifest.permission.GET_ACCOUNTS:
        return("Contacts");
      default:
        return null;
    }
  }
}
