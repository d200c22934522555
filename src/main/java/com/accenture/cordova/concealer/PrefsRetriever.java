/*
 * Stores byte arrays as Base64 strings in a private `SharedPreferences` file and reads them back.
 * `get` returns an empty array for a missing key, and `set` and `remove` write synchronously,
 * returning the result of `commit`.
 */
package com.accenture.cordova.concealer;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

public class PrefsRetriever {
	public Context context;

	public PrefsRetriever(Context context) {
		this.context = context;
	}

	/**
	 * The same file name as `Dynatrace.PREFS_NAME`, so both classes use one preferences file.
	 */
	public static final String PREFS_NAME = "com.melbevan.MLM2.Preferences";

	public byte[] get(String key) {
		SharedPreferences preferences = this.context.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);

		// The `contains` check lets a missing key yield an empty array instead of decoding the
		// default "".
		if (preferences.contains(key)) {
			String storedValue = preferences.getString(key, "");
			return Base64.decode(storedValue, Base64.DEFAULT);
		}

		return new byte[0];
	}

	public boolean remove(String key) {
		SharedPreferences preferences = this.context.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = preferences.edit();
		editor.remove(key);

		// `commit` writes synchronously and returns whether the write succeeded; removing an
		// absent key still commits.
		return editor.commit();
	}

	public boolean set(String key, byte[] value) {
		SharedPreferences preferences = this.context.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(key, Base64.encodeToString(value, Base64.DEFAULT));

		return editor.commit();
	}
}
