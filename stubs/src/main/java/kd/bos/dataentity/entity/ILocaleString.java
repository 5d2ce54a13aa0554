// Stand-in for the platform's ILocaleString (kd.bos.dataentity.entity): a text in several languages.
package kd.bos.dataentity.entity;

import java.util.Map;

public interface ILocaleString extends Map<String, String> {

    String getLocaleValue();

    void setLocaleValue(String value);

    String getLocaleValue_zh_CN();

    String getLocaleValue_en();

    String getItem(String lang);

    void setItem(String lang, String value);
}
