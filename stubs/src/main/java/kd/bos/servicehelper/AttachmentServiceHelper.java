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

    /** Attachments of a bill (bos_attachment rows of formId/pkId, optionally of one attachment panel), as the panel binds them. */
    public static java.util.List<java.util.Map<String, Object>> getAttachments(String formId, Object pkId, String attachKey) {
        kd.bos.orm.query.QFilter f = new kd.bos.orm.query.QFilter("fbilltype", "=", formId).and("finterid", "=", String.valueOf(pkId));
        if (attachKey != null) {
            f = f.and("fattachmentpanel", "=", attachKey);
        }
        java.util.List<java.util.Map<String, Object>> result = new java.util.ArrayList<>();
        for (kd.bos.dataentity.entity.DynamicObject row : QueryServiceHelper.query("bos_attachment",
                "fnumber,fattachmentname,fextname,fattachmentsize,url,fdescription,fcreatetime", new kd.bos.orm.query.QFilter[]{f})) {
            java.util.Map<String, Object> m = new java.util.LinkedHashMap<>();
            m.put("uid", row.getString("fnumber"));
            m.put("name", row.getString("fattachmentname"));
            m.put("type", row.getString("fextname"));
            m.put("size", row.getLong("fattachmentsize"));
            m.put("url", row.getString("url"));
            m.put("description", row.getString("fdescription"));
            m.put("createdate", row.get("fcreatetime"));
            result.add(m);
        }
        return result;
    }

    /** Removes the attachment uid of a bill. */
    public static void remove(String formId, Object pkId, Object uid) {
        kd.bos.servicehelper.operation.DeleteServiceHelper.delete("bos_attachment", new kd.bos.orm.query.QFilter[]{
                new kd.bos.orm.query.QFilter("fbilltype", "=", formId).and("finterid", "=", String.valueOf(pkId)).and("fnumber", "=", uid)});
    }
}
