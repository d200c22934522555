/*
 * When run, logs the user out immediately; the charge profile task passed in is not kept.
 */
package app.core.ui;

import app.core.AppFacade;
import com.melbevan.mfm.activities.StationFinderActivity;

public class StationFinderLogoutRunnable implements Runnable {
    public StationFinderLogoutRunnable(StationFinderActivity.ChargeProfileFetchTask task) {
    }

    @Override
    public void run() {
        AppFacade.logUserOutNow();
    }
}
