package kd.fi.bcm.formplugin.analysishelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.fi.bcm.common.Pair;

/** Helpers of the analysis helper page opened on the cells selected in a report. */
public final class AnalysisPageServiceHelper {
    /** The analysis helper compares the selected cells along at most this many changing dimensions. */
    public static final int MAX_CHANGE_DIMS = 2;

    private AnalysisPageServiceHelper() {
    }

    /**
     * The dimensions whose members differ between the selected cells (cell key → dimension → member), in the
     * order they first appear, and whether there are at most {@link #MAX_CHANGE_DIMS} of them.
     */
    public static Pair<Boolean, List<String>> isHaveOnlyOneChangeDim(Map<String, Map<String, String>> selectedCellsInfoMap, long modelId) {
        // Union of all dimension keys in first-seen order; the returned list keeps that order.
        Set<String> dims = new LinkedHashSet<>();
        selectedCellsInfoMap.values().forEach(m -> dims.addAll(m.keySet()));
        List<String> changed = new ArrayList<>();
        for (String dim : dims) {
            Set<String> members = new HashSet<>();
            for (Map<String, String> cell : selectedCellsInfoMap.values()) {
                // A dimension missing from a cell counts as member "", so a dimension present in
                // only some cells counts as changing. Example: {Entity:E1, Account:A1} and
                // {Entity:E1, Account:A2} give [Account] and true.
                members.add(Objects.toString(cell.get(dim), ""));
            }
            if (members.size() > 1) {
                changed.add(dim);
            }
        }
        // No cells, or a single cell, gives an empty list and true.
        return Pair.onePair(changed.size() <= MAX_CHANGE_DIMS, changed);
    }
}
