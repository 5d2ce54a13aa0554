// Stand-in for the platform's FileNameUtils (kd.bos.util): names files stored in the file service.
package kd.bos.util;

public class FileNameUtils {

    private FileNameUtils() {
    }

    /** Path of an exported file: tenant/account/app/name/type. */
    public static String getExportFileName(String tenantId, String accountId, String appId, String name, String type) {
        return String.join("/", tenantId, accountId, appId, name, type);
    }
}
