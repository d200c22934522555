/*
 * Robolectric tests of the translation facade, which turns keys of the form namespace:dotted.path
 * into text. setUp installs a new facade as the singleton before each test, so bundles one test
 * puts into the translator's cache do not reach the next. Lookups go from region to language to
 * the shipped English text, and a key found nowhere comes back unchanged.
 */
package app.core.strings;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.melbevan.cs.util.Storage;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class I18nFacadeTest {
    private Application app;
    private I18nFacade i18n;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        I18nFacade.instance = new I18nFacade(app);
        i18n = I18nFacade.getInstance();
    }

    @Test
    public void translatesFromShippedBundles() {
        assertEquals("Sign Out", i18n.translate("mainmenu:labels.signOut"));
        Map<String, String> params = new HashMap<>();
        params.put("charge", "3");
        assertEquals("240V outlets: 3", i18n.translateWithParams("stationFinder:labels.240V", params));
        // Parameters do not help a key that has no entry: the key itself is returned.
        assertEquals("global:labels.nothing", i18n.translateWithParams("global:labels.nothing", params));
        assertEquals("not.a:key.at.all", i18n.translate("not.a:key.at.all"));
    }

    @Test
    public void fallsBackFromFrCaToFrToEn() throws Exception {
        Map<String, JSONObject> frCa = new HashMap<>();
        frCa.put("global", new JSONObject("{labels:{ok:'Ok CA'}}"));
        Map<String, JSONObject> fr = new HashMap<>();
        fr.put("global", new JSONObject("{labels:{ok:'Ok FR',close:'Fermer'}}"));
        // Only the global namespace is given for fr-CA and fr, so keys missing from both fall
        // through to the shipped English bundle.
        i18n.translator.cache.entries.put("fr-CA", frCa);
        i18n.translator.cache.entries.put("fr", fr);

        // The locale is set after the facade exists, so translate reads the stored locale on each
        // call; fr_CA reaches the cache entry keyed fr-CA.
        new Storage(app).setLocale("fr_CA");
        assertEquals("Ok CA", i18n.translate("global:labels.ok"));
        assertEquals("Fermer", i18n.translate("global:labels.close"));
        // delete is in neither injected bundle, so the lookup goes fr-CA, then fr, then English.
        assertEquals("Delete", i18n.translate("global:labels.delete"));
        assertEquals("global:labels.missing", i18n.translate("global:labels.missing"));

        new Storage(app).setLocale("fr");
        assertEquals("Ok FR", i18n.translate("global:labels.ok"));
        assertEquals("Done", i18n.translate("global:labels.done"));
        assertEquals("global:labels.missing", i18n.translate("global:labels.missing"));
    }
}
