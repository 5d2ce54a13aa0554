/*
 * Looks up the float settings of a template sheet and applies them. Lookups go from area to base
 * point to float line. getPositionInfoByRowAndCol finds the area holding a cell,
 * getBasePointInfoByRowAndCol finds the base point whose float range covers it, and
 * findInnerInfoFromFolatSetting finds the floated lines at its offset. setMsgBack2Cell copies a
 * header cell's members onto the data cells of its float line, and clearNoDataRC deletes empty
 * float lines and updates the thread cache "floatarea". The remaining methods turn member
 * selections into scope lists and query filters, and all sheet work happens on sheet 0.
 */
package kd.fi.bcm.formplugin.template.util;

import java.util.Collections;
import java.util.Map;

import kd.fi.bcm.business.dimension.basedata.MultiF7Results;
import kd.fi.bcm.business.extdata.ExtDataUtil;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInnerLineInfo;

/**
 * 模板浮动设置的查找：单元格所在的区域、浮动基点及浮动维度线
 */
public class TemplateFloatUtil {

    private TemplateFloatUtil() {
    }

    /**
     * 体系上浮动显示开关（如隐藏文本浮动行 isHideText、隐藏空值零值浮动行 isHideNullOrZero）是否打开；
     * 体系没有设置该开关时取 defaultValue
     */
    public static boolean isTrue(String key, boolean defaultValue, kd.fi.bcm.common.enums.ApplicationTypeEnum app, String modelId) {
        // modelId must be numeric text, since Long.valueOf throws NumberFormatException otherwise.
        String value = kd.fi.bcm.business.serviceHelper.ConfigServiceHelper.getStringParam(Long.valueOf(modelId), key);
        if (value == null || value.isEmpty()) {
            return defaultValue;
        }
        // resolverConfigParam turns a non-empty stored value into the boolean.
        return kd.fi.bcm.business.serviceHelper.ConfigServiceHelper.resolverConfigParam(value);
    }

    /** 同 setMsgBack2Cell(modelId, sm, r, c, null, false, false, null, null) */
    public static boolean setMsgBack2Cell(long modelId, SpreadManager sm, int r, int c) {
        // Copies the header members with no entity number override.
        return setMsgBack2Cell(modelId, sm, r, c, null, false, false, null, null);
    }

    /**
     * 浮动行（列）表头单元格 (r, c) 上的成员回写到该浮动行（列）的数据单元格：数据单元格上同维度的成员换成表头的成员；
     * entitynumber 不为空时表头单元格的组织成员编码换成它（组织以 上级_编码 录入时）。有单元格被回写时返回 true
     */
    public static boolean setMsgBack2Cell(long modelId, SpreadManager sm, int r, int c, String entitynumber,
            boolean noUpdateSeq, boolean isnewMem, Object unused1, Object unused2) {
        PositionInfo ps = getPositionInfoByRowAndCol(sm, r, c);
        BasePointInfo bp = getBasePointInfoByRowAndCol(sm, r, c);
        kd.fi.bcm.spread.domain.view.Sheet sheet = sm.getBook().getSheet(0);
        kd.fi.bcm.spread.domain.Cell head = sheet.getCell(r, c);
        // Nothing is written when the cell is outside any area or base point range, is missing, or
        // carries no members.
        if (ps == null || bp == null || head == null || head.getMemberFromUserObject().isEmpty()) {
            return false;
        }
        if (entitynumber != null) {
            // The header's entity members are renumbered in place, so the new number is also what
            // gets copied below.
            head.getMemberFromUserObject().stream()
                    .filter(m -> kd.fi.bcm.common.enums.DimTypesEnum.ENTITY.getNumber().equals(m.getDimension().getNumber()))
                    .forEach(m -> m.setNumber(entitynumber));
        }
        RangeModel area = new RangeModel(ps.getAreaRange());
        // An atomic holder is used because the lambda below cannot assign a local variable.
        java.util.concurrent.atomic.AtomicBoolean changed = new java.util.concurrent.atomic.AtomicBoolean(false);
        // Each multi-dimensional data cell receives every header member through addDim2UserObject;
        // other cells are skipped.
        java.util.function.Consumer<kd.fi.bcm.spread.domain.Cell> back = cell -> {
            if (!cell.isMdDataDomain()) {
                return;
            }
            for (kd.fi.bcm.spread.model.IDimMember m : head.getMemberFromUserObject()) {
                cell.addDim2UserObject(m);
                changed.set(true);
            }
        };
        // A horizontal base point floats columns, so column c is walked over the area's rows;
        // otherwise row r is walked over the area's columns.
        if (bp.isDirectHoriz()) {
            sheet.iteratorRangeCells(area.getY_start(), area.getY_end(), c, c, back);
        } else {
            sheet.iteratorRangeCells(r, r, area.getX_start(), area.getX_end(), back);
        }
        return changed.get();
    }

    /** 单元格所在的区域，不在区域内时为 null */
    public static PositionInfo getPositionInfoByRowAndCol(SpreadManager sm, int r, int c) {
        return sm.getInAreaPositionByRow(r, c);
    }

    /** 单元格所在的浮动基点：区域内，且行（横向时为列）落在基点的浮动范围内；没有时为 null */
    public static BasePointInfo getBasePointInfoByRowAndCol(SpreadManager sm, int r, int c) {
        PositionInfo ps = getPositionInfoByRowAndCol(sm, r, c);
        if (ps == null) {
            return null;
        }
        for (BasePointInfo bp : ps.getBasePoints()) {
            RangeModel range = new RangeModel(bp.getDynaRange());
            // The first base point in list order that covers the column (horizontal) or the row
            // (vertical) wins.
            if (bp.isDirectHoriz() ? range.isColInArea(c) : range.isRowInArea(r)) {
                return bp;
            }
        }
        return null;
    }

    /**
     * 单元格上设定的浮动维度线：所在基点中，偏移（自基点范围起点）正好落在该单元格列（横向时为行）上的浮动维度线
     */
    public static BasePointInnerLineInfo[] findInnerInfoFromFolatSetting(SpreadManager sm, int r, int c) {
        BasePointInfo bp = getBasePointInfoByRowAndCol(sm, r, c);
        if (bp == null) {
            return new BasePointInnerLineInfo[0];
        }
        RangeModel range = new RangeModel(bp.getDynaRange());
        // Offset from the start of the float range: a vertical base point whose range starts at
        // column 2 gives index 3 for c = 5.
        int index = bp.isDirectHoriz() ? r - range.getY_start() : c - range.getX_start();
        // Only lines that are marked floated and whose offset equals that index are returned.
        return bp.getBasePointInnerLineInfo().stream().filter(l -> l.isFloated() && l.getOffset() == index)
                .toArray(BasePointInnerLineInfo[]::new);
    }

    /** 扩展字段关联的维度（getDimDy），字段没有关联维度时 getDimDy 为 null */
    public static MultiF7Results getExtNumWithDim(Long modelId, String extCol) {
        Map<String, MultiF7Results> results = ExtDataUtil.getMultiF7ValueByExtMems(Collections.singletonList(extCol), modelId);
        MultiF7Results result = results.get(extCol);
        // When the lookup has no entry for extCol, a result built from an empty number array is
        // returned instead of null.
        return result != null ? result : MultiF7Results.buildMultiF7Results(new String[0], modelId, null);
    }
    /**
     * 去掉浮动后没有数据的浮动行（列）：浮动范围多于一行（列）时，其中数据单元格都为空的行（列）删除（至少留一行），
     * 区域随之收缩，线程缓存 "floatarea" 中该浮动区域的结果随之更新
     */
    @SuppressWarnings("unchecked")
    public static void clearNoDataRC(SpreadManager sm) {
        kd.fi.bcm.spread.domain.view.Sheet sheet = sm.getBook().getSheet(0);
        for (PositionInfo ps : sm.getAreaManager().getPostionInfoSet()) {
            for (BasePointInfo bp : ps.getBasePoints()) {
                // For a horizontal base point the float lines are columns; otherwise they are
                // rows.
                boolean col = bp.isDirectHoriz();
                // Range and area are read once before any deletion, and working from the last line
                // backwards leaves the indexes of lines not yet checked in place.
                RangeModel range = new RangeModel(bp.getDynaRange());
                RangeModel area = new RangeModel(ps.getAreaRange());
                int first = col ? range.getX_start() : range.getY_start();
                int last = col ? range.getX_end() : range.getY_end();
                int deleted = 0;
                // The second test keeps at least one line: a range of rows 10 to 13 with all four
                // empty deletes 13, 12 and 11, then stops with row 10 left.
                for (int line = last; line >= first && last - first + 1 - deleted > 1; line--) {
                    final int l = line;
                    java.util.concurrent.atomic.AtomicBoolean hasData = new java.util.concurrent.atomic.AtomicBoolean(false);
                    java.util.concurrent.atomic.AtomicBoolean hasMd = new java.util.concurrent.atomic.AtomicBoolean(false);
                    if (col) {
                        sheet.iteratorRangeCells(area.getY_start(), area.getY_end(), l, l, c -> check(c, hasMd, hasData));
                    } else {
                        sheet.iteratorRangeCells(l, l, area.getX_start(), area.getX_end(), c -> check(c, hasMd, hasData));
                    }
                    // A line is deleted only if it has at least one multi-dimensional data cell
                    // and none of them holds a value; lines without such cells stay.
                    if (hasMd.get() && !hasData.get()) {
                        if (col) {
                            sheet.delColumn(l);
                        } else {
                            sheet.delRow(l);
                        }
                        // Every area receives an AdjustRangeEvent built from line l, 1 for columns
                        // or 0 for rows, and -1, so its range follows the deletion.
                        kd.fi.bcm.spread.domain.view.builder.dynamic.event.AdjustRangeEvent event =
                                new kd.fi.bcm.spread.domain.view.builder.dynamic.event.AdjustRangeEvent(l, col ? 1 : 0, -1);
                        sm.getAreaManager().getPostionInfoSet().forEach(p -> p.adjustRange(event));
                        deleted++;
                    }
                }
                if (deleted > 0) {
                    java.util.List<kd.fi.bcm.formplugin.report.floatreport.AutoFloatLogicImpl.FloatArea> cache =
                            kd.bos.cache.ThreadCache.get("floatarea");
                    if (cache != null) {
                        for (int i = 0; i < cache.size(); i++) {
                            kd.fi.bcm.formplugin.report.floatreport.AutoFloatLogicImpl.FloatArea fa = cache.get(i);
                            // Entries are matched by original float range. The replacement keeps
                            // the area, the deleted data and the original range, and takes the
                            // base point's current range. Its row map size drops by the deleted
                            // count, never below 0, so 5 with 2 deleted gives 3.
                            if (fa.getOriginalDynaRange().equals(bp.getOriginalDynaRange())) {
                                cache.set(i, new kd.fi.bcm.formplugin.report.floatreport.AutoFloatLogicImpl.FloatArea(
                                        fa.getAreaRange(), Math.max(fa.getRowMapSize() - deleted, 0), col,
                                        fa.getOriginalDynaRange(), bp.getDynaRange(), fa.getDeledata()));
                            }
                        }
                    }
                }
            }
        }
    }

    private static void check(kd.fi.bcm.spread.domain.Cell c, java.util.concurrent.atomic.AtomicBoolean hasMd,
            java.util.concurrent.atomic.AtomicBoolean hasData) {
        // Values in cells outside the multi-dimensional data domain are ignored for both flags.
        if (c.isMdDataDomain()) {
            hasMd.set(true);
            if (c.getValue() != null) {
                hasData.set(true);
            }
        }
    }
    /** 多选成员结果转为浮动成员范围（成员按结果所属维度） */
    public static java.util.List<kd.fi.bcm.spread.domain.view.builder.dynamic.DynaMembScopeInfo> getDynaMembScopeInfos(MultiF7Results results) {
        java.util.List<kd.fi.bcm.spread.domain.view.builder.dynamic.DynaMembScopeInfo> scopes = new java.util.ArrayList<>(4);
        kd.bos.dataentity.entity.DynamicObject dimDy = results.getDimDy();
        // All members share one Dimension built from the name, number and membermodel of getDimDy,
        // or null when getDimDy is absent.
        kd.fi.bcm.spread.model.Dimension dim = dimDy == null ? null
                : new kd.fi.bcm.spread.model.Dimension(dimDy.getString("name"), dimDy.getString("number"), dimDy.getString("membermodel"));
        for (kd.fi.bcm.business.dimension.basedata.MultiF7Result r : results.getList()) {
            kd.fi.bcm.spread.model.DimMember m = new kd.fi.bcm.spread.model.DimMember(r.getName(), r.getNumber(), null, dim);
            // A null or empty id becomes 0; any other id must parse as a long.
            m.setId(r.getId() == null || r.getId().isEmpty() ? 0L : Long.parseLong(r.getId()));
            // Each member keeps the scope of its own result.
            scopes.add(new kd.fi.bcm.spread.domain.view.builder.dynamic.DynaMembScopeInfo(m, r.getScope()));
        }
        return scopes;
    }
    /**
     * 浮动维度的成员范围转为成员查询条件：范围中的成员按各自范围展开（id 在其中）；没有范围时为整个维度的成员
     */
    public static kd.bos.orm.query.QFilter getFloatQFilter(long modelId, long dimId,
            java.util.List<kd.fi.bcm.spread.domain.view.builder.dynamic.DynaMembScopeInfo> scopes, String dimNumber) {
        kd.bos.orm.query.QFilter filter = new kd.bos.orm.query.QFilter("model", "=", modelId);
        // With no scopes the filter covers every member of dimension dimId in the model.
        if (scopes == null || scopes.isEmpty()) {
            return filter.and(new kd.bos.orm.query.QFilter("dimension", "=", dimId));
        }
        // Ids from all scopes are merged in first-seen order without duplicates.
        java.util.Set<Long> ids = new java.util.LinkedHashSet<>(16);
        for (kd.fi.bcm.spread.domain.view.builder.dynamic.DynaMembScopeInfo scope : scopes) {
            // MembRangeItem expands each scope member with its range id and custom flag, and the
            // id of every matched item is added.
            new kd.fi.bcm.business.permission.cache.MembRangeItem(scope.getMember().getDimension().getUqCode(),
                    scope.getMember().getId(), scope.getMember().getNumber(), scope.getRangeId(), scope.isCustom(), modelId)
                    .matchItems(item -> ids.add(item.id));
        }
        return filter.and(new kd.bos.orm.query.QFilter("id", "in", ids));
    }

    /** 同上（表格中的浮动区域） */
    public static kd.bos.orm.query.QFilter getFloatQFilter(SpreadManager sm, long modelId, long dimId,
            java.util.List<kd.fi.bcm.spread.domain.view.builder.dynamic.DynaMembScopeInfo> scopes, String dimNumber) {
        return getFloatQFilter(modelId, dimId, scopes, dimNumber);
    }

    /** 浮动维度线（基点 basePoint 中，可为 null）的成员范围转为成员查询条件，同 getFloatQFilter */
    public static kd.bos.orm.query.QFilter getFilterByInnerInfo_All(SpreadManager sm, BasePointInfo basePoint,
            java.util.List<kd.fi.bcm.spread.domain.view.builder.dynamic.DynaMembScopeInfo> scopes, long modelId, long dimId) {
        return getFloatQFilter(modelId, dimId, scopes, null);
    }
}
