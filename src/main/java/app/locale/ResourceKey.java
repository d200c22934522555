/*
 * Names one translated string by bundle, section and key. toString gives "bundle:section.key", for
 * example "home:title.hello", which the resolver returns as a last resort.
 */
package app.locale;

public class ResourceKey {

	public String key;
	public String bundle;
	public String section;

	public ResourceKey(String bundle, String subBundle, String key) {

		this.bundle = bundle;
		this.section = subBundle;
		this.key = key;
	}

	@Override
	public String toString() {
		return this.bundle + ":" + this.section + "." + this.key;
	}
}
