/*
 * Tests PinManager against the same encrypted shared-preferences storage that the app's crypto
 * plugin writes. storePin encrypts a PIN under the entity and key "PIN", and stored decrypts any
 * key back to text with the same key chain. Each newManager call builds and initializes a fresh
 * PinManager, so its answers come from storage and not from an earlier instance's memory. The two
 * tests check finding, verifying and clearing the PIN and toggling TOUCH_ID, and then the limit on
 * wrong tries.
 */
package app.core.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.accenture.cordova.concealer.PrefsRetriever;
import com.facebook.android.crypto.keychain.SharedPrefsBackedKeyChain;
import com.facebook.crypto.Crypto;
import com.facebook.crypto.Entity;
import com.facebook.crypto.util.SystemNativeCryptoLibrary;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PinManagerTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    private Crypto crypto() {
        // A new Crypto each call, but the key chain is backed by the app's shared preferences, so
        // every instance uses the same key and can decrypt what another wrote.
        return new Crypto(new SharedPrefsBackedKeyChain(app), new SystemNativeCryptoLibrary());
    }

    /** Stores the PIN the way the app's crypto plugin stores it ("storeStringEncrypted", key "PIN"). */
    private void storePin(String pin) throws Exception {
        // The assertion guards the write itself: a false return from set would leave no PIN for
        // the test to find.
        assertTrue(new PrefsRetriever(app).set("PIN", crypto().encrypt(pin.getBytes(), new Entity("PIN"))));
    }

    private PinManager newManager() {
        PinManager manager = new PinManager();
        manager.initialize(app);
        return manager;
    }

    private String stored(String key) throws Exception {
        // The Entity must match the one used to encrypt, so key doubles as the entity name.
        return new String(crypto().decrypt(new PrefsRetriever(app).get(key), new Entity(key)));
    }

    @Test
    public void storedPinIsFoundVerifiedAndCleared() throws Exception {
        PinManager empty = newManager();
        assertFalse(empty.hasPin());

        storePin("2468");
        PinManager manager = newManager();
        assertTrue(manager.hasPin());
        assertEquals("2468", manager.getPin());
        assertTrue(manager.verifyPin("2468"));
        assertFalse(manager.verifyPin("1111"));

        assertTrue(manager.enableTouchId());
        assertEquals("true", stored("TOUCH_ID"));
        assertTrue(manager.disableTouchId());
        assertEquals("false", stored("TOUCH_ID"));

        manager.clearPin();
        assertFalse(manager.hasPin());
        // A fresh manager also finds no PIN, which shows clearPin removed it from storage and not
        // just from memory.
        assertFalse(newManager().hasPin());
    }

    @Test
    public void sixthWrongTryThrowsAndRightPinResetsCount() throws Exception {
        storePin("2468");
        PinManager manager = newManager();
        // Five wrong tries only return false; the correct PIN then resets the count, so the next
        // five are allowed again.
        for (int i = 0; i < 5; i++) assertFalse(manager.verifyPin("0000"));
        assertTrue(manager.verifyPin("2468"));
        for (int i = 0; i < 5; i++) assertFalse(manager.verifyPin("0000"));
        try {
            // The sixth wrong try in a row throws IllegalStateException.
            manager.verifyPin("0000");
            fail();
        } catch (IllegalStateException expected) {
        }
        // After the throw, a further wrong try returns false rather than throwing again.
        assertFalse(manager.verifyPin("0000"));
    }
}
