/*
 * Holds the string and numeric constants shared across the app: query parameter names, host and
 * command names, timer states, action names and extras for the persistent notification, service
 * credentials, unit conversion factors and error codes. Every member is public static final with a
 * constant value, so the compiler inlines it wherever it is used, and any class that uses a
 * changed value must be recompiled.
 */
package com.melbevan.cs.constants;

public class Constants
{
    public static final String TRACK_PAGE = "track_page";
    public static final String TRACK_EVENT = "track_event";

    public static final String STATION_FINDER = "stationFinder";

    /**
     * QUERY_PARAM_LOCALE and LOCALE_HOST share the value "locale", so the two cannot be told apart
     * by their value alone.
     */
    public static final String QUERY_PARAM_AUTH_TOKEN = "auth_token";
    public static final String QUERY_PARAM_GUEST_MODE = "guest_mode";

    /**
     * Analytics page and event data go in separate parameters, one each for page name, category,
     * action, label, value and dispatch interval.
     */
    public static final String QUERY_PARAM_GA_PAGE_NAME = "page_name";
    public static final String QUERY_PARAM_GA_EVENT_CATEGORY = "event_category";
    public static final String QUERY_PARAM_GA_EVENT_ACTION = "event_action";
    public static final String QUERY_PARAM_GA_EVENT_LABEL = "event_label";
    public static final String QUERY_PARAM_GA_EVENT_VALUE = "event_value";
    public static final String QUERY_PARAM_GA_DISPATCH_INTERVAL = "dispatch_interval";

    public static final String QUERY_PARAM_LOCALE = "locale";
    public static final String QUERY_PARAM_REMOTE_ADDRESS = "remote_address";
    public static final String QUERY_PARAM_GOOGLE_ANALYTICS_ID = "google_analytics_id";
    public static final String QUERY_PARAM_IS_EUROPE = "is_europe";

    public static final String SERVICES_PATH = "services";
    public static final String ACCOUNT_SETTINGS_HOST = "account_settings";
    public static final String VEHICLE_STATUS_HOST = "vehicle_status";
    public static final String VEHICLE_LOCATOR = "vehicle_locator";
    public static final String REFRESH_VEHICLE_LOCATOR = "refresh_vehicle_locator";
    public static final String USER_PRIVILEGES_HOST = "user_privileges";
    public static final String MAP_VIEW_HOST = "map_view";


    /**
     * COMMAND_BAR_SHOW is a prefix of COMMAND_BAR_HIDE, so only an exact comparison separates
     * them; a startsWith test on "command_bar" would also match the hide value.
     */
    public static final String COMMAND_BAR_SHOW = "command_bar";
    public static final String COMMAND_BAR_HIDE = "command_bar_hide";
    public static final String LOG_IN_HOST = "log_in";
    public static final String LOG_OUT_HOST = "log_out";
    public static final String LOCALE_HOST = "locale";
    public static final String REGION_HOST = "region";

    public static final String PUSH_DIALOG_HOST = "push_dialog";
    public static final String REPOSITION_NOTIFICATIONS = "reposition_notifications";

    public static final String INIT_GA = "init_ga";
    public static final String PIN_TIMER_EXTEND = "PIN_TIMER_EXTEND";
    public static final String ENABLE_BIOMETRICS = "enable_biometrics";
    public static final String DISABLE_BIOMETRICS = "disable_biometrics";

    public static final String HIDE_ALL_NOTIFICATIONS = "HIDE_ALL_NOTIFICATIONS";

    public static final String ACTIVITY_PAGE = "ACTIVITY";
    public static final String NATIVE_MAP = "NATIVE_MAP";
    public static final String PIN_PAGE = "PINPAGE";
    public static final String SEND_TO_BACKGROUND = "background";

    /**
     * Timer states are the distinct ints 0 to 3; compare a state against these names rather than
     * bare numbers.
     */
    public static final int TIMER_STARTED = 0;
    public static final int TIMER_EXPIRED = 1;
    public static final int TIMER_STOPPED = 2;
    public static final int TIMER_RESTARTED = 3;

    // Persistent Notification
    public static final String PERSISTNOTIF_ACTION_RESULT = "com.melbevan.mfm.action.RESULT";
    /**
     * The action strings share one dotted prefix and differ only in their last segment, which
     * keeps each action name distinct.
     */
    public static final String PERSISTNOTIF_ACTION_STATUS_UPDATE = "com.melbevan.mfm.action.STATUS_UPDATE";
    public static final String PERSISTNOTIF_ACTION_NEW_STATUS = "com.melbevan.mfm.action.NEW_STATUS";
    public static final String PERSISTNOTIF_ACTION_LOST_FOCUS = "com.melbevan.mfm.action.LOST_FOCUS";
    public static final String PERSISTNOTIF_ACTION_LOGGEDIN = "com.melbevan.mfm.action.LOGGEDIN";
    public static final String PERSISTNOTIF_ACTION_LOGGEDOUT = "com.melbevan.mfm.action.LOGGEDOUT";
    public static final String PERSISTNOTIF_ACTION_LOADING = "com.melbevan.mfm.action.LOADING";
    public static final String PERSISTNOTIF_ACTION_LOCK = "com.melbevan.mfm.action.LOCK";
    public static final String PERSISTNOTIF_ACTION_UNLOCK = "com.melbevan.mfm.action.UNLOCK";
    public static final String PERSISTNOTIF_ACTION_START_ENGINE = "com.melbevan.mfm.action.START_ENGINE";
    public static final String PERSISTNOTIF_ACTION_STOP_ENGINE = "com.melbevan.mfm.action.STOP_ENGINE";

    /**
     * Extra keys that accompany those actions, one for the auth token and one for vehicle
     * information.
     */
    public static final String PERSISTNOTIF_EXTRA_AUTH_TOKEN = "AUTH";
    public static final String PERSISTNOTIF_EXTRA_VEHICLE_INFO = "VEHICLEUPDATE";

    public static final String ERROR_MESSAGE_BUNDLE = "errorMessage";

    public static final String MAPQUEST_API_KEY = "YOUR_MAPQUEST_API_KEY";

    // Plugshare API Constants
    public static final String PLUGSHARE_API_KEY = "YOUR_PLUGSHARE_API_KEY";
    public static final String PLUGSHARE_API_SECRET = "YOUR_PLUGSHARE_API_SECRET";
    public static final int PLUGSHARE_120V = 1;
    public static final int PLUGSHARE_240V = 2;
    public static final int PLUGSHARE_DC_CCS = 13;

    public static final String NOKIA_APP_ID = "YOUR_NOKIA_APP_ID";
    public static final String NOKIA_APP_CODE = "YOUR_NOKIA_APP_CODE";

    public static final String GUEST_SERVICES_PATH = "guestservices";

    public static final int DEVICE_ZOOM_VALUE = 11;

    /**
     * Multiply by this factor: 1500 m × 0.001 = 1.5 km.
     */
    public static final float METER_TO_KM_CONVERT = 0.001f;

    /**
     * Multiply by these factors: 10 L × 0.264172 = 2.64172 gal, and 1000 m × 0.000621371 =
     * 0.621371 mi.
     */
    public static final float LITER_TO_GAL_CONVERT = 0.264172f;
    public static final float METER_TO_MILE_CONVERT = 0.000621371f;

    public static final String CAPABILITY_HANDHELD_DEVICE = "handheld_device";

    public static final String CHECK_PIN = "CHECK_PIN";
    /**
     * Error codes are stored as strings, so a code must be compared with equals against these
     * values, not numerically.
     */
    public static final String ERROR_9000 = "9000";
    public static final String ERROR_8000 = "8000";
    public static final String ERROR_7000 = "7000";
    public static final String ERROR_6000 = "6000";
    public static final String ERROR_513 = "513";
    public static final String ERROR_512 = "512";
    public static final String ERROR_511 = "511";
    public static final String DELETE_PIN = "PINOFF";
    public static final String COMMAND_COMPLETE = "command_complete";

}
