/*
 * Checks of a line of a function body (hrcs_function) for forbidden keywords and calls.
 */
package kd.hr.hrcs.common.util.function;

import java.util.regex.Pattern;

public final class FunctionCodeCheckUtils {
    private static final Pattern DB_KEY = Pattern.compile("(?i)\\b(query|drop|delete|truncate|alter|insert|update)\\b");
    private static final Pattern JAVA_KEY_METHOD = Pattern.compile("System\\s*\\.\\s*exit\\b");
    private static final Pattern EXEC_PROCESS = Pattern.compile(
            "\\bProcessBuilder\\b|Runtime\\s*\\.\\s*getRuntime\\b|\\.\\s*exec\\s*\\(|/bin/(ba)?sh\\b|\\bcmd\\.exe\\b");

    private FunctionCodeCheckUtils() {
    }

    /** Whether the line names a database keyword (query, drop, delete, …). */
    public static boolean checkDBKey(String line) {
        return DB_KEY.matcher(line).find();
    }

    /** Whether the line calls System.exit. */
    public static boolean checkJavaKeyMethod(String line) {
        return JAVA_KEY_METHOD.matcher(line).find();
    }

    /** Whether the line starts a process or a shell. */
    public static boolean checkIsLinuxExecProcess(String line) {
        return EXEC_PROCESS.matcher(line).find();
    }
}
