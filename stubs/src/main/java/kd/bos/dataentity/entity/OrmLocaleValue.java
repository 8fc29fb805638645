/* Stand-in for the host platform's stored multi-language field value. */
package kd.bos.dataentity.entity;

public class OrmLocaleValue extends LocaleString {
    public OrmLocaleValue() {
    }

    public OrmLocaleValue(String text) {
        super(text);
    }

    public String getLocaleValue_zh_CN() {
        return get("zh_CN");
    }
}
