package kd.fi.bcm.spread.model.dao;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.fi.bcm.spread.domain.view.Header;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.model.HeadObject;

/** Splits the data query of a multi-dimensional sheet by its column member combinations. */
public final class MDDataHandleService {

    private MDDataHandleService() {
    }

    /**
     * The distinct member combinations of the column header of the first sheet, each as dimension number →
     * members (one member per dimension). Columns missing a member of a column dimension are left out.
     */
    public static List<Map<String, Set<String>>> getColDimMemList(SpreadManager sm) {
        Header colHeader = sm.getBook().getSheet(0).getColHeader();
        List<String> dims = colHeader.getDimNums();
        List<Map<String, Set<String>>> groups = new ArrayList<>();
        Set<List<String>> seen = new LinkedHashSet<>();
        if (dims == null || dims.isEmpty()) {
            return groups;
        }
        for (HeadObject head : colHeader.getObjects()) {
            if (head == null) {
                continue;
            }
            List<String> members = head.getCombineList(dims);
            if (members.size() != dims.size() || members.contains(null) || !seen.add(members)) {
                continue;
            }
            Map<String, Set<String>> group = new LinkedHashMap<>();
            for (int i = 0; i < dims.size(); i++) {
                Set<String> set = new LinkedHashSet<>();
                set.add(members.get(i));
                group.put(dims.get(i), set);
            }
            groups.add(group);
        }
        return groups;
    }

    /** Makes the query take exactly these members of each dimension of the map (other filters kept). */
    public static void replaceColDimMem(Map<String, Set<String>> dimMembers, SelectCommandInfo info) {
        dimMembers.forEach((dim, members) -> {
            info.getFilter().removeIf(f -> dim.equals(f.getName()));
            info.getFilter().add(new DimensionFilterItem(dim, new ArrayList<>(members)));
        });
    }
}
