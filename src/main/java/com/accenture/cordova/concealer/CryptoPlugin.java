/*
 * Exposes Conceal encryption to JavaScript: values are encrypted under an `Entity` named by their
 * key and saved as Base64 in shared preferences through `PrefsRetriever`, then read back and
 * decrypted on request. `execute` dereferences `crypto` and `prefs`, which `initialize` creates,
 * so `initialize` must run first.
 */
package com.accenture.cordova.concealer;

import android.content.Context;

import com.facebook.android.crypto.keychain.SharedPrefsBackedKeyChain;
import com.facebook.crypto.Crypto;
import com.facebook.crypto.Entity;
import com.facebook.crypto.util.SystemNativeCryptoLibrary;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CryptoPlugin extends CordovaPlugin {

	public Crypto crypto = null;

	public Context context = null;
	public PrefsRetriever prefs = null;

	@Override
	public boolean execute(String action, JSONArray data,
			CallbackContext callbackContext) throws JSONException {
		// Availability is checked before any dispatch; if the native crypto library cannot be
		// used, every action reports an error and returns false.
		if (crypto.isAvailable() == false) {
			callbackContext.error("Unable to create crypto");
			return false;
		} else if (action.equals("getDecryptedString")) {
			// Outputs the value of the key passed
			String key = data.getString(0);

			byte[] encryptedBytes = prefs.get(key);
			// A zero-length array is how `PrefsRetriever` signals a missing key.
			if (encryptedBytes.length == 0) {
				callbackContext.error("Value for " + key + " not found!");
			} else {
				// The `Entity` is built from the same key string used when encrypting; Conceal
				// checks it during decryption, so a value stored under another key will not
				// decrypt.
				Entity entity = new Entity(key);
				try {
					byte[] decryptedBytes = crypto.decrypt(encryptedBytes, entity);
					JSONObject returnJson = new JSONObject();
					returnJson.put(key, new String(decryptedBytes));
					callbackContext.success(returnJson);
					return true;
				} catch (Exception e) {
					// After an exception the method falls through to the final return true, with
					// the error already sent to the callback.
					callbackContext.error(e.getLocalizedMessage());
				}
			}
		} else if (action.equals("storeStringEncrypted")) {
			// Encrypts the value passed and stored in the internal storage with
			// the key specified
			String key = data.getString(0);
			String value = data.getString(1);

			Entity entity = new Entity(key);
			try {
				byte[] encryptedBytes = crypto
						.encrypt(value.getBytes(), entity);
				if (prefs.set(key, encryptedBytes) == true) {
					JSONObject returnJson = new JSONObject();
					// The success result holds the encrypted bytes turned into a String, not the
					// original value.
					returnJson.put(key, new String(encryptedBytes));
					callbackContext.success(returnJson);
				} else {
					callbackContext
							.error("Unable to save encrypted item to preferences");
				}
				return true;
			} catch (Exception e) {
				callbackContext.error(e.getLocalizedMessage());
			}
		} else if (action.equals("removeItemFromInternalStorage")) {
			String key = data.getString(0);
			if (prefs.remove(key) == true) {
				callbackContext.success("Success");
			} else {
				callbackContext.error("Unable to remove item from preferences");
			}

			return true;
		} else {
			return false;
		}
		return true;
	}

	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);

		this.context = cordova.getActivity().getApplicationContext();

		// The encryption key is kept by a keychain backed by shared preferences.
		crypto = new Crypto(new SharedPrefsBackedKeyChain(cordova.getActivity()
				.getApplicationContext()), new SystemNativeCryptoLibrary());

		this.prefs = new PrefsRetriever(context);
	}
}
