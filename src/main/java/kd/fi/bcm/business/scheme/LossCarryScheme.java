/*
 * Wraps a saved loss-carry scheme and reads its annualaccountbefore rows in two ways.
 * getSchemeDetails groups rows of dimensions outside a fixed excluded set into one DimensionScope
 * per dimension, while getApplyEntityScope and getApplySceneScope collect Entity or Scenario rows
 * whose applytype is the applicable code. Dimension lists come from SchemeContext with a fresh
 * query on each call. model stays 0 until setModel is called, and that value goes into every scope
 * built and into the scheme written by toDy.
 */
package kd.fi.bcm.business.scheme;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.common.papertemplate.PaperTemplateScenarioSettingConstant;

/**
 * 损益结转方案(bcm_annualaccount)：结转前的维度组合(各结转维度的成员范围)、适用组织与适用情景、结转后的维度成员。
 * 结转前分录行(annualaccountbefore)中组织、情景维度的行为适用范围，其余为结转维度的范围。
 */
public class LossCarryScheme {

    /** 损益结转涉及的维度：组织、财年、期间、情景、币种、过程之外的维度 */
    private static final Set<String> NOT_CARRY_DIMS = new HashSet<>(Arrays.asList(
            "Entity", "Year", "Period", "Scenario", "Currency", "Process"));

    private final DynamicObject scheme;
    private long model;
    private int seq;
    /**
     * rowIndex stays -1 unless setRowIndex is called; seq and repeat are only stored here, and
     * toDy writes seq to dseq.
     */
    private int rowIndex = -1;
    private boolean repeat;

    public LossCarryScheme(DynamicObject scheme) {
        this.scheme = scheme;
    }

    /** 结转方案用到的体系维度(结转维度及适用范围的组织、情景)，按维度顺序 */
    public static DimContext getLossCarryDimCtx(long modelId) {
        // The context wraps every dimension of the model in dseq order, not only carry dimensions,
        // so its lookups by number, field or id can also return Entity, Scenario or the other
        // excluded dimensions.
        return new DimContext(new SchemeContext(modelId).getDimensions());
    }

    /** 体系的结转维度(结转后各有一个成员字段，即维度的映射字段)，按维度顺序 */
    public static List<Dimension> getDimensions(long modelId) {
        return new SchemeContext(modelId).getDimensions().stream()
                .filter(d -> !NOT_CARRY_DIMS.contains(d.getNumber())).collect(Collectors.toList());
    }

    public boolean isOpen() {
        return scheme.getBoolean("isopen");
    }

    /** 结转维度 -> 结转前的成员范围；没有设置的维度不在其中 */
    public Map<Dimension, DimensionScope> getSchemeDetails() {
        Map<Dimension, DimensionScope> details = new LinkedHashMap<>(16);
        DimContext ctx = getLossCarryDimCtx(model);
        for (DynamicObject row : scheme.getDynamicObjectCollection("annualaccountbefore")) {
            // Rows whose dimension id is not in the model, or whose dimension is excluded, are
            // skipped; rows of one dimension merge into a single scope, so two rows with members
            // 11 and 12 give one scope mapping each to its range, and a repeated member keeps the
            // last range; scope must be a numeric string.
            Dimension dim = ctx.getDimensionById(row.getLong("dimension_id"));
            if (dim != null && !NOT_CARRY_DIMS.contains(dim.getNumber())) {
                details.computeIfAbsent(dim, d -> new DimensionScope(String.valueOf(model), d))
                        .addDimeMemRange(row.getLong("dimensionmember"), Integer.parseInt(row.getString("scope")));
            }
        }
        return details;
    }

    /** 适用组织(适用的行)；没有设置时为 null */
    public DimensionScope getApplyEntityScope() {
        return getApplyScope("Entity");
    }

    /** 适用情景(适用的行)；没有设置时为 null */
    public DimensionScope getApplySceneScope() {
        return getApplyScope("Scenario");
    }

    private DimensionScope getApplyScope(String dimNumber) {
        DimensionScope scope = null;
        for (DynamicObject row : scheme.getDynamicObjectCollection("annualaccountbefore")) {
            // Unlike getSchemeDetails, this matches by the row's dimension number and builds the
            // Dimension from the row's own dimension object, so no model query is made; it returns
            // null when no applicable row matches.
            DynamicObject dim = row.getDynamicObject("dimension");
            if (dim != null && dimNumber.equals(dim.getString("number"))
                    && PaperTemplateScenarioSettingConstant.ExceptEnum.APPLICABLE.getCode().equals(row.getString("applytype"))) {
                if (scope == null) {
                    scope = new DimensionScope(String.valueOf(model), new Dimension(dim));
                }
                scope.addDimeMemRange(row.getLong("dimensionmember"), Integer.parseInt(row.getString("scope")));
            }
        }
        return scope;
    }

    /** 方案数据(含体系与顺序号) */
    public DynamicObject toDy() {
        // The current model and seq are written into the wrapped object, and that same instance is
        // returned, so later changes through it affect this scheme.
        scheme.set("model", model);
        scheme.set("dseq", seq);
        return scheme;
    }

    public long getModel() {
        return model;
    }

    public void setModel(long model) {
        this.model = model;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    /** 引入时的行号；不是引入的为 -1 */
    public int getRowIndex() {
        return rowIndex;
    }

    public void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }

    public boolean isRepeat() {
        return repeat;
    }

    public void setRepeat(boolean repeat) {
        this.repeat = repeat;
    }

    /** 结转维度的集合，可按编码、映射字段或 id 取维度 */
    public static class DimContext {

        private final List<Dimension> dimensions;

        DimContext(List<Dimension> dimensions) {
            this.dimensions = dimensions;
        }

        public List<Dimension> getDimensions() {
            return dimensions;
        }

        /** 没有时为 null */
        public Dimension getDimensionByNumber(String number) {
            return dimensions.stream().filter(d -> d.getNumber().equals(number)).findFirst().orElse(null);
        }

        /** 没有时为 null */
        public Dimension getDimensionByField(String field) {
            // Matches the mapped field ignoring case, while SchemeContext.getDimensionByField
            // compares case-sensitively.
            return dimensions.stream().filter(d -> d.getFieldmapped().equalsIgnoreCase(field)).findFirst().orElse(null);
        }

        /** 没有时为 null */
        public Dimension getDimensionById(long id) {
            return dimensions.stream().filter(d -> d.getId() == id).findFirst().orElse(null);
        }
    }
}
