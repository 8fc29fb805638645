/* Stand-in for the host platform's multi-language text: language code to text. */
package kd.bos.dataentity.entity;

import java.util.Map;

public interface ILocaleString extends Map<String, String> {
    String CURRENT_LANG = "zh_CN";

    /** The text of the current language (zh_CN). */
    default String getLocaleValue() {
        return get(CURRENT_LANG);
    }
}
