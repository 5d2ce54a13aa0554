/*
 * Reads and writes the model's cube, named by the model number, in two ways. Cell data goes
 * through OlapCommand with SelectCommandInfo or SaveCommandInfo. Structure goes through SQL on
 * tables under the olap DB route, keyed by fcube: members and parents (t_olap_member), extra
 * parent positions (t_olap_share), dimension short numbers, lock scopes as JSON text, measures
 * with lock flags, and cube options. Member methods address rows by cube, dimension and member
 * number. Availability checks only test that a bcm_model row with the number exists.
 */
package kd.fi.bcm.business.serviceHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * 多维数据（体系立方体，立方体名为体系编码）
 */
public class OlapServiceHelper {

    /**
     * Every SQL statement in this class goes through this route.
     */
    private static final DBRoute OLAP_ROUTE = DBRoute.of("olap");

    private OlapServiceHelper() {
    }

    /** 立方体中已有该度量的数据 */
    public static boolean checkMeasure(String modelNum, String measure) {
        SelectCommandInfo info = new SelectCommandInfo();
        info.addMeasures(measure);
        // Asks only for the measure, with no dimensions or filters, so any row at all means the
        // measure holds data.
        return !new OlapCommand(modelNum).executeReader(info).isEmpty();
    }

    /** 体系的数据源可用：体系存在 */
    public static boolean checkConnection(String modelNum) {
        // Only the model row is checked; nothing is sent to the cube.
        return QueryServiceHelper.exists("bcm_model", new QFilter[]{new QFilter("number", "=", modelNum)});
    }

    /**
     * 在立方体中新增维度成员：单元格按成员编码存数，成员写入立方体的成员大纲(t_olap_member)后与成员树同步
     */
    public static void createMember(String modelNum, String dimNumber, String number, int aggSign, String parentNumber) {
        // The merge on (cube, dimension, number) means creating an existing member overwrites its
        // parent and aggregation sign instead of failing.
        DB.update(OLAP_ROUTE, "merge into t_olap_member (fcube, fdim, fnumber, fparent, faggoprt) key (fcube, fdim, fnumber) values (?, ?, ?, ?, ?)",
                new Object[]{modelNum, dimNumber, number, parentNumber, aggSign});
    }

    public static void createMember(String modelNum, String dimNumber, String number) {
        // Defaults are aggregation sign 1 and no parent.
        createMember(modelNum, dimNumber, number, 1, null);
    }

    /**
     * 立方体的锁定范围名称，JSON 数组文本，例如 ["L1","L2"]
     */
    public static String queryLockScope(String modelNum) {
        // Names come back sorted by name; a cube with no scopes gives "[]".
        List<String> names = DB.query(OLAP_ROUTE, "select fname from t_olap_lockscope where fcube = ? order by fname",
                new Object[]{modelNum}, rs -> {
                    List<String> list = new ArrayList<>(8);
                    while (rs.next()) {
                        list.add(rs.getString(1));
                    }
                    return list;
                });
        return JSON.toJSONString(names);
    }

    /**
     * 锁定范围内容：[{"dimensions":[维度..],"members":[[成员..],..]}]，不存在时为 "[]"
     */
    public static String queryLockScopeDetail(String modelNum, String scopeName) {
        String content = DB.query(OLAP_ROUTE, "select fcontent from t_olap_lockscope where fcube = ? and fname = ?",
                new Object[]{modelNum, scopeName}, rs -> rs.next() ? rs.getString(1) : null);
        // A missing scope maps to "[]", so callers can always parse a JSON array.
        return content == null ? "[]" : content;
    }

    /**
     * 新建锁定范围：范围名 -> (维度 -> 成员)
     */
    public static void createLockDataScope(String modelNum, Map<String, Map<String, String[]>> scopes) {
        for (Map.Entry<String, Map<String, String[]>> scope : scopes.entrySet()) {
            // Dimension order follows the inner map's iteration order, and the members list is
            // built in the same order, so members[i] belongs to dimensions[i].
            List<String> dimensions = new ArrayList<>(scope.getValue().keySet());
            List<List<String>> members = new ArrayList<>(dimensions.size());
            for (String dimension : dimensions) {
                members.add(Arrays.asList(scope.getValue().get(dimension)));
            }
            Map<String, Object> detail = new LinkedHashMap<>(2);
            detail.put("dimensions", dimensions);
            detail.put("members", members);
            // Example: {"S1": {"Entity": ["E1","E2"]}} stores
            // [{"dimensions":["Entity"],"members":[["E1","E2"]]}] under name S1. This is a plain
            // insert, so an existing name is not replaced here.
            DB.update(OLAP_ROUTE, "insert into t_olap_lockscope (fcube, fname, fcontent) values (?, ?, ?)",
                    new Object[]{modelNum, scope.getKey(), JSON.toJSONString(Collections.singletonList(detail))});
        }
    }

    /**
     * 用新内容覆盖锁定范围
     */
    public static void updateLockDataScope(String modelNum, Map<String, Map<String, String[]>> scopes) {
        // The drop comes first because createLockDataScope only inserts, so updating without it
        // would leave the old row as well.
        dropLockDataScope(modelNum, scopes.keySet());
        createLockDataScope(modelNum, scopes);
    }

    public static void dropLockDataScope(String modelNum, Set<String> scopeNames) {
        for (String name : scopeNames) {
            DB.update(OLAP_ROUTE, "delete from t_olap_lockscope where fcube = ? and fname = ?", new Object[]{modelNum, name});
        }
    }

    /**
     * 数据源能否连上：本立方体在进程内，连接串为体系编码、且有用户名与密码时可用
     */
    public static boolean checkIsOnline(String connect, String userName, String password) {
        // All three values must be non-empty, and then the connect string must be an existing
        // model number.
        return connect != null && !connect.isEmpty() && userName != null && !userName.isEmpty()
                && password != null && !password.isEmpty() && checkConnection(connect);
    }

    /**
     * 多维库能否做数据锁定：体系的立方体可用时即可(本立方体保存锁定范围)
     */
    public static boolean canOpenDataLock(long modelId) {
        // Looks up the model number by id and reuses checkConnection.
        return checkConnection(MemberReader.findModelNumberById(modelId));
    }

    /**
     * 执行多维库的自定义函数：本立方体没有自定义函数，任何函数都不可执行
     */
    public static String excuteCustomFunction(String modelNum, String function, String param) {
        // Throws on every call, naming the cube and the function.
        throw new kd.bos.exception.KDBizException(String.format("多维库 %s 不支持函数 %s。", modelNum, function));
    }

    /**
     * 多维库能否开启往来版本：同数据锁定，体系的立方体可用即可
     */
    public static boolean canOpenIcVersion(long modelId) {
        return checkConnection(MemberReader.findModelNumberById(modelId));
    }

    /**
     * 批量建成员：元素为成员编码，或“上级编码_成员编码”表示成员所在的上级(成员编码为本批中的成员)。
     * 成员已有其他上级时，该位置记为共享位置。
     */
    public static void batchCreateDimensionMembers(String modelNum, String dimNumber, String[] members) {
        // The set of all entries lets splitPlacement tell a "parent_member" entry from a member
        // whose own number contains an underscore.
        Set<String> numbers = new HashSet<>(Arrays.asList(members));
        List<String[]> placements = new ArrayList<>(members.length);
        for (String member : members) {
            String[] placement = splitPlacement(member, numbers);
            // Plain numbers are merged before any placement is handled, so a placement can point
            // at a member created earlier in this batch.
            if (placement == null) {
                DB.update(OLAP_ROUTE, "merge into t_olap_member (fcube, fdim, fnumber) key (fcube, fdim, fnumber) values (?, ?, ?)",
                        new Object[]{modelNum, dimNumber, member});
            } else {
                placements.add(placement);
            }
        }
        for (String[] placement : placements) {
            // Reads the member's current parent; null means either no row or no parent yet.
            String parent = DB.query(OLAP_ROUTE, "select fparent from t_olap_member where fcube = ? and fdim = ? and fnumber = ?",
                    new Object[]{modelNum, dimNumber, placement[1]}, rs -> rs.next() ? rs.getString(1) : null);
            // No parent yet, or the same parent again, sets fparent; an update that matches no row
            // changes nothing.
            if (parent == null || parent.equals(placement[0])) {
                DB.update(OLAP_ROUTE, "update t_olap_member set fparent = ? where fcube = ? and fdim = ? and fnumber = ?",
                        new Object[]{placement[0], modelNum, dimNumber, placement[1]});
            } else {
                // A different parent already exists, so this position is stored as a share row,
                // and the merge keeps one row per member and parent. Example: C is under P1, then
                // "P2_C" adds the share row (C, P2).
                DB.update(OLAP_ROUTE, "merge into t_olap_share (fcube, fdim, fnumber, fparent) key (fcube, fdim, fnumber, fparent) values (?, ?, ?, ?)",
                        new Object[]{modelNum, dimNumber, placement[1], placement[0]});
            }
        }
    }

    /**
     * “上级_成员”拆为 {上级, 成员}(成员须在本批中)，不是位置时为 null
     */
    private static String[] splitPlacement(String member, Set<String> numbers) {
        // Tries underscores from left to right and takes the first split whose right part is in
        // the batch. Example: with "B_C" in the batch, "A_B_C" splits into {"A","B_C"}. An
        // underscore at position 0 ends the loop, so such an entry is treated as a plain member.
        for (int i = member.indexOf('_'); i > 0; i = member.indexOf('_', i + 1)) {
            if (numbers.contains(member.substring(i + 1))) {
                return new String[]{member.substring(0, i), member.substring(i + 1)};
            }
        }
        return null;
    }

    /**
     * 批量建成员：(成员编码, 汇总方式, 上级编码)
     */
    public static void batchCreateDimensionMembers(String modelNum, String dimNumber, List<Tuple<String, Integer, String>> members) {
        for (Tuple<String, Integer, String> member : members) {
            // A null aggregation sign becomes 1; a null parent is stored as null.
            createMember(modelNum, dimNumber, member.p1, member.p2 == null ? 1 : member.p2, member.p3);
        }
    }

    /**
     * 立方体成员改编码(下级成员的上级随之改)
     */
    public static void alterMemberName(String modelNum, String dimNumber, String oldNumber, String newNumber) {
        // Four updates keep the number consistent: the member row, its children's parent links,
        // its own share rows, and share rows that name it as parent.
        DB.update(OLAP_ROUTE, "update t_olap_member set fnumber = ? where fcube = ? and fdim = ? and fnumber = ?",
                new Object[]{newNumber, modelNum, dimNumber, oldNumber});
        DB.update(OLAP_ROUTE, "update t_olap_member set fparent = ? where fcube = ? and fdim = ? and fparent = ?",
                new Object[]{newNumber, modelNum, dimNumber, oldNumber});
        DB.update(OLAP_ROUTE, "update t_olap_share set fnumber = ? where fcube = ? and fdim = ? and fnumber = ?",
                new Object[]{newNumber, modelNum, dimNumber, oldNumber});
        DB.update(OLAP_ROUTE, "update t_olap_share set fparent = ? where fcube = ? and fdim = ? and fparent = ?",
                new Object[]{newNumber, modelNum, dimNumber, oldNumber});
    }

    /**
     * 立方体中维度的成员：编码 -> 上级编码
     */
    public static Map<String, String> queryDimensionMembers(String modelNum, String dimNumber) {
        // LinkedHashMap keeps the number order from the query; root members map to null.
        return DB.query(OLAP_ROUTE, "select fnumber, fparent from t_olap_member where fcube = ? and fdim = ? order by fnumber",
                new Object[]{modelNum, dimNumber}, rs -> {
                    Map<String, String> members = new LinkedHashMap<>(16);
                    while (rs.next()) {
                        members.put(rs.getString(1), rs.getString(2));
                    }
                    return members;
                });
    }

    /**
     * 维度简码同步到立方体
     */
    public static void syncDimensionShortNumber2Cube(String modelNum) {
        for (DynamicObject dim : QueryServiceHelper.query("bcm_dimension", "number,shortnumber",
                new QFilter[]{new QFilter("model.number", "=", modelNum)})) {
            // The merge on (cube, dimension) replaces any earlier short number of the same
            // dimension.
            DB.update(OLAP_ROUTE, "merge into t_olap_dimension (fcube, fdim, fshortnumber) key (fcube, fdim) values (?, ?, ?)",
                    new Object[]{modelNum, dim.getString("number"), dim.getString("shortnumber")});
        }
    }

    /**
     * 设置立方体中成员是否动态计算：成员编码 -> 是否动态
     */
    public static void setMembersDynamic(String modelNum, String dimNumber, Map<String, Boolean> dynamicByNumber) {
        for (Map.Entry<String, Boolean> member : dynamicByNumber.entrySet()) {
            // Numbers without a member row are skipped by the update without an error.
            DB.update(OLAP_ROUTE, "update t_olap_member set fdynamic = ? where fcube = ? and fdim = ? and fnumber = ?",
                    new Object[]{member.getValue(), modelNum, dimNumber, member.getKey()});
        }
    }

    /**
     * 立方体中维度的这些成员是否已有数据
     */
    public static boolean hasOlapData(String modelNum, List<String> memberNumbers, String dimNumber) {
        // No numbers means no data, without asking the cube.
        if (memberNumbers == null || memberNumbers.isEmpty()) {
            return false;
        }
        SelectCommandInfo info = new SelectCommandInfo();
        info.addDims(dimNumber);
        info.addFilter(dimNumber, memberNumbers.toArray(new String[0]));
        return !new OlapCommand(modelNum).executeReader(info).isEmpty();
    }

    /**
     * 取数：维度成员按查询维度顺序以 "|" 相连为键，值为第一个度量
     */
    public static Map<String, Object> queryData(SelectCommandInfo info, String modelNum) {
        Map<String, Object> result = new java.util.HashMap<>(16);
        // Only the first measure is read; with no measures every key maps to null.
        String measure = info.getMeasures().isEmpty() ? null : info.getMeasures().get(0);
        for (Map<String, Object> row : new OlapCommand(modelNum).executeReader(info)) {
            java.util.StringJoiner key = new java.util.StringJoiner("|");
            // Example: dimensions [Entity, Account] and a row with Entity=E1, Account=A1 and
            // FMONEY=5 give "E1|A1" -> 5; a missing value appears as "null".
            info.getDims().forEach(d -> key.add(String.valueOf(row.get(d))));
            // Rows with the same key overwrite each other, and the last one read wins.
            result.put(key.toString(), measure == null ? null : row.get(measure));
        }
        return result;
    }

    public static kd.fi.bcm.business.sql.MDResultSet queryData(kd.fi.bcm.business.sql.SQLBuilder sql) {
        return queryData(sql, true);
    }

    /**
     * 按 SQLBuilder 取数，lazy 过滤逐行判定；withZero 为 false 时去掉度量都为 0 的行
     */
    public static kd.fi.bcm.business.sql.MDResultSet queryData(kd.fi.bcm.business.sql.SQLBuilder sql, boolean withZero) {
        SelectCommandInfo info = new SelectCommandInfo();
        info.addDims(sql.getSelectField());
        info.addMeasures(sql.getMeasures().toArray(new String[0]));
        // Each filter pair is a dimension (p1) and its members (p2), passed to the cube as they
        // are.
        sql.getFilters().forEach(f -> info.addFilter(f.p1, f.p2));
        List<Map<String, Object>> rows = new ArrayList<>(16);
        for (Map<String, Object> row : new OlapCommand(sql.getModelNumber()).executeReader(info)) {
            // Lazy filters are tested on each row against the value's text, and a null value
            // passes every lazy filter.
            boolean keep = sql.getLazyFilters().entrySet().stream()
                    .allMatch(e -> row.get(e.getKey()) == null || e.getValue().accept(String.valueOf(row.get(e.getKey()))));
            if (keep && !withZero) {
                // Only BigDecimal zeros count as zero here; a row is kept when any measure is
                // non-null and not such a zero.
                keep = sql.getMeasures().stream().anyMatch(m -> row.get(m) != null
                        && !(row.get(m) instanceof java.math.BigDecimal && ((java.math.BigDecimal) row.get(m)).signum() == 0));
            }
            if (keep) {
                rows.add(row);
            }
        }
        // Column order follows the select fields, then the measures.
        return new kd.fi.bcm.business.sql.MDResultSet(Arrays.asList(sql.getSelectField()), sql.getMeasures(), rows);
    }

    /** 同 saveData(info, cells, modelNum)：报表上的存数（isFromReport、isAsync 由多维库服务区分，本地同步执行） */
    public static kd.fi.bcm.business.olap.verify.VerifyResult saveData(kd.bos.olap.dataSources.SaveCommandInfo info,
            kd.bos.olap.common.CellSet cells, String modelNum, boolean isFromReport, boolean isAsync) {
        return saveData(info, cells, modelNum);
    }

    /**
     * 存数：度量值须为数值，不是数值的单元格不保存，记入校验结果
     */
    public static kd.fi.bcm.business.olap.verify.VerifyResult saveData(kd.bos.olap.dataSources.SaveCommandInfo info,
            kd.bos.olap.common.CellSet cells, String modelNum) {
        kd.fi.bcm.business.olap.verify.VerifyResult verify = new kd.fi.bcm.business.olap.verify.VerifyResult();
        // Accepted cells are copied into a new CellSet with the same dimensions and measures, so
        // rejected cells never reach executeSave.
        kd.bos.olap.common.CellSet valid = new kd.bos.olap.common.CellSet(cells.getDimensions(), cells.getMeasures());
        for (Map.Entry<List<String>, Object[]> cell : cells.getCells().entrySet()) {
            String[] members = cell.getKey().toArray(new String[0]);
            boolean ok = true;
            for (int i = 0; i < cells.getMeasures().length; i++) {
                Object v = cell.getValue()[i];
                // Text that is not a Number is parsed after trimming. Example: " 12.5 " is stored
                // as 12.5, while "abc" adds a message and stops work on this cell.
                if (v != null && !"".equals(v.toString().trim()) && !(v instanceof Number)) {
                    try {
                        v = new java.math.BigDecimal(v.toString().trim());
                    } catch (NumberFormatException e) {
                        verify.addMessage(String.format(kd.bos.dataentity.resource.ResManager.loadKDString("%1$s 的值 %2$s 不是数值，未保存。",
                                "OlapServiceHelper_0", "fi-bcm-business"), cell.getKey(), v));
                        ok = false;
                        break;
                    }
                }
                // Blank text and null are both stored as null.
                valid.set(members, cells.getMeasures()[i], v == null || "".equals(v.toString().trim()) ? null : v);
            }
            if (!ok) {
                // Measures already set for a rejected cell are removed with it, so a cell is saved
                // whole or not at all.
                valid.remove(members);
            }
        }
        // The save runs even when every cell was rejected; the messages come back in the returned
        // result.
        new OlapCommand(modelNum).executeSave(info, valid);
        return verify;
    }

    /** 立方体的表（单元格、成员大纲、共享成员、维度、锁定范围） */
    private static final String[] CUBE_TABLES = {"t_olap_cell", "t_olap_member", "t_olap_share", "t_olap_dimension", "t_olap_lockscope"};

    /** 体系的立方体存在：立方体中已有维度、成员或数据 */
    public static boolean isExistCube(String modelNum) {
        for (String table : CUBE_TABLES) {
            // Stops at the first table that has a row for the cube; each query reads at most one
            // row.
            if (DB.query(OLAP_ROUTE, "select 1 from " + table + " where fcube = ? limit 1", new Object[]{modelNum}, rs -> rs.next())) {
                return true;
            }
        }
        return false;
    }

    /** 删除体系的立方体：维度、成员大纲、数据与锁定范围 */
    public static void dropCubeSchemes(String modelNum) {
        for (String table : CUBE_TABLES) {
            // Deletes the cube's rows from each of the five tables; tables outside CUBE_TABLES are
            // not cleared here.
            DB.update(OLAP_ROUTE, "delete from " + table + " where fcube = ?", new Object[]{modelNum});
        }
    }
    /**
     * 从立方体的维度中删掉这些成员（及其共享位置）
     */
    public static void batchDropDimensionMembers(String modelNum, String dimNumber, Set<String> numbers) {
        for (String number : numbers) {
            // The member row and all its share positions are deleted; an unknown number deletes
            // nothing.
            DB.update(OLAP_ROUTE, "delete from t_olap_member where fcube = ? and fdim = ? and fnumber = ?", new Object[]{modelNum, dimNumber, number});
            DB.update(OLAP_ROUTE, "delete from t_olap_share where fcube = ? and fdim = ? and fnumber = ?", new Object[]{modelNum, dimNumber, number});
        }
    }

    /** 默认度量：金额 */
    private static final String DEFAULT_MEASURE = "FMONEY";

    /** 可用的多维数据源（bcm_olapdatasource）id，第一个按编码；没有时为 0。includeDisabled 时含已禁用的 */
    public static long selectDatasource(boolean includeDisabled) {
        // A null filter becomes an empty filter array, so disabled sources are included.
        QFilter filter = includeDisabled ? null : new QFilter("enable", "=", true);
        kd.bos.dataentity.entity.DynamicObjectCollection rows = QueryServiceHelper.query("bcm_olapdatasource", "id",
                filter == null ? new QFilter[0] : new QFilter[]{filter}, "number");
        return rows.isEmpty() ? 0L : rows.get(0).getLong("id");
    }

    /** 数据源的多维库版本支持增加度量 */
    public static boolean canAddMeasure(long datasourceId) {
        DynamicObject ds = QueryServiceHelper.queryOne("bcm_olapdatasource", "multimeasure", new QFilter[]{new QFilter("id", "=", datasourceId)});
        // A missing source and a false flag both mean no.
        return ds != null && ds.getBoolean("multimeasure");
    }

    /** 立方体的度量：默认的金额度量及增加的度量 */
    public static Set<String> getCubeMeasures(String modelNum) {
        Set<String> measures = new HashSet<>();
        // FMONEY is in the set even when t_olap_measure has no rows for the cube; the Set drops a
        // duplicate FMONEY row.
        measures.add(DEFAULT_MEASURE);
        measures.addAll(DB.query(OLAP_ROUTE, "select fnumber from t_olap_measure where fcube = ?", new Object[]{modelNum}, rs -> {
            List<String> list = new ArrayList<>();
            while (rs.next()) {
                list.add(rs.getString(1));
            }
            return list;
        }));
        return measures;
    }

    /** 在立方体中增加（isAdd）或删除度量 */
    public static void createMeasureSchemes(String modelNum, boolean isAdd, String measure) {
        if (isAdd) {
            // The merge on (cube, measure) writes flocked false, so re-adding an existing measure
            // also unlocks it.
            DB.update(OLAP_ROUTE, "merge into t_olap_measure (fcube, fnumber, flocked) key (fcube, fnumber) values (?, ?, false)", new Object[]{modelNum, measure});
        } else {
            DB.update(OLAP_ROUTE, "delete from t_olap_measure where fcube = ? and fnumber = ?", new Object[]{modelNum, measure});
        }
    }

    /** 锁定或解锁度量：锁定的度量由锁定标记度量控制写入 */
    public static void lockMeasure(String modelNum, String measure, boolean lock) {
        // This is the same merge as adding, so locking a measure that is not listed yet also adds
        // it.
        DB.update(OLAP_ROUTE, "merge into t_olap_measure (fcube, fnumber, flocked) key (fcube, fnumber) values (?, ?, ?)", new Object[]{modelNum, measure, lock});
    }

    /** 过程维度屏蔽规则：过程维度的非明细成员不由公式计算（记在立方体的维度上） */
    public static void setProcessShieldRule(String modelNum) {
        // Writes the option key "processshield" as "true"; calling again rewrites the same row.
        DB.update(OLAP_ROUTE, "merge into t_olap_cubeoption (fcube, fkey, fvalue) key (fcube, fkey) values (?, ?, ?)", new Object[]{modelNum, "processshield", "true"});
    }

    /** 按财年分区：立方体的每个财年成员一个分区（记在立方体选项中，以逗号分隔） */
    public static void addPartitions(String modelNum) {
        List<String> years = new ArrayList<>();
        // Takes only leaf fiscal-year members of the model found by this number, ordered by dseq.
        for (DynamicObject fy : QueryServiceHelper.query("bcm_fymembertree", "number", new QFilter[]{
                new QFilter("model", "=", MemberReader.findModelIdByNum(modelNum)).and("isleaf", "=", true)}, "dseq")) {
            years.add(fy.getString("number"));
        }
        // The whole list replaces the previous "partitions" value. Example: leaves FY1 and FY2
        // give "FY1,FY2", and no leaves give an empty string.
        DB.update(OLAP_ROUTE, "merge into t_olap_cubeoption (fcube, fkey, fvalue) key (fcube, fkey) values (?, ?, ?)", new Object[]{modelNum, "partitions", String.join(",", years)});
    }
}
