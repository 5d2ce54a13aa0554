// Stand-in for the platform's UrlService (kd.bos.url): builds URLs of the platform's web services.
package kd.bos.url;

public class UrlService {

    private UrlService() {
    }

    /** Full download URL of a stored attachment (a relative path gets the attachment service prefix; a full URL stays). */
    public static String getAttachmentFullUrl(String path) {
        if (path == null || path.startsWith("http://") || path.startsWith("https://")) {
            return path;
        }
        return "attachment/download.do?path=" + path;
    }

    /** URL under which the attachment preview service shows a stored file. */
    public static String getAttachmentPreviewUrl(String path) {
        return "attachment/preview.do?path=" + path;
    }
}
