/* Stand-in for the host platform's object helpers. */
package kd.bos.dataentity.utils;

public class ObjectUtils {
    private ObjectUtils() {
    }

    public static boolean isEmpty(Object value) {
        return value == null;
    }
}
