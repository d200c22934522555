/*
 * Lazily creates one shared registry whose constructor fills a static map from three color names
 * to ARGB integers; each construction rewrites the same three entries.
 */
package app.core.strings;

import java.util.HashMap;
import java.util.Map;

public class ColorRegistry {

    public static ColorRegistry instance = null;
    public static Map<String,Integer> colorMap = new HashMap<>();
    public boolean active = false;

    public static ColorRegistry getInstance() {
        if (instance == null) {
            instance = new ColorRegistry();
        }
        return instance;
    }

    public ColorRegistry() {
        colorMap.put("blue",0xFF0000FF);
        colorMap.put("green",0xFF00FF00);
        colorMap.put("red", 0xFFFF0000);
    }

}
