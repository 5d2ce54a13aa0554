// Stand-in for the platform's CacheFactory (kd.bos.cache): the process's caches; temporary files are kept in memory.
package kd.bos.cache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class CacheFactory {
    private static final CacheFactory COMMON = new CacheFactory();
    private final TempFileCache tempFileCache = new MemoryTempFileCache();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public TempFileCache getTempFileCache() {
        return tempFileCache;
    }

    private static class MemoryTempFileCache implements kd.bos.cache.tempfile.TempFileCacheDownloadable {
        private static final String CONFIG_KEY = "tempfile";
        private final Map<String, byte[]> files = new ConcurrentHashMap<>();
        private final AtomicLong seq = new AtomicLong();

        /**
         * The timeout argument is ignored in this stub, so a saved file stays in memory for the
         * life of the process. The platform's temporary-file cache drops a file once its timeout
         * has passed.
         */
        @Override
        public String saveAsUrl(String name, byte[] data, int timeout) {
            String url = "http://localhost/ierp/tempfile/download.do?configKey=" + CONFIG_KEY + "&id=" + seq.incrementAndGet() + "&name=" + name;
            files.put(url, data.clone());
            return url;
        }

        @Override
        public String saveAsUrl(String name, InputStream in, int timeout) {
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0;) {
                    out.write(buf, 0, n);
                }
                return saveAsUrl(name, out.toByteArray(), timeout);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        @Override
        public Content get(String configKey, String id) {
            String prefix = "http://localhost/ierp/tempfile/download.do?configKey=" + configKey + "&id=" + id + "&";
            for (Map.Entry<String, byte[]> file : files.entrySet()) {
                if (file.getKey().startsWith(prefix)) {
                    return new Content(new ByteArrayInputStream(file.getValue()));
                }
            }
            return null;
        }

        @Override
        public boolean exists(String url) {
            return files.containsKey(url);
        }

        @Override
        public InputStream getInputStream(String url) {
            byte[] data = files.get(url);
            return data == null ? null : new ByteArrayInputStream(data);
        }
    }
}
