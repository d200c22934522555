/*
 * A dialog button listener that closes the dialog and then logs the user out at once; the activity
 * argument is not stored.
 */
package app.core.ui;

import android.content.DialogInterface;

import app.core.AppFacade;
import com.melbevan.mfm.activities.PinCheckActivity;

public class LogoutClickListener implements DialogInterface.OnClickListener {
    public LogoutClickListener(PinCheckActivity activity) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        AppFacade.logUserOutNow();
    }
}
