/*
 * Pairs the asset index with per-locale maps from bundle name to parsed JSON, which
 * TranslationResolver fills on the first lookup.
 */
package app.locale;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class LocaleCache {

	public Map<String, Map<String, JSONObject>> entries;
	public AssetLocaleIndex loader;

	public LocaleCache(AssetLocaleIndex loader) {
		this.loader = loader;
		this.entries = new HashMap<String, Map<String, JSONObject>>();
	}
}
