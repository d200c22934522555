/*
 * Looks up a ResourceKey in a locale and loads that locale's JSON asset files into the cache the
 * first time the locale is asked for. On a miss it recurses into a fallback locale until it finds
 * a value. The chain ends after the default locale, and then the key's own text is returned.
 */
package app.locale;

import android.content.Context;

import com.melbevan.cs.util.Storage;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TranslationResolver {

	public Storage localeProvider;
	public LocaleCache cache;

	public String defaultLocale;

	public TranslationResolver(LocaleCache cache, Context context, String defaultLocale) {
		this.cache = cache;
		this.defaultLocale = defaultLocale;

		this.localeProvider = new Storage(context);
	}

	public String resolve(ResourceKey key, String inLocale) {
		String outLocale;

		if (inLocale == null)
			return key.toString();

		Map<String, JSONObject> bundle = this.cache.entries.get(inLocale);
		if (bundle == null) {
			// Only locales listed by the index are loaded; any other locale is not cached and
			// falls straight through to the fallback.
			if (this.cache.loader.locales.contains(inLocale)) {
				AssetLocaleIndex loader = this.cache.loader;
				bundle = new HashMap<String, JSONObject>();
				String localePath = loader.joinPath(loader.basePath, inLocale);

				try {
					String[] files = loader.assets.list(localePath);

					for (String file : files) {
						String filePath = loader.joinPath(localePath, file);
						StringBuilder builder = new StringBuilder();
						JSONObject object = null;

						try (InputStream stream = loader.assets.open(filePath);
							 BufferedReader reader = new BufferedReader(new InputStreamReader(stream))) {
							String line;

							while ((line = reader.readLine()) != null) {
								builder.append(line);
							}

							try {
								object = new JSONObject(builder.toString());
							} catch (JSONException e) {
								// unparsable files are skipped
							}
						} catch (IOException e) {
							// unreadable files are skipped
						}

						// file name without its ".json" extension is the bundle name
						if (object != null) {
							bundle.put(file.substring(0, file.length() - 5), object);
						}
					}
				} catch (IOException e) {
					// A failed listing caches null, which the get above treats as absent, so the
					// load is tried again on the next lookup.
					bundle = null;
				}

				this.cache.entries.put(inLocale, bundle);
			}
			else {
				bundle = null;
			}
		}

		String result = null;

		if (bundle != null) {
			try {
				JSONObject bundleObj = bundle.get(key.bundle);
				// A missing bundle gives NullPointerException and a missing section or key gives
				// JSONException; both lead to the fallback below.
				JSONObject subBundleObj = bundleObj.getJSONObject(key.section);
				result = subBundleObj.getString(key.key);
			} catch (JSONException | NullPointerException e) {
				// result stays null.
			}
		}

		if(result != null) {
			return result;
		}

		if(inLocale.equals(this.defaultLocale)) {
			outLocale = null;
		}
		else if(inLocale.substring(0, 2).equals("fr") && !inLocale.equals("fr")) {
			outLocale = "fr-CA";

			if(inLocale.equals(outLocale)) {
				outLocale = inLocale.length() > 2 ?
						inLocale.substring(0, 2) : this.defaultLocale;
			}
		}
		else {
			outLocale = inLocale.length() > 2 ?
					inLocale.substring(0, 2) : this.defaultLocale;
		}

		return this.resolve(key, outLocale);
	}
}
