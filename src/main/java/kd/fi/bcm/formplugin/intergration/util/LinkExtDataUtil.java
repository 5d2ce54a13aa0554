package kd.fi.bcm.formplugin.intergration.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TreeMap;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.fi.bcm.business.extdata.ExtFieldMappedService;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;

/**
 * Links an OLAP value to the extended-model (external) data rows behind it: rows of an enabled extended model
 * whose dimension columns (bcm_dimension.fieldmapped) hold the members of the cell.
 */
public final class LinkExtDataUtil {
    /** Extended data of the common groups and of the transaction groups. */
    private static final String[] EXT_DATA_TABLES = {"t_bcm_extenddata", "t_bcm_extenddata_bus"};
    public static final String EXT_DATA_TRACE = "bcm_extdatatrace";

    /** Adjustment processes: their extended data sit on the parent-child relation member of the entity. */
    public static final Set<String> processByAdj = Collections.unmodifiableSet(new HashSet<>(
            Arrays.asList("CCADJ", "EJE", "ADJ", "CADJ")));

    private LinkExtDataUtil() {
    }

    /** The member combination as the extended data store it: {@code Dim:Member;} pairs sorted by dimension number. */
    public static String getTotalDimStr(Map<String, String> dimMap, long modelId) {
        StringJoiner joiner = new StringJoiner("");
        // Sorting by dimension gives one string per combination whatever the map order. For
        // example, {Year=FY2024, Entity=A} becomes "Entity:A;Year:FY2024;". Null members and
        // cellValue are dropped.
        new TreeMap<>(dimMap).forEach((dim, member) -> {
            if (member != null && !"cellValue".equals(dim)) {
                joiner.add(dim + ":" + member + ";");
            }
        });
        return joiner.toString();
    }

    public static boolean existExtData(String dimStr, long modelId) {
        return existExtData(dimStr, modelId, false);
    }

    /**
     * @param withDisabledModel also count rows of disabled extended models (the value is known to come from
     *                          extended data, source X1)
     */
    public static boolean existExtData(String dimStr, long modelId, boolean withDisabledModel) {
        Map<String, String> members = parseDimStr(dimStr);
        // Only dimensions with a mapped column constrain the query. If none are mapped, the result
        // is false without querying.
        Map<String, String> columns = new ExtFieldMappedService(modelId, null).getDimsFieldMapped(members.keySet().toArray(new String[0]));
        if (columns.isEmpty()) {
            return false;
        }
        for (String table : EXT_DATA_TABLES) {
            StringBuilder sql = new StringBuilder("select 1 from ").append(table)
                    .append(" d inner join t_bcm_extendsmodel m on m.fid = d.fextmodelid where d.fmodelid = ?");
            List<Object> params = new ArrayList<>();
            params.add(modelId);
            if (!withDisabledModel) {
                sql.append(" and m.fenable = ?");
                params.add(Boolean.TRUE);
            }
            // Member values are bound as parameters, one equality per mapped column.
            columns.forEach((dim, column) -> {
                sql.append(" and d.").append(column).append(" = ?");
                params.add(members.get(dim));
            });
            // Each table is queried separately, and the first hit returns true.
            Boolean found = DB.query(BCMConstant.DBROUTE, sql.toString(), params.toArray(), rs -> rs.next());
            if (Boolean.TRUE.equals(found)) {
                return true;
            }
        }
        return false;
    }

    /** The members of a {@link #getTotalDimStr} string (dimension number → member number). */
    public static Map<String, String> parseDimStr(String dimStr) {
        Map<String, String> members = new TreeMap<>();
        if (dimStr != null) {
            for (String pair : dimStr.split(";")) {
                int colon = pair.indexOf(':');
                // Pieces without a dimension name are skipped. A member containing ':' keeps
                // everything after the first colon.
                if (colon > 0) {
                    members.put(pair.substring(0, colon), pair.substring(colon + 1));
                }
            }
        }
        return members;
    }

    /** The extended data trace form (ExtDataTracePlugin) on this cell. */
    public static FormShowParameter getLinkExtDataParameter(long modelId, Map<String, String> dimMap, String dimStr) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(EXT_DATA_TRACE);
        parameter.setCaption(ResManager.loadKDString("拓展维数据追溯", "LinkExtDataUtil_0", "fi-bcm-formplugin"));
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setCustomParam("model", modelId);
        parameter.setCustomParam("dimStr", dimStr);
        parameter.setCustomParam("SELECT_DIM_CELL", Collections.singletonList(new TreeMap<>(dimMap)));
        parameter.setCustomParam("COMMON_DIM_INFO", new TreeMap<>(dimMap));
        String entity = dimMap.get(SysDimensionEnum.Entity.getNumber());
        if (entity != null) {
            IDNumberTreeNode node = MemberReader.findEntityMemberByNum(modelId, entity);
            // The not-found sentinel is compared by identity, and the entity id is passed only
            // when a real node is found.
            if (node != null && node != IDNumberTreeNode.NotFoundTreeNode) {
                parameter.setCustomParam("COMMON_ENTITY_ID", node.getId());
            }
        }
        return parameter;
    }

    /** The parent-child relation number ("parent_child") of an entity, under which adjustments keep its data. */
    public static String parent2ChildEntity(long modelId, long orgId) {
        IDNumberTreeNode node = MemberReader.findEntityMemberById(modelId, orgId);
        return node.getParent_SonNumber();
    }
}
