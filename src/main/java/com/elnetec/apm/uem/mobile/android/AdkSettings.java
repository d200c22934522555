package com.elnetec.apm.uem.mobile.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.elnetec.apm.uem.mobile.android.util.Utility;

import java.net.URI;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 
 * Control and Agent Settings class that provides a singular access point for all
 * ADK-wide variables.
 * <P>
 * <B>Singleton</B>
 * </P>
 * 
 */
public final class AdkSettings {
	public static final AdkSettings theInstance = new AdkSettings();

	public static final String freeEditionDomainMask = "axf8.net"; // Domain
	// name for
	// Free Edition
	// beacons
	public static final int FREE_EDITION = 0;
	public static final int PREMIUM_EDITION = 1;
	public static final int UPDATE_REQUIRED = 2;

	public static final String EMPTY_STRING = "";
	public static final String QGIF = "mr/q.gif"; // Default beacon for Free Edition
	public static final String PGIF = "mr/p.gif"; // Beacon for Free Edition
	// with query string
	public static final String DT_MONITOR = "dynaTraceMonitor"; // Default beacon for
	// Premium Edition
	// with no query
	// string

	// Number of re-tries for beacon postbacks
	public static int miCommMaxRetries = 3;

    public Context context;

	public Date premiumExpiryDate;


	public String urlSfx; // Default URL Suffix. Valid query string (if any)
			// appended to beacon URL and carried in beacon
			// request.

	public int getAdkEditionIdentifier() {
		return adkEditionIdentifier.get();
	}

	/**
	 * Returns the value before decrementing. Starting from 1, the first call gives 1, the next 0,
	 * and later calls go negative.
	 */
	public int getAndDecrementRetryCount() {
		return updateRetryCount.getAndDecrement();
	}

	public String getBeacon(boolean paramDependency) {
		switch (adkEditionIdentifier.get()) {
		case FREE_EDITION:
			return (paramDependency ? PGIF : QGIF);

		case PREMIUM_EDITION:
		case UPDATE_REQUIRED:
			return (paramDependency ? DT_MONITOR + "?status=" : DT_MONITOR);
		}
		return EMPTY_STRING;
	};



	/**
	 * 
	 * Singleton Getter
	 * 
	 * @return singleton instance
	 * 
	 */
	public static AdkSettings getInstance() {
		return theInstance;
	}

	/*
	 * Returns the number of re-tries for beacon postbacks
	 */
	public int getCommMaxRetries() {
		return miCommMaxRetries;
	}

	public Context getContext() {
		return context;
	}

	public String getFreeAccountId() {
		return freeAccountId;
	}

	public boolean getInSample() {
		return inSample.get();
	}

	public Date getPremiumExpiryDate() {
		return premiumExpiryDate;
	}

	public Float getSampleRate() {
		return sampleRate;
	}

	public String getThisStartupUrl() {
		return thisStartupUrl;
	}

	public Map<String, String> getUpdateRequestParams() {
		return updateRequestParams;
	}

	// / Threadsafe Getter
	public int getUpdateRetryCount() {
		return updateRetryCount.get();
	}

	public String getUrlSfx() {
		return urlSfx;
	}

	public String getmUrl() {
		return mUrl;
	}

	/**
	 * Cached on first use, so context must be set before any read or write. A later context change
	 * does not replace the cached preferences.
	 */
	private SharedPreferences getSharedPreferences() {
		if (sp == null)
			sp = PreferenceManager.getDefaultSharedPreferences(context);
		return sp;
	}

	public boolean isFreeEdition() {
		return (adkEditionIdentifier.get() == FREE_EDITION) ? true : false;
	}

	public boolean isPremium() {
		return (adkEditionIdentifier.get() == PREMIUM_EDITION) ? true : false;
	}

	public boolean isUpdateRequired() {
		return (adkEditionIdentifier.get() == UPDATE_REQUIRED) ? true : false;
	}

	// / Threadsafe Setter
	public void setInSample(boolean inSampleValue) {
		this.inSample.set(inSampleValue);
	}

	public void setPremiumExpiryDate(Date premiumExpiryDate,
			boolean updateSharedPreference) {
		this.premiumExpiryDate = premiumExpiryDate;
		if (updateSharedPreference) {
			// Stored as formatted text, the same key determineFreeOrPremium reads back as the
			// expiration date.
			writeSharedPreferenceValue(
					"CPWR_PremiumEditionExpireDate", Utility
							.getDateFormatter().format(premiumExpiryDate));
		}
	}

	public void setSampleRate(Float sampleRate) {
		this.sampleRate = sampleRate;
	}

	public void setThisStartupUrl(String thisStartupUrl) {
		this.thisStartupUrl = thisStartupUrl;
	}

	/**
	 * Unlike setPremiumEdition, this does not persist the state, so the fallback mode is not
	 * restored on the next load.
	 */
	public void setUpdateRequired() {
		if (Global.DEBUG)
			Utility.zlogD(TAG, "Setting ADK into Premium Edition with "
					+ "Fallback mode.");
		setRequestParams(UPDATE_REQUIRED);
	}

	public void setmUrl(String mUrl) {
		this.mUrl = mUrl;
	}

	/**
	 * Clears both the in-memory fields and their persisted copies, so a later
	 * determineFreeOrPremium cannot restore them.
	 */
	private void removePremiumSettings() {
		expirationDate = EMPTY_STRING;
		premiumEditionUrl = EMPTY_STRING;
		lastStartupUrl = EMPTY_STRING;
		removeSharedPreferenceValue("CPWR_PremiumEditionExpireDate");
		removeSharedPreferenceValue("CPWR_PremiumEditionUrl");
		removeSharedPreferenceValue("CPWR_LastStartupUrl");
	}

	private void removeSharedPreferenceValue(String key) {
		SharedPreferences.Editor edit = getSharedPreferences().edit();
		edit.remove(key);
		// commit writes synchronously before returning.
		edit.commit();
	}

	public void setContext(Context aContext) {
		// A null context is ignored and the previous context and preferences are kept.
		if (aContext != null) {
			this.context = aContext;
			loadPreferences();
		}
	}

	/**
	 * Determines whether this ADK runs as a Premium Edition client or a Free
	 * Edition client, based on the server URL and the values persisted in the
	 * device's DefaultSharedPreferences.
	 * <P>
	 * A persisted expiration date that lies in the past removes the persisted
	 * Premium Edition settings.
	 * </P>
	 * 
	 * @param serverUrl
	 *            The AgentPath or URL string that is passed into the ADK.
	 * @return an integer to determine the Edition supported by this build of the
	 *         ADK. Possible values are:
	 *         <UL>
	 *         <LI>FREE_EDITION
	 *         <LI>PREMIUM_EDITION
	 *         </UL>
	 */
	public int determineFreeOrPremium(String serverUrl) {
		// Reads through the context directly rather than the cached field. The local sp hides the
		// field of the same name.
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		if (sp != null)
		{
			freeAccountId = sp.getString(
					"CPWR_FreeAccountId", EMPTY_STRING);
			lastStartupUrl = sp.getString(
					"CPWR_LastStartupUrl", EMPTY_STRING);
			premiumEditionUrl = sp.getString(
					"CPWR_PremiumEditionUrl", EMPTY_STRING);
			expirationDate = sp
					.getString(
							"CPWR_PremiumEditionExpireDate",
							EMPTY_STRING);
		}

		// Runs before the URL checks, so an expired date also clears lastStartupUrl and the
		// persisted URL match below can no longer select Premium. Any nonzero result from
		// isInThePast counts as expired.
		if ((expirationDate.length() > 0)
				&& (Utility.isInThePast(expirationDate) != 0)) {
			Utility.zlogD(
					TAG,
					String.format("Expiry date %s occurs in the past, "
							+ "reverting to Free Edition.", expirationDate));
			removePremiumSettings();
		}

		// Any server outside the Free Edition domain is Premium unless a Free account id is
		// already stored. With a stored id, that server stays on Free Edition unless it matches
		// the last startup URL.
		if ((!serverUrl.contains(freeEditionDomainMask))
				&& (freeAccountId.length() == 0)) {
			setPremiumEdition();
			return PREMIUM_EDITION;
		}

		// The comparison ignores case. On a match, the persisted Premium URL becomes mUrl.
		if ((lastStartupUrl.length() > 0)
				&& (lastStartupUrl.equalsIgnoreCase((serverUrl)))) {
			mUrl = premiumEditionUrl;
			setPremiumEdition();
			return PREMIUM_EDITION;
		}

		if (serverUrl.contains(freeEditionDomainMask)) {
			String myHostName;
			try {
				URI myUri = new URI(serverUrl);
				myHostName = myUri.getHost();
				// The account id is the first label of the host name
				myHostName = myHostName.split("\\.")[0];
				// The id must be exactly 6 characters and all hex. Every rejection falls back to
				// Premium, not Free.
				if (myHostName.length() != 6) {
					if (Global.DEBUG) {
						Utility.zlogD(TAG, "AccountId must be 6 characters: "
								+ myHostName);
					}
					setPremiumEdition();
					return PREMIUM_EDITION;
				}
				if (!myHostName.matches("[0-9A-Fa-f]+")) {
					if (Global.DEBUG) {
						Utility.zlogD(TAG,
								"AccountId is not a valid hex number: "
										+ myHostName);
					}
					setPremiumEdition();
					return PREMIUM_EDITION;
				}
				freeAccountId = myHostName;
			} catch (Exception e) {
				Utility.zlogE(TAG, "Error parsing server URL: " + serverUrl,
						e);
				setPremiumEdition();
				return PREMIUM_EDITION;
			}
			if (Global.DEBUG) {
				Utility.zlogD(TAG, String.format(
						"Extracted AccountId %s from agentPath %s", myHostName,
						serverUrl));
			}
		}

		setFreeEdition();
		return FREE_EDITION;
	}

	public void loadPreferences() {
		SharedPreferences sp = getSharedPreferences();
		if (sp == null)
			return;

		if (Global.DEBUG)
			Utility.zlogD(TAG, "DefaultSharedPreferences processing");

		String DbgStr = sp.getString("CPWR_DiagMode",
				EMPTY_STRING);
		if (DbgStr.length() > 0) {
			// Only the first character counts, so "1abc" turns debug on. Any other leading
			// character leaves Global.DEBUG unchanged.
			if (DbgStr.substring(0, 1).equalsIgnoreCase("0"))
				Global.DEBUG = false;
			else if (DbgStr.substring(0, 1).equalsIgnoreCase("1"))
				Global.DEBUG = true;
			else
				Utility.zlogE(TAG, String.format("%s:%s invalid",
						"CPWR_DiagMode", DbgStr));

			// Checked after the switch, so setting the mode to "0" logs nothing.
			if (Global.DEBUG)
				Utility.zlogD(TAG, String.format("%s:%s Global.DEBUG: %s",
						"CPWR_DiagMode", DbgStr,
						Global.DEBUG));
		}

		// Only Premium is restored here. Free is already the initial value, and UPDATE_REQUIRED is
		// never persisted as a state.
		if (sp.getInt(SP_LAST_STATE, 0) == PREMIUM_EDITION) {
			setPremiumEdition();
		}
	}

	public void persistUrlsToSharedPreferences() {
		writeSharedPreferenceValue("CPWR_LastStartupUrl",
				getThisStartupUrl());
		writeSharedPreferenceValue("CPWR_PremiumEditionUrl",
				getmUrl());

	}

	/*
	 * Sets the applicationId to include in the update/status request,
	 * truncated to 400 characters if needed.
	 */
	public void setApplicationId(String applicationId) {
		// Keeps at most 400 characters. A null id throws NullPointerException.
		if (applicationId.length() > 400) {
			applicationId = applicationId.substring(0, 400);
		}
		this.applicationId = applicationId;
	}

	public void setFreeEdition() {
		if (Global.DEBUG)
			Utility.zlogD(TAG, "Setting ADK into Free Edition mode.");
		adkEditionIdentifier.set(FREE_EDITION);
		// For example, account id "1a2b3c" gives "?a=1a2b3c&r=1". Free Edition sends no status
		// parameter, so the map is emptied.
		urlSfx = "?a=" + freeAccountId + "&r=1";
		updateRequestParams.clear();
		// The literal 0 and 1 written here must match FREE_EDITION and PREMIUM_EDITION, because
		// loadPreferences compares the stored int against PREMIUM_EDITION.
		writeSharedPreferenceValue(SP_LAST_STATE, 0);
	}

	public void setPremiumEdition() {
		String logMsg = (premiumExpiryDate != null) ? " with expiration date of "
				+ premiumExpiryDate.toGMTString()
				: "";
		if (Global.DEBUG)
			Utility.zlogD(TAG, "Setting ADK into Premium Edition mode" + logMsg);
		setRequestParams(PREMIUM_EDITION);
		writeSharedPreferenceValue(SP_LAST_STATE, 1);
	}

	/*
	 * Sets the edition and the status parameter of the update/status request,
	 * which carries the applicationId. No URL encoding is applied to the
	 * parameter value.
	 */
	private void setRequestParams(int theAdkEditionIdentifier) {
		String params;
		adkEditionIdentifier.set(theAdkEditionIdentifier);
		// For example, applicationId "com.x" gives "{o:c|b:com.x}". Premium and fallback carry
		// this in the request map, so the URL suffix is emptied.
		params = "{o:c|b:"+ applicationId +"}";

		updateRequestParams.put("status", params);
		urlSfx = EMPTY_STRING;
	}

	private void writeSharedPreferenceValue(String key, int value) {
		SharedPreferences.Editor edit = getSharedPreferences().edit();
		edit.putInt(key, value);
		edit.commit();
	}

	private void writeSharedPreferenceValue(String key, String value) {
		SharedPreferences.Editor edit = getSharedPreferences().edit();
		edit.putString(key, value);
		edit.commit();
	}

	public static final String TAG = Global.LOG_PREFIX + AdkSettings.class;

	public static final String SP_LAST_STATE = "LastAdkState"; // Free or
																// Premium
	public String mUrl;

	public int protocolVersion = 1;
	public int serverId = 0;
	public int postSizeLimit = 64;
	public int visitTimeout = 9;
	public String applicationId = EMPTY_STRING;
	public AtomicInteger adkEditionIdentifier = new AtomicInteger(FREE_EDITION);

	public String lastStartupUrl = EMPTY_STRING;
	public String thisStartupUrl = EMPTY_STRING;
	public String premiumEditionUrl = EMPTY_STRING;
	public String freeAccountId = EMPTY_STRING;
	public String expirationDate = EMPTY_STRING;
	public AtomicBoolean inSample = new AtomicBoolean(true);

	// Number of re-tries for the agent update request
	public AtomicInteger updateRetryCount = new AtomicInteger(1);

	public Float sampleRate = 1.0f;
	public boolean isRuxit = false;
	public Map<String, String> updateRequestParams = new HashMap<String, String>();
	public SharedPreferences sp = null;
}
