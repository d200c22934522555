/*
 * A dialog that asks for a 10-digit phone number and sends a plug's name, latitude and longitude,
 * taken from the fragment arguments, to that number in the background. An input filter formats
 * digits as they are typed, and a stored mobile number, if there is one, is filled in. The
 * positive button strips non-digits, requires exactly 10, and starts SyncNumberTask. The task's
 * outcome picks a toast, a network error dialog, or a logout posted to the main looper. The task
 * reads the outer storage field, so onCreateDialog must run before it executes.
 */
package app.core.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.melbevan.cs.exceptions.AdminPermissionsError;
import com.melbevan.cs.exceptions.SDNErrorException;
import com.melbevan.cs.util.FordAPI;
import com.melbevan.cs.util.Storage;
import com.melbevan.mfm.R;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class SyncNumberDialog extends DialogFragment {
    public static final String TAG = SyncNumberDialog.class.toString();

    /**
     * Created in onCreateDialog; used both for the prefill and by SyncNumberTask for the remote
     * address and token.
     */
    public Storage storage;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String plugName = getArguments().getString("PLUG_NAME");
        final double latitude = getArguments().getDouble("PLUG_LAT");
        final double longitude = getArguments().getDouble("PLUG_LNG");
        this.storage = new Storage(getActivity());
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        final View v = layoutInflater.inflate(R.layout.dialog_sync_number, null);
        ((TextView) v.findViewById(R.id.tvSyncDialogTitle)).setText(R.string.ANTXTCSI08);
        ((TextView) v.findViewById(R.id.tvSyncNum)).setText(R.string.ANTXTRIP18);
        final EditText numberField = v.findViewById(R.id.etSyncNum);
        // Formats typed digits as "(XXX) XXX-XXXX"
        numberField.setFilters(new InputFilter[]{new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // A 14-character insert, such as the prefill "(555) 123-4567" (1+3+2+3+1+4
                // characters), passes through unchanged.
                if (end == 14)
                    return source.toString();
                // Any non-digit rejects the whole insert. For a digit, the case is picked by the
                // length of the current text plus the whole insert. Typing into an empty field:
                // the first digit gives length 1, so "(" is prefixed. The fourth gives "(555"+"5"
                // = 5, so ") " is prefixed. "(555) 123"+"4" = 10 prefixes "-". Once the field
                // holds 14 characters, a 15th is dropped. Returning null accepts the insert as
                // typed.
                while (start < end) {
                    if (Character.isDigit(source.charAt(start))) {
                        switch ((numberField.getText().toString() + source.toString()).length()) {
                            case 1:
                                return "(" + source.toString();
                            case 5:
                                return ") " + source.toString();
                            case 6:
                                return " " + source.toString();
                            case 10:
                                return "-" + source.toString();
                            case 15:
                                return "";
                            default:
                                start++;
                        }
                    } else {
                        return "";
                    }
                }
                return null;
            }
        }});
        String mobileNumber = this.storage.getMobileNumber();
        // "-1" and the empty string both mean that no number is stored. Any other value needs at
        // least 6 characters, or substring throws.
        if (!mobileNumber.equals("-1") && !mobileNumber.isEmpty())
            numberField.setText("(" + mobileNumber.substring(0, 3) + ") " + mobileNumber.substring(3, 6) + "-" + mobileNumber.substring(6));
        builder.setView(v)
                .setPositiveButton(R.string.ANTXTCSI08, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Boolean valid = Boolean.valueOf(false);
                        String result = numberField.getText().toString();
                        // The mask is stripped back to digits, e.g. "(555) 123-4567" becomes
                        // "5551234567", which has length 10.
                        result = result.replaceAll("[^0-9]", "");
                        if (result.length() != 10) {
                            Toast.makeText(SyncNumberDialog.this.getActivity(), R.string.AN_REG_003, Toast.LENGTH_SHORT).show();
                        } else {
                            (new SyncNumberTask(SyncNumberDialog.this.getActivity(), result, plugName, latitude, longitude)).execute(new Void[0]);
                            valid = Boolean.valueOf(true);
                        }
                        if (valid.booleanValue())
                            dialog.dismiss();
                    }
                }).setNegativeButton(R.string.ANTXTDEF21, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        final Dialog dialog = builder.create();
        // A back button in the custom layout cancels the dialog.
        Button button = v.findViewById(R.id.dialogBackButton);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
            }
        });
        return dialog;
    }

    /**
     * Runs the send off the main thread. At most one of apiError, exception and adminError is set
     * per run, because each catch sets its own field and the method then returns null. A non-null
     * result means the call returned.
     */
    public class SyncNumberTask extends AsyncTask<Void, Void, JSONObject> {
        public SDNErrorException apiError;
        public Exception exception;
        public String syncNumber;
        public String plugName;
        public double latitude;
        public double longitude;
        public boolean adminError = false;
        public Context context;

        public SyncNumberTask(Context context, String syncNumber, String plugName, double latitude, double longitude) {
            this.syncNumber = syncNumber;
            this.plugName = plugName;
            this.latitude = latitude;
            this.longitude = longitude;
            this.context = context;
            this.exception = null;
        }

        @Override
        public JSONObject doInBackground(Void... params) {
            try {
                // The remote address is set statically before the client is built with the stored
                // token.
                FordAPI.setRemoteAddress(storage.getRemoteAddress());
                FordAPI fordAPI = new FordAPI(storage.getToken(), context.getResources());
                return fordAPI.sendToSync(syncNumber, plugName, latitude, longitude);
            } catch (SDNErrorException e) {
                e.toString();
                this.apiError = e;
            } catch (AdminPermissionsError e) {
                this.adminError = true;
            } catch (JSONException e) {
                e.toString();
                this.exception = e;
            } catch (IOException e) {
                e.toString();
                this.exception = e;
            }
            return null;
        }

        @Override
        public void onPostExecute(JSONObject result) {
            if (result != null) {
                result.toString();
                try {
                    // Status "1" shows one message. Any other status, or a missing or unreadable
                    // status caught below, shows the other.
                    if (result.getString("status").equals("1")) {
                        Toast.makeText(context, R.string.ANTXTRIP33, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(context, R.string.ANTXTRIP31, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.toString();
                    Toast.makeText(context, R.string.ANTXTRIP31, Toast.LENGTH_SHORT).show();
                }
            } else if (this.exception != null) {
                NetworkErrorDialog networkErrorDialog = new NetworkErrorDialog();
                // context is the activity passed in from the button handler, so this cast holds.
                Activity activity = (Activity) context;
                networkErrorDialog.show(activity.getFragmentManager(), "network_error");
            } else if (this.apiError != null) {
                Toast.makeText(context, this.apiError.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            } else if (this.adminError) {
                new Handler(Looper.getMainLooper()).post(new SyncNumberLogoutRunnable(this));
            }
        }
    }
}
