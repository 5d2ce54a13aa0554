// Stand-in for the platform's FileServiceExt (kd.bos.fileservice.extension): maps an attachment URL to its path in the file store.
package kd.bos.fileservice.extension;

public class FileServiceExt {

    /** The stored path of an attachment URL: the URL without its query string (the stand-in stores files by path). */
    public String getRealPath(String url) {
        int q = url.indexOf('?');
        return q < 0 ? url : url.substring(0, q);
    }
}
