// Stand-in for the platform's TempFileCache (kd.bos.cache): temporary files kept for download by URL.
package kd.bos.cache;

import java.io.InputStream;

public interface TempFileCache {
    String saveAsUrl(String name, byte[] data, int timeout);

    String saveAsUrl(String name, InputStream in, int timeout);

    InputStream getInputStream(String url);

    boolean exists(String url);
}
