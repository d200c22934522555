/*
 * Turns dotted or colon-separated message keys into translated text through a TranslationResolver
 * built over an asset-backed locale index and cache. The constructor wires the index, cache and
 * resolver with "en" as the default locale, but it does not set the static instance. Something
 * else must assign instance before getInstance is called, or getInstance throws.
 * translateWithParams builds on translate and fills double-underscore placeholders in the
 * translated text.
 */
package app.core.strings;

import android.content.Context;

import app.locale.AssetLocaleIndex;
import app.locale.LocaleCache;
import app.locale.ResourceKey;
import app.locale.TranslationResolver;
import app.util.text.builder.HtmlTextFormatter;

import java.io.File;
import java.util.Map;

public class I18nFacade {

    public static I18nFacade instance;
    public TranslationResolver translator;

    /**
     * Asset location of the translation bundles; the asset index reads from it.
     */
    public static final String bundlePath =
        HtmlTextFormatter.join(
            HtmlTextFormatter.start("www"),
            File.separator,
            "i18n"
        );


    public I18nFacade(Context context) {
        AssetLocaleIndex localeIndex = new AssetLocaleIndex(context, bundlePath);
        LocaleCache localeCache = new LocaleCache(localeIndex);
        translator = new TranslationResolver(localeCache, context, "en");
    }

    public static I18nFacade getInstance() {
        if (instance == null) {
            throw new RuntimeException("I18nFacade singleton has not been initialized");
        }
        return instance;
    }

    public String translate(String i18nKey) {
        // The key must split on '.' or ':' into exactly three parts, for example
        // "global:notifications.dismiss" gives "global", "notifications" and "dismiss"; "a.b" or
        // "a:b.c.d" is returned untranslated.
        String[] keyArray = i18nKey.split("[.:]");
        if (keyArray.length != 3) {
            return i18nKey;
        }
        ResourceKey key = new ResourceKey(keyArray[0], keyArray[1], keyArray[2]);
        // fall back to the resolver's default locale when none is set
        String locale = translator.localeProvider.getLocale();
        return translator.resolve(key, locale == null ? translator.defaultLocale : locale);
    }

    public String translateWithParams(String formatStr, Map<String, String> map) {
        String str = translate(formatStr);
        // An unchanged result counts as "not translated", so placeholders are only filled in text
        // the resolver actually produced.
        if (str.equals(formatStr)) {
            return formatStr;
        }

        for (Map.Entry<String, String> entry : map.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            // Each map entry replaces every "__name__" marker; for example, the entry count to "2"
            // turns "You have __count__ items" into "You have 2 items".
            str = str.replace("__" + key + "__", value);
        }

        return str;
    }
}
