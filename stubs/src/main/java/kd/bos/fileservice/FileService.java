// Stand-in for the platform's FileService (kd.bos.fileservice): the attachment file store, kept in memory by path.
package kd.bos.fileservice;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FileService {

    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    /** Stores the item's stream under its path and returns the path. */
    public String upload(FileItem item) {
        try (InputStream in = item.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; in != null && (n = in.read(buf)) > 0;) {
                out.write(buf, 0, n);
            }
            files.put(item.getPath(), out.toByteArray());
            return item.getPath();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The file's content; a missing path throws as the platform does. */
    public InputStream getInputStream(String path) {
        byte[] data = files.get(path);
        if (data == null) {
            throw new IllegalArgumentException("stand-in file service: no file " + path);
        }
        return new ByteArrayInputStream(data);
    }

    public boolean exists(String path) {
        return files.containsKey(path);
    }

    public void delete(String path) {
        files.remove(path);
    }
}
