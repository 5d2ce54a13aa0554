// Stand-in for the platform's AttachmentServiceHelper (kd.bos.servicehelper): moves a temporary file into the attachment file service.
package kd.bos.servicehelper;

import java.io.InputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;

public class AttachmentServiceHelper {

    private AttachmentServiceHelper() {
    }

    /** Copies the temp file at tempUrl to the attachment store under /appId/formId/pkId/name and returns that path. */
    public static String saveTempToFileService(String tempUrl, String appId, String formId, Object pkId, String name) {
        InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(tempUrl);
        if (in == null) {
            throw new IllegalArgumentException("stand-in: no temporary file " + tempUrl);
        }
        String path = "/" + appId + "/" + formId + "/" + pkId + "/" + name;
        return FileServiceFactory.getAttachmentFileService().upload(new FileItem(name, path, in));
    }
}
