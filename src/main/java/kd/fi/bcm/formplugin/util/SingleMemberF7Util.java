/*
 * Builds single-member F7 selection controls for dimension members and decides whether a picked
 * member may be returned under the user's permissions. The cacheSingleMemberF7ByModelId overloads
 * reach the view's "cacheControls" map by reflection and put controls into it. Those controls come
 * from the createBasedataEditSingleMemberF7 overloads, which all lead to
 * createBaseDataEditSingleMemberF7. That method picks a control class through getBdEdit or
 * LTreeRListEdit, fills it from the dimension record and sets its query filter. Permission state
 * lives in the page cache: cacheModelPrem writes "modelPrem", getAndCacheDimPremNew writes
 * f7Key+"PremNew", and isSureReturn reads both, loading and caching the dimension set itself on a
 * miss.
 */
package kd.fi.bcm.formplugin.util;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntryType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.ReflectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.permission.perm.PermPackageList;
import kd.fi.bcm.business.permission.perm.PermissionService;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.dimension.SystemVarsEnum;
import kd.fi.bcm.common.util.BCMTreeUtils;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.adjust.report.BasedataEditSingleMemberF74NoLeaf;
import kd.fi.bcm.formplugin.adjust.report.BasedataEditSingleMemberF74Root;
import kd.fi.bcm.formplugin.adjust.report.BasedataEditSingleMemberF7Custom;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.database.LTreeRListEdit;
import kd.fi.bcm.formplugin.exchangeRate.BasedataEditSingleMemberF7Ext;
import kd.fi.bcm.formplugin.invest.sheet.BaseDataEditSingleMemberF7ExtDim;

public class SingleMemberF7Util {

    /**
     * Show-parameter key. When the form's show parameter holds any non-null value under it,
     * createBaseDataEditSingleMemberF7 adds no permission filter.
     */
    public static final String NOT_PERM_FILTER = "isNotPermFilterF7";

    /**
     * Both cacheSingleMemberF7ByModelId overloads wrap this callback as a BeforeF7SelectListener,
     * so one handler serves every control they register.
     */
    public interface ISingleMemberF7Handle {
        void beforeSingleMemberF7Select(BeforeF7SelectEvent args);
    }

    /**
     * Registers one control per entry of f7Keys, all on the same dimension, each of COMMON type
     * and returning the full value rather than only the id. A key already in the map is replaced.
     * If no class in the view's chain declares "cacheControls", nothing is registered.
     */
    public static void cacheSingleMemberF7ByModelId(IFormView view, IDataModel iDataModel, long modelId, long dimId, List<String> f7Keys, ISingleMemberF7Handle handle) {

        // getClassField also searches superclasses, so the field may be declared on a base class
        // of the view.
        Field field = getClassField(view.getClass(), "cacheControls");

        if (field != null) {
            ReflectionUtils.makeAccessible(field);
            try {
                // field.get returns the view's own map, not a copy, so the puts below change the
                // view's state directly.
                Map<String, Control> ctrls = (Map<String, Control>) field.get(view);
                //缓存f7  公共
                BeforeF7SelectListener beforeF7SelectListener = handle::beforeSingleMemberF7Select;
                for (String f7Key : f7Keys) {
                    ctrls.put(f7Key,
                            createBasedataEditSingleMemberF7(view, iDataModel, modelId, dimId, f7Key, beforeF7SelectListener, false));
                }
            } catch (IllegalArgumentException | IllegalAccessException e) {
                // Reflection failures are rethrown unchecked, so callers need no checked-exception
                // handling.
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * dimIds and f7Keys are paired by index, and the loop runs over dimIds. f7Keys must therefore
     * have at least as many entries, or get throws IndexOutOfBoundsException; any extra keys are
     * ignored.
     */
    public static void cacheSingleMemberF7ByModelId(IFormView view, IDataModel iDataModel, long modelId, List<Long> dimIds, List<String> f7Keys, ISingleMemberF7Handle handle) {

        Field field = getClassField(view.getClass(), "cacheControls");

        if (field != null) {
            ReflectionUtils.makeAccessible(field);
            try {
                Map<String, Control> ctrls = (Map<String, Control>) field.get(view);
                //缓存f7  公共
                BeforeF7SelectListener beforeF7SelectListener = handle::beforeSingleMemberF7Select;
                for (int i = 0; i < dimIds.size(); i++) {
                    String key = f7Keys.get(i);
                    BasedataEditSingleMemberF7 f7 = createBasedataEditSingleMemberF7(view, iDataModel, modelId, dimIds.get(i), key, beforeF7SelectListener, false);
                    // Only the control whose key equals the entity dimension number, ignoring
                    // case, gets the fuzzy-search filter below.
                    if (DimTypesEnum.ENTITY.getNumber().equalsIgnoreCase(key)) {
                        f7.addBasedataFuzzySearchListener(event -> {
                            // On every fuzzy search, the numbers of this model's bcm_cslscheme
                            // records with isenable "1" are queried again, so the filter follows
                            // the current data.
                            QFilter[] qFilters = new QFilter("model", "=", modelId).and("isenable", "=", "1").toArray();
                            Set<String> cslchemes = QueryServiceHelper.query("bcm_cslscheme", "number", qFilters).stream().map(dyn -> dyn.getString("number")).collect(Collectors.toSet());
                            List<Object> queryData = event.getQueryData();
                            if (!CollectionUtil.isEmpty(queryData)) {
                                // Each result row is a list whose first element is a member id. A
                                // row is removed when that member's "cslscheme" property is not
                                // among the enabled numbers. For example, with enabled numbers {A,
                                // B}, a member whose cslscheme is C is dropped. With no enabled
                                // record the set is empty and every row is dropped.
                                queryData.removeIf(data -> {
                                    IDNumberTreeNode member = MemberReader.findEntityMemberById(modelId, LongUtil.toLong(((List) data).get(0)));
                                    return !cslchemes.contains(member.getProperty("cslscheme"));
                                });
                            }
                        });
                    }
                    // The control goes into the map only after the listener is attached, so the
                    // registered instance carries it.
                    ctrls.put(key, f7);
                }
            } catch (IllegalArgumentException | IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Walks from clazz up through its superclasses and returns the first declared field with the
     * given name. A field on a subclass therefore hides one of the same name higher up. Returns
     * null when nothing matches before Object is reached.
     */
    public static Field getClassField(Class<?> clazz, String fieldName) {

        Field field = null;
        //当前类中定义的所有字段都将被返回，包括公共、保护、默认（包）访问和私有字段，但不包括继承的字段。
        Field[] fields = clazz.getDeclaredFields();
        for (Field f : fields) {
            if (fieldName.equals(f.getName())) {
                field = f;
                break;
            }
        }
        if (field == null && clazz != Object.class) {
            field = getClassField(clazz.getSuperclass(), fieldName);
        }
        return field;
    }

    /**
     * 返回单成员F7
     *
     * @param view                   父页面的view对象
     * @param iDataModel             父页面的iDataModel对象
     * @param modelId                模型Id
     * @param dimNumber              维度编码
     * @param f7Key                  F7的key，做唯一性
     * @param beforeF7SelectListener F7SelectListener对象
     * @param isOnlyReturnId         F7返回类型是否是Id型
     * @param type                   F7类型
     */
    public static BasedataEditSingleMemberF7 getBasedataEditSingleMemberF7(IFormView view, IDataModel iDataModel, Long modelId, String dimNumber,
                                                                           String f7Key, BeforeF7SelectListener beforeF7SelectListener, boolean isOnlyReturnId, SingleF7TypeEnum type) {
        BasedataEditSingleMemberF7 bdEdit;
        // LTreeRListEdit is used for the intercompany dimension, or for a dimension number that
        // DimTypesEnum does not include when BCMTreeUtils.getMaxCount(0L) is positive. Otherwise
        // the class follows type.
        if (DimTypesEnum.INTERCOMPANY.getNumber().equalsIgnoreCase(dimNumber) || (!DimTypesEnum.include(dimNumber) && BCMTreeUtils.getMaxCount(0l) > 0)) {
            bdEdit = new LTreeRListEdit();
        } else {
            bdEdit = getBdEdit(type);

        }
        // Key, field key and F7 name are all f7Key, so the key must be unique within the view.
        bdEdit.setKey(f7Key);
        bdEdit.setFieldKey(f7Key);
        bdEdit.setF7Name(f7Key);
        bdEdit.setView(view);
        bdEdit.setModel(iDataModel);
        bdEdit.setOnlyReturnId(isOnlyReturnId);
        bdEdit.setDisplayProp("name");
        bdEdit.setDimNumber(dimNumber);
        bdEdit.setType(type);
        // When the control resolves a property whose parent is an entry type, that entry's name is
        // recorded as the entry key.
        if (bdEdit.getProperty() != null) {
            IDataEntityType parentProperty = bdEdit.getProperty().getParent();
            if (parentProperty instanceof EntryType) {
                bdEdit.setEntryKey((parentProperty.getName()));
            }
        }
        // Unlike createBaseDataEditSingleMemberF7, this path sets no dimension id, member entity
        // or query filter, and it applies the model id only when one is given.
        if (modelId != null) {
            bdEdit.setModelId(modelId);
        }
        if (beforeF7SelectListener != null) {
            bdEdit.addBeforeF7SelectListener(beforeF7SelectListener);
        }
        return bdEdit;
    }

    public static QFilter getPermissionFilter(String entityName, long dimensionId, long modelId) {
        // Asks the per-model permission service for a filter on entityName's "id" field that keeps
        // members readable or writable in the given dimension.
        return PermissionServiceImpl.getInstance(modelId).getReadOrWritePermFilter(dimensionId, entityName, "id");
    }

    /**
     * Stores "true" or "false" under "modelPrem". The value is true when modelId is in
     * MemberPermHelper's limited model list for the application. isSureReturn skips every member
     * check when it reads exactly "true".
     */
    public static Boolean cacheModelPrem(IPageCache iPageCache, Long modelId, ApplicationTypeEnum application) {

        Boolean isModelPerm = Boolean.valueOf(false);
        if (MemberPermHelper.getLimitedModelListByUser(application).contains(modelId)) {
            isModelPerm = Boolean.valueOf(true);
        }
        iPageCache.put("modelPrem", String.valueOf(isModelPerm));
        return isModelPerm;
    }

    /**
     * Stores the serialized id-to-permission map under f7Key+"Prem", a key that isSureReturn does
     * not read.
     */
    @Deprecated
    public static Map<Long, Integer> getAndCacheDimPrem(IPageCache iPageCache,
                                                        String f7Key, String entityName, long dimensionId, Object modelId) {
        Map<Long, Integer> permissionMap = MemberPermHelper.getMemberPermission(entityName, dimensionId, modelId);

        iPageCache.put(f7Key + "Prem", ObjectSerialUtil.toByteSerialized(permissionMap));
        return permissionMap;
    }

    /**
     * Loads the model's permission set for the dimension and stores it, serialized, under
     * f7Key+"PremNew", replacing any earlier value; this is the key isSureReturn reads.
     */
    public static PermPackageList getAndCacheDimPremNew(IPageCache iPageCache, String f7Key, long dimensionId, Object modelId) {
        PermissionService permService = PermissionServiceImpl.getInstance(LongUtil.toLong(modelId));
        PermPackageList permPackageList = permService.getDimPermSet(dimensionId);

        iPageCache.put(f7Key + "PremNew", ObjectSerialUtil.toByteSerialized(permPackageList));
        return permPackageList;
    }


    /**
     * Queries the model's dimensions whose number is among the standard keys derived from numbers,
     * and caches each one's permission set. The cache key uses the lower-cased number, so a
     * dimension numbered "Entity" is stored as "entityPremNew". F7 keys must match that lower-case
     * form for isSureReturn to hit the cache. Locale.ENGLISH keeps the lower-casing independent of
     * the default locale.
     */
    public static void cacheDimPrem(IPageCache iPageCache, Object modelId, List<String> numbers) {
        QFilter modelFilter = new QFilter("model", "=", LongUtil.toLong(modelId));
        QFilter numberFilter = new QFilter("number", "in", UserSelectUtil.getStandardDimKeys(numbers));
        DynamicObject[] dims = QueryServiceHelper.query("bcm_dimension", "id,number,name,dseq,memberform", new QFilter[]{modelFilter, numberFilter}).toArray(new DynamicObject[0]);

        for (DynamicObject dim : dims) {
            getAndCacheDimPremNew(iPageCache, dim.getString("number").toLowerCase(Locale.ENGLISH), dim.getLong("id"), modelId);
        }
    }


    /**
     * Checks in order: the model-level grant, a null value, a dimension-variable id, then the
     * member's own permission. The first three all return true.
     */
    public static Boolean isSureReturn(IPageCache iPageCache, String f7Key, DynamicObject newValue, Boolean isOnlyLeaf) {
        if (!"true".equals(iPageCache.get("modelPrem"))) {
            if (newValue == null) {
                return true;
            }
            if (SystemVarsEnum.isDimVars(newValue.getString("id"))) {
                return true;
            }
            // When the value's type has no "model" property, it is reloaded from cache by primary
            // key and type name, so that model and dimension.id can be read.
            if (newValue.getDynamicObjectType().getProperties().get("model") == null) {
                newValue = BusinessDataServiceHelper.loadSingleFromCache(newValue.getPkValue(), newValue.getDynamicObjectType().getName());
            }
            Long modelId = newValue.getDynamicObject("model").getLong("id");
            String prem = iPageCache.get(f7Key + "PremNew");
            PermPackageList permPackageList = null;
            // On a cache miss the dimension id must come from the member itself; a null or zero id
            // raises a business exception instead of loading an empty set.
            if (StringUtils.isEmpty(prem)) {
                Long dimensionId = newValue.getLong("dimension.id");
                if (dimensionId == null || dimensionId.longValue() == 0L) {
                    throw new KDBizException(ResManager.loadKDString("F7未返回维度id。", "SingleMemberF7Util_0", "fi-bcm-formplugin", new Object[0]));
                }
                permPackageList = getAndCacheDimPremNew(iPageCache, f7Key, dimensionId, modelId);
            } else {
                permPackageList = (PermPackageList) ObjectSerialUtil.deSerializedBytes(prem);
            }
            PermEnum permission = permPackageList.getPermEnum(newValue.getLong("id"));
            // A member missing from the permission set gets null and is refused in the same way as
            // NOPERM.
            if (permission == null) {
                return Boolean.valueOf(false);
            }
            // With isOnlyLeaf true, a member is refused even with permission unless its isleaf is
            // true. For example, a non-leaf parent with any permission other than NOPERM returns
            // false.
            if (PermEnum.NOPERM != permission && (!isOnlyLeaf
                    || newValue.getBoolean("isleaf"))) {
                return Boolean.valueOf(true);
            }
            return Boolean.valueOf(false);
        }
        return Boolean.valueOf(true);
    }


    /**
     * Configures a control from the dimension record read by dimId and throws when no record is
     * found. With isExtDimension, the member entity becomes "bcm_structofextend" instead of the
     * record's membermodel.
     */
    public static BasedataEditSingleMemberF7 createBaseDataEditSingleMemberF7(IFormView view, IDataModel iDataModel, Long modelId, Long dimId,
                                                                              String f7Key, BeforeF7SelectListener beforeF7SelectListener,
                                                                              boolean isOnlyReturnId, SingleF7TypeEnum type, boolean isExtDimension) {

        DynamicObject dimObj = MemberReader.getDimensionDynById(dimId);
        if (dimObj == null) {
            throw new KDBizException("not found dimension:{dimId:" + dimId + ";modelId:" + modelId + ";f7Key:" + f7Key + "}");
        }
        String memberModel = isExtDimension ? "bcm_structofextend" : dimObj.getString("membermodel");
        String dimNumber = dimObj.getString("number");
        BasedataEditSingleMemberF7 bdEdit;
        // LTreeRListEdit is used for the intercompany dimension, or for member entity
        // "bcm_userdefinedmembertree" when BCMTreeUtils.getMaxCount(0L) is positive.
        if (DimTypesEnum.INTERCOMPANY.getNumber().equalsIgnoreCase(dimNumber) || ("bcm_userdefinedmembertree".equals(memberModel) && BCMTreeUtils.getMaxCount(0l) > 0)) {
            bdEdit = new LTreeRListEdit();
        } else {
            bdEdit = getBdEdit(type);
        }
        // The default title is set only when the chosen control class has none of its own.
        if (StringUtils.isEmpty(bdEdit.getF7title())) {
            bdEdit.setF7title(ResManager.loadKDString("成员选择", "BCMBaseFunction_0", "fi-bcm-formplugin", new Object[0]));
        }
        bdEdit.setKey(f7Key);
        bdEdit.setFieldKey(f7Key);
        bdEdit.setModelId(modelId);
        bdEdit.setDimId(dimId);
        bdEdit.setF7Name(f7Key);
        // The F7 value is the dimension's "dseq".
        bdEdit.setF7Value(dimObj.getInt("dseq"));
        bdEdit.setEntity(memberModel);
        bdEdit.setView(view);
        bdEdit.setOnlyReturnId(isOnlyReturnId);
        bdEdit.setModel(iDataModel);
        bdEdit.setDisplayProp("name");
        QFilter filter = new QFilter("model", "=", modelId);
        // Members from bcm_entitymembertree are limited to those whose isexchangerate is "0".
        if ("bcm_entitymembertree".equals(memberModel))
            filter.and(new QFilter("isexchangerate", "=", "0"));
        // LEAF keeps only leaf members and NOLEAF only non-leaf members. CUSTOM, and any type
        // without a case here such as COMMON, ROOT or EXT_DIM, adds no leaf condition.
        switch (type) {
            case LEAF:
                filter.and(new QFilter("isleaf", "=", Boolean.valueOf(true)));
                break;
            case NOLEAF:
                filter.and(new QFilter("isleaf", "=", Boolean.valueOf(false)));
                break;
            case CUSTOM:
                break;
        }

        // When NOT_PERM_FILTER is present, no permission condition is built, so members are listed
        // without the user's read or write restriction.
        QFilter permissonFilter = view.getFormShowParameter().getCustomParam(NOT_PERM_FILTER) == null ?
                getPermissionFilter(memberModel, dimId, modelId) : null;
        filter.and(permissonFilter);

        // The filter is set after every condition is added, so the control gets the complete
        // filter.
        bdEdit.setQFilter(filter);
        if (beforeF7SelectListener != null) {
            bdEdit.addBeforeF7SelectListener(beforeF7SelectListener);
        }
        return bdEdit;
    }

    /**
     * 返回单成员F7
     *
     * @param view                   父页面的view对象
     * @param iDataModel             父页面的iDataModel对象
     * @param modelId                模型Id
     * @param dimId                  维度Id
     * @param f7Key                  F7的key，做唯一性
     * @param beforeF7SelectListener F7SelectListener对象
     * @param isOnlyReturnId         F7返回类型是否是Id型
     * @param type                   F7类型
     */
    public static BasedataEditSingleMemberF7 createBasedataEditSingleMemberF7(IFormView view, IDataModel iDataModel, Long modelId, Long dimId,
                                                                              String f7Key, BeforeF7SelectListener beforeF7SelectListener, boolean isOnlyReturnId, SingleF7TypeEnum type) {

        // Always builds for a non-extended dimension, so the member entity comes from the
        // dimension record.
        return createBaseDataEditSingleMemberF7(view, iDataModel, modelId, dimId, f7Key, beforeF7SelectListener, isOnlyReturnId, type, false);
    }

    /**
     * 返回单成员F7
     *
     * @param view                   父页面的view对象
     * @param iDataModel             父页面的iDataModel对象
     * @param modelId                模型Id
     * @param dimId                  维度Id
     * @param f7Key                  F7的key，做唯一性
     * @param beforeF7SelectListener F7SelectListener对象
     * @param isOnlyReturnId         F7返回类型是否是Id型
     * @param type                   F7类型
     * @param customParam            自定义参数
     */
    public static BasedataEditSingleMemberF7 createBasedataEditSingleMemberF7(IFormView view, IDataModel iDataModel, Long modelId, Long dimId,
                                                                              String f7Key, BeforeF7SelectListener beforeF7SelectListener, boolean isOnlyReturnId, SingleF7TypeEnum type, Map<String, Object> customParam) {

        BasedataEditSingleMemberF7 baseDataEditSingleMemberF7 = createBaseDataEditSingleMemberF7(view, iDataModel, modelId, dimId, f7Key, beforeF7SelectListener, isOnlyReturnId, type, false);
        // Custom data is attached after construction, so it is not yet on the control while it is
        // being configured.
        baseDataEditSingleMemberF7.setCustomData(customParam);
        return baseDataEditSingleMemberF7;
    }

    /**
     * 返回单成员F7
     *
     * @param view                   父页面的view对象
     * @param iDataModel             父页面的iDataModel对象
     * @param modelId                模型Id
     * @param dimId                  维度Id
     * @param f7Key                  F7的key，做唯一性
     * @param beforeF7SelectListener F7SelectListener对象
     * @param isOnlyReturnId         F7返回类型是否是Id型
     */
    public static BasedataEditSingleMemberF7 createBasedataEditSingleMemberF7(IFormView view, IDataModel iDataModel, Long modelId,
                                                                              Long dimId, String f7Key, BeforeF7SelectListener beforeF7SelectListener, boolean isOnlyReturnId) {
        // COMMON has no case of its own in getBdEdit, so this overload yields the base
        // BasedataEditSingleMemberF7 unless the LTreeRListEdit conditions apply.
        return createBasedataEditSingleMemberF7(view, iDataModel, modelId, dimId, f7Key, beforeF7SelectListener, isOnlyReturnId, SingleF7TypeEnum.COMMON);
    }


    public static BasedataEditSingleMemberF7 getBdEdit(SingleF7TypeEnum type) {
        // Maps type to a control class. DM raises a business exception, and any type without a
        // case here, such as COMMON, gets the base BasedataEditSingleMemberF7.
        switch (type) {
            case LEAF:
                return new BasedataEditSingleMemberF7Ext();
            case NOLEAF:
                return new BasedataEditSingleMemberF74NoLeaf();
            case ROOT:
                return new BasedataEditSingleMemberF74Root();
            case CUSTOM:
                return new BasedataEditSingleMemberF7Custom();
            case EXT_DIM:
                return new BaseDataEditSingleMemberF7ExtDim();
            case DM:
                throw new KDBizException("FIDM F7 Haved Remove!");
            default:
                return new BasedataEditSingleMemberF7();
        }
    }
}
