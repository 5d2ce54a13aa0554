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
        // Combinations are deduplicated by list equality, keeping the order of first appearance.
        Set<List<String>> seen = new LinkedHashSet<>();
        // No column dimensions means no groups, so the query is not split.
        if (dims == null || dims.isEmpty()) {
            return groups;
        }
        for (HeadObject head : colHeader.getObjects()) {
            if (head == null) {
                continue;
            }
            List<String> members = head.getCombineList(dims);
            // Incomplete combinations are rejected before the seen check, so they are never
            // recorded as seen.
            if (members.size() != dims.size() || members.contains(null) || !seen.add(members)) {
                continue;
            }
            // Each set holds exactly one member. The set type lets the result be passed straight
            // to replaceColDimMem.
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
            // Every existing filter on this dimension is removed first, leaving exactly one. An
            // empty set adds a filter with an empty member list.
            info.getFilter().removeIf(f -> dim.equals(f.getName()));
            info.getFilter().add(new DimensionFilterItem(dim, new ArrayList<>(members)));
        });
    }

    /** The (dimension number, member number) pairs of a filter domain: the first member of each dimension. */
    public static List<Tuple<String, String>> genTuples(kd.fi.bcm.spread.domain.view.PageDomain domain) {
        List<Tuple<String, String>> tuples = new ArrayList<>(domain.getDimensions().size());
        for (kd.fi.bcm.spread.model.IDimension dim : domain.getDimensions()) {
            // Dimensions without members are skipped, so the list can be shorter than the domain.
            if (!dim.getMembers().isEmpty()) {
                tuples.add(new Tuple<>(dim.getNumber(), dim.getMembers().get(0).getNumber()));
            }
        }
        return tuples;
    }

    /**
     * Whether MyCompany is resolved in the rows and columns rather than taken from the page and view: true when the
     * view or page fixes MyCompany, or the model maps (stores) MyCompany to another member.
     */
    public static boolean moveMC2RCFromPV(String cube, List<Tuple<String, String>> viewTuples, List<Tuple<String, String>> pageTuples) {
        // The view is checked before the page. Any MyCompany tuple returns true, whatever its
        // member.
        for (List<Tuple<String, String>> tuples : java.util.Arrays.asList(viewTuples, pageTuples)) {
            for (Tuple<String, String> t : tuples) {
                if ("MyCompany".equals(t.k)) {
                    return true;
                }
            }
        }
        // The mapping table is only fetched when neither view nor page fixes MyCompany.
        return getAssoMembs(cube).containsRow("MyCompany");
    }

    /** The member association (storage mapping) table of the model: dimension, member -> stored member. */
    public static com.google.common.collect.Table<String, String, String> getAssoMembs(String cube) {
        return kd.fi.bcm.business.util.AssoStorageMemUtil.getAllAssoMembers(cube);
    }

    /**
     * The MyCompany a base point converts to: its own auto-convert setting, else the model's mapping of MyCompany,
     * else MCNone.
     */
    public static String getMCConvertNum(String autoConvert, String cube) {
        if (autoConvert != null && !autoConvert.isEmpty()) {
            return autoConvert;
        }
        // The lookup key is row MyCompany, column MyCompany. A null or empty mapping falls back to
        // MCNone.
        String mapped = getAssoMembs(cube).get("MyCompany", "MyCompany");
        return mapped == null || mapped.isEmpty() ? "MCNone" : mapped;
    }

    /** The members ordered by the model's dimension sequence (dimensions not in the map are left out). */
    public static LinkedHashMap<String, String> trans2LinkMap(Map<String, String> members, List<String> seqDims) {
        // Order follows seqDims. Keys not in seqDims are dropped, and null values are kept when
        // the key is present.
        LinkedHashMap<String, String> map = new LinkedHashMap<>(seqDims.size());
        for (String dim : seqDims) {
            if (members.containsKey(dim)) {
                map.put(dim, members.get(dim));
            }
        }
        return map;
    }

    /**
     * The data cover records (text data overwritten by consolidation, kept to restore it) of the model for these
     * scenarios, entities, years, periods and currencies: id and json (the members in dimension order).
     */
    public static kd.bos.dataentity.entity.DynamicObjectCollection getDataRecoverRecords(String cube, Set<String> scenes,
            Set<String> orgs, Set<String> years, Set<String> periods, Set<String> cys) {
        // Only the id and json fields are returned. Each set is matched with "in".
        return kd.bos.servicehelper.QueryServiceHelper.query("bcm_datacoverrecord", "id,json", new kd.bos.orm.query.QFilter[]{
                new kd.bos.orm.query.QFilter("model.number", "=", cube), new kd.bos.orm.query.QFilter("scenario", "in", scenes),
                new kd.bos.orm.query.QFilter("entity", "in", orgs), new kd.bos.orm.query.QFilter("year", "in", years),
                new kd.bos.orm.query.QFilter("period", "in", periods), new kd.bos.orm.query.QFilter("currency", "in", cys)});
    }
}
