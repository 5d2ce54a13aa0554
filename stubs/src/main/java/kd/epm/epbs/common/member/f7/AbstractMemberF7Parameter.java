// Stand-in for the sibling base library's AbstractMemberF7Parameter (kd.epm.epbs.common.member.f7): what a member F7 shows
// (model, dimension, its member entity, view, selection, filters); the application's subclass resolves the dimension and its rules.
package kd.epm.epbs.common.member.f7;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.common.member.f7.tree.BaseTreeBuilder;
import kd.epm.epbs.common.util.QFBuilder;

public abstract class AbstractMemberF7Parameter implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long modelId;
    private Long dimensionId;
    private String dimensionNumber;
    private String dimensionName;
    private String entityNumber;
    private String orderBy;
    private Long rootMemberId;
    private boolean showView;
    private boolean enableView;
    private Long viewId = 0L;
    private Map<Long, Integer> selectRange;
    private String fields;
    private boolean cutTree;
    private boolean showCustomProperty;
    private int showType;
    private String returnClassName;
    private Set<Long> selectIds;
    private boolean multiSelect = true;
    private String customFilters;

    protected AbstractMemberF7Parameter() {
    }

    protected AbstractMemberF7Parameter(Long modelId, String dimensionNumber) {
        this.modelId = modelId;
        this.dimensionNumber = dimensionNumber;
        DynamicObject dimension = getDimension(modelId, dimensionNumber);
        if (dimension != null) {
            this.dimensionId = dimension.getLong("id");
        }
    }

    protected abstract DynamicObject getDimension(Long modelId, String dimensionNumber);

    public abstract void check();

    public abstract void loadData();

    public abstract String getF7FormId();

    public abstract boolean canShowCustomProperty();

    public abstract String getCustomPropertyValueForm();

    public abstract BaseTreeBuilder getTreeBuilder(AbstractMemberF7Parameter f7Parameter);

    public abstract BaseTreeBuilder getCustomPropertyTreeBuilder(AbstractMemberF7Parameter f7Parameter);

    /** The filter of the members the user may see; null = no restriction. */
    protected QFilter getPermissionIdFilter() {
        return null;
    }

    /** The filter of the chosen ranges (selectRange); null = no range. */
    protected QFilter getSelectRangeFilter() {
        return null;
    }

    /** The member filters: the model (and dimension), the caller's custom filters, the selected ranges, the permission. */
    protected QFBuilder $filters(boolean isBuildTree) {
        QFBuilder builder = new QFBuilder();
        builder.add(new QFilter("model", "=", modelId));
        if (dimensionId != null) {
            builder.add(new QFilter("dimension", "=", dimensionId));
        }
        if (customFilters != null && !customFilters.isEmpty()) {
            builder.add(QFilter.fromSerializedString(customFilters));
        }
        if (!isBuildTree && selectRange != null && !selectRange.isEmpty()) {
            builder.add(getSelectRangeFilter());
        }
        builder.add(getPermissionIdFilter());
        return builder;
    }

    /** The member filters as an array (one filter per part, so that an "or" inside a part stays inside it). */
    public QFilter[] buildFilters(boolean isBuildTree) {
        QFilter filter = $filters(isBuildTree).toFilter();
        return filter == null ? new QFilter[0] : new QFilter[] {filter};
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(Long dimensionId) {
        this.dimensionId = dimensionId;
    }

    public String getDimensionNumber() {
        return dimensionNumber;
    }

    public void setDimensionNumber(String dimensionNumber) {
        this.dimensionNumber = dimensionNumber;
    }

    public String getDimensionName() {
        return dimensionName;
    }

    public void setDimensionName(String dimensionName) {
        this.dimensionName = dimensionName;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    public Long getRootMemberId() {
        return rootMemberId;
    }

    public void setRootMemberId(Long rootMemberId) {
        this.rootMemberId = rootMemberId;
    }

    public boolean isShowView() {
        return showView;
    }

    public void setShowView(boolean showView) {
        this.showView = showView;
    }

    public boolean isEnableView() {
        return enableView;
    }

    public void setEnableView(boolean enableView) {
        this.enableView = enableView;
    }

    public Long getViewId() {
        return viewId;
    }

    public void setViewId(Long viewId) {
        this.viewId = viewId;
    }

    public Map<Long, Integer> getSelectRange() {
        return selectRange;
    }

    public void setSelectRange(Map<Long, Integer> selectRange) {
        this.selectRange = selectRange;
    }

    public String getFields() {
        return fields;
    }

    public void setFields(String fields) {
        this.fields = fields;
    }

    public boolean isCutTree() {
        return cutTree;
    }

    public void setCutTree(boolean cutTree) {
        this.cutTree = cutTree;
    }

    public boolean isShowCustomProperty() {
        return showCustomProperty;
    }

    public void setShowCustomProperty(boolean showCustomProperty) {
        this.showCustomProperty = showCustomProperty;
    }

    public int getShowType() {
        return showType;
    }

    public void setShowType(int showType) {
        this.showType = showType;
    }

    public String getReturnClassName() {
        return returnClassName;
    }

    public void setReturnClassName(String returnClassName) {
        this.returnClassName = returnClassName;
    }

    public Set<Long> getSelectIds() {
        return selectIds;
    }

    public void setSelectIds(Set<Long> selectIds) {
        this.selectIds = selectIds;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public String getCustomFilters() {
        return customFilters;
    }

    public void setCustomFilters(String customFilters) {
        this.customFilters = customFilters;
    }
}
