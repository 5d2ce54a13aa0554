package kd.fi.bcm.common.db;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;

/**
 * Keeps the rows of a data set between requests (e.g. a background query job and the form that shows its
 * result) under a cache id, until closed.
 */
public final class DataSetUtil {
    /**
     * Entries stay until close is called with their id. The concurrent map lets different threads
     * cache and read at the same time.
     */
    private static final Map<String, List<Row>> CACHE = new ConcurrentHashMap<>();

    private DataSetUtil() {
    }

    /** Reads all rows of the data set into the cache; returns their cache id. */
    public static String cacheDataSet(DataSet dataSet) {
        // All rows are read into memory at once, so the size of the data set decides the memory
        // held until close.
        List<Row> rows = new ArrayList<>();
        for (Row row : dataSet) {
            rows.add(row);
        }
        // Each call takes a fresh random UUID, so caching the same data set twice gives two
        // independent entries.
        String cacheId = UUID.randomUUID().toString();
        // Stored read-only, so callers of getAllData cannot add or remove rows of the shared list.
        CACHE.put(cacheId, Collections.unmodifiableList(rows));
        return cacheId;
    }

    /** The cached rows; empty when the id is unknown or closed. */
    public static List<Row> getAllData(String cacheId) {
        // ConcurrentHashMap rejects a null key, hence the null check before get.
        List<Row> rows = cacheId == null ? null : CACHE.get(cacheId);
        return rows == null ? Collections.emptyList() : rows;
    }

    /** Drops the cached rows. */
    public static void close(String cacheId) {
        // Same null check as above. Removing an unknown id does nothing.
        if (cacheId != null) {
            CACHE.remove(cacheId);
        }
    }
}
