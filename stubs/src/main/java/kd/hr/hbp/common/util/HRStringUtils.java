/* Stand-in for the HR base platform's string helpers. */
package kd.hr.hbp.common.util;

import org.apache.commons.lang3.StringUtils;

public class HRStringUtils {
    private HRStringUtils() {
    }

    public static boolean equals(String a, String b) {
        return StringUtils.equals(a, b);
    }

    public static boolean isEmpty(String text) {
        return StringUtils.isEmpty(text);
    }

    public static boolean isNotEmpty(String text) {
        return StringUtils.isNotEmpty(text);
    }

    /** Whether the text has a character that a Java name may not hold (a space, a sign, …). */
    public static boolean isContainJavaVariableForbidChar(String text) {
        return text != null && text.chars().anyMatch(c -> !Character.isJavaIdentifierPart(c) || Character.isIdentifierIgnorable(c));
    }

    /** Whether the text has a character other than letters, digits and "_" (spaces and signs). */
    public static boolean isContainSpecialChar(String text) {
        return text != null && text.chars().anyMatch(c -> !Character.isLetterOrDigit(c) && c != '_');
    }

    /** Whether the text is English letters only. */
    public static boolean isEnglishChar(String text) {
        return text != null && text.matches("[A-Za-z]+");
    }
}
