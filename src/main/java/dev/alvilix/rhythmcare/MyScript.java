/*
 * Stores several settings in one string as tag-like segments of the form <key>value</key>.
 * makeScript writes or replaces a segment, and getValueFromScript reads one back.
 */
package dev.alvilix.rhythmcare;

import android.util.Log;

import java.util.Locale;

public class MyScript {
    public static final String KEY_TIME_BUTTON = "timeButton";
    public static final String KEY_GRAPH_PERIOD = "graphPeriod";
    public static final String KEY_GRAPH_TYPE = "graphType";

    /**
     * Returns null when the opening tag is absent. For "<graphType>2</graphType>" and key
     * graphType, startIndex moves past the 11-character opening tag and the result is "2". Only
     * the first occurrence is read.
     */
    public static String getValueFromScript(String script, String key) {
        String startDelim = String.format(Locale.JAPAN, "<%s>", key);
        int startIndex = script.indexOf(startDelim);
        if (startIndex < 0) {
            return null;
        } else {
            startIndex += startDelim.length();
        }
        String endDelim = String.format(Locale.JAPAN, "</%s>", key);
        int endIndex = script.indexOf(endDelim);
        return script.substring(startIndex, endIndex);
    }

    /**
     * A null or empty old script yields just the new segment. An unknown key is appended at the
     * end. An existing key has its whole segment, tags included, replaced, so "<a>1</a>" with
     * value 5 becomes "<a>5</a>".
     */
    public static String makeScript(String oldScript, String key, String value) {
        String startDelim = String.format(Locale.JAPAN, "<%s>", key);
        String endDelim = String.format(Locale.JAPAN, "</%s>", key);
        String newValueText = String.format(Locale.JAPAN, "%s%s%s",
                startDelim, value, endDelim);
        String script;
        if (oldScript == null || oldScript.equals("")) {
            script = newValueText;
        } else {
            int startIndex = oldScript.indexOf(startDelim);
            if (startIndex < 0) {
                script = oldScript + newValueText;
            } else {
                String replaceText = oldScript.substring(
                        oldScript.indexOf(startDelim),
                        oldScript.indexOf(endDelim) + endDelim.length());
                script = oldScript.replace(replaceText, newValueText);
            }
        }
        Log.d("", ">>> script:"+script);
        return script;
    }
}
