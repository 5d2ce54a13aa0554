// Stand-in for the platform's TempFileCacheDownloadable (kd.bos.cache.tempfile): a temporary-file cache whose files are found by the configKey and id of their download URL.
package kd.bos.cache.tempfile;

import java.io.InputStream;

import kd.bos.cache.TempFileCache;

public interface TempFileCacheDownloadable extends TempFileCache {

    /** The file of a download URL with query configKey=..&id=..; null when there is none. */
    Content get(String configKey, String id);

    /** A cached file's content. */
    class Content {
        private final InputStream inputStream;

        public Content(InputStream inputStream) {
            this.inputStream = inputStream;
        }

        public InputStream getInputStream() {
            return inputStream;
        }
    }
}
