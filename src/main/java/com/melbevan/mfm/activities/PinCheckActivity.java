/*
 * Shows a four-digit PIN keypad that must be passed before the app continues. It can also offer
 * biometric unlock when the device supports it and a stored, encrypted "TOUCH_ID" setting decrypts
 * to "true". onCreate wires the views, reads that setting and, if both conditions hold, builds a
 * key-bound cipher for the BiometricPrompt that onResume then starts. Each digit tap fills the
 * next circle, and the fourth digit is checked through PinManager. A match finishes the activity,
 * a mismatch clears the entry, and an attempt-limit exception shows a dialog whose OK button signs
 * out. Sign-out runs LogoutTask off the main thread and then posts a LogoutRunnable to the main
 * looper.
 */
package com.melbevan.mfm.activities;

import app.util.DeviceUtils;

import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import app.core.AppFacade;
import app.core.security.PinManager;
import app.core.strings.I18nFacade;
import app.core.strings.NotificationPopup;
import app.core.ui.BiometricCallback;
import app.core.ui.LifecycleActivity;
import app.core.ui.LogoutClickListener;
import app.core.ui.LogoutRunnable;

import app.util.text.builder.HtmlTextFormatter;

import com.accenture.cordova.concealer.PrefsRetriever;
import com.facebook.android.crypto.keychain.SharedPrefsBackedKeyChain;
import com.facebook.crypto.Crypto;
import com.facebook.crypto.Entity;
import com.facebook.crypto.util.SystemNativeCryptoLibrary;
import com.melbevan.cs.util.AppTimer;
import com.melbevan.cs.util.FordAPI;
import com.melbevan.cs.util.Storage;
import com.melbevan.mfm.R;
import com.melbevan.mfm.util.PinCanvas;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.ProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.concurrent.Executor;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import org.json.JSONException;
import org.json.JSONObject;

public class PinCheckActivity extends LifecycleActivity implements View.OnClickListener {

	public Storage storage;
	public Toolbar toolbar;
	public TextView topBarText;
	public TextView errorText;
	public Button   signOutButton;
	public Context  context;
	public String   tag             = PinCheckActivity.class.getSimpleName();
	public Button   deleteButton;

	// UI Elements
	public TextView   instructionsText;
	/**
	 * Four indicator circles filled left to right as digits are typed; their filled flags are the
	 * only record of how many circles are shown.
	 */
	public PinCanvas  pinCircle1, pinCircle2, pinCircle3, pinCircle4;
	public Button     digitButton1, digitButton2, digitButton3, digitButton4, digitButton5,
					   digitButton6, digitButton7, digitButton8, digitButton9, digitButton0;
	public ImageButton fingerprintButton;

	// Strings
	public I18nFacade strings;

	/**
	 * Created on the first digit tap and holds at most four digits between checks, because a
	 * failed check resets its length to zero.
	 */
	public StringBuilder passcodeBuilder = null;
	/**
	 * Set only after biometric setup succeeds in onCreate or by the fingerprint button, and
	 * checked by startBiometricPrompt before each prompt.
	 */
	public boolean       awaitingFingerprint = false;

	// Reference to the current instance, cleared in onDestroy
	public static PinCheckActivity instance;

	// Biometric
	public BiometricPrompt biometricPrompt;
	public BiometricPrompt.PromptInfo promptInfo;
	/**
	 * Wraps the cipher from createCipher so the prompt's authentication is tied to the keystore
	 * key.
	 */
	public BiometricPrompt.CryptoObject cryptoObject;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppFacade.startAVDpolling();
		strings = I18nFacade.getInstance();
		// Static reference to the live screen, cleared again in onDestroy.
		instance = this;
		NotificationPopup.getInstance().autoShow = false;
		setContentView(R.layout.activity_pin);
		toolbar = (Toolbar) findViewById(R.id.tool_bar);
		setSupportActionBar(toolbar);
		context = this;
		storage = new Storage(this);
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		topBarText = (TextView) toolbar.findViewById(R.id.topBarText);
		topBarText.setText("");

		// Grab a reference to the circles and keypad buttons
		instructionsText = (TextView)findViewById(R.id.pinInstructions);
		pinCircle1 = (PinCanvas)findViewById(R.id.circle1);
		pinCircle2 = (PinCanvas)findViewById(R.id.circle2);
		pinCircle3 = (PinCanvas)findViewById(R.id.circle3);
		pinCircle4 = (PinCanvas)findViewById(R.id.circle4);
		digitButton1 = (Button)findViewById(R.id.button1);
		digitButton2 = (Button)findViewById(R.id.button2);
		digitButton3 = (Button)findViewById(R.id.button3);
		digitButton4 = (Button)findViewById(R.id.button4);
		digitButton5 = (Button)findViewById(R.id.button5);
		digitButton6 = (Button)findViewById(R.id.button6);
		digitButton7 = (Button)findViewById(R.id.button7);
		digitButton8 = (Button)findViewById(R.id.button8);
		digitButton9 = (Button)findViewById(R.id.button9);
		digitButton0 = (Button)findViewById(R.id.button0);
		deleteButton = (Button)findViewById(R.id.delete);
		fingerprintButton = (ImageButton)findViewById(R.id.fingerprintButton);
		errorText = (TextView)findViewById(R.id.pinError);

		// Set button labels
		HtmlTextFormatter.setFormattedText("<font color='#FFFFFF'>{0}</font>",
				new Object[]{"1"}, digitButton1);
		// Keys 2 to 9 render the digit in white above its letter group shrunk by five nested small
		// tags; keys 1 and 0 show only the digit.
		HtmlTextFormatter.setFormattedText(
				"<font color='#FFFFFF'>{0}<br /><small><small><small><small><small>{1}</small></small></small></small></small></font>",
				new Object[]{"2", "ABC"}, digitButton2);
		HtmlTextFormatter.setFormattedText(
				"<font color='#FFFFFF'>{0}<br /><small><small><small><small><small>{1}</small></small></small></small></small></font>",
				new Object[]{"3", "DEF"}, digitButton3);
		HtmlTextFormatter.setFormattedText(
				"<font color='#FFFFFF'>{0}<br /><small><small><small><small><small>{1}</small></small></small></small></small></font>",
				new Object[]{"4", "GHI"}, digitButton4);
		HtmlTextFormatter.setFormattedText(
				"<font color='#FFFFFF'>{0}<br /><small><small><small><small><small>{1}</small></small></small></small></small></font>",
				new Object[]{"5", "JKL"}, digitButton5);
		HtmlTextFormatter.setFormattedText(
				"<font color='#FFFFFF'>{0}<br /><small><small><small><small><small>{1}</small></small></small></small></small></font>",
				new Object[]{"6", "MNO"}, digitButton6);
		HtmlTextFormatter.setFormattedText(
				"<font color='#FFFFFF'>{0}<br /><small><small><small><small><small>{1}</small></small></small></small></small></font>",
				new Object[]{"7", "PQRS"}, digitButton7);
		HtmlTextFormatter.setFormattedText(
				"<font color='#FFFFFF'>{0}<br /><small><small><small><small><small>{1}</small></small></small></small></small></font>",
				new Object[]{"8", "TUV"}, digitButton8);
		HtmlTextFormatter.setFormattedText(
				"<font color='#FFFFFF'>{0}<br /><small><small><small><small><small>{1}</small></small></small></small></small></font>",
				new Object[]{"9", "WXYZ"}, digitButton9);
		HtmlTextFormatter.setFormattedText("<font color='#FFFFFF'>{0}</font>",
				new Object[]{"0"}, digitButton0);

		// Set other element text
		instructionsText.setText(strings.translate("login:labels.unlockPasscode"));
		deleteButton.setText(strings.translate("global:labels.delete"));
		// Stays hidden until the first digit is typed, so deleteDigit never runs before
		// passcodeBuilder exists.
		deleteButton.setVisibility(View.INVISIBLE);
		signOutButton = (Button) findViewById(R.id.topTextButton);
		signOutButton.setText(strings.translate("mainmenu:labels.signOut"));
		signOutButton.setPadding(0, 0, 60, 0);
		signOutButton.setAllCaps(false);

		// Set button click listeners
		digitButton0.setOnClickListener(this);
		digitButton1.setOnClickListener(this);
		digitButton2.setOnClickListener(this);
		digitButton3.setOnClickListener(this);
		digitButton4.setOnClickListener(this);
		digitButton5.setOnClickListener(this);
		digitButton6.setOnClickListener(this);
		digitButton7.setOnClickListener(this);
		digitButton8.setOnClickListener(this);
		digitButton9.setOnClickListener(this);
		deleteButton.setOnClickListener(this);
		fingerprintButton.setOnClickListener(this);
		signOutButton.setOnClickListener(this);

		// Ask for the app's permissions
		AppFacade facade = AppFacade.getInstance();
		// getInstance may return null here, in which case no permission request is made.
		if (facade != null) {
			facade.requestPermissions();
		}
		// Hidden by default and made visible only after the biometric key and cipher are set up
		// without error.
		fingerprintButton.setVisibility(View.INVISIBLE);

		final boolean hasFeature = DeviceUtils.isBiometricAvailable(this);

		// Read the stored fingerprint unlock setting
		PinManager pinManager = PinManager.getInstance();
		// The manager must be initialized before its context is read, because the keychain and
		// PrefsRetriever below are built from that context.
		if (!pinManager.initialized) {
			pinManager.initialize(getApplicationContext());
		}
		Context managerContext = pinManager.context;
		Crypto crypto = new Crypto(new SharedPrefsBackedKeyChain(managerContext), new SystemNativeCryptoLibrary());
		PrefsRetriever retriever = new PrefsRetriever(managerContext);
		String touchId = null;
		try {
			// Decryption is attempted only when the native crypto library loads and the stored
			// value is non-empty; otherwise touchId stays null and fingerprint unlock stays off.
			if (crypto.isAvailable()) {
				byte[] encrypted = retriever.get("TOUCH_ID");
				if (encrypted.length != 0) {
					Entity entity = new Entity("TOUCH_ID");
					try {
						byte[] decrypted = crypto.decrypt(encrypted, entity);
						touchId = new String(decrypted);
					} catch (Exception e) {
						// An unreadable value leaves fingerprint unlock off
					}
				}
			}
		} catch (ClassCastException cce) {
			cce.getMessage();
		}

		// For example, a decrypted value of "true" enables it, while "false", null or any other
		// text leaves the keypad as the only way in.
		final boolean hasFingerprint = touchId != null && touchId.equals("true");
		// Both the device capability and the user's stored choice are required before any keystore
		// work is done.
		if (hasFeature && hasFingerprint)
		{
			// Init BiometricPrompt
			Executor mainExecutor = ContextCompat.getMainExecutor(this);
			biometricPrompt = new BiometricPrompt(this, mainExecutor, new BiometricCallback(this));
			I18nFacade strings = I18nFacade.getInstance();

			promptInfo = new BiometricPrompt.PromptInfo.Builder()
				.setTitle(strings.translate("global:labels.signIn"))
				.setNegativeButtonText(strings.translate("global:labels.cancel"))
				.setConfirmationRequired(false)
				.build();

			try
			{
				// Key generation and cipher setup throw SecurityException on failure, which is
				// caught below and leaves awaitingFingerprint false and the button hidden.
				KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");

				// The CryptoObject wraps a cipher whose key requires user authentication
				createFingerprintKey(keyStore);
				Cipher cipher = createCipher(keyStore);

				cryptoObject = new BiometricPrompt.CryptoObject(cipher);
				awaitingFingerprint = true;

				fingerprintButton.setVisibility(View.VISIBLE);
			}
			catch (SecurityException se)
			{
				se.getMessage();
			}
			catch (KeyStoreException kse)
			{
				kse.getMessage();
			}
			catch (NullPointerException npe)
			{
				npe.getMessage();
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		instance = null;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Runs on every resume, so the prompt reappears when the screen returns to the foreground
		// while awaitingFingerprint is still true.
		startBiometricPrompt();
	}

	@Override
	public void onPause() {
		super.onPause();
		// When the screen is paused without finishing, pinSet is set to true. A successful PIN
		// sets it false and then calls finish, so the next pause sees isFinishing true and leaves
		// it false.
		if (!isFinishing()) {
			PinManager.getInstance().pinSet = true;
		}
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onBackPressed() {
		// Do nothing in instance of PinCheckActivity
	}

	public final void startBiometricPrompt()
	{
		// biometricPrompt and cryptoObject are assigned in the same onCreate branch that first
		// sets this flag, so they are non-null whenever the prompt is started.
		if (awaitingFingerprint)
		{
			biometricPrompt.authenticate(promptInfo, cryptoObject);
		}
	}

	/**
	 * Generates an AES key in the Android KeyStore that requires user authentication.
	 */
	public void createFingerprintKey(KeyStore ks)
	{
		final String alias = "FMC_FINGERPRINT";

		KeyGenerator kg = null;

		// The key may be used both to encrypt and to decrypt.
		int purposes = KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT;

		try
		{
			kg = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
		}
		catch (NoSuchAlgorithmException nsae)
		{
			nsae.getMessage();
		}
		catch (NoSuchProviderException nspe)
		{
			nspe.getMessage();
		}

		try
		{
			if (kg != null)
			{
				// Loads the AndroidKeyStore before generation; this runs on every onCreate that
				// reaches biometric setup.
				ks.load(null);

				// An AES key in CBC mode with PKCS7 padding whose use requires user
				// authentication; these settings must match the transformation requested in
				// createCipher.
				kg.init(
					new KeyGenParameterSpec.Builder(alias, purposes)
						.setBlockModes(KeyProperties.BLOCK_MODE_CBC)
						.setUserAuthenticationRequired(true)
						.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
						.build());

				kg.generateKey();
			}
		}
		catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException |
			CertificateException | IOException | ProviderException any)
		{
			any.getMessage();
			// If the generator itself could not be obtained, kg is null and this method returns
			// without generating anything. Failures during generation are rethrown for onCreate to
			// catch.
			throw new SecurityException("Failed to generate Key", any);
		}
	}

	public Cipher createCipher(KeyStore ks)
	{
		final String alias = "FMC_FINGERPRINT";

		Cipher c = null;
		SecretKey key = null;

		try
		{
			// The constants build the transformation "AES/CBC/PKCS7Padding", matching the key's
			// block mode and padding.
			c = Cipher.getInstance(
				KeyProperties.KEY_ALGORITHM_AES + "/" +
					KeyProperties.BLOCK_MODE_CBC + "/" +
					KeyProperties.ENCRYPTION_PADDING_PKCS7);
		}
		catch (NoSuchAlgorithmException | NoSuchPaddingException any)
		{
			throw new SecurityException("Failed to get Cipher", any);
		}

		try
		{
			ks.load(null);
			// Reads the key stored under the same alias used in createFingerprintKey, with no
			// password.
			key = (SecretKey)ks.getKey(alias, null);

			// Encrypt mode needs no IV from the caller; the returned cipher is wrapped in the
			// CryptoObject for the prompt.
			c.init(Cipher.ENCRYPT_MODE, key);
		}
		catch (
			KeyStoreException |
				CertificateException |
				UnrecoverableKeyException |
				IOException |
				NoSuchAlgorithmException |
				InvalidKeyException any)
		{
			throw new SecurityException("Failed to init Cipher", any);
		}

		return c;
	}

	/*
	This handles touches on the numpad, delete, fingerprint and sign-out buttons
	 */
	@Override
	public void onClick(View view)
	{
		switch (view.getId()) {
			case R.id.topTextButton: {
				// Disabled at once so that repeated taps cannot start more than one logout
				// request.
				signOutButton.setEnabled(false);
				new LogoutTask(context).execute();
				break;
			}
			case R.id.fingerprintButton: {
				// The button is only visible after setup succeeded, so this re-arms and shows the
				// prompt again, for example after the user cancelled it.
				awaitingFingerprint = true;
				startBiometricPrompt();
				break;
			}
			case R.id.button0:
			case R.id.button1:
			case R.id.button2:
			case R.id.button3:
			case R.id.button4:
			case R.id.button5:
			case R.id.button6:
			case R.id.button7:
			case R.id.button8:
			// The digit is derived from the button id offset, for example button5 gives (button5 -
			// button1) + 1 = 5. This relies on the ids of button1 to button9 and then button0
			// being consecutive.
			case R.id.button9: {
				// Get the index given the R.id
				int index = (view.getId() - R.id.button1) + 1;

				// Set "button 10" to '0'
				if (index == 10) {
					// button0 lies ten ids past button1 minus one, which gives index 10, so it is
					// mapped back to digit 0.
					index = 0;
				}

				// Create char from given digit
				char digit = Character.forDigit(index, 10);

				// Initialize the StringBuilder if it's null
				if (passcodeBuilder == null) {
					passcodeBuilder = new StringBuilder();
				}

				// Append the new digit
				passcodeBuilder.append(digit);

				// Update the UI with pretty circles
				if (!pinCircle1.filled) {
					pinCircle1.drawFilled();
					// The first filled circle makes delete usable; deleteDigit hides it again when
					// the last circle empties.
					deleteButton.setVisibility(View.VISIBLE);
				} else if (!pinCircle2.filled) {
					pinCircle2.drawFilled();
				} else if (!pinCircle3.filled) {
					pinCircle3.drawFilled();
				} else if (!pinCircle4.filled) {
					pinCircle4.drawFilled();
				}

				// Validate the passcode if passcode is 4 digits long
				if (passcodeBuilder.length() == 4) {
					// Checked only at exactly four digits, and the outcome decides whether the
					// screen closes, resets or shows the limit dialog.
					PinManager manager = PinManager.getInstance();
					try {
						// Pass
						if (manager.verifyPin(passcodeBuilder.toString())) {
							// Clearing pinSet, restarting the app timer and finishing reveals the
							// screen underneath with no transition animation.
							manager.pinSet = false;
							AppTimer.getInstance().restartTimer();
							finish();
							overridePendingTransition(0, 0);

							// Fail
						}
						else {
							errorText.setText(
								strings.translate("login:errorMessages.incorrectPasscode"));
							// A wrong PIN empties the buffer, clears all four circles and hides
							// delete, so entry restarts from the first digit.
							passcodeBuilder.setLength(0);
							pinCircle1.drawRing();
							pinCircle2.drawRing();
							pinCircle3.drawRing();
							pinCircle4.drawRing();
							deleteButton.setVisibility(View.INVISIBLE);
						}
						// Attempt limit reached
					} catch (IllegalStateException e) {

						// The dialog is the only way forward from the attempt limit, because its
						// OK button is handled by LogoutClickListener.
						new AlertDialog.Builder(this)
							.setMessage(strings.translate(
								"login:errorMessages.maxPasscodeAttempts"))
							.setPositiveButton(
								strings.translate("global:labels.ok"),
								new LogoutClickListener(PinCheckActivity.this))
							.show();
					}
				}
				break;
			}
			case R.id.delete: {
				deleteDigit();
				break;
			}
		}
	}

	/*
	Helper method to delete a digit from pincode string.
	 */
	public final void deleteDigit() {

		// Remove the last incorrect passcode digit
		if (passcodeBuilder.length() > 0) {
			// Nothing is removed when the buffer is already empty.
			passcodeBuilder.setLength(passcodeBuilder.length() - 1);
		}

		// Update the UI with pretty circles
		if (pinCircle4.filled) {
			// Circles empty right to left, the mirror of the fill order in onClick, so circles and
			// buffer length stay in step.
			pinCircle4.drawRing();
		} else if (pinCircle3.filled) {
			pinCircle3.drawRing();
		} else if (pinCircle2.filled) {
			pinCircle2.drawRing();
		} else if (pinCircle1.filled) {
			pinCircle1.drawRing();
			// Emptying the first circle means no digits remain, so delete is hidden again.
			deleteButton.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Inner class so doInBackground can reach the activity's storage for the server address and
	 * token.
	 */
	public class LogoutTask extends AsyncTask<Void, Void, JSONObject> {

		public Context context;

		public LogoutTask(Context context) {
			this.context = context;
		}

		@Override
		public JSONObject doInBackground(Void... params) {

			JSONObject json = null;

			try {
				// The remote address is set before the client is built, and the client is then
				// given the stored token and the app resources.
				FordAPI.setRemoteAddress(storage.getRemoteAddress());
				FordAPI api = new FordAPI(storage.getToken(), context.getResources());
				json = api.logout();
			} catch (JSONException e) {
				e.toString();
			} catch (IOException e) {
				e.toString();
			}

			// Either JSONException or IOException leaves json null, and onPostExecute ignores the
			// result in either case.
			return json;
		}

		@Override
		public void onPostExecute(JSONObject json) {
			Handler handler = new Handler(Looper.getMainLooper());

			// Sign-out proceeds whether or not the request succeeded, since the runnable is posted
			// regardless of json.
			handler.post(new LogoutRunnable(this));
		}
	}
}
