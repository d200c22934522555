/*
 * Keeps the user's PIN encrypted in a private SharedPreferences file and caches the decrypted
 * value in memory, behind a lazily created shared instance. initialize must run first to set the
 * context and the Crypto object. verifyPin checks input against the cached PIN and throws after
 * six failed tries in a row. clearPin removes the stored value and the cache, and the Touch ID
 * methods store an encrypted "true" or "false" flag through PrefsRetriever.
 */
package app.core.security;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.accenture.cordova.concealer.PrefsRetriever;
import com.facebook.android.crypto.keychain.SharedPrefsBackedKeyChain;
import com.facebook.crypto.Crypto;
import com.facebook.crypto.Entity;
import com.facebook.crypto.util.SystemNativeCryptoLibrary;

public class PinManager {
	public static PinManager	instance = null;
	public Crypto				crypto = null;
	public Context				context = null;
	/**
	 * Holds the decrypted PIN once it has been read. It is null until then, or when no PIN is
	 * stored, which makes hasPin and verifyPin try the read again.
	 */
	public String				pin = null;
	public int					failedAttempts = 0;
	public boolean				initialized = false;
	public boolean				pinSet		= false;
	

	public PinManager() {
		failedAttempts = 0;
		pin = null;
		initialized = false;
	}
	
	public static PinManager getInstance() {
		if(instance == null) {
			instance = new PinManager();
		}
		return instance;
	}
	
	/**
	 * A cached PIN is returned without checking crypto, so only the first successful read needs
	 * initialize to have run.
	 */
	public String getPin() {
		if(pin != null) return pin; 
	    
		if(crypto == null) {
			throw new IllegalArgumentException("Crypto not initialized");
		} else if(!crypto.isAvailable()) {
	        throw new IllegalArgumentException("Unable to create crypto");
		}
		
	    SharedPreferences prefs = context.getSharedPreferences("com.melbevan.MLM2.Preferences", Context.MODE_PRIVATE);
	    if(prefs.contains("PIN")) {
	    	// The stored string is the Base64 form of the ciphertext, which is decrypted under the
	    	// "PIN" entity.
	    	byte[] encrypted = Base64.decode(prefs.getString("PIN", ""), Base64.DEFAULT);
	    	Entity e = new Entity("PIN");
	       
	       
	        // Any decryption failure is swallowed and leaves pin null, so callers cannot tell it
	        // apart from having no PIN.
	        try {
	        	byte[] decryptedValueBytes = crypto.decrypt(encrypted, e);
	        	pin = new String(decryptedValueBytes);
	        } catch (Exception excep) {
	        }
	        
             
        
	    }
	    
	    return pin;
	}
	
	public boolean hasPin() {
		if(pin == null) getPin();
	    return (pin != null);
	}
	
	public boolean verifyPin(String newPin) {
		if(pin == null) getPin();
		
		// The attempt is counted before comparing, even when no PIN is stored; in that case the
		// counter is never reset. A null newPin throws NullPointerException.
		failedAttempts++;
		boolean retval = newPin.equals(pin);
	
		
	    SharedPreferences prefs = context.getSharedPreferences("com.melbevan.MLM2.Preferences", Context.MODE_PRIVATE);
	    
	    if(prefs.contains("PIN")) {
	    	if(retval == true) {
	    		// good pin
	    		failedAttempts = 0;
	    	} else {
	    		
	        	// Five wrong tries leave the counter at 5. The sixth makes it 6, so the counter is
	        	// reset and the exception is thrown, and the next call counts from 1.
	        	if(failedAttempts >= 6) {
					failedAttempts = 0;
	        		throw new IllegalStateException("Too many pin attempts");
	        	}
	    	}
	    	
	    	
	    }	    
	    
		return retval;		
	}
	
	/**
	 * Must run before the other methods, since each uses context or crypto.
	 */
	public void initialize(Context ctx ) {
		
        context = ctx;
        initialized = true;
		crypto = new Crypto(new SharedPrefsBackedKeyChain(context), new SystemNativeCryptoLibrary());		
	}
	
	
	public void clearPin() {

	    SharedPreferences.Editor editor = context.getSharedPreferences("com.melbevan.MLM2.Preferences", Context.MODE_PRIVATE).edit();
	    editor.remove("PIN");
	    // commit writes synchronously, so the removal is on disk before the cache is cleared.
	    editor.commit();	    
        pin = null;
	}
	
	
	/**
	 * Builds its own Crypto instead of using the field, but still needs initialize for the
	 * context. Returns true only when crypto is available and PrefsRetriever.set reports success;
	 * any exception gives false.
	 */
	public boolean enableTouchId() {
		PrefsRetriever prefsRetriever;
		boolean retval = false;

		prefsRetriever = new PrefsRetriever(context);
		Crypto crypt = new Crypto(new SharedPrefsBackedKeyChain(context), new SystemNativeCryptoLibrary());
        
        
	    if (crypt.isAvailable()) {
	    	Entity e = new Entity("TOUCH_ID");
	       
	       
	        try {
	        	String key = "TOUCH_ID";
	        	retval = (prefsRetriever.set(key, crypt.encrypt("true".getBytes(), e)));
	        } catch (Exception excep) {
	        
	        }
	        
	    }
	    

	    
		return retval;
	}
	
	
	/**
	 * Overwrites the same TOUCH_ID entry with an encrypted "false" rather than removing it.
	 */
	public boolean disableTouchId() {
		PrefsRetriever prefsRetriever;
		boolean retval = false;

		prefsRetriever = new PrefsRetriever(context);
		Crypto crypt = new Crypto(new SharedPrefsBackedKeyChain(context), new SystemNativeCryptoLibrary());
        
        
	    if (crypt.isAvailable()) {
	    	Entity e = new Entity("TOUCH_ID");
	       
	       
	        try {
	        	String key = "TOUCH_ID";
	        	retval = (prefsRetriever.set(key, crypt.encrypt("false".getBytes(), e)));
	        } catch (Exception excep) {
	        
	        }
	        
	    }
	    

	    
		return retval;
	}
	
	
	
}
