/* Stand-in for the HR base platform's XSS check of a text: script-bearing tags, script URLs, event handlers. */
package kd.hr.hbp.common.util;

import java.util.regex.Pattern;

public class XSSCheckUtils {
    private static final Pattern XSS = Pattern.compile("(?i)<\\s*/?\\s*(script|iframe|frame|img|svg|object|embed|link|style|body|form|input|a)\\b"
            + "|(java|vb)script\\s*:|\\bon[a-z]+\\s*=|expression\\s*\\(");

    private XSSCheckUtils() {
    }

    /** Whether the text carries an XSS attack. */
    public static boolean checkXSS(String text) {
        return text != null && XSS.matcher(text).find();
    }
}
