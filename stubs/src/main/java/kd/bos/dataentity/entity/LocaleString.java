/* Stand-in for the host platform's multi-language text value. */
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;

public class LocaleString extends LinkedHashMap<String, String> implements ILocaleString {
    public LocaleString() {
    }

    public LocaleString(String text) {
        put(CURRENT_LANG, text);
    }

    @Override
    public String toString() {
        return getLocaleValue();
    }
}
