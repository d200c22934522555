/*
 * When run, logs the user out immediately; the task passed to the constructor is not retained.
 */
package app.core.ui;

import app.core.AppFacade;
import com.melbevan.mfm.activities.PinCheckActivity;

public class LogoutRunnable implements Runnable {
    public LogoutRunnable(PinCheckActivity.LogoutTask task) {
    }

    @Override
    public void run() {
        AppFacade.logUserOutNow();
    }
}
