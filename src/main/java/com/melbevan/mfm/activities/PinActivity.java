/*
 * Runs a two-step passcode setup on a ten-key pad. The user enters four digits and then enters
 * them again, and a match is encrypted, stored in shared preferences and followed by a success
 * screen. getActiveInput picks firstPasscode or confirmPasscode by isConfirming, and four
 * PinCanvas circles mirror how many digits have been typed. The fourth digit triggers each
 * transition: after the first entry the pad switches to confirmation, and after the second the
 * entries are compared. resetPasscode, the back key and the up arrow return to the first step, and
 * onCreate stops the app timer on entry.
 */
package com.melbevan.mfm.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.core.AppFacade;
import app.core.security.PinManager;
import app.core.strings.I18nFacade;
import app.core.strings.NotificationPopup;
import app.core.ui.LifecycleActivity;
import app.util.text.builder.HtmlTextFormatter;

import com.facebook.crypto.Crypto;
import com.facebook.crypto.Entity;
import com.melbevan.cs.util.AppTimer;
import com.melbevan.mfm.R;
import com.melbevan.mfm.util.PinCanvas;

import org.apache.cordova.CordovaActivity;

public class PinActivity extends LifecycleActivity implements View.OnClickListener {
    /**
     * Set before super.onCreate and cleared in onDestroy without checking which instance it points
     * at.
     */
    public static PinActivity instance;
    public Toolbar toolbar;
    public TextView topBarText;
    public TextView pinInstructions;
    public TextView pinError;
    public PinCanvas circle1;
    public PinCanvas circle2;
    public PinCanvas circle3;
    public PinCanvas circle4;
    public Button button1;
    public Button button2;
    public Button button3;
    public Button button4;
    public Button button5;
    public Button button6;
    public Button button7;
    public Button button8;
    public Button button9;
    public Button button0;
    public Button deleteButton;

    /**
     * Both buffers are created lazily by getActiveInput and set to null whenever the flow resets.
     */
    public StringBuilder confirmPasscode;
    public StringBuilder firstPasscode;
    /**
     * False for the first entry and true for the re-entry, and it selects the buffer and what the
     * fourth digit does.
     */
    public boolean isConfirming = false;

    public static final String logTag = CordovaActivity.TAG;

    public I18nFacade localizer;

    @Override
    public void onClick(View source) {
        switch (source.getId()) {
            // Clears both entries and returns to the first step.
            case R.id.goBack:
                resetPasscode();
                break;

            case R.id.button0:
            case R.id.button1:
            case R.id.button2:
            case R.id.button3:
            case R.id.button4:
            case R.id.button5:
            case R.id.button6:
            case R.id.button7:
            case R.id.button8:
            case R.id.button9:
                // Handle number entry
                char nextDigit = Character.forDigit(source.getId() - R.id.button1 + 1, 10);
                if (source.getId() == R.id.button0) {
                    nextDigit = '0';
                }

                getActiveInput().append(nextDigit);
                // Any visible mismatch error is hidden as soon as a new digit is typed.
                if (pinError.getVisibility() == View.VISIBLE) {
                    pinError.setVisibility(View.INVISIBLE);
                }

                // Circles fill left to right, so the count of filled circles equals the buffer
                // length, and the delete button appears with the first digit.
                if (!circle1.filled) {
                    circle1.drawFilled();
                    deleteButton.setVisibility(View.VISIBLE);
                }
                else if (!circle2.filled) {
                    circle2.drawFilled();
                }
                else if (!circle3.filled) {
                    circle3.drawFilled();
                }
                else if (!circle4.filled) {
                    circle4.drawFilled();

                    // Only the fourth circle reaches this point, so each compared entry is four
                    // digits.
                    if (isConfirming) {
                        if (confirmPasscode.toString().equals(firstPasscode.toString())) {
                            // SUCCESS! Save data into encrypted storage
                            PinManager pinManager = PinManager.getInstance();
                            // The plain PIN is kept on the PinManager singleton before encryption
                            // and is cleared again if storing fails.
                            pinManager.pin = confirmPasscode.toString();
                            Crypto crypto = pinManager.crypto;
                            // A missing or unavailable crypto instance ends the click with an
                            // exception before anything is written.
                            if (crypto == null) {
                                throw new IllegalArgumentException("Crypto not initialized");
                            }
                            if (!crypto.isAvailable()) {
                                throw new IllegalArgumentException("Unable to create crypto");
                            }
                            // The entity name PIN is bound to the ciphertext, so decryption must
                            // supply the same name.
                            Entity entity = new Entity("PIN");
                            try {
                                byte[] encryptedPin = pinManager.crypto.encrypt(pinManager.pin.getBytes(), entity);
                                SharedPreferences.Editor editor = pinManager.context.getSharedPreferences("com.melbevan.MLM2.Preferences", 0).edit();
                                // The ciphertext is stored as Base64 with default flags under the
                                // PIN key, and commit writes synchronously before the success
                                // screen opens.
                                editor.putString("PIN", Base64.encodeToString(encryptedPin, 0));
                                editor.commit();
                            }
                            catch (Exception exception) {
                                // Nothing was stored: start over instead of reporting success.
                                pinManager.pin = null;
                                resetPasscode();
                                break;
                            }
                            // This screen is not finished here, and only the success activity is
                            // started.
                            startActivity(new Intent(this, PinSuccessActivity.class));
                        }
                        else {
                            // Failed to confirm password
                            getSupportActionBar().setDisplayShowHomeEnabled(false);
                            deleteButton.setVisibility(View.INVISIBLE);
                            pinInstructions.setText(localizer.translate("login:labels.enterPasscode"));
                            pinInstructions.setGravity(Gravity.CENTER);

                            circle4.drawRing();
                            circle3.drawRing();
                            circle2.drawRing();
                            circle1.drawRing();

                            confirmPasscode = null;
                            firstPasscode = null;
                            isConfirming = false;

                            pinError.setVisibility(View.VISIBLE);
                            pinError.setText(localizer.translate("login:errorMessages.passcodeNotMatch"));
                        }
                    }
                    else {
                        // We just entered the first pin, now we continue
                        try {
                            // Blocks for one second after the fourth digit before the circles are
                            // cleared.
                            Thread.sleep(1000);

                        }
                        catch (InterruptedException exception) {
                            exception.getMessage();
                        }

                        // The up arrow appears only during confirmation, and pressing it reaches
                        // onBackPressed, which resets to the first entry.
                        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                        getSupportActionBar().setDisplayShowHomeEnabled(false);
                        deleteButton.setVisibility(View.INVISIBLE);
                        pinInstructions.setText(localizer.translate("login:labels.reEnterPasscode"));
                        pinInstructions.setGravity(Gravity.CENTER);

                        circle4.drawRing();
                        circle3.drawRing();
                        circle2.drawRing();
                        circle1.drawRing();

                        // From here getActiveInput returns confirmPasscode, so the next digits
                        // start a fresh buffer.
                        isConfirming = true;

                        if (pinError.getVisibility() == View.VISIBLE) {
                            pinError.setVisibility(View.INVISIBLE);
                        }
                }
                }
                break;
            case R.id.delete:
                // Handle deletion
                StringBuilder activeInput = getActiveInput();
                // Math.max keeps the length at zero when the buffer is already empty and avoids a
                // negative setLength. For example, length 3 becomes 2 and length 0 stays 0.
                int deleteIndex = Math.max(activeInput.length() - 1, 0);
                activeInput.setLength(deleteIndex);

                // Clear the last filled circle
                if (circle4.filled) {
                    // Circles clear right to left, which keeps the filled count equal to the
                    // buffer length.
                    circle4.drawRing();
                }
                else if (circle3.filled) {
                    circle3.drawRing();
                }
                else if (circle2.filled) {
                    circle2.drawRing();
                }
                else if (circle1.filled) {
                    circle1.drawRing();
                    // Hiding delete with the last circle matches the first digit showing it.
                    deleteButton.setVisibility(View.INVISIBLE);
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        instance = this;
        super.onCreate(savedInstanceState);

        localizer = I18nFacade.getInstance();
        NotificationPopup.getInstance().autoShow = false;

        setContentView(R.layout.activity_pin);

        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        topBarText = (TextView) toolbar.findViewById(R.id.topBarText);
        pinInstructions = (TextView) findViewById(R.id.pinInstructions);
        pinError = (TextView) findViewById(R.id.pinError);
        circle1 = (PinCanvas) findViewById(R.id.circle1);
        circle2 = (PinCanvas) findViewById(R.id.circle2);
        circle3 = (PinCanvas) findViewById(R.id.circle3);
        circle4 = (PinCanvas) findViewById(R.id.circle4);
        button1 = (Button) findViewById(R.id.button1);
        button2 = (Button) findViewById(R.id.button2);
        button3 = (Button) findViewById(R.id.button3);
        button4 = (Button) findViewById(R.id.button4);
        button5 = (Button) findViewById(R.id.button5);
        button6 = (Button) findViewById(R.id.button6);
        button7 = (Button) findViewById(R.id.button7);
        button8 = (Button) findViewById(R.id.button8);
        button9 = (Button) findViewById(R.id.button9);
        button0 = (Button) findViewById(R.id.button0);
        deleteButton = (Button) findViewById(R.id.delete);

        // Each key shows its digit in white, with {0} taking the digit. For keys 2 to 9, {1} takes
        // the keypad letters on a second line shrunk by five nested small tags.
        HtmlTextFormatter.setFormattedHtml("<font color='#FFFFFF'>{0}</font>", new Object[] {"1"}, button1);
        HtmlTextFormatter.setFormattedHtml("<font color='#FFFFFF'>{0}<br /><small><small><small><small><small>{1}</small></small></small></small></small></font>", new Object[] {"2", "ABC"}, button2);
        HtmlTextFormatter.setFormattedHtml("<font color='#FFFFFF'>{0}<br /><small><small><small><small><small>{1}</small></small></small></small></small></font>", new Object[] {"3", "DEF"}, button3);
        HtmlTextFormatter.setFormattedHtml("<font color='#FFFFFF'>{0}<br /><small><small><small><small><small>{1}</small></small></small></small></small></font>", new Object[] {"4", "GHI"}, button4);
        HtmlTextFormatter.setFormattedHtml("<font color='#FFFFFF'>{0}<br /><small><small><small><small><small>{1}</small></small></small></small></small></font>", new Object[] {"5", "JKL"}, button5);
        HtmlTextFormatter.setFormattedHtml("<font color='#FFFFFF'>{0}<br /><small><small><small><small><small>{1}</small></small></small></small></small></font>", new Object[] {"6", "MNO"}, button6);
        HtmlTextFormatter.setFormattedHtml("<font color='#FFFFFF'>{0}<br /><small><small><small><small><small>{1}</small></small></small></small></small></font>", new Object[] {"7", "PQRS"}, button7);
        HtmlTextFormatter.setFormattedHtml("<font color='#FFFFFF'>{0}<br /><small><small><small><small><small>{1}</small></small></small></small></small></font>", new Object[] {"8", "TUV"}, button8);
        HtmlTextFormatter.setFormattedHtml("<font color='#FFFFFF'>{0}<br /><small><small><small><small><small>{1}</small></small></small></small></small></font>", new Object[] {"9", "WXYZ"}, button9);
        HtmlTextFormatter.setFormattedHtml("<font color='#FFFFFF'>{0}</font>", new Object[] {"0"}, button0);

        topBarText.setText("");
        pinInstructions.setText(localizer.translate("login:labels.enterPasscode"));
        pinInstructions.setGravity(Gravity.CENTER);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        deleteButton.setText(localizer.translate("global:labels.delete"));
        // Delete starts hidden and is shown with the first digit.
        deleteButton.setVisibility(View.INVISIBLE);

        // Neither the top text button nor the fingerprint button is used here, so both are hidden.
        findViewById(R.id.topTextButton).setVisibility(View.INVISIBLE);
        findViewById(R.id.fingerprintButton).setVisibility(View.INVISIBLE);

        button0.setOnClickListener(this);
        button1.setOnClickListener(this);
        button2.setOnClickListener(this);
        button3.setOnClickListener(this);
        button4.setOnClickListener(this);
        button5.setOnClickListener(this);
        button6.setOnClickListener(this);
        button7.setOnClickListener(this);
        button8.setOnClickListener(this);
        button9.setOnClickListener(this);
        deleteButton.setOnClickListener(this);

        // Suspend the timers while the passcode is being set up
        AppTimer.getInstance().stopTimer();
        // The passcode timer is given -1, and then AppFacade moves to its next page.
        AppFacade.setPasscodeTimer(-1);
        AppFacade.goToNextPage();
    }

    /**
     * Creates the buffer on first use. The first entry goes to firstPasscode and the second,
     * once isConfirming is set, to confirmPasscode.
     */
    public final StringBuilder getActiveInput() {
        if (isConfirming) {
            if (confirmPasscode == null) {
                confirmPasscode = new StringBuilder();
            }

            return confirmPasscode;
        }
        else {
            if (firstPasscode == null) {
                firstPasscode = new StringBuilder();
            }

            return firstPasscode;
        }
    }

    /**
     * Puts the screen back to the first step: all circles empty, both arrow flags off, delete
     * hidden, both buffers dropped and isConfirming false. pinError keeps its current visibility.
     */
    public final void resetPasscode() {
        circle4.drawRing();
        circle3.drawRing();
        circle2.drawRing();
        circle1.drawRing();
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        deleteButton.setVisibility(View.INVISIBLE);
        pinInstructions.setText(localizer.translate("login:labels.enterPasscode"));
        pinInstructions.setGravity(Gravity.CENTER);

        confirmPasscode = null;
        firstPasscode = null;
        isConfirming = false;
    }


    @Override
    public void onBackPressed() {
        // Back only undoes the confirmation step and does nothing during the first entry. super is
        // never called, so back never closes this screen.
        if (isConfirming) {
            resetPasscode();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar up arrow shares the back behaviour and always reports the event as handled.
        onBackPressed();
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        instance = null;
    }
}
