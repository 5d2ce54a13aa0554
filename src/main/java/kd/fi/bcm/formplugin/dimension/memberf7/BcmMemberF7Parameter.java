/*
 * Holds the settings a bcm member-selection (F7) dialog runs on, on top of the shared parameter
 * base: model and dimension ids, the range-type choice, and switches for permission filtering,
 * product permission and simple names. check rejects a missing model or dimension id, and loadData
 * then reads the dimension record to fill in entity number, dimension number, name, sort order,
 * root member and the view switch. Permission lookups and getSelectRangeFilter read the entity
 * number, so they rely on it being set, which loadData does. Query filters combine the permission
 * service, the chosen select ranges and, for the entity dimension, the view id. Tree building is
 * handed to BcmMemberTreeBuilder or BcmCustomPropertyMemberTreeBuilder, and the combo lists are
 * built from enums and kept out of JSON.
 */
package kd.fi.bcm.formplugin.dimension.memberf7;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.common.member.f7.AbstractMemberF7Parameter;
import kd.epm.epbs.common.member.f7.tree.BaseTreeBuilder;
import kd.epm.epbs.common.util.QFBuilder;
import kd.fi.bcm.business.permission.cache.MembBaseItem;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.permission.strategy.PermControlStrategy;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.formplugin.dimension.memberf7.enums.F7RangeTypeEnum;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public class BcmMemberF7Parameter extends AbstractMemberF7Parameter {

    private static final String DEFAULT_ORDER = "longnumber";
    private static final String DEFAULT_LEAF_LIST = "bcm_memberf7";
    private static final String DEFAULT_LEAF_RANGE = "bcm_memberf8";
    private static final String DEFAULT_FIELDS = "id,name,number,parent.id,isleaf";
    private static final String DEFAULT_SIMPLENAME = ",simplename";



    /**
     * Starts as DEFAULT, so getRangeItems offers the ranges up to VALUE_110 unless another type is
     * set.
     */
    private F7RangeTypeEnum rangeType = F7RangeTypeEnum.DEFAULT;

    private boolean includeRateCslScheme;
    private boolean filterExchangeRate = true;
    /**
     * f7是否过滤权限
     */
    private boolean permFilterF7 = true;
    /**
     * 是否启用产品权限
     */
    private boolean enableGrantPerm = true;

    /**
     * 是否显示科目的简称
     */
    private boolean showSimpleName = true;

    public BcmMemberF7Parameter() {
        super();
    }


    public BcmMemberF7Parameter(@NotNull Long modelId, @NotNull String dimensionNumber) {
        super(modelId, dimensionNumber);
    }

    public boolean isEnableGrantPerm() {
        return enableGrantPerm;
    }

    public void setEnableGrantPerm(boolean enableGrantPerm) {
        this.enableGrantPerm = enableGrantPerm;
    }

    public boolean isPermFilterF7() {
        return permFilterF7;
    }

    public void setPermFilterF7(boolean permFilterF7) {
        this.permFilterF7 = permFilterF7;
    }

    public boolean isFilterExchangeRate() {
        return filterExchangeRate;
    }

    public void setFilterExchangeRate(boolean filterExchangeRate) {
        this.filterExchangeRate = filterExchangeRate;
    }

    public boolean isIncludeRateCslScheme() {
        return includeRateCslScheme;
    }

    public void setIncludeRateCslScheme(boolean includeRateCslScheme) {
        this.includeRateCslScheme = includeRateCslScheme;
    }

    public void setRangeType(F7RangeTypeEnum rangeType) {
        this.rangeType = rangeType;
    }

    public F7RangeTypeEnum getRangeType() {
        return rangeType;
    }

    public boolean isShowSimpleName() {
        return showSimpleName;
    }

    public void setShowSimpleName(boolean showSimpleName) {
        this.showSimpleName = showSimpleName;
    }

    /**
     * 获取成员被授权的成员id，建议对结果进行缓存
     */
    protected Set<Long> loadPermission() {
        //do bcm member permission load
        Map<Long, IDNumberTreeNode> allNodeFromCache = MemberReader.getAllNodeFromCache(getEntityNumber(), MemberReader.findModelNumberById(getModelId()));
        // Loads every cached node of the member entity for this model, then asks the permission
        // service which of those ids have read or write permission; the cost grows with the size
        // of the dimension.
        return PermissionServiceImpl.getInstance(getModelId()).matchReadOrWritePermMembers(getDimensionId(), getEntityNumber(), new ArrayList<>(allNodeFromCache.keySet()));
    }


    public QFilter getPermissionIdFilter() {
        // Returns a query filter on the "id" field limited to members with read or write
        // permission, so callers can filter in the query instead of loading ids first.
        return PermissionServiceImpl.getInstance(getModelId()).getReadOrWritePermFilter(getDimensionId(), getEntityNumber(), "id");
    }

    /**
     * 是否显示成员自定义属性值
     */
    @Override
    public boolean canShowCustomProperty() {
        return true;
    }

    public void check() {
        // Both ids are required because loadData looks up the dimension by id and the permission
        // service is created per model.
        if (Objects.isNull(getModelId())) {
            throw new KDBizException(ResManager.loadKDString("体系不能为空。", "MemberF7Parameter_0", "fi-bcm-formplugin", new Object[0]));
        }
        if (Objects.isNull(getDimensionId())) {
            throw new KDBizException(ResManager.loadKDString("维度不能为空。", "MemberF7Parameter_1", "fi-bcm-formplugin", new Object[0]));
        }
    }

    public void loadData() {
        DynamicObject dimension = MemberReader.getDimensionDynById(getDimensionId());
        // A dimension id that matches no record gets the same message as a missing id in check.
        if (dimension == null) {
            throw new KDBizException(ResManager.loadKDString("维度不能为空。", "MemberF7Parameter_1", "fi-bcm-formplugin", new Object[0]));
        }
        setEntityNumber(dimension.getString("membermodel"));
        setDimensionNumber(dimension.getString("number"));
        setDimensionName(dimension.getString("name"));
        setOrderBy(DEFAULT_ORDER);

        // The root member is the member whose number equals the dimension number; when none is
        // found, the root member id is left as it was.
        IDNumberTreeNode rootMember = MemberReader.findMemberByNumber(getEntityNumber(), "id", getDimensionNumber());
        if (rootMember != IDNumberTreeNode.NotFoundTreeNode) {
            setRootMemberId(rootMember.getId());
        }

        // Only the entity dimension turns on the view switch, which is also the one dimension that
        // $filters limits by cslscheme.
        setShowView(DimTypesEnum.ENTITY.getNumber().equals(getDimensionNumber()));
    }


    protected DynamicObject getDimension(@NotNull Long modelId, @NotNull String dimensionNumber) {
        // Resolves the dimension id from model and number, then reuses the id-based lookup.
        Long dimensionId = MemberReader.getDimensionIdByNum(modelId, dimensionNumber);
        return getDimension(dimensionId);

    }

    protected DynamicObject getDimension(@NotNull Long dimensionId) {
        DynamicObject dimension = MemberReader.getDimensionDynById(dimensionId);
        return dimension;
    }


    /**
     * 只读：不显示新增、编辑、删除按钮
     */
    public boolean isView() {
        return false;
    }



    public String getF7FormId() {
        return DEFAULT_LEAF_LIST;
    }

    public String getF8FormId() {
        return DEFAULT_LEAF_RANGE;
    }

    @JSONField(serialize = false, deserialize = false)
    public List<ComboItem> getRangeItems() {
        List<ComboItem> items = new ArrayList<>();
        // The three checks are exclusive; any other rangeType, including null, returns the empty
        // list.
        if (rangeType == F7RangeTypeEnum.ALL) {
            items = getAllRange();
        }
        if (rangeType == F7RangeTypeEnum.DEFAULT) {
            items = getDefault();
        }
        if (rangeType == F7RangeTypeEnum.SELF) {
            items = getSelf();
        }

        return items;
    }

    @Override
    public String getCustomPropertyValueForm() {
        return "bcm_definedpropertyvalue";
    }

    public String getCustomPropertyForm() {
        return "bcm_definedproperty";
    }

    private List<ComboItem> getSelf() {
        // SELF offers only the VALUE_10 and VALUE_50 ranges.
        List<ComboItem> list = new ArrayList<>();
        list.add(new ComboItem(new LocaleString(RangeEnum.VALUE_10.getName()), String.valueOf(RangeEnum.VALUE_10.getValue())));
        list.add(new ComboItem(new LocaleString(RangeEnum.VALUE_50.getName()), String.valueOf(RangeEnum.VALUE_50.getValue())));
        return list;
    }

    @JSONField(serialize = false, deserialize = false)
    private List<ComboItem> getDefault() {
        List<ComboItem> items = getAllRange();
        // Values are stored as strings, so each is parsed back to an int; every range above
        // VALUE_110 is dropped.
        items.removeIf(item -> Integer.parseInt(item.getValue()) > RangeEnum.VALUE_110.getValue());
        return items;
    }

    @JSONField(serialize = false, deserialize = false)
    private List<ComboItem> getAllRange() {
        RangeEnum[] values = RangeEnum.values();
        // One item per RangeEnum constant in declaration order, labelled by name with the numeric
        // value as text.
        List<ComboItem> items = new ArrayList<>(values.length);

        for (RangeEnum _range : values) {
            items.add(new ComboItem(new LocaleString(_range.getName()), String.valueOf(_range.getValue())));
        }
        return items;
    }

    @JSONField(serialize = false, deserialize = false)
    public boolean enableGrantPerm() {
        // Product permission counts as on only when this parameter allows it and the global
        // "isPEnableGrantPerm" setting is also true.
        return isEnableGrantPerm() && ConfigServiceHelper.getGlobalBoolParam("isPEnableGrantPerm");
    }


    public String fields() {
        String _fields = getFields();
        // Without custom fields this gives "id,name,number,parent.id,isleaf", plus ",simplename"
        // when simple names are shown; custom fields get the same suffix appended.
        if (StringUtils.isEmpty(getFields())) {
            _fields = DEFAULT_FIELDS;
        }

        if (isShowSimpleName()) {
            _fields = _fields + DEFAULT_SIMPLENAME;
        }

        return _fields;
    }

    @Override
    protected QFBuilder $filters(boolean isBuildTree) {
        // Entity members are further limited to the consolidation scheme given by getViewId; every
        // other dimension keeps the base filters unchanged.
        if (DimTypesEnum.ENTITY.getNumber().equals(getDimensionNumber())) {
            return super.$filters(isBuildTree).add(new QFilter("cslscheme","=", getViewId()));
        }
        return super.$filters(isBuildTree);
    }

    /**
     * 选择范围过滤条件
     */
    protected QFilter getSelectRangeFilter() {
        QFBuilder qFilter = new QFBuilder();
        // With no select range, no condition is added to the builder.
        if (getSelectRange() != null && !getSelectRange().isEmpty()) {
            Set<Long> memberIds = new HashSet<>();
            getSelectRange().forEach((memberId, range) -> {
                IDNumberTreeNode memberById = MemberReader.findMemberById(getModelId(), getEntityNumber(), memberId);
                // Ids not found in the member cache are kept as themselves only when their range
                // is VALUE_10; with any other range they are dropped.
                if (memberById == IDNumberTreeNode.NotFoundTreeNode) {
                    if (range == RangeEnum.VALUE_10.getValue()) {
                        //如果在自定义属性中，增加该成员本身
                        memberIds.add(memberId);
                    }
                } else {
                    // A found member is wrapped with its range, and the strategy chosen for that
                    // range builds the scope filter that is OR-ed in.
                    MembBaseItem membBaseItem = new MembRangeItem(getEntityNumber(), memberId, memberById.getNumber(), range, false, getModelId());
                    buildFilter(qFilter, PermControlStrategy.getStrategy(RangeEnum.getRangeByVal(range)).buildFilterByScope(membBaseItem));

                }
            });
            // Collected ids are OR-ed in as one "id in" condition, and this happens even when the
            // set is empty.
            buildFilter(qFilter, new QFilter("id", "in", memberIds));
        }

        return qFilter.toFilter();


    }

    private static void buildFilter(QFBuilder builder, QFilter qfilter) {
        // The first filter is added plainly and each later one OR-ed, so a row passes if it
        // matches any selected scope.
        if (builder.size() == 0) {
            builder.add(qfilter);
        } else {
            builder.or(qfilter);
        }
    }

    protected boolean isMember(Long memberId) {
        // True only when the id exists in the member cache for this model and entity.
        IDNumberTreeNode memberById = MemberReader.findMemberById(getModelId(), getEntityNumber(), memberId);
        if (memberById == IDNumberTreeNode.NotFoundTreeNode) {
            return false;
        }
        return true;
    }

    @Override
    public BaseTreeBuilder getCustomPropertyTreeBuilder(AbstractMemberF7Parameter f7Parameter) {
        return BcmCustomPropertyMemberTreeBuilder.get(f7Parameter);
    }

    @Override
    public BaseTreeBuilder getTreeBuilder(AbstractMemberF7Parameter f7Parameter) {
        return BcmMemberTreeBuilder.get(f7Parameter);
    }

    /**
     * 存储类型 余额/发生额
     */
    @JSONField(serialize = false, deserialize = false)
    public List<ComboItem> getStorageTypes() {
        List<ComboItem> comboItems = new ArrayList<>(16);
        // One item per StorageTypeEnum constant, using getOIndex as the value.
        for (StorageTypeEnum storageTypeEnum : StorageTypeEnum.values()) {
            comboItems.add(new ComboItem(new LocaleString(storageTypeEnum.getName()), storageTypeEnum.getOIndex()));
        }
        return comboItems;
    }
}
