/*
 * Reads paper extension data from the extension data table with plain SQL into an
 * InvEDResultCellTable keyed by ExtendExtUniqueKey. Rows are filtered by model, extension model,
 * scenario, year, period and belonging organization. getExtModelId first resolves the extension
 * model number to an id; without one the table comes back empty. appendIn builds each optional IN
 * clause together with its bound parameters, so placeholders and values stay aligned.
 */
package kd.fi.bcm.business.invest.extdim;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.extdata.sql.EdQueryComInfo;
import kd.fi.bcm.business.invest.extdim.model.ExtendExtUniqueKey;
import kd.fi.bcm.business.invest.extdim.model.InvEDResultCellTable;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.constant.invest.invlimsheet.InvExtDataConstant;

/**
 * 底稿拓展数据的读取：拓展数据表(t_bcm_extenddata)中底稿拓展模型的数据，一个值一行（列见 InvExtDataConstant）
 */
public class InvExtDataServiceHelper {

    private static final String TABLE = "t_bcm_extenddata";

    private InvExtDataServiceHelper() {
    }

    /** 拓展模型的 id（体系内按编码），没有时为 null */
    public static Long getExtModelId(long modelId, String extModelNumber) {
        DynamicObject extModel = QueryServiceHelper.queryOne("bcm_extendsmodel", "id",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("number", "=", extModelNumber)});
        return extModel == null ? null : extModel.getLong("id");
    }

    /**
     * 按情景、财年、期间(维度过滤 Scenario、Year、Period)与所属组织(过滤 org)取底稿拓展数据，按唯一键给出 (数据行 id, 值)
     */
    public static InvEDResultCellTable getCalValueTable(EdQueryComInfo info) {
        InvEDResultCellTable table = new InvEDResultCellTable();
        Long modelId = info.getModelId();
        // A null model id and an unknown extension model number both return an empty table without
        // querying.
        Long extModelId = modelId == null ? null : getExtModelId(modelId, info.getExtModelNumber());
        if (extModelId == null) {
            return table;
        }
        List<Object> params = new ArrayList<>();
        // fid always comes first because it is stored with each value for later update or delete.
        // The remaining columns come from the query info, or from the constant default list;
        // either must include every column read below.
        StringBuilder sql = new StringBuilder("select fid,").append(String.join(",", info.getExtselects() == null
                ? InvExtDataConstant.getSelectField() : info.getExtselects()))
                .append(" from ").append(TABLE).append(" where fmodelid = ? and fextmodelid = ?");
        params.add(modelId);
        params.add(extModelId);
        // A dimension key missing from the filter gives null, which adds no condition.
        appendIn(sql, params, "fscenario", info.getDimFilter().get("Scenario"));
        appendIn(sql, params, "fyear", info.getDimFilter().get("Year"));
        appendIn(sql, params, "fperiod", info.getDimFilter().get("Period"));
        // Only the "org" filter key is applied; any other key is ignored.
        for (Map.Entry<String, Object[]> filter : info.getFilter().entrySet()) {
            if ("org".equals(filter.getKey())) {
                appendIn(sql, params, InvExtDataConstant.ORG, filter.getValue());
            }
        }
        DB.query(BCMConstant.DBROUTE, sql.toString(), params.toArray(), rs -> {
            while (rs.next()) {
                // The numeric column wins. The text column is read only when the number is null.
                Object value = rs.getObject(InvExtDataConstant.NUM_VALUE);
                if (value == null) {
                    value = rs.getObject(InvExtDataConstant.TEXT_VALUE);
                }
                table.put(new ExtendExtUniqueKey(rs.getString(InvExtDataConstant.ACCOUNT), rs.getString(InvExtDataConstant.ORG),
                        rs.getString(InvExtDataConstant.MERGE), rs.getString(InvExtDataConstant.SHAREHOLD), rs.getString(InvExtDataConstant.INVEST_ORG),
                        rs.getString(InvExtDataConstant.RELATION_TYPE), rs.getString(InvExtDataConstant.CATEGORIZED)), rs.getLong("fid"), value);
            }
            return null;
        });
        return table;
    }

    /**
     * Appends " and column in (?,?,…)" with one bound parameter per value. A null array means no
     * restriction. An empty array appends " and 1 = 0", so the query returns nothing. For example,
     * {"S1","S2"} adds " and fscenario in (?,?)" plus two parameters.
     */
    private static void appendIn(StringBuilder sql, List<Object> params, String column, Object[] values) {
        if (values == null) {
            return;
        }
        if (values.length == 0) {
            sql.append(" and 1 = 0");
            return;
        }
        StringBuilder in = new StringBuilder();
        for (Object v : values) {
            in.append(in.length() == 0 ? "?" : ",?");
            params.add(v);
        }
        sql.append(" and ").append(column).append(" in (").append(in).append(')');
    }
}
