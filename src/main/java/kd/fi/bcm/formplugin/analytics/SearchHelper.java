/*
 * Helpers shared by the query-analysis and trace pages. The spreadsheet helpers turn a rectangle
 * into the client-side range map used to lock, style, clear or delete cells. The server Sheet and
 * the cells' user objects (ti, parentCell, openCount, number) hold indentation and expansion
 * state. Page-cache helpers store serialized objects per key. Member search and tree filling share
 * one preorder walk over a flat member list, and dealNewDim aligns a solution's page, row and
 * column dimensions with the model's current dimensions.
 */
package kd.fi.bcm.formplugin.analytics;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;

/**
 * 查询分析与追溯页面的公共操作：表格的锁定与样式、成员搜索与树形分录、页面缓存、方案维度整理
 */
public class SearchHelper {

    private SearchHelper() {
    }

    /* ---------------- 表格 ---------------- */

    private static Map<String, Object> range(int row, int col, int rowCount, int colCount) {
        // Builds the range map keyed by the spread protocol keys for row, column, row count and
        // column count. The lock and style calls below all pass their rectangle through this.
        Map<String, Object> range = new HashMap<>(8);
        range.put(SpreadProperties.LockCellMethod.R.k(), row);
        range.put(SpreadProperties.LockCellMethod.C.k(), col);
        range.put(SpreadProperties.LockCellMethod.RC.k(), rowCount);
        range.put(SpreadProperties.LockCellMethod.CC.k(), colCount);
        return range;
    }

    /**
     * 锁定（或解锁）从 (row, col) 起 rowCount 行 colCount 列的区域
     */
    public static void lockOrUnlockCell(IClientViewProxy view, String spreadKey, boolean lock, int row, int col, int rowCount, int colCount) {
        // One range is sent per call; lock and unlock take the same range list.
        List<Map<String, Object>> cells = new ArrayList<>(1);
        cells.add(range(row, col, rowCount, colCount));
        if (lock) {
            SpreadClientInvoker.invokeLockCellMethod(view, spreadKey, cells);
        } else {
            SpreadClientInvoker.invokeUnLockCellMethod(view, spreadKey, cells);
        }
    }

    private static void setStyle(IClientViewProxy view, String spreadKey, int row, int col, int rowCount, int colCount,
                                 Map<String, Object> style) {
        // The style call takes a list of feature maps, each pairing a list of ranges with one
        // style map. Here there is a single range and a single style.
        List<Map<String, Object>> rangeList = new ArrayList<>(1);
        rangeList.add(range(row, col, rowCount, colCount));
        Map<String, Object> features = new HashMap<>(4);
        features.put(SpreadProperties.SetCellStyleMethod.RANGE.k(), rangeList);
        features.put(SpreadProperties.SetCellStyleMethod.STYLE.k(), style);
        List<Map<String, Object>> params = new ArrayList<>(1);
        params.add(features);
        SpreadClientInvoker.invokeSetCellStyleMethod(view, spreadKey, params);
    }

    public static void setCellBackColor(IClientViewProxy view, String spreadKey, int row, int col, int rowCount, int colCount,
                                        String color, boolean isCenter) {
        Map<String, Object> style = new HashMap<>(4);
        style.put(SpreadProperties.SetCellStyleMethod.BACKCOLOR.k(), color);
        // Horizontal alignment is sent only when isCenter is true, so otherwise the current
        // alignment is left untouched.
        if (isCenter) {
            style.put(SpreadProperties.SetCellStyleMethod.HORIZONTALALIGN.k(), 1);
        }
        setStyle(view, spreadKey, row, col, rowCount, colCount, style);
    }

    public static void setSpreadBorder(IClientViewProxy view, String spreadKey, int row, int col, int rowCount, int colCount,
                                       String color) {
        Map<String, Object> style = new HashMap<>(4);
        // Turns the border on and sets its color over the whole range.
        style.put(SpreadProperties.SetCellStyleMethod.BORDER.k(), true);
        style.put(SpreadProperties.SetCellStyleMethod.BORDERCOLOR.k(), color);
        setStyle(view, spreadKey, row, col, rowCount, colCount, style);
    }

    /**
     * 缩进 indent 个单位
     */
    public static void setIndent(IClientViewProxy view, String spreadKey, int row, int col, int rowCount, int colCount, int indent) {
        Map<String, Object> style = new HashMap<>(2);
        style.put(SpreadProperties.SetCellStyleMethod.TI.k(), indent);
        setStyle(view, spreadKey, row, col, rowCount, colCount, style);
    }

    /**
     * 子单元格比父单元格多缩进 2 个单位（缩进记在单元格的 ti 上）
     */
    public static void setCellIndent(IClientViewProxy view, String spreadKey, Cell parentCell, Cell cell) {
        // ti is kept on the server cell so that nesting accumulates. A parent with ti 2 gives its
        // child 4; a parent without an Integer ti gives 2.
        Object parentTi = parentCell.getUserObject("ti");
        int ti = (parentTi instanceof Integer ? (Integer) parentTi : 0) + 2;
        cell.setUserObject("ti", ti);
        // The indent is applied to that single cell.
        setIndent(view, spreadKey, cell.getRow(), cell.getCol(), 1, 1, ti);
    }

    public static void clearCellsStyle(IClientViewProxy view, String spreadKey, int row, int col, int rowCount, int colCount) {
        // Unlike the lock and style calls, this uses plain row, col, rowCount and colCount keys,
        // and fixes the sheet index si to 0.
        Map<String, Object> range = new HashMap<>(4);
        range.put("row", row);
        range.put("col", col);
        range.put("rowCount", rowCount);
        range.put("colCount", colCount);
        Map<String, Object> params = new HashMap<>(2);
        params.put("si", 0);
        params.put("range", range);
        SpreadClientInvoker.clearCellsStyle(view, spreadKey, params);
    }

    /**
     * 清空表格：客户端删除全部行，服务端清空单元格与表头
     */
    public static void clearSheet(Sheet sheet, String spreadKey, IClientViewProxy view) {
        // The client delete receives index 0 once per existing row, for example [0, 0, 0] for 3
        // rows. No client call is made for an empty sheet.
        int rowCount = sheet.getMaxRowCount();
        if (rowCount > 0) {
            List<Integer> rows = new ArrayList<>(rowCount);
            for (int i = 0; i < rowCount; i++) {
                rows.add(0);
            }
            Map<String, Object> map = new LinkedHashMap<>(4);
            map.put("status", true);
            map.put("data", rows);
            SpreadClientInvoker.invokeDelRow(view, spreadKey, map);
        }
        // The server sheet is cleared even when it had no rows.
        sheet.clear();
    }

    /**
     * 第 0 行各列的维度编码（单元格 number）-> 列号
     */
    public static Map<String, Integer> createColumnIndex(Sheet sheet) {
        // Only row 0 is read. A later column with the same number overwrites the earlier index,
        // and an empty sheet gives an empty map.
        Map<String, Integer> index = new HashMap<>(16);
        if (sheet.getMaxRowCount() == 0) {
            return index;
        }
        List<Cell> head = sheet.getTable().get(0);
        for (int c = 0; c < head.size(); c++) {
            Cell cell = head.get(c);
            if (cell != null && cell.getUserObject("number") != null) {
                index.put(cell.getUserObject("number").toString(), c);
            }
        }
        return index;
    }

    /**
     * 展开（isAdd）或收起 count 行后，沿 parentCell 逐级更新上级单元格的已展开行数 openCount
     */
    public static void updateDataTraceParenOpenRowCount(Sheet sheet, Cell cell, int count, boolean isAdd) {
        // Counts below 1 change nothing.
        if (count < 1) {
            return;
        }
        Object parent = cell.getUserObject("parentCell");
        Set<Cell> visited = new HashSet<>(8);
        // Walks the parentCell links upward; the visited set stops the walk if the links loop.
        // Collapsing never drops a count below 0: for example, openCount 3 minus 5 gives 0.
        while (parent instanceof Cell && visited.add((Cell) parent)) {
            Cell parentCell = (Cell) parent;
            Object old = parentCell.getUserObject("openCount");
            int openCount = old instanceof Integer ? (Integer) old : 0;
            parentCell.setUserObject("openCount", isAdd ? openCount + count : Math.max(openCount - count, 0));
            parent = parentCell.getUserObject("parentCell");
        }
    }

    /* ---------------- 页面缓存 ---------------- */

    public static void setObjectCache(IFormView view, String key, Object value) {
        // A null value removes the key, so getObjectCache later returns null for it.
        if (value == null) {
            view.getPageCache().remove(key);
        } else {
            view.getPageCache().put(key, ObjectSerialUtil.toByteSerialized(value));
        }
    }

    public static Object getObjectCache(IFormView view, String key) {
        String value = view.getPageCache().get(key);
        // Missing and empty entries both read as null. Anything else is deserialized from the
        // stored string.
        return value == null || value.isEmpty() ? null : ObjectSerialUtil.deSerializedBytes(value);
    }

    public static void removeObjectCache(IFormView view, String key) {
        view.getPageCache().remove(key);
    }

    /* ---------------- 方案维度 ---------------- */

    /**
     * 按顺序号排序；分录上没有 name 属性时取去掉 "_id" 的属性
     */
    public static Comparator<DynamicObject> getCompareMethod(String name) {
        // The property is resolved per compared object. If the entry type lacks name and name ends
        // in "_id", the suffix is dropped: for example, "seq_id" is read as "seq".
        return Comparator.comparingInt(d -> {
            String prop = d.getDataEntityType().getProperty(name) == null && name.endsWith("_id")
                    ? name.substring(0, name.length() - 3) : name;
            return d.getInt(prop);
        });
    }

    /**
     * 方案维度与体系维度对齐：去掉已删除的维度；体系中新增、方案里没有的维度放到页面维，成员为维度根成员
     */
    public static void dealNewDim(DynamicObjectCollection pageDimList, DynamicObjectCollection rowDimList,
                                  DynamicObjectCollection colDimList, long modelId) {
        // Each collectDims call first drops entries that have no dimension object, then records
        // the remaining dimension ids. A dimension used on any axis is not added again.
        Set<Long> used = new HashSet<>(16);
        collectDims(pageDimList, "dimid", used);
        collectDims(rowDimList, "rowdimid", used);
        collectDims(colDimList, "columndimid", used);
        DynamicObjectCollection dims = QueryServiceHelper.query("bcm_dimension", "id,number",
                new QFilter[]{new QFilter("model", "=", modelId)}, "dseq");
        // New page entries are numbered from size + 1; for example, 4 existing page dims give
        // orderindex 5, 6 and so on.
        int order = pageDimList.size() + 1;
        for (DynamicObject dim : dims) {
            long dimId = dim.getLong("id");
            if (used.contains(dimId)) {
                continue;
            }
            // Dimensions without a member entity are not added.
            String entity = kd.fi.bcm.common.enums.DimEntityNumEnum.getEntieyNumByNumber(dim.getString("number"));
            if (entity == null) {
                continue;
            }
            // The root member is the member whose number equals the dimension number. Without one,
            // menberid stays unset.
            DynamicObject root = QueryServiceHelper.queryOne(entity, "id", new QFilter[]{new QFilter("model", "=", modelId),
                    new QFilter("number", "=", dim.getString("number"))});
            DynamicObject entry = pageDimList.addNew();
            entry.set("dimid", dimId);
            entry.set("orderindex", order++);
            if (root != null) {
                entry.set("menberid", root.getString("id"));
            }
        }
    }

    private static void collectDims(DynamicObjectCollection dimList, String dimProp, Set<Long> used) {
        // removeIf mutates the caller's collection.
        dimList.removeIf(d -> d.getDynamicObject(dimProp) == null);
        for (DynamicObject d : dimList) {
            used.add(d.getDynamicObject(dimProp).getLong("id"));
        }
    }

    /* ---------------- 成员搜索与树形分录 ---------------- */

    /**
     * 按树的先序位置（从 rootParent 的子成员开始）列出编码或名称含 text 的成员：位置 -> 成员id
     */
    public static TreeMap<Integer, Long> getSearchItemId(String text, DynamicObjectCollection members, long rootParent) {
        TreeMap<Integer, Long> result = new TreeMap<>();
        // Matching is case-insensitive with English lower-casing. A null or blank text becomes the
        // empty key, which every member with a non-null number or name matches.
        String key = text == null ? "" : text.trim().toLowerCase(Locale.ENGLISH);
        // Keys are positions in the preorder list, so iterating the TreeMap follows tree order,
        // for example positions 0, 3 and 7.
        List<DynamicObject> ordered = preorder(members, rootParent);
        for (int i = 0; i < ordered.size(); i++) {
            DynamicObject m = ordered.get(i);
            String number = m.getString("number");
            String name = m.getString("name");
            if ((number != null && number.toLowerCase(Locale.ENGLISH).contains(key))
                    || (name != null && name.toLowerCase(Locale.ENGLISH).contains(key))) {
                result.put(i, m.getLong("id"));
            }
        }
        return result;
    }

    private static List<DynamicObject> preorder(DynamicObjectCollection members, long rootParent) {
        // The tree is built from the flat list. A member whose parent equals rootParent, or whose
        // parent is not in the list, becomes a root. Others are grouped under their parent in
        // input order. Members whose parent chain never reaches a root are left out.
        Map<Long, List<DynamicObject>> children = new LinkedHashMap<>(16);
        Set<Long> ids = new HashSet<>(members.size() * 2);
        for (DynamicObject m : members) {
            ids.add(m.getLong("id"));
        }
        List<DynamicObject> roots = new ArrayList<>(8);
        for (DynamicObject m : members) {
            long parent = m.getLong("parent");
            if (parent == rootParent || !ids.contains(parent)) {
                roots.add(m);
            } else {
                children.computeIfAbsent(parent, k -> new ArrayList<>(8)).add(m);
            }
        }
        List<DynamicObject> ordered = new ArrayList<>(members.size());
        for (DynamicObject root : roots) {
            // Each root gets its own visited set, which limits the recursion to one visit per id
            // under that root.
            addPreorder(root, children, ordered, new HashSet<>(16));
        }
        return ordered;
    }

    private static void addPreorder(DynamicObject node, Map<Long, List<DynamicObject>> children, List<DynamicObject> ordered,
                                    Set<Long> visited) {
        // If an id repeats under the same root, only its first occurrence and that occurrence's
        // subtree are emitted.
        if (!visited.add(node.getLong("id"))) {
            return;
        }
        ordered.add(node);
        for (DynamicObject child : children.getOrDefault(node.getLong("id"), new ArrayList<>(0))) {
            addPreorder(child, children, ordered, visited);
        }
    }

    /**
     * 成员 focusId 的上级成员 id（由近及远，不含根的上级 0）
     */
    public static List<String> getOrgParentNodeList(String modelId, String dimensionId, String focusId, String entityName) {
        // Walks upward with one query per level. It stops at parent 0, at a missing member or at a
        // repeated id. focusId itself is not included: a member under B, under top-level A, gives
        // [B, A].
        List<String> parents = new ArrayList<>(8);
        long id = LongUtil.toLong(focusId);
        Set<Long> visited = new HashSet<>(8);
        while (id != 0L && visited.add(id)) {
            DynamicObject member = QueryServiceHelper.queryOne(entityName, "id,parent", new QFilter[]{
                    new QFilter("model", "=", LongUtil.toLong(modelId)), new QFilter("id", "=", id)});
            if (member == null) {
                break;
            }
            id = member.getLong("parent");
            if (id != 0L) {
                parents.add(String.valueOf(id));
            }
        }
        return parents;
    }

    /**
     * 按树的先序把成员填入树形分录 treeentryentity（id、pid 与 properties），有存储下级的成员 isleaf 为 false；
     * 返回 focusId 所在行，没有时为 0
     */
    public static int fillTreeEntryEntityUserSeq(IDataModel model, DynamicObjectCollection members, List<String> properties,
                                                 String focusId, long rootParent, Set<Long> storeParentIds) {
        // Rows are created in preorder between beginInit and endInit, which bracket the bulk
        // setValue calls.
        List<DynamicObject> ordered = preorder(members, rootParent);
        int focusRow = 0;
        model.beginInit();
        for (int i = 0; i < ordered.size(); i++) {
            DynamicObject m = ordered.get(i);
            int row = model.createNewEntryRow("treeentryentity");
            model.setValue("id", m.getString("id"), row);
            model.setValue("pid", m.getString("parent"), row);
            for (String p : properties) {
                // isleaf is computed rather than copied: it is false only when the member id is in
                // storeParentIds, and a null set makes every row a leaf. Other properties are
                // copied only if the member's type has them.
                if ("isleaf".equals(p)) {
                    model.setValue(p, storeParentIds == null || !storeParentIds.contains(m.getLong("id")), row);
                } else if (m.getDataEntityType().getProperty(p) != null) {
                    model.setValue(p, m.get(p), row);
                }
            }
            // The comparison is on the id string. If several rows match, the last one is returned.
            if (m.getString("id").equals(focusId)) {
                focusRow = row;
            }
        }
        model.endInit();
        return focusRow;
    }

    /* ---------------- 样式 ---------------- */

    private static Style style(String top, String right, String bottom, String left) {
        // Margin values are CSS-style length strings, given in top, right, bottom, left order.
        Style style = new Style();
        Margin margin = new Margin();
        margin.setTop(top);
        margin.setRight(right);
        margin.setBottom(bottom);
        margin.setLeft(left);
        style.setMargin(margin);
        return style;
    }

    /** 维度设计区的元素 */
    public static Style getStyle() {
        return style("5px", "10px", "5px", "10px");
    }

    /** 页面维的成员字段 */
    public static Style getStyleForData() {
        return style("5px", "10px", "0px", "0px");
    }

    /** 查询面板的条件字段 */
    public static Style getStyleForQueryPanel() {
        return style("5px", "20px", "5px", "0px");
    }
}
