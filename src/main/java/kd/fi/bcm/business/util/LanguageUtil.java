/*
 * Builds multi-language text. getTranslate looks up a resource entry for each language, and
 * getName puts those values into a LocaleString with text as the current-language value.
 */
package kd.fi.bcm.business.util;

import java.util.EnumMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.lang.Lang;

/**
 * 多语言文本：按资源取各语言的译文，组成多语言名称
 */
public class LanguageUtil {

    private LanguageUtil() {
    }

    /**
     * 每种语言的译文；没有资源号时各语言都用原文
     */
    public static Map<Lang, String> getTranslate(String text, String resId, String system) {
        Map<Lang, String> translate = new EnumMap<>(Lang.class);
        LocaleString res = resId == null || resId.isEmpty() ? null : ResManager.getLocaleString(text, resId, system);
        for (Lang lang : Lang.values()) {
            // A language with no translation, or a null or empty resId, falls back to the source
            // text, so every Lang value gets an entry.
            String value = res == null ? text : res.getItem(lang.name());
            translate.put(lang, value == null ? text : value);
        }
        return translate;
    }

    /**
     * 多语言名称：当前语言取 text，其他语言取译文
     */
    public static LocaleString getName(String text, Map<Lang, String> translate) {
        LocaleString name = new LocaleString();
        for (Map.Entry<Lang, String> entry : translate.entrySet()) {
            name.setItem(entry.getKey().name(), entry.getValue());
        }
        // This is set last so that text replaces whatever the loop set for the current language.
        name.setLocaleValue(text);
        return name;
    }
}
