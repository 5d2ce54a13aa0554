package kd.fi.bcm.common.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

/** Groups coloured cells so that they are styled and locked as few rectangles instead of cell by cell. */
public final class CellColorRangeUtils {

    private CellColorRangeUtils() {
    }

    /** Records cell (r, c) under its colour, as "r,c". */
    public static void addColorLockCell(Map<String, List<String>> colorLockMap, String color, int r, int c) {
        // The key must stay "r,c" with a comma because mergeCell parses exactly that. A cell added
        // twice is listed twice.
        colorLockMap.computeIfAbsent(color, k -> new ArrayList<>()).add(r + "," + c);
    }

    /**
     * Merges "r,c" cells into rectangles: each row's cells into runs of adjacent columns, then a run with the
     * same columns in the next row extends the rectangle above it.
     */
    public static List<CellColorRange> mergeCell(List<String> cells) {
        // TreeMap and TreeSet sort rows and columns ascending and drop duplicate cells. Building
        // runs and extending rectangles below depends on that order.
        TreeMap<Integer, TreeSet<Integer>> rows = new TreeMap<>();
        for (String cell : cells) {
            String[] rc = cell.split(",");
            // A cell without a comma throws ArrayIndexOutOfBoundsException, and non-numeric parts
            // throw NumberFormatException.
            rows.computeIfAbsent(Integer.parseInt(rc[0].trim()), k -> new TreeSet<>()).add(Integer.parseInt(rc[1].trim()));
        }
        // Each open entry is {row, col, rowCount, colCount} for a rectangle that ends at the
        // previous row and may still grow downward.
        List<int[]> open = new ArrayList<>();
        List<CellColorRange> result = new ArrayList<>();
        for (Map.Entry<Integer, TreeSet<Integer>> row : rows.entrySet()) {
            int r = row.getKey();
            List<int[]> runs = new ArrayList<>();
            int start = -1;
            // prev starts at -2 so column 0 is never taken as continuing a run. For example,
            // columns 2,3,4,7 give runs {2,3} and {7,1}.
            int prev = -2;
            for (int c : row.getValue()) {
                if (c != prev + 1) {
                    if (start >= 0) {
                        runs.add(new int[]{start, prev - start + 1});
                    }
                    start = c;
                }
                prev = c;
            }
            if (start >= 0) {
                runs.add(new int[]{start, prev - start + 1});
            }
            List<int[]> next = new ArrayList<>();
            for (int[] run : runs) {
                int[] extended = null;
                for (Iterator<int[]> it = open.iterator(); it.hasNext(); ) {
                    int[] rect = it.next();
                    // A rectangle is extended only when it ends at the row directly above and has
                    // the same start column and width. A partly overlapping run, or one after a
                    // skipped row, starts a new rectangle.
                    if (rect[0] + rect[2] == r && rect[1] == run[0] && rect[3] == run[1]) {
                        rect[2]++;
                        extended = rect;
                        // Removing it means one rectangle is extended by at most one run.
                        it.remove();
                        break;
                    }
                }
                next.add(extended != null ? extended : new int[]{r, run[0], 1, run[1]});
            }
            // Rectangles left here were not continued in this row, so they are finished.
            for (int[] rect : open) {
                result.add(new CellColorRange(rect[0], rect[1], rect[2], rect[3]));
            }
            open = next;
        }
        // Rectangles still open after the last row are emitted here. Empty input gives an empty
        // list.
        for (int[] rect : open) {
            result.add(new CellColorRange(rect[0], rect[1], rect[2], rect[3]));
        }
        return result;
    }
}
