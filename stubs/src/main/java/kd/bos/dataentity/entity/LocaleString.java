/*
 * Stand-in for the host platform's LocaleString: a map of locale id to text. The plain text and
 * setLocaleValue are those of the current locale, zh_CN.
 */
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

public class LocaleString extends HashMap<String, String> implements ILocaleString {

    public static final String CURRENT_LOCALE = "zh_CN";

    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    public LocaleString(Map<String, String> values) {
        super(values);
    }

    @Override
    public String getLocaleValue() {
        return get(CURRENT_LOCALE);
    }

    @Override
    public void setLocaleValue(String value) {
        put(CURRENT_LOCALE, value);
    }

    @Override
    public String toString() {
        return getLocaleValue();
    }
}
