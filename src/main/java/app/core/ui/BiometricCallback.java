/*
 * Handles biometric prompt outcomes for the PIN check screen. On success it clears PinManager's
 * pinSet flag and closes the current PinCheckActivity with no transition animation. A cancel by
 * the user or the negative button clears awaitingFingerprint. A system cancel is ignored, and any
 * other error is shown as a long toast.
 */
package app.core.ui;

import android.widget.Toast;

import androidx.biometric.BiometricPrompt;

import app.core.security.PinManager;
import com.melbevan.mfm.activities.PinCheckActivity;

public class BiometricCallback extends BiometricPrompt.AuthenticationCallback {
    public final PinCheckActivity activity;

    public BiometricCallback(PinCheckActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAuthenticationError(int errorCode, CharSequence errString) {
        switch (errorCode) {
            default:
                Toast.makeText(this.activity.getApplicationContext(), errString, Toast.LENGTH_LONG).show();
                break;
            case BiometricPrompt.ERROR_USER_CANCELED:
            case BiometricPrompt.ERROR_NEGATIVE_BUTTON:
                // The static instance can be null, so it is checked before its flag is cleared.
                if (PinCheckActivity.instance != null) {
                    PinCheckActivity.instance.awaitingFingerprint = false;
                }
                break;
            case BiometricPrompt.ERROR_CANCELED:
                // cancelled by the system: nothing to do
                break;
        }
    }

    @Override
    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
        PinManager.getInstance().pinSet = false;
        if (PinCheckActivity.instance != null) {
            PinCheckActivity.instance.finish();
            // Passing 0 for both animations closes the screen with no transition.
            PinCheckActivity.instance.overridePendingTransition(0, 0);
        }
    }
}
