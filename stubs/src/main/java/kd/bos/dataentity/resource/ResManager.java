// Stand-in for the platform's ResManager (kd.bos.dataentity.resource): returns the text it is given, formatted with any arguments.
package kd.bos.dataentity.resource;

import kd.bos.dataentity.entity.LocaleString;

public class ResManager {

    /**
     * Ignores resourceID and systemType, which the platform uses to fetch the translated text.
     */
    public static String loadKDString(String description, String resourceID, String systemType, Object... args) {
        return format(description, args);
    }

    public static String loadResFormat(String description, String resourceID, String systemType, Object... args) {
        return format(description, args);
    }

    public static LocaleString getLocaleString(String description, String resourceID, String systemType) {
        return new LocaleString(description);
    }

    private static String format(String text, Object[] args) {
        return text == null || args == null || args.length == 0 ? text : String.format(text, args);
    }
}
