/*
 * Stores and reads extra per-row values for dimension member import inside the ImportBillData data
 * map, under fixed keys, next to the row's field values. Each add method puts a value under its
 * key, and the matching get method wraps the read in an Optional or gives a default. This lets a
 * later import step pick up what an earlier step resolved for the same row, such as the existing
 * record, parent, scheme or defined props. clearAllExtProps strips the listed keys from a batch of
 * rows. The two length checks compare the trimmed number and name values with the entity's
 * declared maximum lengths.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.helper;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.TextProp;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.util.CollectionUtils;
import kd.fi.bcm.common.Pair;

/**
 * for map extension data of one row
 * 不用再定义多个不定类型的map对象,而额外的数据放在ImportBillData.getData中
 */
public class RowDataExtUtil {

    /**
     * Keys in the row's data map, which these values share with field values such as number and
     * name that the length checks read.
     */
    private static final String EXT_EXISTING_RECORD = "existingRecordDy";
    private static final String EXT_PARENT = "extparent";
    private static final String EXT_CSLSCHEME = "extcslscheme";
    private static final String EXT_BELONG_CSLSCHEME = "extbelcslscheme";
    private static final String EXT_CURRENCY = "currency";
    private static final String EXT_CTRLORG = "extctrorg";
    private static final String EXT_ASSO = "extasso";
    private static final String EXT_DEFINED_PROPS = "extdefinedprops";
    private static final String EXT_EXISTING_DM_ENTRY = "existingDmEntry";
    private static final String EXT_EXISTING_MEMBER_PERMISSION = "memberAssignmentPermission";
    private static final String EXT_ID = "id";
    private static final String EXT_VALUE = "value";


    public static final void  addExistingRecord(ImportBillData billData, DynamicObject existingRecordDy) {
        billData.getData().put(EXT_EXISTING_RECORD, existingRecordDy);
    }

    public static final Optional<DynamicObject>  getExistingRecord(ImportBillData billData) {
        return  Optional.ofNullable((DynamicObject)billData.getData().get(EXT_EXISTING_RECORD));
    }

    /**
     * Generic form for keys without a dedicated method; the caller chooses the key, and passing
     * one of the fixed keys replaces that value.
     */
    public static final void addExtObject(ImportBillData billData, Object ext, String extKeyName) {
        billData.getData().put(extKeyName, ext);
    }

    /**
     * Returns an empty Optional both when the key was never set and when it was set to null.
     */
    public static final  Optional<Object>  getExtObject(ImportBillData billData, String extKeyName) {
        return  Optional.ofNullable(billData.getData().get(extKeyName));
    }

    /**
     * BaseData Parent
     */
    public static final void  addParent(ImportBillData billData, DynamicObject pDy) {
        billData.getData().put(EXT_PARENT, pDy);
    }

    /**
     * BaseData Parent
     */
    public static final Optional<DynamicObject>  getParent(ImportBillData billData) {
        return   Optional.ofNullable((DynamicObject)billData.getData().get(EXT_PARENT));
    }

    public static final void  addCslScheme(ImportBillData billData, DynamicObject cslSchemeDy) {
        billData.getData().put(EXT_CSLSCHEME, cslSchemeDy);
    }

    public static final void  addBelongCslScheme(ImportBillData billData, DynamicObject cslSchemeDy) {
        billData.getData().put(EXT_BELONG_CSLSCHEME, cslSchemeDy);
    }

    public static final   Optional<DynamicObject>  getCslScheme(ImportBillData billData) {
        return  Optional.ofNullable((DynamicObject)billData.getData().get(EXT_CSLSCHEME));
    }

    public static final   Optional<DynamicObject>  getBelongCslScheme(ImportBillData billData) {
        return  Optional.ofNullable((DynamicObject)billData.getData().get(EXT_BELONG_CSLSCHEME));
    }

    public static final void  addCurrency(ImportBillData billData, DynamicObject currencyDy) {
        billData.getData().put(EXT_CURRENCY, currencyDy);
    }

    public static final Optional<DynamicObject> getCurrency(ImportBillData billData) {
        return  Optional.ofNullable((DynamicObject)billData.getData().get(EXT_CURRENCY));
    }

    /**
     * 存储自定义属性
     * 需要的格式是 column name : sequence + propId
     */
    public static final void  addDefinedProps(ImportBillData billData, Map<String, Pair<Integer, Long>> seqIDMap) {
        billData.getData().put(EXT_DEFINED_PROPS, seqIDMap);
    }

    /**
     * Falls back to an empty immutable map when no defined props were stored, so callers can
     * iterate without a null check; a key stored with null still returns null.
     */
    public static final Map<String, Pair<Integer, Long>>  getDefinedProps(ImportBillData billData) {
        if (billData.getData().containsKey(EXT_DEFINED_PROPS)) {
            return (Map<String, Pair<Integer, Long>>)billData.getData().get(EXT_DEFINED_PROPS);
        }
        return Collections.EMPTY_MAP;
    }

    public static final void  addCtrlOrgId(ImportBillData billData, DynamicObject ctrOrgDy) {
        billData.getData().put(EXT_CTRLORG, ctrOrgDy);
    }

    public static final Optional<DynamicObject> getCtrlOrgId(ImportBillData billData) {
        return  Optional.ofNullable((DynamicObject)billData.getData().get(EXT_CTRLORG));
    }

    public static final void  addAssoDy(ImportBillData billData, DynamicObject assoDy) {
        billData.getData().put(EXT_ASSO, assoDy);
    }

    public static final Optional<DynamicObject> getAssoDy(ImportBillData billData) {
        return  Optional.ofNullable((DynamicObject)billData.getData().get(EXT_ASSO));
    }

    public static final void addValue(ImportBillData billData, Object value) {
        billData.getData().put(EXT_VALUE, value);
    }

    public static final Object getValue(ImportBillData billData) {
        return billData.getData().get(EXT_VALUE);
    }

    public static final void addId(ImportBillData billData, long id) {
        billData.getData().put(EXT_ID, id);
    }

    /**
     * Unboxes the stored Long, so a row with no id throws NullPointerException; check isIdValid
     * first.
     */
    public static final long getId(ImportBillData billData) {
        return (Long)billData.getData().get(EXT_ID);
    }

    /**
     * True only for a stored id above zero: a missing id or 0 gives false, 1024 gives true.
     */
    public static final boolean isIdValid(ImportBillData billData) {
        Long id = (Long)billData.getData().get(EXT_ID);
        return Objects.nonNull(id) && id > 0l;
    }

    /**
     * 模型维度成员导入，字段映射中，如果需要记录该行已存在的成员并用于后续导入， 需要额外添加在该变量中声明和清理
     */
    private static final Set<String> _allExtProps = new HashSet<>(Arrays.asList(new String[]{EXT_EXISTING_RECORD, EXT_PARENT,
            EXT_CSLSCHEME, EXT_CTRLORG, EXT_ASSO, EXT_DEFINED_PROPS, EXT_EXISTING_DM_ENTRY, EXT_EXISTING_MEMBER_PERMISSION,
            EXT_ID, EXT_VALUE}));


    /**
     * 清理导入数据中除id外的所有辅助字段
     */
    public static void clearAllExtProps(Collection<ImportBillData> billDatas)  {
        // Null or empty input returns at once.
        if (CollectionUtils.isEmpty(billDatas)) {
            return;
        }
        // Every key in _allExtProps except id is removed from each row, so getId and isIdValid
        // still work after clearing; keys outside the set stay in place.
        _allExtProps.stream().filter(x -> !EXT_ID.equals(x)).forEach((p) -> {
            billDatas.stream().forEach(x -> {
                x.getData().remove(p);
            });
        });
    }

    /**
     * Returns true when the trimmed number is longer than the max length of the entity's number
     * text property; e.g. with a max of 50, a 51-character number gives true, while surrounding
     * spaces are not counted. The row must hold a number value, since toString is called on it.
     */
    public static boolean checkNumberLength(MainEntityType dataEntityType, ImportBillData billData){
        TextProp tpBaseNameProp = (TextProp)dataEntityType.getProperty("number");
        int iNameLen = tpBaseNameProp.getMaxLenth();
        String trim = billData.getData().get("number").toString().trim();
        int len = trim.length();
        if (len > iNameLen) {
            return true;
        }
        return false;
    }

    /**
     * Same rule as checkNumberLength, applied to the name property and the row's name value, which
     * must be present.
     */
    public static boolean checkNameLength(MainEntityType dataEntityType, ImportBillData billData){
        TextProp tpBaseNameProp = (TextProp)dataEntityType.getProperty("name");
        int iNameLen = tpBaseNameProp.getMaxLenth();
        String trim = billData.getData().get("name").toString().trim();
        int len = trim.length();
        if (len > iNameLen) {
            return true;
        }
        return false;
    }

}
