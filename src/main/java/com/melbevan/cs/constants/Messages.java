/*
 * Lists message path strings grouped by their first segment: "/status" for results, "/data" for
 * refresh and analytics, "/action" for vehicle commands, "/start" for login and "/watch" for the
 * wearable's analytics events. A few members, such as SDK_VERSION and TRACKING_PATH, are plain
 * keys without a leading slash.
 */
package com.melbevan.cs.constants;

public final class Messages
{
    // Status Message
    public static final String STATUS_SUCCESS = "/status/success";
    public static final String STATUS_FAILURE = "/status/failure";
    public static final String NO_CONNECTION_DATA = "/status/nodata";
    public static final String STATUS_ERROR = "/status/error";

    // Data Messages
    public static final String DATA_REFRESH = "/data/refresh";

    // Action Message
    public static final String ACTION_LOCK = "/action/lock";
    /**
     * Each action path has a matching GA_WEAR_ path under "/watch/action" with the same final
     * segment, for example "/action/lock" and "/watch/action/lock".
     */
    public static final String ACTION_UNLOCK = "/action/unlock";
    public static final String ACTION_START_ENGINE = "/action/start_engine";
    public static final String ACTION_STOP_ENGINE = "/action/stop_engine";

    public static final String START_LOGIN = "/start/login";

    // System versions
    public static final String SDK_VERSION = "wearsdkversion";
    public static final String PLAY_SERVICES_VERSION = "playserviceversion";
    public static final String DEVICE_CODENAME = "weardevicecodename";
    public static final String SMARTWATCH = "Android Wear";

    public static final String TRACKING_PATH = "trackingpath";
    /**
     * Both analytics paths sit under "/data/analytics"; the second adds a timing segment.
     */
    public static final String DATA_TRACKING = "/data/analytics/data";
    public static final String DATA_TRACKING_TIMING = "/data/analytics/timing";
    public static final String GA_WEAR_OPENED = "/watch/app_started";
    public static final String GA_WEAR_LOCK = "/watch/action/lock";
    public static final String GA_WEAR_UNLOCK = "/watch/action/unlock";
    public static final String GA_WEAR_START_ENGINE = "/watch/action/start_engine";
    public static final String GA_WEAR_STOP_ENGINE = "/watch/action/stop_engine";
    public static final String GA_WEAR_INFOCONTROL_VIEW = "/watch/view/infoandcontrol";
    public static final String GA_WEAR_CARLOCATION_VIEW = "/watch/view/carlocation";
    public static final String GA_WEAR_EV_VIEW = "/watch/view/evrange";
    public static final String GA_WEAR_PHEV_VIEW = "/watch/view/phevrange";
    public static final String GA_WEAR_LAST_TRIP_VIEW = "/watch/view/lasttrip";
    public static final String GA_WEAR_ERROR_VIEW = "/watch/view/error";
    public static final String GA_WEAR_LOGIN_VIEW = "/watch/view/login";
}
