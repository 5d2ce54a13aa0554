/*
 * Supplies shared behaviour for table-adjustment form pages. When the page starts, it works out
 * which AuditTrail member adjustments post to and stores that member's number in the page cache.
 * It builds a panel of locked F7 basedata fields for the common dimensions and binds those fields
 * to the page's own cloned entity type. It also holds helpers that rewrite Process and AuditTrail
 * members and names for different cell purposes. Static arithmetic helpers treat values as
 * optional numeric strings and return a BigDecimal, or "" when an operand is not numeric.
 */
package kd.fi.bcm.formplugin.report;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.form.container.Container;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.page.model.TextEditElement;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.AdjustTypeEnum;
import kd.fi.bcm.common.enums.DataSourceEnum;
import kd.fi.bcm.common.util.DataEntityUtils;
import kd.fi.bcm.common.util.NumberUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.spread.common.util.StringUtil;

import org.apache.commons.collections.MapUtils;

/**
 * Subclasses call the panel builders and member helpers; this class only registers the btn_save
 * click listener and does not handle the click itself.
 */
public class BaseTableAdjustplugin extends AbstractBaseFormPlugin implements DynamicPage {

    protected static final String FIELD_SET_PANEL = "fieldsetpanelap";


    protected static final String MEMBERMODEL = "membermodel";
    protected static final String NUMBER = "number";
    protected static final String ENTRYENTITY = "entryentity";
    /**
     * Starts as "CWP" and is replaced in initialize by the member getAdjAtMemString resolves.
     */
    protected String adjAtMem = "CWP";
    /**
     * Page-cache key under which getAdjAtMemString stores the resolved adjustment member number.
     */
    protected static String ADJUST_AT_MEM = "adjustAtMem";
    protected static String SELECTCELL = "selectDimCell";
    protected static String ORI_SELECTCELL = "oriSelectDimCell";
    protected static String COMMONMEMBER = "commonMember";
    protected static String ORI_COMMONMEMBER = "oriCommonMember";
    protected String COLOR = "#5582f3";
    /**
     * Default display name, replaced in initialize together with adjAtMem.
     */
    protected String adjAtName = ResManager.loadKDString("底稿式", "DimensionServiceHelper_5", "fi-bcm-business");


    @Override
    public void initialize() {
        super.initialize();
        // The datasource of the CWP member decides whether CWP itself is the adjustment member or
        // a child of ADJE must be looked up.
        String datasource = getAuditDatasource("CWP");
        // The cube custom parameter is passed to MemberReader to find the ADJE member within that
        // cube.
        String cube = (String) this.getView().getFormShowParameter().getCustomParam("cube");
        Pair<String, String> adjAtNumAndName = this.getAdjAtMemString(cube, datasource);
        adjAtMem = adjAtNumAndName.p1;
        adjAtName = adjAtNumAndName.p2;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btn_save");
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        try {
            // Returns a clone rather than the original type, so the page has its own instance;
            // bindCtrlMapping later passes this instance to addBasedataF7ToMainEntity.
            e.setNewEntityType((MainEntityType) e.getOriginalEntityType().clone());
        } catch (CloneNotSupportedException ex) {
            // CloneNotSupportedException is checked, so it is rethrown unchecked to fit the event
            // signature.
            throw new RuntimeException(ex);
        }
    }

    /**
     * 获取调整用的审计线索成员编码和名称，并写入页面缓存
     */

    protected Pair<String, String> getAdjAtMemString(String cube, String datasource) {
        // These defaults are kept only when the given datasource equals the TABLEADJUSTMENT index.
        String adjAtMem = "CWP";
        String adjAtName = ResManager.loadKDString("底稿式", "DimensionServiceHelper_5", "fi-bcm-business");
        // Otherwise the result is the first child of ADJE, ordered by dseq with a limit of 1,
        // whose datasource is TABLEADJUSTMENT.
        if (!DataSourceEnum.TABLEADJUSTMENT.index.equals(datasource)) {
            Long adjeId = MemberReader.findMemberByNumber(cube, "AuditTrail", "ADJE").getId();
            QFBuilder qfBuilder = new QFBuilder();
            qfBuilder.add("parent", "=", adjeId);
            qfBuilder.add("datasource", "=", DataSourceEnum.TABLEADJUSTMENT.index);
            DynamicObjectCollection atNums = QueryServiceHelper.query("bcm_audittrialmembertree", "number, name", qfBuilder.toArray(), "dseq", 1);
            // At least one such child must exist, because get(0) on an empty collection throws.
            adjAtMem = atNums.get(0).getString("number");
            adjAtName = atNums.get(0).getString("name");
        }
        // The number is cached in both branches, so later requests can read ADJUST_AT_MEM without
        // querying again.
        this.getView().getPageCache().put(ADJUST_AT_MEM, adjAtMem);
        return new Pair<>(adjAtMem, adjAtName);
    }

    /**
     * 获取审计线索成员的数据来源
     */

    protected String getAuditDatasource(String number) {
        // The model custom parameter must hold a Long, or this cast fails.
        Long modelId = (Long) this.getView().getFormShowParameter().getCustomParam("model");
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and("number", "=", number);
        // A member with this number must exist in the model; queryOne returns one row and its
        // datasource is read directly.
        String datasource = QueryServiceHelper.queryOne("bcm_audittrialmembertree", "datasource", qFilter.toArray()).getString("datasource");
        return datasource;
    }

    /**
     * 初始化新的样式页面F7
     */
    protected void initNewStylePageViewPanel(Map<String, DynamicObject> commonDimModelNum2dimDy) {
        // The panel is built as metadata, filled with F7 fields, and then pushed to the client as
        // a replacement for the FIELD_SET_PANEL control.
        FlexPanelAp fieldsetpanelap = new FlexPanelAp();
        fieldsetpanelap.setKey(FIELD_SET_PANEL);
        fieldsetpanelap.setGrow(0);
        fieldsetpanelap.setName(new LocaleString(ResManager.loadKDString("视点页面维", "TableAdjustPlugin_4", "fi-bcm-formplugin")));
        fieldsetpanelap.setOverflow("visible");
        // Only dimensions that have no property on the entity type yet get a field here;
        // bindCtrlMapping applies the same skip rule.
        addF7Items(fieldsetpanelap, commonDimModelNum2dimDy);
        getView().updateControlMetadata(FIELD_SET_PANEL, fieldsetpanelap.createControl());


    }

    /**
     * 添加F7items
     */
    protected void addF7Items(FlexPanelAp flexPanelAp, Map<String, DynamicObject> commonDimModelNum2dimDy) {
        MainEntityType mainEntityType = this.getModel().getDataEntityType();
        DataEntityPropertyCollection props = mainEntityType.getProperties();
        // Each key is a dimension model number and each value is a dimension object that supplies
        // the number and name properties.
        for (Map.Entry<String, DynamicObject> entry : commonDimModelNum2dimDy.entrySet()) {
            String membermodel = entry.getKey();
            // The field key is built from the model number and the dimension number; a key that
            // already exists as a property is skipped, so a dimension is never added twice.
            String membermodelFieldKdy = sugarF7Key(membermodel, entry.getValue().getString(NUMBER));
            if (props.contains(membermodelFieldKdy)) {
                continue;
            }
            EntryFieldAp f7Field = new EntryFieldAp();
            f7Field.setQuickAddNew(false);
            BasedataField basedata = new BasedataField();
            f7Field.setName(new LocaleString(entry.getValue().getString("name")));
            f7Field.setLabelDirection("h");
            f7Field.setKey(membermodelFieldKdy);
            // Locking the field in the new, edit and view states makes it display-only in every
            // page status.
            f7Field.setLock("new,edit,view");
            initEntryFieldStyle(f7Field);
            basedata.setKey(membermodelFieldKdy);
            basedata.setViewDetail(false);
            // The basedata field shares its key with the field appearance, which ties the control
            // to the property that bindCtrlMapping adds.
            f7Field.setField((Field) basedata);
            f7Field.setQuickAddNew(false);
            flexPanelAp.getItems().add(f7Field);

        }

    }

    protected void initEntryFieldStyle(FieldAp f7Field) {
        f7Field.setFieldTextAlign("center");
        f7Field.setTextAlign("center");
        f7Field.setAlignSelf("center");
        // Fixed width with centred text and label, so the F7 fields line up across the panel.
        f7Field.setWidth(new LocaleString("200px"));
        f7Field.setStyle(getDefaultStyle());
    }

    protected Style getDefaultStyle() {
        Style style = new Style();
        // A 20px left margin spaces out neighbouring fields, and a 10px bottom margin separates
        // them from the content below.
        Margin margin = new Margin();
        margin.setRight("1px");
        margin.setLeft("20px");
        margin.setTop("1px");
        margin.setBottom("10px");
        style.setMargin(margin);
        return style;
    }

    /**
     * 给行字段进行绑定
     */
    protected void bindCtrlMapping(Map<String, DynamicObject> commonDimModelNum2dimDy) {
        // A null or empty map does nothing, since MapUtils.isNotEmpty covers both cases.
        if (MapUtils.isNotEmpty(commonDimModelNum2dimDy)) {
            MainEntityType mainEntityType = this.getModel().getDataEntityType();
            DataEntityPropertyCollection props = mainEntityType.getProperties();
            commonDimModelNum2dimDy.forEach((dimModelNum, dim) -> {
                String f7Key = sugarF7Key(dimModelNum, dim.getString(NUMBER));
                if (props.contains(f7Key)) {
                    // This return only leaves the lambda, so the loop moves on to the next
                    // dimension.
                    return;
                }
                // Casts the FIELD_SET_PANEL control to Container, so initNewStylePageViewPanel
                // must have created that panel first; the property key is lower-cased with
                // Locale.ENGLISH.
                DataEntityUtils.addBasedataF7ToMainEntity((Container) getControl(FIELD_SET_PANEL), mainEntityType, f7Key.toLowerCase(Locale.ENGLISH), dimModelNum, this.getModel(), getView());

            });
        }
    }

    protected TextEditElement createTextEditElement(String name, String sign, LocaleString width, int editStyle, boolean lock) {

        // Starts with an empty third constructor argument; the caller sets the edit style and
        // width.
        TextEditElement textEditElement = new TextEditElement(name, sign, "");
        textEditElement.setEditStyle(editStyle);
        textEditElement.setWidth(width);
        // Locking is optional; when lock is true the element is read-only in the new, edit and
        // view states.
        if (lock) {
            textEditElement.setLock("new,edit,view");
        }
        textEditElement.setFieldTextAlign("center");
        textEditElement.setTextAlign("center");

        return textEditElement;
    }


    /**
     * 处理process和AuditTrail成员，如果是 process且成员为 EIRpt、ERpt、IRpt、Rpt 之一 则转化为 RAdj 。
     * 如果是 AuditTrail则使用参数覆盖。
     * 其余不变
     */
    protected String dealProcessAndAudit(String dim, String mem, String adjustAtMem) {
        // Matching ignores case. For example, ("process", "ERpt", "CWP") gives "RAdj" and
        // ("AuditTrail", "EIRpt", "CWP") gives "CWP". A Process member outside the four listed, or
        // any other dimension, is returned unchanged.
        if ("Process".equalsIgnoreCase(dim) && ("EIRpt".equalsIgnoreCase(mem) || "ERpt".equalsIgnoreCase(mem) || "IRpt".equalsIgnoreCase(mem) || "Rpt".equalsIgnoreCase(mem))) {
            mem = "RAdj";
        } else if ("AuditTrail".equalsIgnoreCase(dim)) {
            mem = adjustAtMem;
        }
        return mem;
    }

    /**
     * 处理process和AuditTrail成员，如果是 process 则转化为 ERpt 。
     * 如果是 AuditTrail则转化为 ATTotal 。
     * 其余不变
     */
    protected String dealProcessAndAudit4Attotal(String dim, String mem) {
        // Every Process member becomes ERpt whatever it was. For example, ("Process", "RAdj")
        // gives "ERpt" and ("Entity", "E1") gives "E1".
        if ("Process".equalsIgnoreCase(dim)) {
            mem = "ERpt";
        } else if ("AuditTrail".equalsIgnoreCase(dim)) {
            mem = "ATTotal";
        }
        return mem;
    }

    /**
     * 处理process和AuditTrail成员，如果是 process 则转化为 EIRpt 。
     * 如果是 AuditTrail则转化为 ATTotal 。
     * 其余不变
     */
    protected String dealProcessAndAudit4Cell(String dim, String mem) {
        // Same as dealProcessAndAudit4Attotal, except that Process becomes EIRpt instead of ERpt.
        if ("Process".equalsIgnoreCase(dim)) {
            mem = "EIRpt";
        } else if ("AuditTrail".equalsIgnoreCase(dim)) {
            mem = "ATTotal";
        }
        return mem;
    }

    /**
     * 处理process和AuditTrail成员的名字
     */
    protected String dealProcessAndAuditname(String dim, String adjAtName, String name) {
        // Matching is case-sensitive and accepts either the member-tree form id or the dimension
        // number. Both checks run, but only one of them can match a given dim.
        if ("bcm_processmembertree".equals(dim) || "Process".equals(dim)) {
            name = AdjustTypeEnum.RPTLEAF.getName();
        }
        if ("bcm_audittrialmembertree".equals(dim) || "AuditTrail".equals(dim)) {
            name = adjAtName;
        }
        return name;
    }

    /**
     * 调整前+调整=调整后
     */
    protected static Object adjAdjValue(Object afterAdjWithoutCwp, Object adjustValue) {
        // A missing or empty side returns the other side unchanged, not as a BigDecimal. For
        // example, ("100", "-30") gives 70, (null, "5") gives "5", and ("100", "abc") gives "".
        if (afterAdjWithoutCwp == null || StringUtil.isEmptyString(afterAdjWithoutCwp.toString())) {
            return adjustValue;
        } else if (adjustValue == null || StringUtil.isEmptyString(adjustValue.toString())) {
            return afterAdjWithoutCwp;
        } else {
            if (NumberUtils.isNumber(afterAdjWithoutCwp.toString()) && NumberUtils.isNumber(adjustValue.toString())) {
                BigDecimal left = new BigDecimal(afterAdjWithoutCwp.toString());
                BigDecimal right = new BigDecimal(adjustValue.toString());
                return right.add(left);
            } else {
                return "";
            }
        }
    }

    /**
     * 计算调整值
     * 调整后-调整前=调整值
     *
     * @param afterData               调整后值
     * @param afterAdjWithoutCwp 调整前值
     */
    protected static Object adjAfterValue(Object afterData, Object afterAdjWithoutCwp) {
        // Returns after minus before. For example, ("80", "100") gives -20. An empty after value
        // with before "100" gives -100, and with an empty before value afterData is returned as
        // given.
        if (afterAdjWithoutCwp == null || StringUtil.isEmptyString(afterAdjWithoutCwp.toString())) {
            return afterData;
        } else if (afterData == null || StringUtil.isEmptyString(afterData.toString())) {
            BigDecimal bigDecimal = new BigDecimal(afterAdjWithoutCwp.toString());
            return bigDecimal.negate();
        } else {
            if (NumberUtils.isNumber(afterAdjWithoutCwp.toString()) && NumberUtils.isNumber(afterData.toString())) {
                BigDecimal left = new BigDecimal(afterAdjWithoutCwp.toString());
                BigDecimal right = new BigDecimal(afterData.toString());
                return right.subtract(left);
            } else {
                return "";
            }
        }
    }

    /**
     * 减法运算
     */
    protected static Object subtract(Object left, Object right, Object right1) {
        try {
            // Only when all three operands are empty is the result "" rather than 0.
            if ((right1 == null || StringUtil.isEmptyString(right1.toString()))
                    && (right == null || StringUtil.isEmptyString(right.toString()))
                    && (left == null || StringUtil.isEmptyString(left.toString()))
            ) {
                return "";
            } else {
                // An empty operand counts as zero, and the first non-numeric operand makes the
                // whole result "".
                if (right1 == null || StringUtil.isEmptyString(right1.toString())) {
                    right1 = new BigDecimal(0);
                } else if (!NumberUtils.isNumber(right1.toString())) {
                    return "";
                }

                if (right == null || StringUtil.isEmptyString(right.toString())) {
                    right = new BigDecimal(0);
                } else if (!NumberUtils.isNumber(right.toString())) {
                    return "";
                }

                if (left == null || StringUtil.isEmptyString(left.toString())) {
                    left = new BigDecimal(0);
                } else if (!NumberUtils.isNumber(left.toString())) {
                    return "";
                }
                // Computes left − right1 − right. For example, ("100", "30", null) gives 100 − 0 −
                // 30 = 70.
                return new BigDecimal(left.toString()).subtract(new BigDecimal(right1.toString())).subtract(new BigDecimal(right.toString()));
            }
        } catch (Exception e) {
            // Any parsing failure is logged through the inherited log and gives "" instead of
            // propagating.
            log.error(e);
            return "";
        }
    }

    /**
     * 加法运算
     */
    protected static Object add(Object left, Object right, Object right1) {
        try {
            // The empty and non-numeric rules are the same as in subtract: all empty gives "", an
            // empty operand counts as zero, and a non-numeric operand gives "".
            if ((right1 == null || StringUtil.isEmptyString(right1.toString()))
                    && (right == null || StringUtil.isEmptyString(right.toString()))
                    && (left == null || StringUtil.isEmptyString(left.toString()))
            ) {
                return "";
            } else {
                if (right1 == null || StringUtil.isEmptyString(right1.toString())) {
                    right1 = new BigDecimal(0);
                } else if (!NumberUtils.isNumber(right1.toString())) {
                    return "";
                }

                if (right == null || StringUtil.isEmptyString(right.toString())) {
                    right = new BigDecimal(0);
                } else if (!NumberUtils.isNumber(right.toString())) {
                    return "";
                }

                if (left == null || StringUtil.isEmptyString(left.toString())) {
                    left = new BigDecimal(0);
                } else if (!NumberUtils.isNumber(left.toString())) {
                    return "";
                }
                // Sums all three operands. For example, ("10", "", "2.5") gives 10 + 2.5 + 0 =
                // 12.5.
                return new BigDecimal(left.toString()).add(new BigDecimal(right1.toString())).add(new BigDecimal(right.toString()));
            }
        } catch (Exception e) {
            log.error(e);
            return "";
        }
    }

}
