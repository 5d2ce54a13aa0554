// Stand-in for the platform's ImportLogger (kd.bos.entity.plugin): collects the messages of an import, per row, and the failed rows.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class ImportLogger {

    private final List<ImportLog> logs = new ArrayList<>();
    private final Set<Integer> failedRows = new LinkedHashSet<>();
    private Integer lastRow;
    private int failed;

    public ImportLogger log(Integer rowIndex, String message) {
        lastRow = rowIndex;
        ImportLog log = new ImportLog(message);
        log.rowIndex = rowIndex;
        logs.add(log);
        return this;
    }

    /**
     * 把最近一次 log 的行记为失败
     */
    public ImportLogger fail() {
        if (lastRow != null) {
            failedRows.add(lastRow);
        }
        return this;
    }

    /** 失败的行数(插件自行统计时) */
    public void setFailed(int failed) {
        this.failed = failed;
    }

    public int getFailed() {
        return failed;
    }

    public List<ImportLog> getLogs() {
        return logs;
    }

    public Set<Integer> getFailedRows() {
        return failedRows;
    }

    public static class ImportLog {
        private final String message;
        private Integer rowIndex;

        public ImportLog(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }

        public Integer getRowIndex() {
            return rowIndex;
        }

        @Override
        public String toString() {
            return rowIndex == null ? message : "row " + rowIndex + ": " + message;
        }
    }
}
