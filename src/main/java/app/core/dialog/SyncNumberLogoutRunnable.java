/*
 * When run, logs the user out immediately; the task passed to the constructor is not kept.
 */
package app.core.dialog;

import app.core.AppFacade;

public class SyncNumberLogoutRunnable implements Runnable {
    public SyncNumberLogoutRunnable(SyncNumberDialog.SyncNumberTask task) {
    }

    @Override
    public void run() {
        AppFacade.logUserOutNow();
    }
}
