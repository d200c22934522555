/*
 * Shows a one-time choice to turn fingerprint login on or to skip it, with labels looked up
 * through the shared localizer. Both buttons lead to the same exit path. The choice is stored in
 * PinManager and reported to AppFacade. Then the app timer restarts, and the screen closes and
 * moves to the web view with no animation.
 */
package com.melbevan.mfm.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.core.AppFacade;
import app.core.security.PinManager;
import app.core.strings.I18nFacade;
import app.core.strings.NotificationPopup;
import app.core.ui.LifecycleActivity;

import com.melbevan.cs.util.AppTimer;
import com.melbevan.mfm.R;

public class BiometricSetActivity extends LifecycleActivity implements View.OnClickListener {

    public Button enableButton;
    public Button skipButton;
    public Toolbar toolbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fingerprint_set);

        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        TextView topBarText = (TextView)findViewById(R.id.topBarText);

        enableButton = (Button)findViewById(R.id.enableButton);
        skipButton = (Button)findViewById(R.id.topTextButton);

        I18nFacade localizer = I18nFacade.getInstance();

        TextView statusText = (TextView)findViewById(R.id.cta);
        statusText.setText(localizer.translate("touchId:messages.useFingerprintToLogin"));
        enableButton.setText(localizer.translate("touchId:labels.enableFingerprint"));
        skipButton.setText(localizer.translate("touchId:labels.skip"));

        skipButton.setOnClickListener(this);
        enableButton.setOnClickListener(this);

        // Clears the shared popup's auto-show flag, and nothing in this class sets it back, so it
        // stays off after this screen closes.
        NotificationPopup.getInstance().autoShow = false;
    }

    /**
     * Left empty so the back key cannot dismiss the screen, and leaving needs one of the two
     * buttons.
     */
    @Override
    public void onBackPressed() {}

    @Override
    public void onClick(View source) {
        // Only the enable button yields true, and any other view, including the skip button,
        // reports false.
        Boolean newFingerprintState = false;

        if (source.getId() == R.id.enableButton) {
            PinManager.getInstance().enableTouchId();
            newFingerprintState = true;
        }

        if (source.getId() == R.id.topTextButton) {
            PinManager.getInstance().disableTouchId();
            newFingerprintState = false;
        }

        AppFacade.onFingerprintPermissionChange(newFingerprintState);
        AppTimer.getInstance().restartTimer();
        finish();
        AppFacade.transitionToWebView();
        overridePendingTransition(0, 0);
    }
}
