/*
 * Builds the alert dialog for a DialogFragment: the network error message with a single OK button
 * that closes it.
 */
package app.core.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.melbevan.mfm.R;

/**
 * Tells the user that the server could not be reached; OK closes it.
 */
public class NetworkErrorDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // getActivity() supplies the builder's context, so this must run while the fragment is
        // attached to an activity, as it is when the framework creates the dialog.
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.NETWORK_ERROR)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Dismissing through the fragment, rather than only the dialog, also
                        // removes the fragment from its manager.
                        dismiss();
                    }
                })
                .create();
    }
}
