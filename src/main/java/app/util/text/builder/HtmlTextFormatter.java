package app.util.text.builder;

import android.text.Html;
import android.widget.TextView;

/**
 * String helpers shared by the app and the monitoring agent: HTML labels, builders and log tags.
 */
public final class HtmlTextFormatter {

    private HtmlTextFormatter() {
    }

    /** Fills {0}, {1}… of the pattern with the arguments and shows the result as HTML. */
    public static void setFormattedHtml(String pattern, Object[] args, TextView view) {
        String html = pattern;
        for (int i = 0; i < args.length; i++) {
            html = html.replace("{" + i + "}", String.valueOf(args[i]));
        }
        view.setText(Html.fromHtml(html));
    }

    public static void setFormattedText(String pattern, Object[] args, TextView view) {
        setFormattedHtml(pattern, args, view);
    }

    public static StringBuilder newBuilder(String start) {
        return new StringBuilder(start);
    }

    public static StringBuilder startBuilder(String start) {
        return new StringBuilder(start);
    }

    public static StringBuilder start(String start) {
        return new StringBuilder(start);
    }

    public static String appendAndBuild(StringBuilder builder, String value, String end) {
        return builder.append(value).append(end).toString();
    }

    public static String join(StringBuilder builder, String separator, String last) {
        return builder.append(separator).append(last).toString();
    }

    public static String concat(String first, String second) {
        return first + second;
    }

    public static String concat(String first, int second) {
        return first + second;
    }

    /** A log tag: the prefix and the class's simple name. */
    public static String concat(StringBuilder builder, String prefix, Class<?> type) {
        return builder.append(prefix).append(type.getSimpleName()).toString();
    }

    public static String buildTag(StringBuilder builder, String prefix, Class<?> type) {
        return concat(builder, prefix, type);
    }
}
