/*
 * When run, logs the user out immediately; the vehicle fetch task passed in is not kept.
 */
package app.core.ui;

import app.core.AppFacade;
import com.melbevan.mfm.activities.StationFinderActivity;

public class StationFinderLogoutTask implements Runnable {
    public StationFinderLogoutTask(StationFinderActivity.VehicleFetchTask task) {
    }

    @Override
    public void run() {
        AppFacade.logUserOutNow();
    }
}
