/*
 * Confirms that a PIN was created and routes the user onward. If the device supports biometrics,
 * the button reads Next and opens BiometricSetActivity. Otherwise it reads Done, restarts the app
 * timer and moves to the web view. Back is disabled, so the button is the only way off this
 * screen.
 */
package com.melbevan.mfm.activities;

import app.util.DeviceUtils;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.core.AppFacade;
import app.core.strings.I18nFacade;
import app.core.ui.LifecycleActivity;

import com.melbevan.cs.util.AppTimer;
import com.melbevan.mfm.R;

public class PinSuccessActivity extends LifecycleActivity implements View.OnClickListener {

	public Toolbar  toolbar;
	public Button   doneButton;

	/**
	 * Chosen once in onCreate from device support and read by onClick to pick between the two
	 * routes.
	 */
	public boolean biometricSetNext = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final I18nFacade strings = I18nFacade.getInstance();

		setContentView(R.layout.activity_pin_success);
		toolbar = (Toolbar) findViewById(R.id.tool_bar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		TextView topBarText = (TextView) findViewById(R.id.topBarText);

		((TextView)findViewById(R.id.success))
			.setText(strings.translate("touchId:messages.success"));

		((TextView)findViewById(R.id.created))
			.setText(strings.translate("touchId:messages.pinCreatedSubtitle"));

		// Wire up to Continue
		doneButton = (Button)findViewById(R.id.doneButton);
		doneButton.setOnClickListener(this);

		// The toolbar's top-right button is hidden, so this screen offers no sign-out.
		findViewById(R.id.topTextButton).setVisibility(View.INVISIBLE);

		final boolean hasFeature = DeviceUtils.isBiometricAvailable(getApplicationContext());
		if (hasFeature)
		{
			biometricSetNext = true;
			doneButton.setText(strings.translate("global:labels.nextLabel"));
		}
		else
		{
			doneButton.setText(strings.translate("global:labels.done"));
		}
	}

	@Override
	public void onBackPressed() {
		// Disable back button
	}

	@Override
	public void onClick(View view) {

		if (biometricSetNext)
		{
			Intent biometricIntent = new Intent(this, BiometricSetActivity.class);
			startActivity(biometricIntent);
			finish();
		}
		else
		{
			// The timer is restarted before the screen closes and control moves to the web view.
			AppTimer.getInstance().restartTimer();
			finish();
			AppFacade.transitionToWebView();
			overridePendingTransition(0,0);
		}

	}

}
