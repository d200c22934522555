/*
 * Lists the entries directly under a base asset directory once, at construction;
 * TranslationResolver treats these as the available locale names. A listing failure leaves the
 * list empty.
 */
package app.locale;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class AssetLocaleIndex {

	public AssetManager assets;
	public String basePath;
	public List<String> locales;

	public AssetLocaleIndex(Context context, String basePath) {
		this.assets = context.getAssets();
		this.basePath = basePath;

		String fullPath = this.joinPath(basePath);

		try {
			this.locales = Arrays.asList(assets.list(fullPath));
		}
		catch (IOException e) {
			this.locales = Collections.emptyList();
		}
	}

	/**
	 * Joins the parts with the separator and drops the trailing one, so ("i18n", "en") gives
	 * "i18n/en" and a single part comes back unchanged. Passing no parts throws
	 * StringIndexOutOfBoundsException.
	 */
	public final String joinPath(String... parts) {
		StringBuilder builder = new StringBuilder();

		for (String part : parts) {
			builder.append(part).append(File.separator);
		}

		return builder.deleteCharAt(builder.length() - 1).toString();
	}

}
