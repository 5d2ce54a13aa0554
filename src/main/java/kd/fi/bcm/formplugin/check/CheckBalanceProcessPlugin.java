/*
 * Runs the form that handles differences on reconciliation (check) records. It shows one record's
 * detail entries in an editable grid and lists the adjustment entries linked to that record in a
 * separate bill list below. Users step through the record ids passed in the "rows" custom
 * parameter; the page-cache key "selectPK" holds the current id, and refreshEntryEntity,
 * refreshBillList, validateManualDiffmode and forbiddenEdit re-read the stored record around it.
 * Toolbar clicks lead to confirm (actionSubmit, then doSubmit in one transaction), unconfirm
 * (actionUnAudit through CheckUtil.unAuditBatch), difference processing (actionDiffProcess through
 * CheckServiceHelper.check) or record navigation. Each of these ends by refreshing rows, button
 * enablement and cell locks. A CheckParam serialized in the "checkParam" custom parameter supplies
 * the model, scene, year and period.
 */
package kd.fi.bcm.formplugin.check;

import com.alibaba.fastjson.JSONArray;
import com.google.common.base.Joiner;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.metadata.form.control.BarItemAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.check.AdjustCheckServiceHelper;
import kd.fi.bcm.business.adjust.link.LinkageMappingService;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.adjust.util.AdjustOperationHelper;
import kd.fi.bcm.business.allinone.util.AllInOneUtils;
import kd.fi.bcm.business.check.CheckContext;
import kd.fi.bcm.business.check.CheckParam;
import kd.fi.bcm.business.check.CheckResult;
import kd.fi.bcm.business.check.CheckUtil;
import kd.fi.bcm.business.check.ICheckContext;
import kd.fi.bcm.business.check.helper.CheckRecordHelper;
import kd.fi.bcm.business.check.helper.CheckServiceHelper;
import kd.fi.bcm.business.check.helper.EntityServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.olap.scale.CurrencyScaleHandler;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.permission.perm.PermissionService;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.CheckConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataSourceEnum;
import kd.fi.bcm.common.enums.DiffMethodEnum;
import kd.fi.bcm.common.enums.DiffModeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DrCRDirectEnum;
import kd.fi.bcm.common.enums.EntrySourceEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.adjust.LinkAdjustMappingEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.spread.common.util.StringUtil;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * <p>
 * 对账单据界面插件
 * </p>
 */
public class CheckBalanceProcessPlugin extends AbstractBaseListPlugin {

    /**
     * Shared logger; here it records only the exception when the cached checkScale cannot be
     * parsed in getUserDefineScale.
     */
    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(CheckBalanceProcessPlugin.class);

    private static final String                        entryentity           = "entryentity"; // 明细分录标识

    /**
     * Key read from referenced base-data objects in afterAddRow to copy their ids into the new
     * row; it is also walked as a grid column.
     */
    private static final String                        entryid               = "id";

    /**
     * Row number column; refreshEntryEntity and afterAddRow fill it with the record's own number
     * rather than a running sequence.
     */
    private static final String                        entrynum              = "entrynum";

    private static final String                        entrytmpl             = "entrytmpl";                                 // 对账模板

    private static final String                        entryorg              = "entryorg";                                  // 组织

    private static final String                        entrycompany          = "entrycompany";                              // 往来组织

    private static final String                        entrymycompany        = "entrymycompany";                            // 我方组织

    private static final String                        entrydebitaccout      = "entrydebitaccout";                          // 借方科目

    private static final String                        entrycreditaccout     = "entrycreditaccout";                         // 贷方科目

    private static final String                        entrychangetype       = "entrychangetype";                           // 变动类型

    private static final String                        entryaudittrail       = "entryaudittrail";                           // 审计线索

    private static final String                        entry_dim1            = "entrydim1";                                 // 自定义维度1

    private static final String                        entry_dim2            = "entrydim2";

    private static final String                        entry_dim3            = "entrydim3";

    private static final String                        entry_dim4            = "entrydim4";

    private static final String                        entry_dim5            = "entrydim5";

    private static final String                        entry_dim6            = "entrydim6";

    private static final String                        entrydebit            = "entrydebit";                                // 借方原币

    private static final String                        entrycredit           = "entrycredit";                               // 贷方原币

    private static final String                        entrydc               = "dc";                                        // 借贷方向

    /**
     * Taken from the record header, not from each entry, when refreshEntryEntity fills the grid.
     */
    private static final String                        entrydiffmode         = "diffmode";

    private static final String                        entrystatus           = "status";

    private static final String                        entrydebelimval       = "entrydebelimval";                           // 借方抵销金额

    private static final String                        entrycreelimval       = "entrycreelimval";                           // 贷方抵销金额

    /**
     * A non-zero value in this column marks a row tied to a template entry, which forbiddenEdit
     * locks like rows with original amounts.
     */
    private static final String                        checktmplentry        = "checktmplentry";                            // 对账模板明细

    private static final String                        NUMBER                = "number";

    /**
     * Amount columns whose grid editor precision initEntryColScaleField overrides with the model's
     * checkScale parameter.
     */
    private static final List<String>                  SCALE_COLS            = Lists.newArrayList(entrydebit, entrycredit, entrydebelimval, entrycreelimval);

    /**
     * Keys into the form's custom parameters, read by checkOrgPeriodOpen and checkAllInOneStatus
     * together with KEY_MODEL_ID and KEY_SCENARIO_ID.
     */
    private static final String                        KEY_YEAR_ID           = "KEY_YEAR_ID";

    private static final String                        KEY_PERIOD_ID         = "KEY_PERIOD_ID";

    /**
     * Caption loaders that resolve the resource string on each call instead of holding it in a
     * constant.
     */
    private static String getOperationView() {
        return ResManager.loadKDString("查看", "CheckBalanceProcessPlugin_0", "fi-bcm-formplugin", new Object[0]);
    }

    private static String getSubmit() {
        return ResManager.loadKDString("确认", "CheckBalanceProcessPlugin_1", "fi-bcm-formplugin", new Object[0]);
    }

    private static String getUnsubmit() {
        return ResManager.loadKDString("反确认", "CheckBalanceProcessPlugin_2", "fi-bcm-formplugin", new Object[0]);
    }

    private static String getSuccess() {
        return ResManager.loadKDString("成功", "CheckBalanceProcessPlugin_3", "fi-bcm-formplugin", new Object[0]);
    }

    /**
     * Column keys walked in this order by refreshEntryEntity (to copy stored values into the
     * grid), afterAddRow (to inherit values from the previous row) and forbiddenEdit (to lock
     * cells); adding a key here changes all three.
     */
    private String[] allColumns = {entryid, entrynum, entrytmpl, entryorg, entrymycompany, entrycompany, entrydebitaccout, entrycreditaccout,
            entrychangetype, entryaudittrail, entry_dim1, entry_dim2, entry_dim3, entry_dim4, entry_dim5, entry_dim6, entrydebit, entrycredit, entrydc, entrydiffmode, entrystatus,
            entrydebelimval, entrycreelimval, checktmplentry };

    /**
     * 初始化插件。
     */
    @Override
    public void initialize() {
        // The linked adjustment list is its own BillList control, so its column, package-data and
        // hyperlink events are bound to this plugin's handlers explicitly.
        super.initialize();
        BillList billList = this.getControl("linkbilllistap");
        billList.addCreateListColumnsListener(this::beforeCreateListColumns);
        billList.addPackageDataListener(this::packageData);
        billList.addHyperClickListener(this::hyperLinkClick);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Items on both the main toolbar and the entry grid's toolbar lead into itemClick.
        this.addItemClickListeners("toolbarap", "diffentrytoolbarap");
        this.addListeners();
    }

    /**
     * Sets the F7 picker filters for the grid's organization, company, audit-trail, account and
     * change-type columns. The organization column uses getOrgFilters. Both company pickers are
     * limited to the current model and, unless the cached process number is ADJ in any case, to
     * leaf members.
     */
    private void addListeners() {
        EntryGrid diffentry = this.getControl(entryentity);
        for (FieldEdit fe : diffentry.getFieldEdits()) {
            if (entryorg.equals(fe.getFieldKey()) && fe instanceof BasedataEdit) {
                BasedataEdit be = (BasedataEdit) fe;
                be.setQFilters(this.getOrgFilters());
            } else if (entrymycompany.equals(fe.getFieldKey()) && fe instanceof BasedataEdit) {
                BasedataEdit be = (BasedataEdit) fe;
                List<QFilter> qfs = new ArrayList<>(10);
                qfs.add(new QFilter("model", "=", this.getModelId()));
                // If processNum is not in the cache yet, equalsIgnoreCase returns false and the
                // leaf-only restriction is added.
                if (!"ADJ".equalsIgnoreCase((String) this.getPageCache().get("processNum"))) {
                    qfs.add(new QFilter("isleaf", "=", Boolean.TRUE));
                }
                be.setQFilters(qfs);
            } else if (entrycompany.equals(fe.getFieldKey()) && fe instanceof BasedataEdit) {
                BasedataEdit be = (BasedataEdit) fe;
                List<QFilter> qfs = new ArrayList<>(10);
                qfs.add(new QFilter("model", "=", this.getModelId()));
                if (!"ADJ".equalsIgnoreCase((String) this.getPageCache().get("processNum"))) {
                    qfs.add(new QFilter("isleaf", "=", Boolean.TRUE));
                }
                be.setQFilters(qfs);
            } else if (entryaudittrail.equals(fe.getFieldKey()) && fe instanceof BasedataEdit) {
                BasedataEdit be = (BasedataEdit) fe;
                List<QFilter> qfs = new ArrayList<>(10);
                qfs.add(new QFilter("model", "=", this.getModelId()));
                // 过滤数据源为明细调整的叶子成员
                qfs.add(new QFilter("datasource", "=", DataSourceEnum.ENTRYADJUSTMENT.getOIndex()).and("isleaf", "=", Boolean.TRUE));
                be.setQFilters(qfs);
            } else if (entrydebitaccout.equals(fe.getFieldKey()) || entrycreditaccout.equals(fe.getFieldKey())
                    || entrychangetype.equals(fe.getFieldKey())) {
                if (fe instanceof BasedataEdit) {
                    BasedataEdit be = (BasedataEdit) fe;
                    List<QFilter> qfs = new ArrayList<>(10);
                    qfs.add(new QFilter("model", "=", this.getModelId()));
                    // The debit account, credit account and change-type pickers share one rule:
                    // current model, real storage types and leaf members.
                    qfs.add(new QFilter("storagetype", "in", StorageTypeEnum.getRealStorageEnumIndexs()));
                    qfs.add(new QFilter("isleaf", "=", Boolean.valueOf(true)));
                    be.setQFilters(qfs);
                }
            }
        }
    }

    /**
     * Builds the organization picker filter. It gathers tree members at, under or related to the
     * parent long number and trims them to the merge structure valid for the scene, year and
     * period in checkParam. It then allows only surviving ids that lie strictly under the parent.
     * The parent long number comes from the page cache once refreshEntryEntity has set it,
     * otherwise from the form's custom parameter.
     */
    private List<QFilter> getOrgFilters() {
        CheckParam checkParam = (CheckParam) deSerializedBytes((String) this.getFormCustomParam("checkParam"));
        List<QFilter> qfs = new ArrayList<>(10);
        String longNumber = this.getPageCache().get("parentLongNumber") != null ? (String) this.getPageCache().get("parentLongNumber")
                : (String) this.getFormCustomParam("parentLongNumber");
        // Example: for parent A!B, the like term matches A!B!C and the equality term matches A!B
        // itself; the in term adds whatever long numbers EntityServiceHelper.getParentLongNumber
        // returns for A!B.
        QFilter orgfilter = new QFilter("longnumber", "like", longNumber + "!%").or("longnumber", "=", longNumber).or("longnumber", "in",
                EntityServiceHelper.getParentLongNumber(longNumber));
        // Only id, isleaf, longnumber and number are fetched; the versioning filter below works on
        // these rows.
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_entitymembertree", "id, isleaf,longnumber, number", new QFilter[] { orgfilter });
        // 根据组织版本过滤成员
        FilterOrgStructParam orgParam = new FilterOrgStructParam(this.getModelId(), (Long) checkParam.getScene().p1, (String) checkParam.getYear().p2,
                (Long) checkParam.getPeriod().p1);
        orgParam.setFrom(FilterOrgStructParam.FROM_CHECKELIM);
        // The ids are read from doc after this call, so any members it drops are excluded from the
        // picker.
        EntityVersioningUtil.filterOrgsByMergeStruct(orgParam, doc);
        Set<Long> ids = doc.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
        // No surviving member: the filter id = -1 makes the picker empty rather than unfiltered.
        if (ids.isEmpty()) {
            qfs.add(new QFilter("id", "=", -1L));
        } else {
            qfs.add(new QFilter("model", "=", this.getModelId()));
            if (!"ADJ".equalsIgnoreCase((String) this.getPageCache().get("processNum"))) {
                qfs.add(new QFilter("isleaf", "=", Boolean.TRUE));
            }
            // In the non-empty case exchange-rate members are excluded, and the like term keeps
            // only descendants, so the parent itself is not offered.
            qfs.add(new QFilter("isexchangerate", "=", Boolean.FALSE));
            qfs.add(new QFilter("longnumber", "like", longNumber + "!%"));
            qfs.add(new QFilter("id", "in", ids));
        }
        return qfs;
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        List<IListColumn> columns = args.getListColumns();
        String selectFields = "id,number,name,membermodel,dseq";
        QFilter fmodelid = new QFilter("model", "=", this.getModelId());
        QFilter fliter2 = new QFilter("ISSYSDIMENSION", "=", false);
        QFilter[] filters = { fmodelid, fliter2 };
        List<DynamicObject> userDefineDims = QueryServiceHelper
                .query("DimMetaUtil", "bcm_dimension", selectFields, filters, "dseq asc");
        // Index of the next custom dimension to assign, starting at 1.
        int userDefineDimNum = 1;
        // Divides 100 among the list's column count minus six plus the custom dimension count,
        // using integer division; e.g. 20 columns and 3 dimensions give 100 / 17 = 5, so each
        // column is 5% wide.
        int width = 100 / (columns.size() - 6 + userDefineDims.size());
        for (IListColumn listColumn : columns) {
            if (listColumn.toString().startsWith("dim")) {
                // Relies on column order, because the counter advances only on a match: with 2
                // dimensions, dim1 and dim2 are captioned and shown, and dim3 onward are hidden.
                if (listColumn.toString().startsWith("dim" + userDefineDimNum) && userDefineDimNum <= userDefineDims.size()) {
                    listColumn.setCaption(new LocaleString(userDefineDims.get(userDefineDimNum - 1).getString("name")));
                    userDefineDimNum++;
                    listColumn.setVisible(1);
                } else {
                    listColumn.setVisible(0);
                }
            }
            // 列表中我方组织列隐藏控制，模型下无我方组织维度时隐藏
            if (listColumn.toString().startsWith("mycompany")
                    && !isExistDimension(MemberReader.findModelNumberById(this.getModelId()), PresetConstant.MYCOMPANY_DIM)) {
                listColumn.setVisible(0);
            }
            // 审计线索列是否需要显示，模型下没有审计线索维度则隐藏该列
            if (listColumn.getListFieldKey().startsWith("audittrial") || listColumn.getListFieldKey().startsWith("audittrail")) {
                if (this.isExistAuditTrailDimension()) {
                    // Shown with the mask 0x3F when the model has an audit-trail dimension; both
                    // spellings of the field key are checked.
                    listColumn.setVisible(0x3F);
                } else {
                    listColumn.setVisible(0);
                }
            }
            // 变动类型列是否需要显示，模型下没有变动类型维度则隐藏该列
            if (listColumn.getListFieldKey().startsWith("changetype")) {
                if (this.isExistChangeTypeDimension()) {
                    listColumn.setVisible(0x3F);
                } else {
                    listColumn.setVisible(0);
                }
            }
            listColumn.setWidth(new LocaleString(width + "%"));
        }
        args.setListColumns(columns);

        // Separately hides the entry grid's own my-company column on the form, not only the list
        // column.
        if (!isExistDimension(MemberReader.findModelNumberById(getModelId()), PresetConstant.MYCOMPANY_DIM)) {
            this.getView().setVisible(false, new String[] { entrymycompany });
        }
    }

    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);
        if (ColumnDesc.class.isAssignableFrom(e.getSource().getClass())) {
            String key = ((ColumnDesc) e.getSource()).getKey();
            if (StringUtil.equals(key, "debit") || StringUtil.equals(key, "credit")) {
                // 获取所在行的业务数据
                Object value = e.getRowData().get(key);
                if (value instanceof BigDecimal && ((BigDecimal) value).compareTo(BigDecimal.ZERO) != 0) {
                    e.setFormatValue(formatValue(this.getUserDefineScale(), value));
                }
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();
        // The model id from the custom params is stored in the page cache before any of the later
        // steps run.
        this.getPageCache().put("KEY_MODEL_ID", String.valueOf(map.get("KEY_MODEL_ID")));
        // 初始化自定义维度信息，将自定义维度显示成用户自定义的名称
        this.initUserDefineDim();

        // F7过滤条件处理
        initF7Filters();

        // 刷新分录数据
        this.refreshEntryEntity();
        /**
         * 禁用编辑组织 公司 借方 贷方 科目
         */
        forbiddenEdit();

        // 手工处理的功能按钮可编辑
        validateManualDiffmode();

        // 刷新单据列表
        this.refreshBillList(this.getPageCache().get("selectPK"));
        // 初始化借贷列的精度设置
        this.initEntryColScaleField();
        // 初始化差异审议流程相关按钮的可见性
        this.setBtnVisible(this.getModelId());
    }

    /**
     * Describes a btn_submit toolbar item with the localized confirm caption and operation style
     * 1, then passes it with the view and the model id to CheckHelper.initDiffButton.
     */
    private void setBtnVisible(Long modelId) {
        BarItemAp barItemAp = new BarItemAp();
        barItemAp.setKey("btn_submit");
        barItemAp.setId("btn_submit");
        barItemAp.setName(new LocaleString(CheckBalanceProcessPlugin.getSubmit()));
        barItemAp.setOperationStyle(1);
        CheckHelper.initDiffButton(modelId, this.getView(), barItemAp, true, 0);
    }

    /**
     * 设置页面抵销差额提示信息
     */
    private void setTotalDiffAmountTip() {
        // Sums the elimination debit and credit over all grid rows and shows debit minus credit in
        // the labelap label. Example: debits 100 and 30 with a credit of 120 show 10. The pattern
        // keeps thousands grouping and up to 15 decimals without padding, so 1234.5 shows as
        // 1,234.5.
        DynamicObjectCollection recs = this.getModel().getEntryEntity(entryentity);
        BigDecimal debitValue = BigDecimal.ZERO;
        BigDecimal creditValue = BigDecimal.ZERO;
        for (DynamicObject d : recs) {
            // The sums keep full BigDecimal precision; rounding happens only in the display
            // format.
            debitValue = debitValue.add(d.getBigDecimal(entrydebelimval));
            creditValue = creditValue.add(d.getBigDecimal(entrycreelimval));
        }
        BigDecimal diff = debitValue.subtract(creditValue);
        DecimalFormat decimalFormat = new DecimalFormat("#,###.###############"); // 格式化设置
        Label lblTip = this.<Label> getControl("labelap");
        lblTip.setText(decimalFormat.format(diff));
    }

    /**
     * 初始化分录借贷列的精度设置
     */
    private void initEntryColScaleField() {
        // Caches the model's checkScale parameter as a string; getUserDefineScale and packageData
        // read this cached value rather than the configuration.
        this.getPageCache().put("checkScale", ConfigServiceHelper.getStringParam(this.getModelId(), "checkScale"));
        Integer scale = this.getUserDefineScale();
        // No valid scale (blank, non-numeric or outside 0 to 10) leaves the grid at its default
        // precision.
        if (scale == null) {
            return;
        }
        IClientViewProxy clientViewProxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
        for (String col : SCALE_COLS) {
            // For each amount column the client editor gets 'sz' set to false and 'sc' set to the
            // scale, sent through IClientViewProxy to the entryentity grid.
            clientViewProxy.invokeControlMethod(entryentity, "setColEditorProp", new Object[] { col, "sz", Boolean.FALSE });
            clientViewProxy.invokeControlMethod(entryentity, "setColEditorProp", new Object[] { col, "sc", scale });
        }
    }

    /**
     * 获取用户定义的精度，取值范围0到10，无效时返回null
     */
    private Integer getUserDefineScale() {
        // Example: a cached value of ' 4 ' trims to 4 and is returned. '12' is out of range and
        // '2.5' fails parsing and logs an error; both yield null.
        String scaleStr = this.getPageCache().get("checkScale");
        if (StringUtils.isNotBlank(scaleStr)) {
            try {
                int scale = Integer.parseInt(kd.bos.util.StringUtils.trim(scaleStr));
                if ((scale >= 0) & (scale <= 10)) {
                    return scale;
                }
            } catch (Exception ex) {
                logger.error("获取用户自定义的精度出现异常。", ex);
            }
        }
        return null;
    }

    /**
     * With a scale, the fraction digits are fixed at that count in both directions and rounded
     * half-up: scale 2 turns 2.345 into 2.35 and 7 into 7.00. Without a scale, up to 15 decimals
     * show with no padding. A null value is returned as is.
     */
    private Object formatValue(Integer scale, Object value) {
        if (value == null) {
            return value;
        }
        DecimalFormat decimalFormat = new DecimalFormat("#,###.###############");
        if (scale != null) {
            decimalFormat.setMaximumFractionDigits(scale);
            decimalFormat.setMinimumFractionDigits(scale);
            decimalFormat.setRoundingMode(RoundingMode.HALF_UP);
        }
        return decimalFormat.format(value);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Only the first change in the set is examined; a null new value skips everything,
        // including the tip refresh.
        if (!ArrayUtils.isEmpty(e.getChangeSet()) && (e.getChangeSet())[0].getNewValue() != null) {
            // 如果修改行是借方抵销金额或者贷方抵销金额
            if (entrydebelimval.equalsIgnoreCase(e.getProperty().getName()) || entrycreelimval.equalsIgnoreCase(e.getProperty().getName())) {
                // 监听数据变化
                BigDecimal newValue = new BigDecimal((e.getChangeSet())[0].getNewValue().toString());
                if (newValue.compareTo(BigDecimal.ZERO) == 0) {
                    setTotalDiffAmountTip();
                    return;
                }
                String accountNumber = null;
                DynamicObject dataEntity = e.getChangeSet()[0].getDataEntity();
                if (entrydebelimval.equalsIgnoreCase(e.getProperty().getName())) {
                    accountNumber = dataEntity.getString(entrydebitaccout + ".number");
                } else if (entrycreelimval.equalsIgnoreCase(e.getProperty().getName())) {
                    accountNumber = dataEntity.getString(entrycreditaccout + ".number");
                }
                if (StringUtils.isBlank(accountNumber)) {
                    setTotalDiffAmountTip();
                    return;
                }
                // Model, scene and currency come from the stored check record rather than the
                // grid; together with the edited side's account number they select the scale.
                DynamicObject source = BusinessDataServiceHelper.loadSingle(getPKId(), "bcm_checkrecord");
                Long modelId = source.getLong("model.id");
                String sceneNumber = source.getString("scene.number");
                String currencyNumber = source.getString("currency.number");
                Integer scale = CurrencyScaleHandler.getNewCurrencyScale(modelId, sceneNumber, currencyNumber, accountNumber);
                BigDecimal dealValue = CurrencyScaleHandler.handleByScaleEnum(newValue, scale);
                // 设置抵销金额为按科目币种精度处理之后的值
                DynamicObject rowObj = getModel().getEntryRowEntity(entryentity, e.getChangeSet()[0].getRowIndex());
                // Written on the row entity with set rather than through the model's setValue;
                // updateView then pushes the change to the client.
                rowObj.set(e.getProperty().getName(), dealValue);
                // 刷新视图
                this.getView().updateView(entryentity);
                // 禁用编辑
                forbiddenEdit();
                setTotalDiffAmountTip();
            }
        }
    }

    /**
     * 删除行前事件，初始分录不能删除
     */
    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        super.beforeDeleteRow(e);
        // Every selected row index is checked. A row with any non-zero original debit or
        // credit came from the check and cannot be deleted. All-zero rows added by the user can.
        for (int rowIndex : e.getRowIndexs()) {
            DynamicObject rowObj = this.getModel().getEntryRowEntity(entryentity, rowIndex);
            if (rowObj.getBigDecimal(entrycredit).compareTo(BigDecimal.ZERO) == 0 && rowObj.getBigDecimal(entrydebit).compareTo(BigDecimal.ZERO) == 0) {
                continue;
            } else {
                throw new KDBizException(ResManager.loadKDString("初始的分录不能删除。", "CheckBalanceProcessPlugin_4", "fi-bcm-formplugin", new Object[0]));
            }
        }
    }

    /**
     * Runs the permission check for the adjustment list page under this model and app first, then
     * opens the adjustment page for the current record through CheckHelper.
     */
    public void hyperLinkClick(HyperLinkClickEvent e) {
        super.doCheckPermission("bcm_rptadjust_list", "47150e89000000ac", this.getModelId(), this.getBizAppId());
        CheckHelper.openAdjustPage(this.getModelId(), this.getPKId(), this);
    }

    /**
     * Finds the adjustment data linked to a record. The record's entry ids lead to mapping rows of
     * the check-record business type, which give adjustment ids and group numbers. Adjustments
     * whose linkagelinksource is one of those ids are added. Data rows of those adjustments whose
     * group number is among the mapped ones become the list's id filter. Example: mappings
     * (adjustment 10, G1) and (10, G2), plus adjustment 11 linked from 10, select the rows of 10
     * and 11 in group G1 or G2.
     */
    private void refreshBillList(String selectPK) {
        // 确认后的对账记录数据刷新下面的单据列表
        Set<Long> entryIds = new HashSet<>(16);
        Set<String> groupNums = new HashSet<>(16);
        // One row per entry of the record, so the set holds every entry id.
        Set<Long> checkEntryIds = QueryServiceHelper.query("bcm_checkrecord", "id,entryentity.id", new QFilter[] { new QFilter("id", "=", LongUtil.toLong(selectPK)) }).stream()
                .map(e -> e.getLong("entryentity.id")).collect(Collectors.toSet());
        DynamicObjectCollection mappings = QueryServiceHelper.query("bcm_linkadjust_mapping", "elim.id,elimentry.groupnum", new QFilter[] {
                new QFilter("model", "=", this.getModelId()), new QFilter("biztype", "=", LinkAdjustMappingEnum.CHECK_RECORD.getBizType()),
                new QFilter("linkid", "in", checkEntryIds) });
        if (mappings.size() > 0) {
            Set<Long> adjustIds = mappings.stream().map(d -> d.getLong("elim.id")).collect(Collectors.toSet());
            groupNums = mappings.stream().map(d -> d.getString("elimentry.groupnum")).collect(Collectors.toSet());
            List<Object> linkIds = QueryServiceHelper.queryPrimaryKeys("bcm_rptadjust", new QFilter[] { new QFilter("model", "=", this.getModelId()),
                    new QFilter("linkagelinksource", "in", adjustIds) }, null, -1);
            for (Object linkId : linkIds) {
                adjustIds.add(Long.valueOf(linkId.toString()));
            }
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bcm_rptadjustdata", "id,groupnum", new QFilter[] { new QFilter("adjust.id", "in", adjustIds) });
            // Copied to an effectively final local so the lambda below can read it.
            Set<String> finalGroupNums = groupNums;
            entryIds = dynamicObjects.stream().filter(e -> finalGroupNums.contains(e.getString("groupnum"))).map(e -> e.getLong("id")).collect(Collectors.toSet());
        }
        // No linked data: the filter id = -1 makes the list show nothing instead of everything.
        QFilter qFilter = entryIds.size() > 0 ? new QFilter("id", "in", entryIds) : new QFilter("id", "=", -1);
        BillList billList = this.getControl("linkbilllistap");
        billList.setFilterParameter(new FilterParameter(qFilter, "dseq asc "));
        billList.refreshData();
        // 刷新单据列表之后清除选中数据。
        billList.refresh();
        billList.clearSelection();
    }

    /**
     * tool栏触发的事件处理
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // Any key starting with btn_aobo is a difference-processing button, and
        // CheckHelper.getDiffPairByBinSign turns the key into a mode and method pair. All other
        // keys are matched exactly, and unknown keys do nothing.
        if (key.startsWith("btn_aobo")) {
            //差异处理
            Pair<DiffModeEnum, DiffMethodEnum> diffPair = CheckHelper.getDiffPairByBinSign(key);
            this.actionDiffProcess(diffPair);
        } else {
            switch (key) {
                case "btn_submit":
                    this.actionSubmit();
                    // 刷新单据列表
                    this.refreshBillList(this.getPageCache().get("selectPK"));
                    break;
                case "btn_unaudit":
                    this.actionUnAudit();
                    break;
                case "btn_lastentry":
                    this.actionLastentry();
                    break;
                case "btn_nextentry":
                    this.actionNextentry();
                    break;
                case "btn_smartnotice":
                    // Opens the smart notice page for the current record id alone.
                    CheckHelper.openCheckSmartNoticePage(this.getModelId(), Lists.newArrayList(this.getPKId()), this.getView(), this);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 确认功能处理
     */
    private void actionSubmit() {
        // Confirm flow. The record header is reloaded, and an already confirmed record (status 2)
        // refreshes the page and reports an error. Otherwise checkParam is narrowed to the
        // record's entity and template, and the quote lock, archiving, data period and all-in-one
        // status are checked. The CheckContext must be available, every grid row must pass
        // validation, and the debit and credit totals must match. Only then does doSubmit save.
        CheckParam checkparam = (CheckParam) deSerializedBytes((String) this.getFormCustomParam("checkParam"));
        DynamicObject source = QueryServiceHelper.queryOne("bcm_checkrecord",
                "id, number, status, diffmode, isautoelim,entity.id,entity.number,entity.name,myentity.name,checktmpl.id,checktmpl.number,checktmpl.name,checktmpl.isenable", new QFilter[] { new QFilter("id", "=", getPKId()) });
        // A null header means the record was deleted after the page loaded; that case throws at
        // the end.
        if (source != null) {
            if (2 == source.getInt("status")) {
                this.refreshEntryEntity();
                this.refreshBillList(this.getPageCache().get("selectPK"));
                // 启用或禁用功能按钮，并刷新页面数据
                validateManualDiffmode();
                // 禁用编辑
                forbiddenEdit();
                this.getView().showErrorNotification(ResManager.loadKDString("对账记录已确认，不可重复确认。", "CheckBalanceProcessPlugin_37", "fi-bcm-formplugin", new Object[0]));
                return;
            } else {
                // 确认 逻辑
                Pair<Long, String> entityPair = Pair.onePair(source.getLong("entity.id"), source.getString("entity.number"));
                checkparam.setEntity(entityPair);
                // The template is narrowed to this record's single template id, with the second
                // element left null.
                checkparam.setCheckTmpl(Pair.onePair(new Long[] { source.getLong("checktmpl.id") }, null));
                // 检查组织是否引用锁定
                boolean isQuoteLocked = MergeControlHelper.isQuoteLocked(checkparam.getModel().p1, checkparam.getScene().p1, checkparam.getYear().p1, checkparam.getPeriod().p1,
                        checkparam.getEntity().p1);
                if (isQuoteLocked) {
                    this.getView().showTipNotification(
                            String.format(ResManager.loadKDString("操作失败，如下记录的合并节点在新情景下未开启组织版本化：%s", "CheckMainPagePlugin_94", "fi-bcm-formplugin", new Object[0]), source.getString("entity.number")));
                    return;
                }
                CheckHelper.isExistArchiving(this.getModelId(), checkparam.getScene().p2, checkparam.getYear().p2, checkparam.getPeriod().p2);
                // 校验是否存在数据期间
                this.checkOrgPeriodOpen(getPKId());
                // 如果是智能合并抵销公司
                this.checkAllInOneStatus(source.getString("entity.number"), source.getString("entity.name"));
                ICheckContext ctx = new CheckContext(checkparam);
                if (!ctx.isAvailable()) {
                    CheckResult checkResult = ctx.getCheckResult();
                    this.getView().showErrorNotification(checkResult.getMessage());
                    return;
                }
                DynamicObjectCollection recs = this.getModel().getEntryEntity(entryentity);
                BigDecimal debitValue = BigDecimal.ZERO;
                BigDecimal creditValue = BigDecimal.ZERO;
                int index = 1;
                // The number of custom dimensions in the context decides how many entrydimN
                // columns are required; e.g. 2 dimensions require entrydim1 and entrydim2 only.
                int userDefinedCount = ctx.getUserDefineDims().size();
                StringBuilder errorMsg = new StringBuilder();
                // Problems of one row are collected in errorMsg, and the loop stops at the first
                // row that has any, showing that row's messages; index is the 1-based row number
                // used in them.
                for (DynamicObject d : recs) {
                    DynamicObject entryDebitAccount = d.getDynamicObject(entrydebitaccout);
                    DynamicObject entryCreditAccount = d.getDynamicObject(entrycreditaccout);
                    if (d.get(entryorg) == null || d.get(entrycompany) == null) {
                        errorMsg.append(ResManager.loadKDString("第", "CheckBalanceProcessPlugin_6", "fi-bcm-formplugin", new Object[0])).append(index)
                                .append(ResManager.loadKDString("行分录明细组织和往来组织不能为空", "CheckBalanceProcessPlugin_7", "fi-bcm-formplugin", new Object[0]));
                    }
                    // 校验如果模型下存在我方属性维度，校验我方组织必录
                    if (ctx.isSpptMyCompany() && d.get(entrymycompany) == null) {
                        errorMsg.append(ResManager.loadKDString("第", "CheckBalanceProcessPlugin_6", "fi-bcm-formplugin", new Object[0])).append(index)
                                .append(ResManager.loadKDString("行分录我方组织不能为空", "CheckBalanceProcessPlugin_8", "fi-bcm-formplugin", new Object[0]));
                    }
                    if (this.isExistChangeTypeDimension() && d.get(entrychangetype) == null) {
                        errorMsg.append(ResManager.loadKDString("第", "CheckBalanceProcessPlugin_6", "fi-bcm-formplugin", new Object[0])).append(index)
                                .append(ResManager.loadKDString("行分录变动类型不能为空", "CheckBalanceProcessPlugin_9", "fi-bcm-formplugin", new Object[0]));
                    }
                    // 存在审计线索维度时，审计线索必填
                    if (this.isExistAuditTrailDimension() && d.get(entryaudittrail) == null) {
                        errorMsg.append(ResManager.loadKDString("第", "CheckBalanceProcessPlugin_6", "fi-bcm-formplugin", new Object[0])).append(index)
                                .append(ResManager.loadKDString("行分录审计线索不能为空。", "CheckBalanceProcessPlugin_10", "fi-bcm-formplugin", new Object[0]));
                    }
                    // 校验自定义维度信息是否必录
                    for (int i = 1; i <= userDefinedCount; i++) {
                        if (d.get("entrydim" + i) == null) {
                            errorMsg.append(ResManager.loadKDString("第", "CheckBalanceProcessPlugin_6", "fi-bcm-formplugin", new Object[0])).append(index)
                                    .append(ResManager.loadKDString("行分录自定义维度不能为空。", "CheckBalanceProcessPlugin_11", "fi-bcm-formplugin", new Object[0]));
                            break;
                        }
                    }
                    // 借方科目和贷方科目必须且只能填写一个
                    if ((entryDebitAccount == null && entryCreditAccount == null) || (entryDebitAccount != null && entryCreditAccount != null)) {
                        errorMsg.append(ResManager.loadKDString("第", "CheckBalanceProcessPlugin_6", "fi-bcm-formplugin", new Object[0])).append(index)
                                .append(ResManager.loadKDString("请填写行分录借方科目和贷方科目其中一个的值。", "CheckBalanceProcessPlugin_12", "fi-bcm-formplugin", new Object[0]));
                    }
                    // 借方和贷方的金额必须有一个为0
                    BigDecimal debitValueInput = d.getBigDecimal(entrydebelimval);
                    BigDecimal creditValueInput = d.getBigDecimal(entrycreelimval);
                    // checkInputValue allows at most one non-zero amount per row: 0/0 and 50/0
                    // pass, 50/20 does not. This message carries no row number.
                    if (!this.checkInputValue(debitValueInput, creditValueInput)) {
                        errorMsg.append(ResManager.loadKDString("每行分录中的借方抵销金额和贷方抵销金额，只能填写其中一个的值。", "CheckBalanceProcessPlugin_13", "fi-bcm-formplugin", new Object[0]));
                    }
                    if (StringUtils.isNotEmpty(errorMsg.toString())) {
                        this.getView().showMessage(errorMsg.toString());
                        return;
                    }
                    // 累加借贷方抵销金额
                    debitValue = debitValue.add(debitValueInput);
                    creditValue = creditValue.add(creditValueInput);
                    index++;
                }
                // Totals over all rows must balance; e.g. rows 100/0 and 0/100 pass, while 100/0
                // and 0/90 are rejected.
                if (debitValue.compareTo(creditValue) != 0) {
                    this.getView().showMessage(ResManager.loadKDString("抵销借贷总额不相等，请检查金额。", "CheckBalanceProcessPlugin_15", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                // doSubmit shows its own notification and resets the buttons and cell locks; the
                // refresh afterwards reloads the rows from the record it saved.
                this.doSubmit(ctx);
                // 刷新分录数据
                this.refreshEntryEntity();
            }
        } else {
            throw new KDBizException(ResManager.loadKDString("对账记录已删除，请刷新后重试。", "CheckBalanceProcessPlugin_25", "fi-bcm-formplugin", new Object[0]));
        }
    }

    /**
     * 检查录入的两个抵销金额是否有效，抵销借方，贷方金额只能有一个非0
     */
    private boolean checkInputValue(BigDecimal debitValueInput, BigDecimal creditValueInput) {
        // compareTo ignores scale, so 0.00 counts as zero here.
        if (debitValueInput.compareTo(BigDecimal.ZERO) != 0 && creditValueInput.compareTo(BigDecimal.ZERO) != 0) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * 根据差异状态和规则抵销标识判断差异信息的按钮权限
     */
    private void validateManualDiffmode() {
        // Sets toolbar enablement from the stored record. An isautoelim of '1' enables actions
        // only when diffmode is set, '2' disables them, and any other value enables them. A
        // read-only entity, a disabled template, or a template that is not assigned or not
        // effective disables every action with a tip, checked in that order. When enabled, a
        // confirmed record (status 2) keeps only unconfirm active; otherwise unconfirm is off and
        // confirm, add, delete and difference buttons are on.
        CheckParam checkparam = (CheckParam) deSerializedBytes((String) this.getFormCustomParam("checkParam"));
        Long currentPKId = this.getPKId();
        DynamicObject dos = QueryServiceHelper.queryOne("bcm_checkrecord", "status, isautoelim, diffmode,createtype,checktmpl.id,checktmpl.isenable,entity.id,entity.number",
                new QFilter[] { new QFilter("id", "=", currentPKId) });
        boolean isEnable;
        if ("1".equals(dos.getString("isautoelim"))) {
            if (StringUtils.isNotEmpty(dos.getString("diffmode"))) {
                isEnable = true;
            } else {
                isEnable = false;
            }
        } else if ("2".equals(dos.getString("isautoelim"))) {
            isEnable = false;
        } else {
            isEnable = true;
        }

        // 按钮可编辑的前提是，审议流程中所选的对账模板需要分配到该记录的对账组织上，否则不可以操作
        boolean isEffectiveTmpl = true;
        // The template must first be assigned to this record's entity in the scene and then be
        // effective in the year and period; an empty assignment set skips the second query.
        Set<Long> dispensedTmpls = CheckUtil.queryDispensedTmpls(this.getModelId(), (Long) checkparam.getScene().p1, Sets.newHashSet(dos.getLong("checktmpl.id")), null,
                Sets.newHashSet(dos.getString("entity.number")));
        if (dispensedTmpls.size() > 0) {
            Set<Long> tmplIdSet = CheckUtil.queryEffectiveTmpls(this.getModelId(), (Long) checkparam.getYear().p1, (Long) checkparam.getPeriod().p1, dispensedTmpls);
            isEffectiveTmpl = !tmplIdSet.isEmpty();
        } else {
            isEffectiveTmpl = false;
        }
        // 刷新按钮可用状态
        String[] btns = ((Set<String>) CheckUtil.diffSettingOrderList.stream().map(e -> "btn_aobo" + e).collect(Collectors.toSet())).toArray(new String[0]);
        String msg = "";
        PermissionService permissionService = PermissionServiceImpl.getInstance(getModelId());
        Long entityDimensionId = MemberReader.getDimensionIdByNum(getModelId(), PresetConstant.ENTITY_DIM);
        // 检查读权限
        if (permissionService.isAllReadPerm(entityDimensionId, "bcm_entitymembertree", Sets.newHashSet(dos.getLong("entity.id")))) {
            msg = ResManager.loadKDString("当前用户对该条数据仅有只读权限。", "CheckBalanceProcessPlugin_27", "fi-bcm-formplugin", new Object[0]);
        } else if (!dos.getBoolean("checktmpl.isenable")) {
            msg = ResManager.loadKDString("对账模板已被禁用。", "CheckBalanceProcessPlugin_29", "fi-bcm-formplugin", new Object[0]);
        } else if (!isEffectiveTmpl) {
            msg = ResManager.loadKDString("对账模板未分配或不适用有效期间。", "CheckBalanceProcessPlugin_31", "fi-bcm-formplugin", new Object[0]);
        }
        if (!msg.isEmpty()) {
            this.getView().setEnable(false, new String[] { "btn_submit", "btn_unaudit", "btn_newentry", "btn_delentry" });
            this.getView().setEnable(false, btns);
            this.getView().showTipNotification(msg);
            return;
        }
        this.getView().setEnable(isEnable, new String[] { "btn_submit", "btn_unaudit", "btn_newentry", "btn_delentry" });
        // 刷新按钮可用状态
        this.getView().setEnable(isEnable, btns);
        // 如果按钮可用，则在单据状态为已确认的时候禁用
        if (isEnable) {
            this.getView().setEnable(dos.getInt("status") != 2, new String[] { "btn_submit", "btn_newentry", "btn_delentry" });
            this.getView().setEnable(dos.getInt("status") != 2, btns);
            this.getView().setEnable(dos.getInt("status") == 2, new String[] { "btn_unaudit" });
        }

    }

    /**
     * 若处理方式为人工处理，存在差异状态，则可编辑借方金额和贷方金额
     */
    private void forbiddenEdit() {
        // Locks grid cells row by row. With no diffmode, or on a confirmed record (status 2),
        // every row is locked. Otherwise only rows with an original debit or credit or a
        // template-entry link are locked, so user-added zero rows stay editable. In locked rows
        // every column is disabled except the two elimination amounts, which stay enabled only
        // when diffmode is 3 and the record is not confirmed.
        Long currentPKId = this.getPKId();
        DynamicObject dos = QueryServiceHelper.queryOne("bcm_checkrecord", "diffmode, status,createtype", new QFilter[] { new QFilter("id", "=", currentPKId) });
        int rows = this.getModel().getEntryRowCount(entryentity);
        List<Integer> list = new ArrayList<>(10);
        List<Integer> list_audit = new ArrayList<>(10);
        List<Integer> list_unaudit = new ArrayList<>(10);
        // status comes back as a string and is parsed; diffmode, when present, is parsed the same
        // way below.
        if (kd.bos.util.StringUtils.isEmpty(dos.getString("diffmode")) || Integer.parseInt((String) dos.get("status")) == 2) {
            // 差异处理方式为空或单据已确认时，所有分录禁用编辑
            for (int i = 0; i < rows; i++) {
                list_audit.add(i);
            }
            list = list_audit;
        } else {
            // 禁用编辑补充对账来源的明细分录
            for (int i = 0; i < rows; i++) {
                DynamicObject rowObj = this.getModel().getEntryRowEntity(entryentity, i);
                if (rowObj.getBigDecimal(entrycredit).compareTo(BigDecimal.ZERO) != 0 || rowObj.getBigDecimal(entrydebit).compareTo(BigDecimal.ZERO) != 0
                        || rowObj.getLong(checktmplentry) != 0L) {
                    list_unaudit.add(i);
                }
            }
            list = list_unaudit;
        }
        for (int i = 0; i < list.size(); i++) {
            for (String column : allColumns) {
                // The amount columns follow the diffmode and status rule; in the branch where
                // every row is locked that rule always yields disabled.
                if (column.equals(entrydebelimval) || column.equals(entrycreelimval)) {
                    if (!kd.bos.util.StringUtils.isEmpty(dos.getString("diffmode")) && Integer.parseInt((String) dos.get("diffmode")) == 3
                            && Integer.parseInt((String) dos.get("status")) != 2) {
                        this.getView().setEnable(true, list.get(i), new String[] { column });
                    } else {
                        this.getView().setEnable(false, list.get(i), new String[] { column });
                    }
                } else {
                    // All other columns in a locked row are disabled without condition.
                    this.getView().setEnable(false, list.get(i), new String[] { column });
                }
            }
        }
    }

    /**
     * 获取上一条对账记录
     */
    private void actionLastentry() {
        // Step 0 moves to the previous id in rows. At the first record changePKId only shows a
        // tip, and the refreshes below redraw the same record.
        this.changePKId(0);
        this.refreshEntryEntity();
        // 启用或禁用功能按钮，并刷新页面数据
        validateManualDiffmode();
        // 禁用编辑
        forbiddenEdit();
    }

    /**
     * 获取下一条对账记录
     */
    private void actionNextentry() {
        // Step 1 moves to the next id. At the last record selectPK stays unchanged, so the same
        // record is redrawn.
        this.changePKId(1);
        this.refreshEntryEntity();

        // 启用或禁用功能按钮，并刷新页面数据
        validateManualDiffmode();
        // 禁用编辑
        forbiddenEdit();
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        // A new row gets the record number. If a previous row exists, the new row inherits that
        // row's base-data references and takes the audit trail and account from the template's
        // difference item, the first template entry flagged diffitem. The account is used only if
        // it is a leaf with isaccountoffset set; drcrdirect equal to BORROW_PLUS_lOAN_MINUS puts
        // it in the credit column, and any other value puts it in the debit column.
        super.afterAddRow(e);
        int entryRowCount = this.getModel().getEntryRowCount(entryentity);
        IDataModel model = this.getModel();
        // 设置编号
        model.setValue(entrynum, this.getPageCache().get("add_num"), entryRowCount - 1);
        // When the grid was empty before the add, the new row gets only its number and inherits
        // nothing.
        if (entryRowCount >= 2) {
            DynamicObjectCollection entrys = this.getModel().getEntryEntity(entryentity);
            // The row just before the new one, used as the source of inherited values.
            DynamicObject entry = (DynamicObject) entrys.get(entryRowCount - 2);
            Long elimAudittrailId = 0L;
            Long elimAccountId = 0L;
            boolean isDc = false;
            DynamicObject record = QueryServiceHelper.queryOne("bcm_checkrecord", "id,checktmpl.id", new QFilter[] { new QFilter("id", "=", this.getPKId()) });
            if (record == null) {
                throw new KDBizException(ResManager.loadKDString("对账记录已删除，请刷新后重试。", "CheckBalanceProcessPlugin_25", "fi-bcm-formplugin", new Object[0]));
            }
            DynamicObject template = BusinessDataServiceHelper.loadSingleFromCache(record.getLong("checktmpl.id"), "bcm_checktmpl");
            DynamicObjectCollection entries = template.getDynamicObjectCollection("entryentity");
            Optional<DynamicObject> diffitem = entries.stream().filter(tmplEntry -> tmplEntry.getBoolean("diffitem")).findFirst();
            if (diffitem.isPresent()) {
                DynamicObjectCollection elimdetailscope = diffitem.get().getDynamicObjectCollection("elimdetailscope");
                Optional<DynamicObject> elimaudittrail = elimdetailscope.stream().filter(p -> "elimaudittrail".equals(p.getString("elimsign"))).findFirst();
                if (elimaudittrail.isPresent()) {
                    elimAudittrailId = elimaudittrail.get().getLong("elimmemberid");
                }
                Optional<DynamicObject> elimAccount = elimdetailscope.stream().filter(p -> "elimaccounttree".equals(p.getString("elimsign"))).findFirst();
                if (elimAccount.isPresent()) {
                    IDNumberTreeNode acct = MemberReader.findMemberById(this.getModelId(), DimEntityNumEnum.getEntieyNumByNumber(PresetConstant.ACCOUNT_DIM),
                            elimAccount.get().getLong("elimmemberid"));
                    // For a found member the base tree node is used for the checks below;
                    // NotFoundTreeNode is checked as it is.
                    if (acct != IDNumberTreeNode.NotFoundTreeNode) {
                        acct = acct.getBaseTreeNode();
                    }
                    // A missing isaccountoffset property counts as false.
                    boolean isaccountoffset = acct.getProperty("accountpart.isaccountoffset") == null ? false : (boolean) acct.getProperty("accountpart.isaccountoffset");
                    if (acct.isLeaf() && isaccountoffset) {
                        elimAccountId = acct.getId();
                        isDc = DrCRDirectEnum.BORROW_PLUS_lOAN_MINUS.getOIndex().equals(acct.getProperty("drcrdirect"));
                    }
                }
            }
            // The audit trail and account columns come from the template, left at 0 when nothing
            // is found; only one account column is written, and with no offset account a 0 goes to
            // the debit column. Every other column copies only base-data values from the previous
            // row by id, so amounts and plain values stay at their defaults.
            for (String colname : allColumns) {
                if (entryaudittrail.equals(colname)) {
                    model.setValue(colname, elimAudittrailId, entryRowCount - 1);
                } else if (entrydebitaccout.equals(colname)) {
                    if (!isDc) {
                        model.setValue(colname, elimAccountId, entryRowCount - 1);
                    }
                } else if (entrycreditaccout.equals(colname)) {
                    if (isDc) {
                        model.setValue(colname, elimAccountId, entryRowCount - 1);
                    }
                } else {
                    Object value = entry.get(colname);
                    if (value instanceof DynamicObject) {
                        model.setValue(colname, ((DynamicObject) value).get(entryid), entryRowCount - 1);
                    }
                }
                // The number and template cells of the new row are locked.
                if (colname.equals(entrynum) || colname.equals(entrytmpl)) {
                    this.getView().setEnable(false, entryRowCount - 1, new String[] { colname });
                }
            }
        }
        // 设置抵销差异
        setTotalDiffAmountTip();
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        // Recomputes the difference tip after rows are removed.
        super.afterDeleteRow(e);
        // 设置抵销差异
        setTotalDiffAmountTip();
    }

    /**
     * Saves the confirmation in one transaction. The grid rows become a new record object. If any
     * row has a non-zero elimination amount, an elimination adjustment and its data rows are
     * built, balanced, saved and mapped, and linked adjustments are generated for linkage
     * templates. A stage lock on the generated adjustments deletes them again and keeps the record
     * unconfirmed (status 1); otherwise a trace log is written and the adjustment number stored.
     * The old record is then replaced by newObj. Any exception rolls back, logs a failure and
     * rethrows.
     */
    private void doSubmit(ICheckContext ctx) {
        Long pk = getPKId();
        DynamicObject source = BusinessDataServiceHelper.loadSingle(pk, "bcm_checkrecord");
        boolean isLock = false;
        try (TXHandle tx = TX.required()) {
            try {
                DynamicObjectCollection rows = this.getModel().getEntryEntity(entryentity);
                DynamicObject newObj = CheckRecordHelper.toCheckDynamicObject(source, rows);
                if (checkIfBuildEliminationEntry()) {
                    DynamicObject elimDynaObj = CheckRecordHelper.buildElimDynamicObject(ctx, newObj);

                    DynamicObjectCollection elimDataDynaObj = CheckRecordHelper.buildElimDataDynamicObject(newObj, elimDynaObj, EntrySourceEnum.CHECKAUTOCREATE, ctx);
                    CheckRecordHelper.resetAdjustBalance(ctx.getModel().p1, Lists.newArrayList(elimDynaObj), elimDataDynaObj);
                    // When the builders produce no data rows nothing is saved for the adjustment,
                    // but the record is still replaced below.
                    if (!elimDataDynaObj.isEmpty()) {
                        List<Long> elimDynaPks = new ArrayList<>(10);
                        // Starts with the new adjustment id and later gains linked adjustment ids,
                        // so the lock check and the deletions cover them together.
                        elimDynaPks.add(elimDynaObj.getLong("id"));
                        SaveServiceHelper.save(elimDynaObj.getDynamicObjectType(), new Object[] { elimDynaObj });
                        SaveServiceHelper.save(elimDataDynaObj.getDynamicObjectType(), elimDataDynaObj.toArray(new Object[0]));

                        CheckRecordHelper.saveAdjustMapping(elimDataDynaObj);
                        // checktmpl.islinkage equal to 1 triggers linkage generation; the linked
                        // adjustments are then found by their linkagelinksource pointing at the
                        // new adjustment.
                        if (source.getInt("checktmpl.islinkage") == 1) {
                            LinkageMappingService.newObject(elimDynaObj, EntrySourceEnum.CHECKLINKAGECREATE).buildAutoElimLinkage();
                            // 关联抵销生成的分录一并处理
                            List<Object> linkIds = QueryServiceHelper.queryPrimaryKeys("bcm_rptadjust",
                                    new QFilter("linkagelinksource", "in", elimDynaPks).toArray(), null, -1);
                            for (Object linkId : linkIds) {
                                elimDynaPks.add(Long.valueOf(linkId.toString()));
                            }
                        }

                        // 校验生成的分录数据是否被分阶段锁定
                        Set<Pair<String, String>> pairLockList = new HashSet<>(16);
                        // The callback collects every locked pair into pairLockList for the
                        // message and returns an empty string; the returned table is non-empty
                        // when any lock applies.
                        HashBasedTable<Long, Long, List<String>> adjustDataLock = AdjustOperationHelper.batchCheckOlapDataLockByIds("CheckService.doSubmit",
                                new AdjustOperationContext(ctx.getModel().p1, ctx.getCheckParam().getScene().p1, ctx.getCheckParam().getYear().p1, ctx.getCheckParam().getPeriod().p1), elimDynaPks, pair -> {
                                    pairLockList.addAll((Collection) pair.p2);
                                    return "";
                                });
                        if (!adjustDataLock.isEmpty()) {
                            isLock = true;
                            // The record keeps isautoelim '1' and status 1, so it is saved as
                            // unconfirmed.
                            newObj.set("isautoelim", "1");
                            newObj.set("status", 1);
                            // Mappings are deleted first, then data rows, then the adjustment
                            // headers, all inside the same transaction.
                            BusinessDataWriter.delete("bcm_linkadjust_mapping", new QFilter[] { new QFilter("elim.id", "in", elimDynaPks) });
                            BusinessDataWriter.delete("bcm_rptadjustdata", new QFilter[] { new QFilter("adjust.id", "in", elimDynaPks) });
                            BusinessDataWriter.delete(BusinessDataServiceHelper.newDynamicObject("bcm_rptadjust").getDynamicObjectType(), elimDynaPks.toArray());
                            // Each lock pair prints as p1(p2), joined by commas, e.g. A(B),C(D);
                            // the order follows the set and is not fixed.
                            this.getView().showTipNotification(String.format(ResManager.loadKDString("生成分录数据存在如下分阶段锁定，生成分录失败：%s。", "CheckBalanceProcessPlugin_33", "fi-bcm-formplugin", new Object[0]),
                                    String.join(",", pairLockList.stream().map(p -> String.format("%s(%s)", p.p1, p.p2)).collect(Collectors.toSet()))));
                        } else {

                            // 记录数据库日志
                            Map<String, Set<String>> adjGroupNums = new HashMap<>(16);
                            // The trace log keys the adjustment number to the record number.
                            adjGroupNums.put(elimDynaObj.getString("number"), Sets.newHashSet(newObj.getString("number")));
                            AdjustCheckServiceHelper.doSysToMddWithTraceLog(ResManager.loadKDString("对账差异处理-确认", "CheckBalanceProcessPlugin_32", "fi-bcm-formplugin", new Object[0]), adjGroupNums,
                                    ctx.getModel().p1, ctx.getCheckParam().getScene().p1, ctx.getCheckParam().getYear().p1, ctx.getCheckParam().getPeriod().p1, elimDynaPks, true);
                            newObj.set("adjustnumber", elimDynaObj.getString("number"));

                        }
                    }
                }
                // The stored record is deleted by pk and newObj saved, inside the same transaction
                // as the adjustment writes.
                DeleteServiceHelper.delete(source.getDataEntityType(), new Object[] { pk });
                SaveServiceHelper.save(source.getDataEntityType(), new Object[] { newObj });
                this.writeMultiLangLog(OpNameMultiLangEnumBridge.genOpNameBridge(OpItemEnum.DOSUBMIT.getMultiLangEnumBridge(), OpItemEnum.DOSUBMIT.getCode()),
                        new OPDescMultiLangEnumBridge("对账记录%1$s差异处理确认%2$s", "CheckBalanceProcessPlugin_38", "fi-bcm-formplugin", OPDescMultiLangEnumBridge.genBridgeArgs(
                                new String[] { newObj.getString("number"), ResultStatusEnum.SUCCESS.getName() })));
            } catch (Exception e) {
                // Marks the transaction for rollback; the failure log uses the source number
                // because newObj may not have been built yet.
                tx.markRollback();
                this.writeMultiLangLog(OpNameMultiLangEnumBridge.genOpNameBridge(OpItemEnum.DOSUBMIT.getMultiLangEnumBridge(), OpItemEnum.DOSUBMIT.getCode()),
                        new OPDescMultiLangEnumBridge("对账记录%1$s差异处理确认%2$s", "CheckBalanceProcessPlugin_38", "fi-bcm-formplugin", OPDescMultiLangEnumBridge.genBridgeArgs(
                                new String[] { source.getString("number"), ResultStatusEnum.FAIL.getName() })));
                throw new KDBizException(ThrowableHelper.toString(e));
            }
        }
        // On a stage lock the tip shown above stands in place of the success note.
        if (!isLock) {
            this.getView().showSuccessNotification(ResManager.loadKDString("保存确认成功。", "CheckBalanceProcessPlugin_16", "fi-bcm-formplugin", new Object[0]));
        }
        validateManualDiffmode();
        forbiddenEdit();
    }

    /**
     * 遍历分录数据，检查是否需要生成抵销数据 分录有1条以上抵销借贷方金额不为0，即生成
     */
    private boolean checkIfBuildEliminationEntry() {
        DynamicObjectCollection recs = this.getModel().getEntryEntity(entryentity);
        int entryCount = 0;
        for (DynamicObject entry : recs) {
            BigDecimal debitValueInput = entry.getBigDecimal(entrydebelimval);
            BigDecimal creditValueInput = entry.getBigDecimal(entrycreelimval);
            // Example: rows 0/0 and 0/25 give a count of 1, so the result is true; all-zero rows
            // give false.
            if (debitValueInput.compareTo(BigDecimal.ZERO) == 0 && creditValueInput.compareTo(BigDecimal.ZERO) == 0) {
            } else {
                entryCount++;
            }
        }
        return entryCount > 0;
    }

    /**
     * 反确认功能处理
     */
    private void actionUnAudit() {
        // Unconfirm flow for the current record. Only a confirmed record (status 2) whose
        // isautoelim is not '2' is processed, after the archiving, data period, all-in-one and
        // quote-lock checks. CheckUtil.unAuditBatch returns failure groups keyed adjuststagelock,
        // adjustsharelock and adjustunautolock, and each group becomes a line of the message and a
        // log entry. An isautoelim of '2' or a status of 1 gets a refusal message. An empty
        // message takes the success path.
        Long pkid = getPKId();
        DynamicObject dyn = QueryServiceHelper.queryOne("bcm_checkrecord", "id, number, status, isautoelim,diffmode,entity.id,entity.number,entity.name",
                new QFilter[] { new QFilter("id", "=", pkid) });
        StringBuilder msg = new StringBuilder();

        if (dyn == null) {
            throw new KDBizException(ResManager.loadKDString("对账记录已删除，请刷新后重试。", "CheckBalanceProcessPlugin_25", "fi-bcm-formplugin", new Object[0]));
        } else {
            OpNameMultiLangEnumBridge opName = new OpNameMultiLangEnumBridge("反确认", "CheckMainPagePlugin_31", "fi-bcm-formplugin", "unConfirm");
            CheckParam checkparam = (CheckParam) deSerializedBytes((String) this.getFormCustomParam("checkParam"));
            // The log prefix joins the scene, year and period names with spaces; names A, B and C
            // give 'A B C'.
            String logPrefix = String.join(" ", checkparam.getScene().p2, checkparam.getYear().p2, checkparam.getPeriod().p2);
            // A confirmed record with isautoelim '2' does not enter this branch and falls to the
            // next one.
            if (dyn.getInt("status") == 2 && !"2".equals(dyn.getString("isautoelim"))) {
                // 反确认 逻辑
                CheckHelper.isExistArchiving(this.getModelId(), checkparam.getScene().p2, checkparam.getYear().p2, checkparam.getPeriod().p2);
                // 校验是否存在数据期间
                this.checkOrgPeriodOpen(pkid);

                // 如果是智能合并抵销公司
                this.checkAllInOneStatus(dyn.getString("entity.number"), dyn.getString("entity.name"));
                boolean isQuoteLocked = MergeControlHelper.isQuoteLocked(checkparam.getModel().p1, checkparam.getScene().p1, checkparam.getYear().p1, checkparam.getPeriod().p1, dyn.getLong("entity.id"));
                if (isQuoteLocked) {
                    String infoStr = String.format(ResManager.loadKDString("操作失败，如下记录的合并节点在新情景下未开启组织版本化：%s", "CheckMainPagePlugin_94", "fi-bcm-formplugin", new Object[0]), dyn.getString("entity.number"));
                    this.getView().showTipNotification(infoStr);
                    this.writeMultiLangLog(opName, new OPDescMultiLangEnumBridge("%1$s 操作失败，如下记录的合并节点在新情景下未开启组织版本化：%2$s", "CheckMainPagePlugin_log_94", "fi-bcm-formplugin",
                            OPDescMultiLangEnumBridge.genBridgeArgs(new String[] { logPrefix, dyn.getString("entity.number") })));
                    // The quote-lock return skips the button, lock and list refreshes at the end.
                    return;
                }
                // Sent as a batch of one id with this form's entity type name; each key present
                // names a lock group that blocked the action, and p2 holds its display text.
                Map<String, Pair<Set<Long>, String>> unAuditBatch = CheckUtil.unAuditBatch(Lists.newArrayList(pkid), this.getModel().getDataEntityType().getName(), checkparam);

                if (unAuditBatch.containsKey("adjuststagelock")) {
                    String infoStr = String.format(ResManager.loadKDString("如下阶段已锁定，分录数据不允许删除，对应的对账记录反确认失败：%s。", "CheckBalanceProcessPlugin_34", "fi-bcm-formplugin", new Object[0]),
                            unAuditBatch.get("adjuststagelock").p2);
                    msg.append(infoStr).append("\n");
                    this.writeMultiLangLog(opName, new OPDescMultiLangEnumBridge("%1$s 如下阶段已锁定，分录数据不允许删除，对应的对账记录反确认失败：%2$s。", "CheckBalanceProcessPlugin_log_34", "fi-bcm-formplugin",
                            OPDescMultiLangEnumBridge.genBridgeArgs(new String[] { logPrefix, unAuditBatch.get("adjuststagelock").p2 })));
                }
                if (unAuditBatch.containsKey("adjustsharelock")) {
                    String infoStr = String.format(ResManager.loadKDString("如下分录数据存在共享分录，对应的对账记录反确认失败：%s。", "CheckBalanceProcessPlugin_35", "fi-bcm-formplugin", new Object[0]),
                            unAuditBatch.get("adjustsharelock").p2);
                    msg.append(infoStr).append("\n");
                    this.writeMultiLangLog(opName, new OPDescMultiLangEnumBridge("%1$s 如下分录数据存在共享分录，对应的对账记录反确认失败：%2$s。", "CheckBalanceProcessPlugin_log_35", "fi-bcm-formplugin",
                            OPDescMultiLangEnumBridge.genBridgeArgs(new String[] { logPrefix, unAuditBatch.get("adjustsharelock").p2 })));
                }
                if (unAuditBatch.containsKey("adjustunautolock")) {
                    String infoStr = String.format(ResManager.loadKDString("如下分录数据已被手工修改，对应的对账记录反确认失败：%s。", "CheckBalanceProcessPlugin_36", "fi-bcm-formplugin", new Object[0]),
                            unAuditBatch.get("adjustunautolock").p2);
                    msg.append(infoStr).append("\n");
                    this.writeMultiLangLog(opName, new OPDescMultiLangEnumBridge("%1$s 如下分录数据已被手工修改，对应的对账记录反确认失败：%2$s。", "CheckBalanceProcessPlugin_log_36", "fi-bcm-formplugin",
                            OPDescMultiLangEnumBridge.genBridgeArgs(new String[] { logPrefix, unAuditBatch.get("adjustunautolock").p2 })));
                }
                // Rows are reloaded whether or not any locks were reported.
                this.refreshEntryEntity();

            } else if ("2".equals(dyn.getString("isautoelim"))) {
                String infoStr = String.format(ResManager.loadKDString("编号为%s的对账记录为汇总报告确认，不允许反确认。", "CheckBalanceProcessPlugin_20", "fi-bcm-formplugin", new Object[0]), dyn.getString("number"));
                msg.append(infoStr);
                this.writeMultiLangLog(opName, new OPDescMultiLangEnumBridge("编号为%s的对账记录为汇总报告确认，不允许反确认。", "CheckBalanceProcessPlugin_20", "fi-bcm-formplugin",
                        OPDescMultiLangEnumBridge.genBridgeArgs(new String[] { dyn.getString("number") })));

            } else if (dyn.getInt("status") == 1) {
                String infoStr = String.format(ResManager.loadKDString("编号为%s的对账记录状态为未确认，不允许反确认。", "CheckBalanceProcessPlugin_21", "fi-bcm-formplugin", new Object[0]), dyn.getString("number"));
                msg.append(infoStr);
                this.writeMultiLangLog(opName, new OPDescMultiLangEnumBridge("编号为%s的对账记录状态为未确认，不允许反确认。", "CheckBalanceProcessPlugin_21", "fi-bcm-formplugin",
                        OPDescMultiLangEnumBridge.genBridgeArgs(new String[] { dyn.getString("number") })));

            }
            if (msg.length() > 0) {
                this.getView().showMessage("", msg.toString(), MessageTypes.Default);
            } else {
                // Re-enables the grid as a whole; forbiddenEdit below reapplies the per-cell locks
                // from the reloaded status.
                this.getView().setEnable(true, new String[] { entryentity });
                this.getView().showSuccessNotification(ResManager.loadKDString("反确认成功。", "CheckBalanceProcessPlugin_22", "fi-bcm-formplugin", new Object[0]));
                this.writeMultiLangLog(opName, new OPDescMultiLangEnumBridge("反确认成功。", "CheckBalanceProcessPlugin_22", "fi-bcm-formplugin", null));
            }
            // 启用或禁用功能按钮，并刷新页面数据
            validateManualDiffmode();
            // 禁用编辑
            forbiddenEdit();
            // The current record id is passed explicitly rather than read from selectPK.
            this.refreshBillList(pkid.toString());
        }

    }

    /**
     * 校验是否存在数据期间
     */
    private void checkOrgPeriodOpen(Long checkId) {
        // Acts only when model parameter CM012 is on. The ids come from the form's custom params
        // rather than checkParam, and the record's entity number is looked up again. The first
        // element of the returned pair gates the data period and the second the adjustment period;
        // the first closed one throws with the entity number in the message.
        boolean periodManage = ConfigServiceHelper.getBoolParam(this.getModelId(), "CM012");
        if (periodManage) {
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            DynamicObject entityDy = QueryServiceHelper.queryOne("bcm_checkrecord", "entity.number", new QFilter[] { new QFilter("id", "=", checkId) });
            long model = Long.parseLong(customParams.get("KEY_MODEL_ID").toString());
            long scenario = Long.parseLong(customParams.get("KEY_SCENARIO_ID").toString());
            long year = Long.parseLong(customParams.get(KEY_YEAR_ID).toString());
            long period = Long.parseLong(customParams.get(KEY_PERIOD_ID).toString());

            Pair<Boolean, Boolean> periodStatusPair = PeriodSettingHelper.batchSelectPeriodStatusOpenbyUntreated(model, entityDy.getString("entity.number"), scenario, year, period);
            if (!periodStatusPair.p1) {
                throw new KDBizException(
                        String.format(ResManager.loadKDString("合并组织 %s 没有开启数据期间，操作失败。", "CheckBalanceProcessPlugin_17", "fi-bcm-formplugin", new Object[0]), entityDy.getString("entity.number")));
            }
            if (!periodStatusPair.p2) {
                throw new KDBizException(
                        String.format(ResManager.loadKDString("合并组织 %s 没有开启调整分录期间，操作失败。", "CheckBalanceProcessPlugin_18", "fi-bcm-formplugin", new Object[0]), entityDy.getString("entity.number")));
            }
        }
    }

    private void changePKId(int step) {
        // rows arrives as a JSONArray of record ids in display order.
        Object[] rows = ((JSONArray) (this.getFormCustomParam("rows"))).toArray();
        String currentpk = this.getPageCache().get("selectPK");
        int flag = 0;
        int index = 0;
        // Matched by string form. If the current id is not found, index stays 0, so a back step
        // reports the first record and a forward step moves to the second.
        for (Object row : rows) {
            if (currentpk.equals(row.toString())) {
                index = flag;
                break;
            }
            flag++;
        }
        String selectPk = null;
        // Example: rows [5, 7, 9] with current 7: step 0 selects 5 and step 1 selects 9. At either
        // end only a tip is shown and selectPK keeps its value.
        if (step == 0) {
            if (index == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("已经到第一条对账记录。", "CheckBalanceProcessPlugin_23", "fi-bcm-formplugin", new Object[0]));
                return;
            } else {
                selectPk = rows[index - 1].toString();
                this.getPageCache().put("selectPK", selectPk);
            }
        } else if (step == 1) {
            if (index == rows.length - 1) {
                this.getView().showTipNotification(ResManager.loadKDString("已经到最后一条对账记录。", "CheckBalanceProcessPlugin_24", "fi-bcm-formplugin", new Object[0]));
                return;
            } else {
                selectPk = rows[index + 1].toString();
                this.getPageCache().put("selectPK", selectPk);
            }
        }
        // 刷新单据列表
        this.refreshBillList(selectPk);

    }

    /**
     * 获取对账记录id，首次获取时默认取第一条
     */
    private Long getPKId() {
        // Seeds selectPK with the first id in rows on first use; later reads return the cached id,
        // which changePKId updates.
        if (this.getPageCache().get("selectPK") == null) {
            Object[] rows = ((JSONArray) (this.getFormCustomParam("rows"))).toArray();
            this.getPageCache().put("selectPK", rows[0].toString());
        }
        return Long.valueOf(this.getPageCache().get("selectPK"));
    }

    /**
     * 初始化自定义维度信息
     */
    private void initUserDefineDim() {
        // Hides every preset dimension column, then shows and retitles the columns mapped by this
        // model's custom dimensions in dseq order. Example: a dimension with fieldmapped dim2 and
        // name X makes entrydim2 visible with header X. The id and column key of each mapped
        // dimension are cached as JSON under userDefines for initF7Filters.
        Long modelId = this.getModelId();
        DynamicObjectCollection dims = QueryServiceHelper.query("bcm_dimension", "id, name, fieldmapped",
                new QFBuilder().add("model", "=", modelId).add("issysdimension", "=", Boolean.FALSE).toArray(), "dseq");
        // 预设维度默认隐藏
        for (String field : CheckConstant.PRESET_DIMFIELDS) {
            BasedataEdit dataEdit = this.getControl("entry" + field);
            dataEdit.setVisible(null, false);
        }
        // 显示模型下的自定义维度列，并设置列名
        List<Map<String, Object>> userDefines = new ArrayList<>(dims.size());
        for (DynamicObject dim : dims) {
            Map<String, Object> dimMap = new HashMap<>(16);
            BasedataEdit dataEdit = this.getControl("entry" + dim.getString("fieldmapped"));
            dataEdit.setVisible(null, true);
            EntryGrid grid = this.getControl(entryentity);
            grid.setColumnProperty("entry" + dim.getString("fieldmapped"), "header", new LocaleString(dim.getString("name")));
            dimMap.put("id", dim.getLong("id"));
            dimMap.put("dimNum", "entry" + dim.getString("fieldmapped"));
            userDefines.add(dimMap);
        }
        // Serialized to JSON because the page cache stores strings.
        this.getPageCache().put("userDefines", SerializationUtils.toJsonString(userDefines));
    }

    private void initF7Filters() {
        // A model id of 0 skips all filters. The template picker is limited to the model; each
        // cached custom dimension picker is limited to the model, its own dimension id, real
        // storage types and leaf members. Needs the userDefines cache that initUserDefineDim
        // writes.
        long modelid = this.getModelId();
        if (modelid == 0L) {
            return;
        }
        QFilter modelFilter = new QFilter("model", "=", this.getModelId());
        // 对账模板根据模型过滤
        BasedataEdit baseDataF7Tmpl = this.getControl(entrytmpl);
        baseDataF7Tmpl.setQFilter(modelFilter);
        List<Map<String, Object>> list = SerializationUtils.fromJsonString(this.getPageCache().get("userDefines"), List.class);
        if (list.size() > 0) {
            for (Map<String, Object> map : list) {
                BasedataEdit dimF7 = this.getControl(map.get("dimNum").toString());
                QFilter dimFilter = new QFilter("dimension", "=", map.get("id"));
                List<QFilter> dimfilterList = new ArrayList<>(2);
                dimfilterList.add(modelFilter);
                dimfilterList.add(dimFilter);
                dimfilterList.add(new QFilter("storagetype", "in", StorageTypeEnum.getRealStorageEnumIndexs()));
                dimfilterList.add(new QFilter("isleaf", "=", Boolean.valueOf(true)));
                dimF7.setQFilters(dimfilterList);
            }
        }
    }

    @Override
    public <T> T getFormCustomParam(String key) {
        // Unchecked generic cast; callers cast again, e.g. to String for checkParam or JSONArray
        // for rows.
        return (T) this.getView().getFormShowParameter().getCustomParam(key);
    }

    /**
     * 刷新分录信息
     */
    private void refreshEntryEntity() {
        // Reloads the current record with getSelector's fields and rebuilds the grid. It caches
        // the process number and parent long number for the F7 filters, clears the rows, creates
        // one row per stored entry and copies each allColumns key into it. Number, template,
        // status and diffmode come from the header and the rest from the entry. The writes happen
        // between beginInit and endInit, then updateView sends the grid to the client.
        Long currentPk = getPKId();
        DynamicObject rec = BusinessDataServiceHelper.loadSingle(currentPk, "bcm_checkrecord", getSelector());
        this.getPageCache().put("processNum", rec.getString("process.number"));
        this.getPageCache().put("parentLongNumber", rec.getString("entity.longnumber"));
        this.getModel().deleteEntryData(entryentity);
        this.getModel().beginInit();
        int row = 0;
        DynamicObjectCollection doc = rec.getDynamicObjectCollection(entryentity);
        // Sorted in place by seq, so stored seq values 3, 1, 2 fill the rows in order 1, 2, 3.
        doc.sort(Comparator.comparing(e -> e.getInt("seq")));
        this.getModel().batchCreateNewEntryRow(entryentity, doc.size());
        for (DynamicObject dynaObj : doc) {
            DynamicObject rowObj = getModel().getEntryRowEntity(entryentity, row++);
            for (String column : allColumns) {
                switch (column) {
                    case entrynum:
                        rowObj.set(column, rec.get(NUMBER));
                        break;
                    case entrytmpl:
                        rowObj.set(column, rec.get("checktmpl"));
                        break;
                    case entrystatus:
                        rowObj.set(column, rec.get("status"));
                        break;
                    case entrydiffmode:
                        rowObj.set(column, rec.get("diffmode"));
                        break;
                    default:
                        rowObj.set(column, dynaObj.get(column));
                        break;
                }
            }
        }
        // add_num is read by afterAddRow for new rows; add_tmpl holds the template serialized to
        // bytes.
        this.getPageCache().put("add_num", rec.getString(NUMBER));
        this.getPageCache().put("add_tmpl", ObjectSerialUtil.toByteSerialized(rec.get("checktmpl")));
        this.getModel().endInit();
        this.getView().updateView(entryentity);
        // 设置抵销差异
        setTotalDiffAmountTip();
    }

    /**
     * Field list for loadSingle. Every field refreshEntryEntity reads must appear here, e.g.
     * process for process.number and entity.longnumber for the parent long number, and a new
     * allColumns key needs a matching entryentity field.
     */
    private String getSelector() {
        List<String> selector = new ArrayList<>(25);
        selector.add(NUMBER);
        selector.add("entity.longnumber");
        selector.add("elimtype");
        selector.add("process");
        selector.add("status");
        selector.add("checktmpl");
        selector.add(entrydiffmode);
        selector.add("entryentity.entryid");
        selector.add("entryentity.entryorg");
        selector.add("entryentity.entrymycompany");
        selector.add("entryentity.entrycompany");
        selector.add("entryentity.entrydebitaccout");
        selector.add("entryentity.entrycreditaccout");
        selector.add("entryentity.entrychangetype");
        selector.add("entryentity.entryaudittrail");
        selector.add("entryentity.entrydim1");
        selector.add("entryentity.entrydim2");
        selector.add("entryentity.entrydim3");
        selector.add("entryentity.entrydim4");
        selector.add("entryentity.entrydim5");
        selector.add("entryentity.entrydim6");
        selector.add("entryentity.entrydebit");
        selector.add("entryentity.entrycredit");
        selector.add("entryentity.dc");
        selector.add("entryentity.entrydebelimval");
        selector.add("entryentity.entrycreelimval");
        selector.add("entryentity.entryprocess");
        selector.add("entryentity.checktmplentry");
        selector.add("entryentity.seq");
        return String.join(",", selector);
    }

    /**
     * 差异处理
     */
    private void actionDiffProcess(Pair<DiffModeEnum, DiffMethodEnum> diffPair) {
        // Runs a difference action for the current record after the archiving, data period and
        // all-in-one checks. An unconfirmed record (status 1) is grouped under its entity and sent
        // to CheckServiceHelper.check with its template, its record id, a difference-action flag
        // and auto elimination off. A record in any other status sends nothing and ends on the
        // success path. Failures and lock info become a tip, otherwise a success note appears; a
        // log is written only for a non-null diffPair.
        Long rows = this.getPKId();
        if (rows == null || rows == 0) {
            return;
        }
        DynamicObject doc = QueryServiceHelper.queryOne("bcm_checkrecord",
                "id,checktmpl.id, entity.id, entity.number,entity.name, number, status, diffmode, isautoelim,createtype", new QFilter[] { new QFilter("id", "=", rows) });
        if (doc == null) {
            throw new KDBizException(ResManager.loadKDString("对账记录已删除，请刷新后重试。", "CheckBalanceProcessPlugin_25", "fi-bcm-formplugin", new Object[0]));
        }
        // 全局上下文参数
        CheckParam param = (CheckParam) deSerializedBytes((String) this.getFormCustomParam("checkParam"));

        CheckHelper.isExistArchiving(this.getModelId(), param.getScene().p2, param.getYear().p2, param.getPeriod().p2);
        // 校验是否存在数据期间
        this.checkOrgPeriodOpen(rows);

        // 如果是智能合并抵销公司
        this.checkAllInOneStatus(doc.getString("entity.number"), doc.getString("entity.name"));
        OpNameMultiLangEnumBridge opName = new OpNameMultiLangEnumBridge("差异处理", "CheckMainPagePlugin_99", "fi-bcm-formplugin", "differenceDisposal");
        String diffName = CheckUtil.getDiffPairName(diffPair);
        Map<String, Object> result;
        HashMultimap<Pair<Long, String>, Long> mulMap = HashMultimap.create();
        // 只处理未确认的对账记录
        if (doc.getInt("status") == 1) {
            // Only an unconfirmed record is added; otherwise the multimap stays empty and no check
            // runs.
            mulMap.put(Pair.onePair(doc.getLong("entity.id"), doc.getString("entity.number")), doc.getLong("id"));
        }
        StringBuilder msg = new StringBuilder();
        result = new HashMap<>(16);
        List<String> quoteLocked = new ArrayList<>(16);
        mulMap.asMap().forEach((entityPair, ids) -> {
            if (!ids.isEmpty()) {
                CheckParam checkParam = (CheckParam) deSerializedBytes((String) this.getFormCustomParam("checkParam"));
                checkParam.setEntity(entityPair);
                checkParam.setCheckTmpl(Pair.onePair(new Long[] { doc.getLong("checktmpl.id") }, null));
                // checkRecordIds carries the ids of this entity group, here at most one.
                checkParam.put("checkRecordIds", Sets.newHashSet(ids));
                checkParam.put("actionDiffFlag", true);// 进入差异处理动作标识
                // 直接点击差异按钮则不使用自动规则模板
                checkParam.setIsAutoElim("0");
                CheckResult checkResult = CheckServiceHelper.check(new CheckContext(checkParam), diffPair);
                // A null result skips this group; the return only leaves the lambda.
                if (checkResult == null) {
                    return;
                }

                if ("fail".equals(checkResult.getErrorCode())) {
                    msg.append(checkResult.getMessage());
                    msg.append("\n");
                } else {
                    if (checkResult.getData() instanceof Map) {
                        // Data from a successful result is merged into result when it is a Map;
                        // lockAdjustInfo is handled apart from the other keys.
                        result.putAll((Map<? extends String, ? extends Object>) checkResult.getData());
                    }
                }
            }
        });
        for (Map.Entry<String, Object> entry : result.entrySet()) {
            String entity = entry.getKey();
            if ("lockAdjustInfo".equals(entity)) {
                Set<String> flag = (Set<String>) entry.getValue();
                String notification;
                // At most ten locked stage names are listed; e.g. 12 names show the first ten
                // followed by '......'.
                if (flag.size() <= 10) {
                    notification = Joiner.on(",").join(flag);
                } else {
                    notification = (Joiner.on(",").join(new ArrayList<>(flag).subList(0, 10))) + "......";
                }
                String infos = String
                        .format(ResManager.loadKDString("如下阶段已锁定，分录数据不允许修改或生成：%s", "CheckHelper_54", "fi-bcm-formplugin", new Object[0]), notification);
                msg.append(infos).append("\n");
            } else {
                Set<Long> flag = (Set<Long>) entry.getValue();
                // Any other key whose id set contains -4 is added to the quote-locked list.
                if (!flag.isEmpty() && flag.stream().anyMatch(e -> e.intValue() == -4)) {
                    quoteLocked.add(entity);
                }
            }
        }

        if (!quoteLocked.isEmpty()) {
            String notification;
            // Up to five keys are listed in full; more are cut to five followed by '......'.
            if (quoteLocked.size() <= 5) {
                notification = Joiner.on(",").join(quoteLocked);
            } else {
                notification = (Joiner.on(",").join(quoteLocked.subList(0, 5))) + "......";
            }
            msg.append(String.format(ResManager.loadKDString("操作失败，如下记录的合并节点在新情景下未开启组织版本化：%s", "CheckMainPagePlugin_94", "fi-bcm-formplugin", new Object[0]), notification))
                    .append("\n");
        }

        if (msg.length() > 0) {
            if (diffPair != null) {
                this.writeMultiLangLog(opName,
                        new OPDescMultiLangEnumBridge("对账记录%1$s %2$s %3$s", "CheckMainPagePlugin_100", "fi-bcm-formplugin",
                                OPDescMultiLangEnumBridge.genBridgeArgs(new String[] { doc.getString("number"), diffName, ResultStatusEnum.FAIL.getName() })));
            }
            this.getView().showTipNotification(msg.toString());
        } else {
            if (diffPair != null) {
                this.writeMultiLangLog(opName,
                        new OPDescMultiLangEnumBridge("对账记录%1$s %2$s %3$s", "CheckMainPagePlugin_100", "fi-bcm-formplugin",
                                OPDescMultiLangEnumBridge.genBridgeArgs(new String[] { doc.getString("number"), diffName, ResultStatusEnum.SUCCESS.getName() })));
            }
            this.getView().showSuccessNotification(ResManager.loadKDString("差异处理完成。", "CheckBalanceProcessPlugin_26", "fi-bcm-formplugin", new Object[0]));
        }
        // 刷新单据列表
        this.refreshBillList(doc.getString("id"));
        // 刷新分录数据
        this.refreshEntryEntity();
        // Buttons and cell locks are reset from the reloaded status after every non-throwing path.
        validateManualDiffmode();
        forbiddenEdit();

    }

    /**
     * Throws when AllInOneUtils reports the organization as submitted for the model, scenario,
     * year and period taken from the form's custom params; otherwise does nothing. The %2$S
     * conversion prints the organization name in upper case.
     */
    private void checkAllInOneStatus(String orgNUm, String orgName) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Long model = Long.valueOf(customParams.get("KEY_MODEL_ID").toString());
        Long scenario = Long.valueOf(customParams.get("KEY_SCENARIO_ID").toString());
        Long year = Long.valueOf(customParams.get(KEY_YEAR_ID).toString());
        Long period = Long.valueOf(customParams.get(KEY_PERIOD_ID).toString());
        if (AllInOneUtils.isSubmitted(model, orgNUm, scenario, year, period)) {
            throw new KDBizException(String.format(
                    ResManager.loadKDString("合并节点 %1$s %2$S 智能合并默认币流程状态已提交，不允许操作对账分录数据。", "CheckMainPagePlugin_80", "fi-bcm-formplugin", new Object[0]), orgNUm,
                    orgName));
        }
    }

}
