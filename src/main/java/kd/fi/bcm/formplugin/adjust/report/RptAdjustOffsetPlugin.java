/*
 * Drives the spreadsheet editor for one manual offset adjustment entry. The page loads the entry
 * into an adjustment model and a sheet, with one header row and one entry row per sheet row. It
 * answers toolbar clicks, checks each operation with spread validators, keeps the common-dimension
 * F7 fields above the sheet in step with hidden dimension columns, and locks or masks cells by
 * permission. It also exchanges command messages with the split-screen bottom template page. State
 * is shared through the cached adjustment model `adjust` and page-cache keys such as f7MapFields,
 * f7KeyValueMap, sortFlag, showMoreCurrencyValue and linkMarkCell. afterCreateNewData must run
 * setDefaultValue before initPage, because the sheet build reads the model values that
 * setDefaultValue fills in.
 */
package kd.fi.bcm.formplugin.adjust.report;

import com.google.common.collect.ArrayListMultimap;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.util.AdjustDimRedirectHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.AdjustControlConstant;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.Permission.UserTypeEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.dimension.SystemVarsEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.formplugin.adjust.provider.AdjustDimensionScopeProvider;
import kd.fi.bcm.formplugin.adjust.spreadvalidator.AbstractSpreadValidator;
import kd.fi.bcm.formplugin.adjust.spreadvalidator.AdjustCheckArchiveStatusSpreadValidator;
import kd.fi.bcm.formplugin.adjust.spreadvalidator.AdjustCheckCM003SpreadValidator;
import kd.fi.bcm.formplugin.adjust.spreadvalidator.AdjustCheckCommonSpreadValidator;
import kd.fi.bcm.formplugin.adjust.spreadvalidator.AdjustCheckDataNotNullSpreadValidator;
import kd.fi.bcm.formplugin.adjust.spreadvalidator.AdjustCheckDimMemSpreadValidator;
import kd.fi.bcm.formplugin.adjust.spreadvalidator.AdjustCheckDimMemberPermSpreadValidator;
import kd.fi.bcm.formplugin.adjust.spreadvalidator.AdjustSceneVersionSpreadValidator;
import kd.fi.bcm.formplugin.adjust.spreadvalidator.AdjustSpreadValidatorExecute;
import kd.fi.bcm.formplugin.adjust.websocket.AdjustWebSocketCommandProcessor;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.formplugin.util.UserSelectUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.event.NotifyEvent;
import kd.fi.bcm.spread.model.IDimension;
import java.util.ArrayList;
import java.util.Optional;
import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.adjust.operation.AdjustCheckTarLinkRepeatOperation;
import kd.fi.bcm.business.adjust.operation.AdjustCopyOperation;
import kd.fi.bcm.business.adjust.operation.AdjustOperationThreadHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.adjust.servicehelper.AdjustModelBuildServiceHelper;
import kd.fi.bcm.formplugin.guidemenu.GuidePageUtils;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;
import kd.fi.bcm.formplugin.util.ShowOperationMsgUtil;
import kd.fi.bcm.spread.common.util.StringUtil;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;
import java.math.BigDecimal;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicReference;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.fi.bcm.business.adjust.util.AdjustConvertUtil;
import kd.fi.bcm.business.check.CheckParam;
import kd.fi.bcm.business.formula.calculate.CalculateService;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.express.ExpressStatus;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.CheckCreateTypeEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.adjust.LinkAdjustMappingEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.util.InvestUtils;
import kd.fi.bcm.formplugin.adjust.model.Colmun;
import kd.fi.bcm.formplugin.cslscheme.RptAdjustEntryCopyHelper;
import kd.fi.bcm.spread.domain.view.Sheet;
import org.apache.commons.compress.utils.Sets;
import com.google.common.collect.Maps;
import java.util.stream.Stream;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.business.adjust.model.CommDimensionEntry;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.formplugin.analytics.SearchHelper;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadUtils;
import java.util.EventObject;
import java.util.Objects;
import kd.bos.bill.OperationStatus;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.container.AdvContainer;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.common.annotation.SDKMark;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.enums.DrCRDirectEnum;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.formplugin.report.multi.ReportTabInfo;
import kd.fi.bcm.formplugin.report.multi.ReportTabManager;
import kd.fi.bcm.formplugin.template.util.TemplateExtDataAreaUtil;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import com.google.common.collect.HashMultimap;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.inputReader.DimMemberNode;
import kd.fi.bcm.business.adjust.model.SpreadDimensionEntry;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.formplugin.adjust.servicehelper.AdjustStyleBuildServiceHelper;
import org.apache.commons.lang3.BooleanUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.fi.bcm.business.adjust.util.AdjustBusinessTypeUtil;
import kd.fi.bcm.business.dimension.util.ModelUtil;
import kd.fi.bcm.business.model.UserSelectModel;
import kd.fi.bcm.business.serviceHelper.UserSelectServiceHelper;
import kd.fi.bcm.common.enums.BusinessTypeEnum;
import kd.fi.bcm.formplugin.util.TemplateDimSettingUtil;
import java.util.Arrays;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.container.Container;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.fi.bcm.business.adjust.controller.AdjustShowStyleController;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.util.AccountMemberUtil;
import kd.fi.bcm.common.util.BlackListUtils;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.DataEntityUtils;
import java.util.Collection;
import java.util.Locale;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.spread.LookUpDataArgs;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ContainerAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FieldsetPanelAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.fi.bcm.business.permission.permclass.PermClassCache;
import kd.fi.bcm.common.enums.Permission.DataTypeEnum;
import kd.fi.bcm.spread.model.UserObject;
import java.util.LinkedHashSet;
import kd.bos.form.IPageCache;
import kd.bos.form.container.Tab;
import kd.bos.form.container.TabPage;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.fi.bcm.business.adjust.link.LinkageMappingServiceHelper;
import kd.fi.bcm.business.websocket.BcmWebSocketManger;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.template.model.AskExcuteInfo;
import kd.fi.bcm.spread.domain.view.event.EventConstant;
import kd.fi.bcm.spread.model.DimMember;

/**
 * Report page plugin for offset adjustment entries.
 */
public class RptAdjustOffsetPlugin extends AbstractRptAdjustDraftBasePlugin {


    /**
     * Page-cache key for the other-currency toggle: btn_showmorecurrency stores "1" or "0", and
     * setColumnVisble reads it to decide whether per-currency columns (keys containing "_") are
     * shown.
     */
    private static final String SHOW_MORE_CURRENCY_VALUE = "showMoreCurrencyValue";
    private static final String UN_DISPLAY = "0";
    private static final String DISPLAY = "1";
    /**
     * Page-cache key under which viewDimensionInfo stores the serialized linkage-mapping rows when
     * more than one mapping matches the selected entry row.
     */
    private static final String MAPPINGLIST_KEY = "dyList";
    /**
     * Page-cache key holding the id of the linkage mapping shown first, written together with the
     * mapping list above.
     */
    private static final String MAPPING_CURRENTID = "currentID";
    private static final String PERMISSION_CLASS = "permclass";
    private static final String ENTITY = "entity";
    private static final String SCENARIO_ID = "scenarioId";
    private static final String TEMPLATE_CATALOG = "templatecatalog";

    private static final String btn_sharesetting = "btn_sharesetting";

    private static final String btn_shareentrysearch = "btn_shareentrysearch";

    /**
     * Page-cache key of the cell marked by cellMark; the value has the form "row@col", for example
     * "3@2", and clearCellMark parses it back.
     */
    private static final String LINK_MARK_CELL = "linkMarkCell";

    /**
     * Runs on each request before controls are built, so the runtime-added common-dimension fields
     * and the entity single-member F7 exist before any event touches them.
     */
    @Override
    public void initialize() {
        super.initialize();
        // Re-adds the bcm_ F7 fields listed in the f7MapFields cache to the entity type;
        // initPageViewPanel writes that list when the field panel is built.
        bindCtrlMapping();

        Map<String, SingleF7TypeEnum> map = new HashMap<>(16);
        // The header entity field is registered as a NOLEAF single-member F7, so non-leaf
        // organisations can be chosen there, unlike the leaf-only checks on the common dimension
        // fields.
        asMapF7toType(Collections.singletonList(ENTITY), SingleF7TypeEnum.NOLEAF, map);
        initSingleMemberF7(map);
    }

    /**
     * 头区域数据也不能写公式
     */
    @Override
    protected void handleUpdateFormulaBeforeEvent(NotifyEvent e) {
        Cell cell = (Cell) e.getSource();
        // A non-null header means the column is an entry column of the adjustment area. The
        // formula is refused there: the event is cancelled, the formula is removed in the sheet
        // handler and the cell's current value is written back, so the cell keeps a plain value.
        if (getHeader(cell.getCol()) != null) {
            getErrorCatcher().collectMsg(cell.getRow(), ResManager.loadKDString("调整分录借贷、金额单元格不允许设置公式，已自动去除相应格式。",
                    "RptAdjustOffsetPlugin_1", "fi-bcm-formplugin"));
            e.setCancel(true);
            getAdjustSheetHandler().setFormula(cell.getRow(), cell.getCol(), null);
            getAdjustSheetHandler().setCellValue(cell.getRow(), cell.getCol(), cell.getValue());
        }
    }

    /**
     * 过滤列覆盖字段，排除 根据 已有配置 以及 控制不需要手工维护的字段， 将空行和不合法的数据剔除出来
     */
    @Override
    protected void handleUpdateMulvalueBeforeEvent(List<LinkedHashMap<String, Object>> values) {
        // Column indexes are looked up by their entity sign through the area position manager, so
        // they follow the current layout rather than fixed positions.
        int groupIndex = getAreaPositionManger().getColIndexBySign("groupnum");
        int seqIndex = getAreaPositionManger().getColIndexBySign("dseq");
        // Turns each column sign that must not be edited by hand into its column index; pasted
        // values for these columns are dropped below.
        Set<Integer> noNeedManualChangedColSet = getNoNeedManualChangedColNumSet().stream()
                .map((p) -> getAreaPositionManger().getColIndexBySign(p)).collect(Collectors.toSet());
        // Outside the RAdj process the Currency column is read-only too, matching the lock that
        // repairSpreadStyle and insertSpaceRow apply to that column.
        if (!"RAdj".equals(getAdjustModel().getProcess())) {
            noNeedManualChangedColSet
                    .add(getAreaPositionManger().getColIndexBySign("Currency"));
        }
        if (!values.isEmpty()) {
            // The first and last posted entries give the pasted row span. For example, rows 98 to
            // 105 on a sheet whose getMaxRowCount is 100 call repairSpreadStyle(98, 8), so the new
            // rows get F7 and number formats.
            int startRow = Integer.parseInt(values.get(0).get("r").toString());
            int endRow = Integer.parseInt(values.get(values.size() - 1).get("r").toString());
            if (endRow > getEffectiveSheet().getMaxRowCount()) {
                repairSpreadStyle(startRow, endRow - startRow + 1);
            }
        }
        // Drops header-row values (row 0), values for protected columns, and values for the
        // sequence and group-number columns. Those two columns are also set to null in the
        // handler, so pasted sequence or group numbers never stay in the sheet.
        values.removeIf(cellData -> {
            int row = Integer.parseInt(cellData.get("r").toString());
            int col = Integer.parseInt(cellData.get("c").toString());
            if (row < 1 || noNeedManualChangedColSet.contains(col)) {
                return true;
            }
            if (seqIndex == col || groupIndex == col) {
                getAdjustSheetHandler().setCellValue(row, col, null);
                return true;
            }
            return false;
        });
    }

    /**
     * 批量更新数据后刷新列显示及同列填充按钮状态
     */
    @Override
    protected void handleUpdateMulvalueAfterEvent(List<LinkedHashMap<String, Object>> postDataInfoList) {
        // After the base update, column visibility is re-evaluated, because new values can make
        // every row share one member (hiding that column) or break such a match (showing it
        // again).
        super.handleUpdateMulvalueAfterEvent(postDataInfoList);
        setColumnVisble();
        // 设置同列填充按钮的显示名称
        setBtnKeyShowName("btn_showsamecolmun", isBtnKeyShow("btn_showsamecolmun"));
    }

    /**
     * 对于超出已有行数的位数范围要加上相应的格式
     */
    private void repairSpreadStyle(int r, int rc) {
        // r is the first row and rc the row count. Every known column gets the format of its kind:
        // dimension columns (those in the context number map) get the F7 style, except Currency
        // outside RAdj, which is locked instead; rate columns get four decimals;
        // before-conversion, debit, credit and amount columns get two decimals.
        Map<String, Integer> indexMap = this.createOrGetIndexMap();
        // 取当前已设置属性的列
        for (String colmn : indexMap.keySet()) {
            if (getCtx().getSctx().getNumberMap().containsKey(colmn)) {
                if ("Currency".equals(colmn)) {
                    if (!"RAdj".equals(getAdjustModel().getProcess())) {
                        // Currency outside the RAdj process is locked rather than given an F7
                        // style, so manual input cannot pick a currency member there.
                        getAdjustSheetHandler().setCellLock(r, rc, createOrGetIndexMap().get(colmn), 1);
                        continue;
                    }
                }
                getAdjustSheetHandler()
                        .setCellF7Style(r, createOrGetIndexMap().get(colmn), rc, 1, 0, 0);
                continue;
            }
            if (colmn.contains("rate")) {
                getAdjustSheetHandler().setRangeFormat(r, createOrGetIndexMap().get(colmn), rc, 1, "#,##0.0000");
                continue;
            }
            if (colmn.contains("cvtbefore") || colmn.contains("debit") || colmn.contains("credit") || colmn.contains("summoney")) {
                getAdjustSheetHandler().setRangeFormat(r, createOrGetIndexMap().get(colmn), rc, 1, "#,##0.00");
            }
        }
    }

    /**
     * Users whose limited model list contains this model, and entries without a permission class,
     * count as editable. Otherwise the result is true only when the permission class data
     * permission for the current user equals "3".
     */
    private boolean getAdjustPermClassStyle() {
        // 管理员以及模型所有者，有模型下所有分录的修改权限
        boolean modelManage = MemberPermHelper.getLimitedModelListByUser().contains(getModelId());
        // 处理权限类
        if (!modelManage && this.getAdjustModel().getPermClass() != null) {
            String permission = PermClassEntityHelper.getDataPermission(RequestContext.get().getUserId(),
                    UserTypeEnum.USER.getIndex(), ((DynamicObject) this.getAdjustModel().getPermClass()).getString("id"),
                    String.valueOf(getModelId()));
            return "3".equals(permission);
        }
        return true;
    }

    /**
     * 数据校验处理
     */
    @Override
    protected void initSpreadValidators(AdjustSpreadValidatorExecute e) {
        // Validators are added in two layers. Operations that isBtnDataPermControl lists for the
        // report page get the shared checks below, and the switch then adds the checks for each
        // operation key. An operation key in neither layer runs only the base validators.
        super.initSpreadValidators(e);
        if (AdjustControlConstant.isBtnDataPermControl(AdjustControlConstant.ReportPage, e.getOperationKey())) {
            // 添加公共的
            e.addValidator(new AbstractSpreadValidator() {
                // Anonymous validator that combines the mutex-lock check with the template-catalog
                // permission class check. Both report on row -1, which means the whole entry
                // rather than one row.
                @Override
                protected void beforeValidate() {
                }

                @Override
                protected void dealValidate() {
                    // 获取锁定表数据
                    String mutexLocked = RptAdjustOffsetPlugin.this.isMutexLocked();
                    // 存在锁定信息则报错
                    if (StringUtils.isNotEmpty(mutexLocked)) {
                        // A non-empty string from isMutexLocked is the lock message itself and is
                        // reported unchanged. Validation goes on, so the permission class messages
                        // below can be added as well.
                        addErrorMessage(-1, mutexLocked);
                    }
                    // 管理员以及模型所有者，有模型下所有分录的修改权限
                    boolean isModelOwner = MemberPermHelper.getLimitedModelListByUser()
                            .contains(getAdjustModel().getModelId());

                    if (!isModelOwner) {
                        // 获取模板分类的权限类信息
                        ArrayListMultimap<String, Long> calPermCalssMap = PermClassEntityHelper
                                .getPermissionMap("bcm_templatecatalog",
                                        String.valueOf(getModelId()), RequestContext.get().getUserId());
                        // 获取模板分类 id 信息
                        long templatecatalog = LongUtil.toLong(getAdjustModel().getTemplatecatalog());
                        // A catalog id of 0 means the entry has no template catalog, so no catalog
                        // permission applies.
                        if (templatecatalog != 0) {
                            List<Long> noPermCalIds = calPermCalssMap.get("1");
                            // 无权限信息处理
                            if (!CollectionUtils.isEmpty(noPermCalIds) && noPermCalIds.contains(templatecatalog)) {
                                addErrorMessage(-1, ResManager.loadKDString("分类绑定权限类无权",
                                        "AdjustCheckPermValidator_3", "fi-bcm-business"));
                                // Returns after the first catalog error, so a catalog on both
                                // lists reports only the no-permission message.
                                return;
                            }

                            List<Long> readOnlyCalIds = calPermCalssMap.get("2");
                            // 只读权限信息处理
                            if (!CollectionUtils.isEmpty(readOnlyCalIds) && readOnlyCalIds.contains(templatecatalog)) {
                                addErrorMessage(-1, ResManager.loadKDString("分类绑定权限类只读",
                                        "AdjustCheckPermValidator_4", "fi-bcm-business"));
                                return;
                            }

                        }
                    }
                }

                @Override
                protected String getValidatorKey() {
                    // Combines a fixed prefix with the validator base class name, giving the key
                    // "mutexLocked#AbstractSpreadValidator" for this anonymous validator.
                    return "mutexLocked#" + AbstractSpreadValidator.class.getSimpleName();
                }
            });

            e.addValidator(new AdjustSceneVersionSpreadValidator());
            e.addValidator(new AdjustCheckDimMemberPermSpreadValidator(true));
            e.addValidator(new AdjustCheckArchiveStatusSpreadValidator());
            // Copying skips the CM003 check; every other operation that gets the shared checks
            // also runs it.
            if (!"btn_copy".equals(e.getOperationKey())) {
                e.addValidator(new AdjustCheckCM003SpreadValidator());
            }
        }
        switch (e.getOperationKey()) {
            case "btn_tempsave":
                // 校验信息处理操作
                e.addValidator(new AdjustCheckCommonSpreadValidator());
                break;
            case "btn_save":
            case "btn_submit":
                // 传递排序标识
                e.getCtx().addUserObject("sortFlag",
                        this.getPageCache().get("sortFlag"));
                // 校验信息处理操作
                e.addValidator(new AdjustCheckCommonSpreadValidator());
                e.addValidator(new AdjustCheckDataNotNullSpreadValidator());
                e.addValidator(new AdjustCheckDimMemSpreadValidator());
                break;
            case "btn_adddiffentry":
            case "btn_createlinkage":
                // 校验填写的数据是否为空数据
                e.addValidator(new AdjustCheckDataNotNullSpreadValidator());
                // 校验填写数据的正确性
                e.addValidator(new AdjustCheckDimMemSpreadValidator());
                break;
            case "btn_saveastmp":
                e.addValidator(new AdjustCheckDimMemSpreadValidator());
                break;
            case "btn_checkbalance":
                // 校验维度权限
                e.addValidator(new AdjustCheckDimMemberPermSpreadValidator(false));
                break;
            default:
                break;
        }
    }

    /**
     * 底稿中的单笔分录的成员选择器
     */
    @Override
    public void spreadF7Click(int row, int col) {
        // The clicked column's header holds the dimension. Columns without a header dimension,
        // such as amount columns, open no selector.
        Cell header = getHeader(col);
        //证明不是头区域
        if (header == null || CollectionUtils.isEmpty(header.getDimensions())) {
            return;
        }
        //根据表头维度编码取维度
        Dimension dim = getCtx().getSctx().getDimensionByNumber(((IDimension) header.getDimensions().get(0)).getNumber());
        if (dim == null) {
            return;
        }
        SingleF7TypeEnum f7Type = AdjustDimRedirectHelper.getSingeF7Type(dim.getNumber());
        // Entity uses the COMMON selector type and the audit-trail dimension uses LEAF; every
        // other dimension keeps the type given by AdjustDimRedirectHelper.
        if (PresetConstant.ENTITY_DIM.equals(dim.getNumber())) {
            f7Type = SingleF7TypeEnum.COMMON;
        } else if (PresetConstant.AUDITTRIAL_DIM.equals(dim.getNumber())) {
            // 审核记录
            f7Type = SingleF7TypeEnum.LEAF;
        }
        // Clears any isNotPermFilterF7 flag left in the form's custom params before a new selector
        // is built; the Entity branch below passes the flag through the selector's own custom data
        // instead.
        getView().getFormShowParameter().getCustomParams().remove("isNotPermFilterF7");
        BasedataEditSingleMemberF7 f7 = SingleMemberF7Util.createBasedataEditSingleMemberF7(getView(), getModel(), getModelId(), dim.getId(),
                "cellF7", null, true, f7Type);
        f7.setDisplayAllFyOrPeriodMemb(true);
        f7.setCallBackClassName(this.getClass().getName());
        f7.setF7title(ResManager.loadKDString("成员选择", "RptAdjustOffsetPlugin_4", "fi-bcm-formplugin"));
        switch (dim.getNumber()) {
            case "Entity":
                // The Entity selector needs the year number, period, scenario and consolidation
                // scheme to resolve the organisation tree at this point in time; enableScheme is
                // always passed as false.
                Map<String, Object> customData = MapInitHelper.ofMap(
                        "yearNum", MemberReader.findFyMemberById(getAdjustModel().getModelId(), getAdjustModel().getYearId()).getNumber(),
                        "yearId", getAdjustModel().getYearId(),
                        "periodId", getAdjustModel().getPeriodId(),
                        "scenarioId", getAdjustModel().getScenarioId(),
                        "enableScheme", Boolean.FALSE,
                        "cslscheme", UserSelectUtil.getF7SelectId(getView(), "cslscheme"));
                // 关联流程的分录不做前端权限过滤
                if (OrgRelaProcessMembPool.isRelaProcess(getAdjustModel().getProcess())) {
                    // Entries of a process related to organisation relations skip front-end
                    // permission filtering, and the CM030 rule is applied instead.
                    customData.put("isNotPermFilterF7", "1");
                    customData.put("isApplyCM030", Boolean.TRUE);
                }
                f7.setCustomData(customData);
                break;
            case "MyCompany":
                f7.setSystemVariables(SystemVarsEnum.getAdjustVars());
                break;
            default:
                break;
        }

        // The member scope comes from the manual-adjustment dimension scope and is narrowed inside
        // the callback, so every narrowing step sees the scope filter built for this dimension.
        f7.setCustomFilter(AdjustDimensionScopeProvider.getManualDimensionScopeQFilter(getCtx(), getAdjustModel(),
                dim.getId(), false, true, qf -> {
                    // 调整分录将Currency维度进行 DC、EC、PC排除
                    if ("Currency".equals(dim.getNumber())) {
                        // The DC, EC and PC currency members are excluded from entry rows.
                        qf.and("number", "not in", new String[]{"DC", "EC", "PC"});
                    }
                    // 按维度映射进行过滤
                    QFilter accountValFilter = getDimMapFilter(dim.getNumber(), row);
                    if (accountValFilter != null) {
                        qf.and(accountValFilter);
                    }
                    // 特殊维度的额外过滤
                    this.dealSpecialDimensionFilter(dim.getNumber(), qf);
                }));
        f7.click();
    }


    @Override
    public void disPatchMsg(IFormView curview, CommandParam com) {
        // Messages addressed to another form go to the split-screen page over the websocket while
        // one is open; otherwise the base dispatch handles them inside this page.
        String spiltScreanPageId = this.getSpiltScreanPageId();
        if (!com.getReceiver().equals(curview.getFormShowParameter().getFormId()) && spiltScreanPageId != null) {
            AdjustWebSocketCommandProcessor.sendCommandParam(com.getReceiver(), com.getReceiver(),
                    spiltScreanPageId, spiltScreanPageId, com);
        } else {
            super.disPatchMsg(curview, com);
        }
    }



    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // Removes the red tag placed by selectDefaultCell before any button runs, so it marks a
        // cell only until the first toolbar action.
        clearCellMark();
        String key = evt.getItemKey();
        if ("btn_spiltscrean".equals(key)) {
            // Only one split-screen window is allowed; isSpiltScreanModel checks both the page and
            // a live websocket.
            if (isSpiltScreanModel()) {
                this.getView().showTipNotification(ResManager.loadKDString("分屏模式已经开启，请勿重复打开。", "RptAdjustOffsetPlugin_63", "fi-bcm-formplugin", new Object[0]));
                return;
            } else {
                Map<String, String> map = getPagePool(this.getPageCache());
                // Finds the page id of the embedded bottom template page in the page pool by its
                // form id; only the first match is used.
                Optional<String> pageIdOp = map.entrySet().stream().filter(p -> StringUtil.equals(p.getValue(), "bcm_adjustoffset_bottom")).map(p -> p.getKey()).findFirst();
                if (pageIdOp.isPresent()) {
                    IFormView bottomView = this.getView().getView(pageIdOp.get());
                    if (bottomView != null) {
                        FormViewPluginProxy proxy = (FormViewPluginProxy) bottomView.getService(FormViewPluginProxy.class);
                        Optional<IFormPlugin> pluginOp = proxy.getPlugIns().stream().filter(plugin -> plugin instanceof RptAdjustOffsetTemplatePlugin).findFirst();
                        if (pluginOp.isPresent()) {
                            RptAdjustOffsetTemplatePlugin plugin = (RptAdjustOffsetTemplatePlugin) pluginOp.get();
                            // If the bottom template holds data not yet moved into the report, the
                            // user is asked first. Callback addEntry_comfirm in confirmCallBack
                            // sends btn_addentry on Yes and opens the split screen on No.
                            if (plugin.needUpdateListToMainPage()) {
                                this.getView().showConfirm(ResManager.loadKDString("已经在报表中填写了数据，是否要生成分录？", "RptAdjustOffsetTemplatePlugin_1", "fi-bcm-formplugin",
                                        new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("addEntry_comfirm", this));
                                return;
                            }
                        }
                    }
                }
                showSpiltScreanView();
            }
        } else if ("btn_last".equals(key) || "btn_next".equals(key)) {
            // Previous and next walk the adjustment id list passed in by the caller. An entry not
            // on that list leaves both buttons without effect.
            List<Long> adjustList = getShowAdjustList();
            int nowIndex = -1;
            for (int i = 0; i < adjustList.size(); i++) {
                if (this.getAdjustModel().getId() == (adjustList.get(i))) {
                    nowIndex = i;
                }
            }
            if (nowIndex == -1) {
                return;
            }
            //上一条
            if ("btn_last".equals(key)) {
                // At either end of the list a message is collected and the current entry stays
                // open; there is no wrap-around.
                if (nowIndex == 0) {
                    getErrorCatcher().collectMsg(-1, ResManager.loadKDString("当前已经是第一条,无法执行上一条操作。", "RptAdjustOffsetPlugin_67", "fi-bcm-formplugin", new Object[]{}));
                    return;
                }
                nowIndex--;
            }
            //下一条
            else if ("btn_next".equals(key)) {
                if (nowIndex == adjustList.size() - 1) {
                    getErrorCatcher().collectMsg(-1, ResManager.loadKDString("当前已经是最后一条，无法执行下一条操作。", "RptAdjustOffsetPlugin_68", "fi-bcm-formplugin", new Object[]{}));
                    return;
                }
                nowIndex++;
            }

            // With no unsaved edits the neighbour entry is built at once and its header values are
            // written into the form's custom params, so refresh and later reloads see the new
            // entry.
            if (!isModifyStatus()) {
                adjust = AdjustModelBuildServiceHelper.buildAdjustModel(adjustList.get(nowIndex));
                // The linked-page flag is true when the entry's source type equals the LINK source
                // value as a string.
                this.getView().getFormShowParameter().setCustomParam("isLinkPage", (ElimRptAdjSourceTypeEnum.LINK.getValue() + "").equals(this.getAdjustModel().getSourceType()));
                this.getView().getFormShowParameter().setCustomParam("maxgroup", AdjustModelUtil.getMaxGroupIndex(adjust.getId()));
                this.getView().getFormShowParameter().setCustomParam("process", adjust.getProcess());
                this.getView().getFormShowParameter().setCustomParam("selectOrgId", Long.toString(this.getAdjustModel().getMergeId()));
                this.getView().getFormShowParameter().setCustomParam("templatecatalog", adjust.getTemplatecatalog());
                this.getView().getFormShowParameter().setCustomParam("bussinessType", adjust.getBussnesstype());
                this.getView().getFormShowParameter().setCustomParam("isRADJ", adjust.isRADJ());
                this.getView().getFormShowParameter().setCustomParam("scenarioId", adjust.getScenarioId());
                this.getView().getFormShowParameter().setCustomParam("yearId", adjust.getYearId());
                this.getView().getFormShowParameter().setCustomParam("perioId", adjust.getPeriodId());
                // Caching the show parameter keeps the changed custom params for later requests of
                // this page.
                this.getView().cacheFormShowParameter();

                refresh();

            } else {
                // With unsaved edits the target id travels in the callback id as
                // "refreshSpreadData_<id>", and the default branch of confirmCallBack parses it
                // back out.
                this.getView().showConfirm(ResManager.loadKDString("数据已经修改，要放弃修改的内容直接刷新吗？", "RptAdjustOffsetPlugin_10", "fi-bcm-formplugin", new Object[]{}),
                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener("refreshSpreadData_" + adjustList.get(nowIndex), this));
            }

        }
        //增加分录
        else if ("btn_addentry".equalsIgnoreCase(key)) {
            // Asks the bottom template page for its entries. The reply comes back as the
            // returnEntry operation in dealMsg, which calls addEntryToReport.
            CommandParam com = new CommandParam("bcm_adjustoffset_entry", "bcm_adjustoffset_bottom", "getEntry");
            sendMsg(this.getView(), com);
        }// 借贷格式
        else if ("btn_inputmode".equalsIgnoreCase(key)) {
            // The button flips between amount mode ("summoney") and debit/credit mode ("debit").
            // The choice is saved as the user's preference, and the caption names the mode the
            // next click switches to.
            String inputMode = this.getModel().getValue("inputmode").toString();
            Map<String, Object> captionInfo2 = new HashMap<String, Object>(16);
            if ("summoney".equals(inputMode)) {
                setInputMode(false);
                this.getModel().setValue("inputmode", "debit");
                //修改样式
                captionInfo2.put("text",new LocaleString(ResManager.loadKDString("金额式","RptAdjustOffsetPlugin_5", "fi-bcm-formplugin", new Object[]{})));
            } else {
                setInputMode(true);
                this.getModel().setValue("inputmode", "summoney");
                //修改样式
                captionInfo2.put("text",new LocaleString(ResManager.loadKDString("借贷式","RptAdjustOffsetPlugin_6", "fi-bcm-formplugin", new Object[]{})));
            }
            this.getView().updateControlMetadata("btn_inputmode", captionInfo2);
            setColumnVisble();
        }
        else if ("btn_showcalcount".equals(key) || "btn_showsamecolmun".equals(key)) {
            // The remark-column and same-dimension-column buttons each toggle a page-cache flag,
            // re-evaluate columns and relabel themselves.
            switchHoverBtn(key);
        } else if ("btn_back".equals(key) || "btn_audit".equals(key) || "btn_ratify".equals(key)) {
            // After the base class handles back, audit or ratify, the amounts, the button states
            // and the columns are brought in line with the new status.
            resetMoney();
            this.setVisible();
            setColumnVisble();
        } else if ("btn_sharesetting".equals(key)) {
            openShareSettingPage();
        } else if ("btn_shareentrysearch".equals(key)) {
            openShareSearchPage();
        } else if ("btn_saveastmp".equals(key)) {
            // Opens the save-as-template dialog with the entry's business, balance and journal
            // types. The saveAsTmp callback in closedCallBack then opens the template entry form
            // with the current sheet.
            BaseShowParameter bs = new BaseShowParameter();
            bs.setFormId("bcm_adjusttemplate");
            bs.setCustomParam("KEY_MODEL_ID", this.getModelId());
            bs.setCustomParam("bussnesstype", this.getModel().getValue("bussnesstype"));
            bs.setCustomParam("balancetype", this.getModel().getValue("balancetype"));
            bs.setCustomParam("journaltype", this.getModel().getValue("journaltype"));
            bs.setCustomParam("cslscheme", this.getView().getFormShowParameter().getCustomParam("cslscheme"));
            bs.getOpenStyle().setShowType(ShowType.Modal);
            bs.setCloseCallBack(new CloseCallBack(this, "saveAsTmp"));
            this.getView().showForm(bs);
        } else if ("btn_adddiffentry".equals(key)) {
            // Computing exchange differences works on the saved entry, so unsaved edits lead to a
            // save prompt first. The callback save_comfirm_adddiffentry calls adddiffentry
            // whatever the answer.
            if (isModifyStatus()) {
                this.getView().showConfirm(ResManager.loadKDString("分录已变更，是否保存？", "RptAdjustOffsetPlugin_7", "fi-bcm-formplugin", new Object[]{}),
                        MessageBoxOptions.YesNo, new ConfirmCallBackListener("save_comfirm_adddiffentry", this));
            } else {
                adddiffentry();
            }
        } else if ("btn_showmorecurrency".equals(key)) {
            Map<String, Object> captionInfo = new HashMap<String, Object>(16);
            // A cached "1" means other currencies are shown now, so this click hides them. Any
            // other value, including none, shows them.
            if ("1".equals(this.getPageCache().get("showMoreCurrencyValue"))) {
                this.getPageCache().put("showMoreCurrencyValue", "0");
                captionInfo.put("text", new LocaleString(ResManager.loadKDString("显示其他币种","RptAdjustOffsetPlugin_9", "fi-bcm-formplugin", new Object[]{})));
            } else {
                this.getPageCache().put("showMoreCurrencyValue", "1");
                captionInfo.put("text",new LocaleString(ResManager.loadKDString("隐藏其他币种","RptAdjustOffsetPlugin_8", "fi-bcm-formplugin", new Object[]{})));
            }
            this.getView().updateControlMetadata("btn_showmorecurrency", captionInfo);
            setColumnVisble();
        } else if ("btn_layout".equals(key)) {
            openDimSettingPage();
        } else if ("dcsort".equals(key)) {
            showSortDc(true);
        } else if ("cdsort".equals(key)) {
            showSortDc(false);
        } else if ("btn_set_style".equals(key)) {
            showSetStyle();
        } else if ("btn_refresh_style".equals(key)) {
            // Reloading discards the sheet, so unsaved edits need a confirmation; the callback id
            // refreshSpreadData leads to refresh on Yes.
            if (!this.isModifyStatus()) {
                refresh();
            } else {
                this.getView().showConfirm(ResManager.loadKDString("数据已经修改，要放弃修改的内容直接刷新吗？", "RptAdjustOffsetPlugin_10", "fi-bcm-formplugin", new Object[]{})
                        , MessageBoxOptions.OKCancel, new ConfirmCallBackListener("refreshSpreadData", this));
            }
        } else if ("btn_viewcheckrecord".equals(key)) {
            openCheckDetailPage();
        } else if ("btn_checkTarLinkRepeat".equals(key)) {
            try {
                this.getView().showLoading(ResManager.getLocaleString("正在校验中，请稍后...", "RptAdjustOffsetPlugin_12", "fi-bcm-formplugin"));
                AdjustCheckTarLinkRepeatOperation tarLinkCheckService = new AdjustCheckTarLinkRepeatOperation(this.getAdjustModel().getModelId(), this.getAdjustModel().getScenarioId(),
                        this.getAdjustModel().getYearId(), this.getAdjustModel().getPeriodId(), Collections.singletonList(this.getAdjustModel().getId()));
                tarLinkCheckService.excute();
                OperationResult result = tarLinkCheckService.getOperationResult();
                ShowOperationMsgUtil.showOperationResultMulti(result, "", this.getView(), null);
            } finally {
                this.getView().hideLoading();
            }
        } else if ("btn_recollectdata".equals(key)) {
            // flag records success for the operation log written in finally, so the log entry is
            // made whether the recalculation succeeds or fails.
            boolean flag = true;
            try {
                this.getView().showLoading(ResManager.getLocaleString("正在计算中，请稍后...", "RptAdjustOffsetPlugin_13", "fi-bcm-formplugin"));
                recollectdata();
                this.getView().showSuccessNotification(ResManager.loadKDString("重新取数成功。", "RptAdjustOffsetPlugin_48", "fi-bcm-formplugin", new Object[0]));
            } catch (Exception e) {
                flag = false;
                this.getView().showTipNotification(ResManager.loadKDString("重新取数失败：%s", "RptAdjustOffsetPlugin_49", "fi-bcm-formplugin", new Object[]{e.getMessage()}));
            } finally {
                this.getView().hideLoading();
                writeOperationLogForConsole(new OpNameMultiLangEnumBridge("重新取数", "RptAdjustOffsetPlugin_50", "fi-bcm-formplugin", "recollectdata"), flag);
            }
        } else if ("btn_attachment".equals(key)) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("bcm_adjustattchemt");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCustomParam("pkId", this.getAdjustModel().getId());
            this.getView().showForm(showParameter);
        } else if ("btn_copy".equals(key)) {
            // Copying works from the stored record, so unsaved edits block it with a tip instead
            // of being copied silently.
            if (this.isModifyStatus()) {
                this.getView().showTipNotification(ResManager.loadKDString("分录有了修改，请先保存。", "AbstractRptAdjustDraftBasePlugin_43",
                        "fi-bcm-formplugin", new Object[]{}));
                return;
            }
            openNewAdjustPageAfterCopy();
        }
    }

    private void refresh() {
        // If the entry no longer exists in storage only a tip is shown; the sheet is not cleared.
        if (!QueryServiceHelper.exists("bcm_rptadjust", this.getAdjustModel().getId())) {
            this.getView().showTipNotification(ResManager.loadKDString("分录已经被删除或者还未保存，请检查状态。", "AbstractRptAdjustDraftBasePlugin_47",
                    "fi-bcm-formplugin", new Object[]{}));
        } else {
            // Clears the cached spread model, reloads the header fields and the sheet from
            // storage, closes any split-screen page and marks the page unchanged, in that order.
            clearSpreadModel();
            refreshBaseData();
            refreshSpreadData();
            closeSpiltScreanPage();
            setModifyStatus(false);
        }
    }


    private List<Long> getShowAdjustList() {
        // The list arrives as a serialized custom param. Without it the list is empty, so previous
        // and next find nothing and afterCreateNewData hides both buttons.
        String showAdjustListStr = (String) getFormCustomParam("showAdjustList");
        return StringUtil.isEmptyString(showAdjustListStr) ? Collections.emptyList() : (List<Long>) ObjectSerialUtil.deSerializedBytes(showAdjustListStr);
    }

    private void openNewAdjustPageAfterCopy() {
        if (!QueryServiceHelper.exists("bcm_rptadjust", this.getAdjustModel().getId())) {
            this.getView().showTipNotification(ResManager.loadKDString("分录复制失败，当前分录未保存或已被删除。", "RptAdjustOffsetPlugin_37",
                    "fi-bcm-formplugin", new Object[]{}));
            return;
        }
        // Copies only the current entry, running the copy operation in this request with an
        // operation log record that is closed right after.
        AdjustCopyOperation acs = new AdjustCopyOperation(this.getAdjustModel().getModelId(), this.getAdjustModel().getScenarioId(), this.getAdjustModel().getYearId(),
                this.getAdjustModel().getPeriodId(), Collections.singletonList(this.getAdjustModel().getId()), false);
        acs.getAdjLog().loadRecord(AdjustOperationThreadHelper.createAdjustOperRecord(AdjustOperTypeEnum.COPYOPERATION, this.getAdjustModel().getModelId(), this.getAdjustModel().getScenarioId(), this.getAdjustModel().getYearId(), this.getAdjustModel().getPeriodId(), 1));
        acs.excute();
        acs.getAdjLog().endLog();
        OperationResult operationResult = acs.getOperationResult();
        Long newAdjustId = 0L;
        // The source-to-target map holds at most the one copied entry, so its first value is the
        // new entry id; an empty map leaves 0.
        if (!acs.getSrc2tarAdjustIdMap().isEmpty()) {
            newAdjustId = acs.getSrc2tarAdjustIdMap().entrySet().iterator().next().getValue();
        }
        // A missing or zero id counts as a failed copy. The operation message and each Error-level
        // detail are joined with ";"; when none exist a generic failure message is shown.
        if (newAdjustId == null || newAdjustId == 0) {
            List<String> errorInfo = new ArrayList<String>(16);
            if (StringUtils.isNotEmpty(operationResult.getMessage())) {
                errorInfo.add(operationResult.getMessage());
            }
            if (operationResult.getAllErrorInfo() != null && !operationResult.getAllErrorInfo().isEmpty()) {
                operationResult.getAllErrorInfo().forEach(e -> {
                    if (e.getLevel() == ErrorLevel.Error) {
                        errorInfo.add(e.getMessage());
                    }
                });
            }
            if (!errorInfo.isEmpty()) {
                this.getView().showErrorNotification(String.join(";", errorInfo));
            } else {
                this.getView().showErrorNotification(ResManager.loadKDString("复制失败。", "RptAdjustOffsetPlugin_66",
                        "fi-bcm-formplugin", new Object[]{}));
            }

        } else {
            new OpenAdjustPage(newAdjustId).openPage();
        }
    }

    private void showSpiltScreanView() {
        // Links this page to a new global id that serves as the split-screen page id; the new
        // window gets the same common params as the embedded bottom page.
        this.setPageRelation(this.getView().getPageId(), GlobalIdUtil.genGlobalLongId() + "");
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.NewWindow);
        formShowParameter.setFormId("bcm_adjust_container");
        formShowParameter.getCustomParams().putAll(getCommonCustomParamMap());
        formShowParameter.setCustomParam("name", this.getAdjustModel().getName());
        formShowParameter.setCustomParam("number", this.getAdjustModel().getNumber());
        formShowParameter.setCustomParam("spiltscrean_pageId", this.getSpiltScreanPageId());
        formShowParameter.setCustomParam("spiltscrean_pageId", this.getSpiltScreanPageId());
        formShowParameter.setCustomParam("mainview_pageId", this.getMainPageId());
        if (GuidePageUtils.isFromGuide(this.getView())) {
            formShowParameter.setCustomParam("from_guide_page", Boolean.TRUE);
        }
        this.getView().showForm(formShowParameter);
        // In both branches of setReportPanel a true argument hides the bottom panel, so the
        // embedded template is hidden while the split window is open.
        this.setReportPanel(true);
    }

    @Override
    protected void invokeSaveEvent(String saveStatus) {
        // Columns are re-evaluated after saving, because the save can change row contents that
        // decide column visibility.
        super.invokeSaveEvent(saveStatus);
        setColumnVisble();
    }

    /**
     * 获取悬浮按钮是否显示
     */
    private boolean isBtnKeyShow(String btnKey) {
        // The flag is stored as "1" by setBtnKeyShow and is absent when off;
        // ConfigServiceHelper.resolverConfigParam turns the cached string into the boolean.
        return ConfigServiceHelper.resolverConfigParam(getPageCache().get(btnKey));
    }

    /**
     * @Description 设置是否隐藏
     */
    private void setBtnKeyShow(String btnKey, boolean isShow) {
        if (isShow) {
            getPageCache().put(btnKey, "1");
        } else {
            getPageCache().remove(btnKey);
        }
    }

    /**
     * The order matters: the flag is flipped, the columns are re-evaluated with it, and the label
     * is read back from the cache.
     */
    private void switchHoverBtn(String btnKey) {
        setBtnKeyShow(btnKey, !isBtnKeyShow(btnKey));
        setColumnVisble();
        setBtnKeyShowName(btnKey, isBtnKeyShow(btnKey));
    }


	/**
	 * Builds the caption as the "hide" or "show" word followed by the button name; the prefix
	 * follows the btnKeyShow argument.
	 */
	private void setBtnKeyShowName(String btnKey, boolean btnKeyShow) {
		String btnName = "";
		switch (btnKey) {
		case "btn_showcalcount":
			btnName += ResManager.loadKDString("备注列", "RptAdjustOffsetPlugin_59", "fi-bcm-formplugin",
					new Object[0]);
			break;
		case "btn_showsamecolmun":

			// For the same-column button the cached flag is reset from the sheet: it is on only
			// when no dimension column is hidden at this moment.
			setBtnKeyShow("btn_showsamecolmun",
					getAreaPositionManger().createOrGetColmunMap().values().stream().filter(s -> s.getDim() != null)
							.noneMatch(Colmun::isHidden));
			btnName += ResManager.loadKDString("相同维度列", "RptAdjustOffsetPlugin_60", "fi-bcm-formplugin",
					new Object[0]);
			break;

		default:
			break;
		}
		getView().updateControlMetadata(btnKey,
				MapInitHelper.ofMap("text",
						new LocaleString((btnKeyShow
								? ResManager.loadKDString("隐藏", "RptAdjustOffsetPlugin_62", "fi-bcm-formplugin",
										new Object[0])
								: ResManager.loadKDString("显示", "RptAdjustOffsetPlugin_61", "fi-bcm-formplugin",
										new Object[0]))
								+ btnName)));
	}


	/**
	 * Collects entry ids from the adjustDataInfo user object on each selected row's group-number
	 * cell, then opens the check reports linked to those entries.
	 */
	private void openCheckDetailPage() {
		
		Set<Long> recordIds = new HashSet<>(16);

		List<Map<String, Integer>> selections = getSpreadSelector().getSelections();
		Set<Long> entryIds = new HashSet<>(16);
		Sheet sheet = getEffectiveSheet();
		Integer groupNumColIndex = getAreaPositionManger().getColIndexBySign("groupnum");
		// Without explicit selections the selector's start-to-end row range is used; negative rows
		// come from a selection that includes the header and are skipped.
		if (CollectionUtils.isEmpty(selections)) {

			for (int i = getSpreadSelector().getStartRow(); i <= getSpreadSelector().getEndRow(); i++) {
				if (i < 0) {
					continue;
				}

				// 获取分组号列
				Cell cell = sheet.getCell(i, groupNumColIndex);
				if (cell == null || cell.getUserObject("adjustDataInfo") == null) {
					continue;
				}
				@SuppressWarnings("unchecked")
				Map<String, Object> valueMap = (Map<String, Object>) cell.getUserObject("adjustDataInfo");
				if (valueMap != null && LongUtil.toLong(valueMap.get("id")) != 0) {
					entryIds.add(LongUtil.toLong(valueMap.get("id")));
				}

			}
		} else {
			for (Map<String, Integer> map : selections) {
				// Every column of a selection rectangle reads the same group-number cell of its
				// row, so a row counts once whatever the selection width; the set removes
				// duplicates.
				for (int i = map.get("row"); i < map.get("row") + map.get("rowCount"); i++) {
					for (int j = map.get("col"); j < map.get("col") + map.get("colCount"); j++) {
						if (j < 0 || i < 0) {
							continue;
						}
						// 获取分组号列
						Cell cell = sheet.getCell(i, groupNumColIndex);
						if (cell == null || cell.getUserObject("adjustDataInfo") == null) {
							continue;
						}
						@SuppressWarnings("unchecked")
						Map<String, Object> valueMap = (Map<String, Object>) cell.getUserObject("adjustDataInfo");
						if (valueMap != null && LongUtil.toLong(valueMap.get("id")) != 0) {
							entryIds.add(LongUtil.toLong(valueMap.get("id")));
						}

					}
				}
			}
		}

		// With no entry found, the search widens to every check report linked to the whole
		// adjustment entry.
		if (entryIds.isEmpty()) {
			
			recordIds.addAll(getCheckRecordIdsByMapping(new QFilter("elim.id", "=", getAdjustModel().getId())));
		} else {
			
			recordIds.addAll(getCheckRecordIdsByMapping(new QFilter("elimentry.id", "in", entryIds)));
		}
		if (recordIds.isEmpty()) {
			getView().showTipNotification(ResManager.loadKDString("当前分录不存在对账报告。", "RptAdjustOffsetPlugin_11", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		openCheckDetailPage(new ArrayList<>(recordIds));

	}

	/**
	 * 打开核对详情界面
	 */
	private void openCheckDetailPage(List<Long> ids) {
		// The page id joins this page's id, the app, the user and the hash of the joined ids; for
		// example ids 5 and 7 give obId "5_7". Opening the same id list again activates the
		// existing tab.
		String obId = String.join("_", ids.stream().map(e -> e.toString()).collect(Collectors.toList()));
		IFormView mainPageView = this.getView().getMainView();
		IFormView parentView = getView().getParentView();
		String pageId = getView().getPageId() + "_" + getBizAppId() + "_" + getUserId() + "_" + obId.hashCode();

		// An existing tab is reused only when it is registered under the main view and this page
		// has a parent view.
		if (mainPageView != null && mainPageView.getView(pageId) != null && parentView != null) {
			IFormView childFormView = mainPageView.getView(pageId);
			childFormView.activate();
			getView().sendFormAction(childFormView);
		} else {
			mainPageView = mainPageView == null ? getView() : mainPageView;
			FormShowParameter param = new FormShowParameter();
			param.setFormId("bcm_checkdetail");
			param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			param.setCustomParam("id", ids);
			param.setPageId(pageId);
			param.getOpenStyle().setTargetKey("_submaintab_");

			param.setCustomParam("model", this.getModelId());
			param.setCustomParam("createtype", CheckCreateTypeEnum.CHECKADJUST_CREATE.value);

			// The detail page receives whether the user holds root permission on the model,
			// together with the model, scenario, year, period and merge organisation as id-number
			// pairs inside a serialized CheckParam.
			boolean hasRootAuth = MemberPermHelper.ifUserHasRootPermByModel(
					Long.parseLong(RequestContext.get().getUserId()), String.valueOf(getModelId()));
			param.setCustomParam("KEY_ISROOT", hasRootAuth);

			param.setCustomParam("cslschemeId", UserSelectUtil.getF7SelectId(this.getView(), "cslscheme"));
			param.setCustomParam("KEY_MODEL_ID", this.getModelId());
			param.setCustomParam("KEY_SCENARIO_ID", getAdjustModel().getScenarioId());
			param.setCustomParam("KEY_YEAR_ID", getAdjustModel().getYearId());
			param.setCustomParam("KEY_PERIOD_ID", getAdjustModel().getPeriodId());
			CheckParam checkParam = new CheckParam(
					Pair.onePair(getModelId(), MemberReader.findModelNumberById(getModelId())),
					Pair.onePair(getAdjustModel().getScenarioId(), MemberReader
							.findScenaMemberById(getModelId(), getAdjustModel().getScenarioId()).getNumber()),
					Pair.onePair(getAdjustModel().getYearId(),
							MemberReader.findFyMemberById(getModelId(), getAdjustModel().getYearId()).getNumber()),
					Pair.onePair(getAdjustModel().getPeriodId(),
							MemberReader.findPeriodMemberById(getModelId(), getAdjustModel().getPeriodId()).getNumber()),
					Pair.onePair(getAdjustModel().getMergeId(),
							MemberReader.findEntityMemberById(getModelId(), getAdjustModel().getMergeId()).getNumber()),
					null, true, true, null, "all", null, CheckCreateTypeEnum.CHECKADJUST_CREATE);
			param.setCustomParam("checkParam", ObjectSerialUtil.toByteSerialized(checkParam));
			param.setCustomParam("showstyle", "numbername");
			// The new tab is opened through the parent view when one exists, otherwise through
			// this view; sendFormAction then pushes the action to that view.
			if (parentView == null) {
				this.getView().showForm(param);
				getView().sendFormAction(mainPageView);
			} else {
				parentView.showForm(param);
				getView().sendFormAction(parentView);
			}

		}

		// The operation log records how many reports were opened.
		if (ids != null && ids.size() > 0) {
			writeMultiLangLog(OpItemEnum.DETIALREPORT.getOpMultiLangEnumBridge(),
					new OPDescMultiLangEnumBridge("%s条记录查看成功。", "RptAdjustOffsetPlugin_70",
							"fi-bcm-formplugin", new String[] { String.valueOf(ids.size()) }));

		}
	}

	/*
	 * 通过关联关系获取核对报告的ID
	 */
	private Set<Long> getCheckRecordIdsByMapping(QFilter qFilter) {
		
		Set<Long> recordIds = new HashSet<>(16);
		// Two-step lookup: mapping rows of the check-record business type link this model's
		// adjustment or entries to check-record entry rows, and the reports owning those entry
		// rows are returned. Either step returning nothing gives an empty set.
		DynamicObjectCollection mappings = QueryServiceHelper.query("bcm_linkadjust_mapping",
				"elim.id,elimentry.id,linkid", new QFilter[] { new QFilter("model", "=", getModelId()),
						new QFilter("biztype", "=", LinkAdjustMappingEnum.CHECK_RECORD.getBizType()), qFilter });
		if (mappings == null || mappings.isEmpty()) {
			return recordIds;
		}
		QFilter qfCheck = new QFilter("entryentity.id", "in",
				mappings.stream().map(e -> e.getLong("linkid")).collect(Collectors.toSet()));
		DynamicObjectCollection records = QueryServiceHelper.query("bcm_checkrecord",
				"id,entity.cslscheme,checktmpl.number", qfCheck.toArray());
		if (records == null || records.isEmpty()) {
			return recordIds;
		}
		recordIds.addAll(records.stream().map(e -> e.getLong("id")).collect(Collectors.toSet()));

		return recordIds;
	}

	/**
	 * Recalculates rule-driven amounts group by group. Each row's value comes from its group
	 * cell's ruleexpr: no rule uses the group cell value, "BN()" marks the balancing row, and any
	 * other expression is evaluated by the calculation service. The balancing row then gets the
	 * difference between the group's debit and credit totals.
	 */
	private void recollectdata() {

		Table<String, Integer, Object> calTable = HashBasedTable.create();

		int maxRow = getEffectiveSheet().getMaxRowCount();
		Integer groupIndex = (Integer) createOrGetIndexMap().get("groupnum");
		Object value = null;
		Cell groupCell = null;
		String ruleexpr = null;
		CalContext calContext = new CalContext(MemberReader.findModelNumberById(getAdjustModel().getModelId()),
				getAdjustModel().getModelId(), getAdjustModel().getYearId(), getAdjustModel().getPeriodId(),
				getAdjustModel().getScenarioId());

		CalculateService calcService = new CalculateService(calContext);

		// Data rows start at 1, because row 0 is the header; empty rows and separator rows are
		// skipped.
		for (int row = 1; row < maxRow; row++) {
			if (isEmptyRow(row) || isSeparateRow(getEffectiveSheet(), row)) {
				continue;
			}
			groupCell = getEffectiveSheet().getCell(row, groupIndex);
			ruleexpr = (String) groupCell.getUserObject("ruleexpr");
			if (StringUtils.isEmpty(ruleexpr)) {
				value = InvestUtils.convertToBigDecimal(groupCell.getValue());
			} else if ("BN()".equalsIgnoreCase(ruleexpr)) {
				value = ruleexpr;
			} else {
				// Expressions are only registered here and evaluated together by batchCalculate
				// after the loop, so the table holds ExpressStatus handles until then.
				value = calcService.addCalculateExpress(ruleexpr);
			}
			// Rows are grouped by the group cell's text, so a missing group value becomes the key
			// "null"; a missing value is stored as 0.
			calTable.put(groupCell.getValue() + "", row, value == null ? 0 : value);
		}
		calcService.batchCalculate();

		// In multi-currency saving the before-conversion debit and credit columns are recalculated
		// instead of the converted ones.
		Integer deIndex = (Integer) createOrGetIndexMap()
				.get(isMultiCurrencySave() ? "cvtbeforedebit" : "debit");
		Integer ceIndex = (Integer) createOrGetIndexMap()
				.get(isMultiCurrencySave() ? "cvtbeforecredit" : "credit");

		// Holds the column chosen for the most recently visited row of the group; an
		// AtomicReference because it is written inside the lambda.
		AtomicReference<Integer> realIndex = new AtomicReference<>(ceIndex);

		Table<Integer, Integer, Object> summoryDataTable = HashBasedTable.create();
		calTable.rowMap().forEach((group, table) -> {

			Integer blRow = null;
			Object valueOb = null;
			BigDecimal debitSum = BigDecimal.ZERO;
			BigDecimal creditSum = BigDecimal.ZERO;
			for (Map.Entry<Integer, Object> rowData : table.entrySet()) {

				valueOb = rowData.getValue();

				BigDecimal cellValue = getAdjustSheetHandler().getCellValue(rowData.getKey(), deIndex,
						BigDecimal.class);

				// A row with an empty or zero debit gets its result in the credit column, and any
				// other row in the debit column.
				if (cellValue == null || BigDecimal.ZERO.compareTo(cellValue) == 0) {
					realIndex.set(ceIndex);
				} else {
					realIndex.set(deIndex);
				}

				// 取到那个平衡行
				if ("BN()".equalsIgnoreCase(valueOb + "")) {
					blRow = rowData.getKey();
					continue;
				}

				if (valueOb instanceof ExpressStatus) {
					valueOb = InvestUtils.convertToBigDecimal(calcService.evalExpress((ExpressStatus) valueOb));
					if (valueOb == null) {
						valueOb = BigDecimal.ZERO;
					}
					// Each evaluated amount is written to the sheet immediately, so the totals
					// added just below already include it.
					summoryDataTable.put(rowData.getKey(), realIndex.get(), valueOb);
					handleMutiUpdateSummuryValue(summoryDataTable);
					summoryDataTable.clear();
				}

				debitSum = debitSum.add(InvestUtils.convertToBigDecimal(
						getEffectiveSheet().getCell(rowData.getKey(), deIndex).getValue()));
				creditSum = creditSum.add(InvestUtils.convertToBigDecimal(
						getEffectiveSheet().getCell(rowData.getKey(), ceIndex).getValue()));

			}
			if (blRow != null) {
				// The difference is written into the column in realIndex. For example, a debit
				// total of 100 and a credit total of 30 give 70, or -70 when the balancing row has
				// a debit cell object.
				summoryDataTable.put(blRow, realIndex.get(),
						getEffectiveSheet().getCell(blRow, deIndex) == null ? debitSum.subtract(creditSum)
								: debitSum.subtract(creditSum).negate());
			}
		});

		// Writes the balancing values of all groups in one batch after every group has been
		// processed.
		handleMutiUpdateSummuryValue(summoryDataTable);
	}

	private void adddiffentry() {

		// Exchange differences are computed only when the model uses entry-level exchange rates
		// and the entry is already stored.
		boolean isEntryExchangeRate = RptAdjustEntryCopyHelper
				.isEntryExchangeRate(Long.parseLong(getPageCache().get("KEY_MODEL_ID")));

		if (QueryServiceHelper.exists("bcm_rptadjust", getAdjustModel().getId()) && isEntryExchangeRate) {
			OperationResult op = AdjustConvertUtil.calRateDiff(getAdjustModel().getModelId(),
					getAdjustModel().getScenarioId(), getAdjustModel().getYearId(), getAdjustModel().getPeriodId(),
					Sets.newHashSet(getAdjustModel().getId()));
			// A failure is shown only when the operation failed and counted at least one bill;
			// otherwise the sheet is rebuilt.
			if (!op.isSuccess() && op.getBillCount() != 0) {
				ShowOperationMsgUtil.showOperationResultMulti(op,
						ResManager.loadKDString("汇率差计算", "RptAdjustOffsetPlugin_15", "fi-bcm-formplugin",
								new Object[0]),
						getView(), null);
			} else {

				// Dropping the stored spread json makes refreshSheetData take the branch that
				// rebuilds the sheet through buildManualSpreadModel, so the new difference rows
				// appear.
				getAdjustModel().setSpreadJson(null);
				this.buildSpreadData();
				getView().showSuccessNotification(ResManager.loadKDString("已更新汇差。", "RptAdjustOffsetPlugin_14",
						"fi-bcm-formplugin", new Object[0]));
				this.setModifyStatus(false);

			}
		} else {
			getView().showTipNotification(ResManager.loadKDString(
					"分录更新汇差失败，可能原因 ： 1.分录不存在 2.分录已被删除 3.分录不支持汇率差折算。", "RptAdjustOffsetPlugin_16",
					"fi-bcm-formplugin", new Object[0]));
		}

	}

	private void refreshBaseData() {

		// Reloads only the header fields, not the sheet rows, from the stored entry; a missing
		// record leaves the form unchanged.
		QFilter qf = new QFilter("id", "=", getAdjustModel().getId());
		DynamicObject adjust = QueryServiceHelper.queryOne("bcm_rptadjust",
				"number,name,journaltype,bussnesstype,balancetype,templatecatalog.id,description", qf.toArray());
		if (adjust != null) {

			IDataModel model = getModel();
			model.setValue("number", adjust.getString("number"));
			model.setValue("name", adjust.getString("name"));
			model.setValue("journaltype", adjust.getString("journaltype"));
			model.setValue("bussnesstype", adjust.getString("bussnesstype"));
			model.setValue("balancetype", adjust.getString("balancetype"));
			model.setValue("templatecatalog", adjust.getLong("templatecatalog.id"));
			model.setValue("description", adjust.getString("description"));
		}

	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		// Every callback handled here ends with doAfterSpreadEventHandle, whatever the answer.
		super.confirmCallBack(messageBoxClosedEvent);

		switch (messageBoxClosedEvent.getCallBackId()) {
		case "refreshSpreadData":
			if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
				this.refresh();
			}
			break;
		case "save_comfirm_adddiffentry":
			if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
				// On Yes the entry is validated as for btn_save and saved before differences are
				// computed; on No the differences are computed from the already stored entry.
				spreadValidate("btn_save");

				this.invokeSaveEvent(RptAdjustStatusEnum.SAVE.number());
				this.setModifyStatus(false);
			}
			adddiffentry();
			break;
		case "addEntry_comfirm":
			if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
				itemClick(new ItemClickEvent(new Object(), "btn_addentry", ""));
			} else {
				showSpiltScreanView();
			}
			break;
		default:

			// Callback ids of the form "refreshSpreadData_<id>" come from the previous and next
			// buttons when there are unsaved edits. On Yes the target entry replaces the current
			// one, as in itemClick.
			if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes
					&& messageBoxClosedEvent.getCallBackId().startsWith("refreshSpreadData_")) {
				Long adjustId = LongUtil.toLong(messageBoxClosedEvent.getCallBackId().replace("refreshSpreadData_", ""));
				adjust = AdjustModelBuildServiceHelper.buildAdjustModel(adjustId);
				getView().getFormShowParameter().setCustomParam("isLinkPage",
						(ElimRptAdjSourceTypeEnum.LINK.getValue() + "").equals(getAdjustModel().getSourceType()));
				getView().getFormShowParameter().setCustomParam("maxgroup",
						AdjustModelUtil.getMaxGroupIndex(adjust.getId()));
				getView().getFormShowParameter().setCustomParam("process", adjust.getProcess());
				getView().getFormShowParameter().setCustomParam("selectOrgId",
						Long.toString(getAdjustModel().getMergeId()));
				getView().getFormShowParameter().setCustomParam("templatecatalog", adjust.getTemplatecatalog());
				getView().getFormShowParameter().setCustomParam("bussinessType", adjust.getBussnesstype());
				getView().getFormShowParameter().setCustomParam("isRADJ", adjust.isRADJ());
				getView().getFormShowParameter().setCustomParam("scenarioId", adjust.getScenarioId());
				getView().getFormShowParameter().setCustomParam("yearId", adjust.getYearId());
				getView().getFormShowParameter().setCustomParam("perioId", adjust.getPeriodId());
				getView().cacheFormShowParameter();
				refresh();
			}

			break;
		}
		doAfterSpreadEventHandle();
	}


	private void showSetStyle() {
		AdjustModel adjustModel = getAdjustModel();
		// The serialized model goes both into the page cache and into the dialog's params. The
		// setstyle callback then reruns refreshSheetStyle and refreshSheetPermStyle.
		this.getPageCache().put("adjustModel", SerializationUtils.serializeToBase64(adjustModel));
		FormShowParameter param = new FormShowParameter();
		param.setFormId("bcm_spread_setstyle");
		param.getOpenStyle().setShowType(ShowType.Modal);
		param.setCustomParam("KEY_MODEL_ID", getModelId());
		param.setCustomParam("pageNumber",this.getView().getFormShowParameter().getFormId());
		param.setCustomParam("adjustModel",SerializationUtils.serializeToBase64(adjustModel));
		param.setCaption(ResManager.loadKDString("设置样式","RptAdjustOffsetPlugin_17", "fi-bcm-formplugin",new Object[0]));
		CloseCallBack closeCallBack = new CloseCallBack(this, "setstyle");
		param.setCloseCallBack(closeCallBack);
		this.getView().showForm(param);
	}

	/**
	 * Reorders the entry rows debit-first or credit-first.
	 * 
	 * @param isDc
	 *            true puts debit rows first, false puts credit rows first
	 */
	private void showSortDc(boolean isDc) {
		String message = isDc ? ResManager.loadKDString("先借后贷", "RptAdjustOffsetPlugin_18", "fi-bcm-formplugin", new Object[0]) : ResManager.loadKDString("先贷后借", "RptAdjustOffsetPlugin_19",
				"fi-bcm-formplugin", new Object[0]);
		Sheet sheet = getEffectiveSheet();
		List<List<Cell>> sheetTable = sheet.getTable();
		// A table holding only the header row has no entries to sort.
		if (sheetTable.size() == 1) {
			this.getView().showSuccessNotification(
					ResManager.loadKDString("无分录数据，请录入分录数据后再排序。", "RptAdjustOffsetPlugin_20", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		List<Map<String, Object>> cellValues = new ArrayList<>(10);
		// getSortDc returns sheet row indexes in their new order. An unchanged order is the
		// sequence 1, 2, 3, and so on: [1,2,3] needs nothing, while [2,1,3] triggers the rewrite.
		List<Integer> indexList = getSortDc(isDc);
		boolean sortFlag = false;
		for (int index = 0; index < indexList.size(); index ++) {
			int i = index + 1;
			if(i != indexList.get(index)) {
				sortFlag = true;	
				break;
			}
		}
		if(!sortFlag) {
			String msg = String.format(ResManager.loadKDString("分录数据已经按照%1$s排序了，不需要再排序。", "RptAdjustOffsetPlugin_21", "fi-bcm-formplugin", new Object[0]), message);
			getView().showSuccessNotification(msg);
			return;
		}
		Map<String, Integer> indexMap = createOrGetIndexMap();
		// Takes a copy of the row list before the sheet is cleared, so the old rows can still be
		// read while the new ones are written.
		List<List<Cell>> table = new ArrayList<>(getEffectiveSheet().getTable());
		int maxcount = indexMap.size();
		int maxRow = getEffectiveSheet().getMaxRowCount();
		List<Map<String, Object>> cellColors = new ArrayList<>(10);
		String entrysource = null;
		String entryrowtype = null;
		// Clears every background colour from row 1 on, because rows move and each colour is set
		// again for its new position.
		SearchHelper.setCellBackColor(getClientViewProxy(), "adjustreport", 1, 0, sheet.getMaxRowCount(),sheet.getMaxColumnCount(), "#FFFFFF", false);
		getEffectiveSheet().clear();
		for (int rowIndex = 0; rowIndex < maxRow; rowIndex++) {
			// head row
			List<Cell> rowCells = table.get(rowIndex == 0 ? 0 : indexList.get(rowIndex - 1));
			for (int colIndex = 0; colIndex < maxcount; colIndex++) {
				Cell oldcell = rowCells.get(colIndex) == null ? new Cell() : rowCells.get(colIndex);  //old cell
				Cell newcell = getSpreadModel().getBook().getSheet(0).getCell(rowIndex,colIndex);  //new cell
				// Numbers, and empty values, pass through setBigDecimalValue; other values are
				// copied as they are, along with the formula, flags and user objects.
				if(oldcell.getValue() == null || oldcell.getValue() instanceof BigDecimal) {
					AdjustModelUtil.setBigDecimalValue(newcell, (BigDecimal)oldcell.getValue());
				} else {
					newcell.setValue(oldcell.getValue());
				}
				newcell.setFormula(oldcell.getFormula());
				newcell.setChangeVal(oldcell.isChangeVal());
				newcell.setMdDataDomain(oldcell.isMdDataDomain());
				oldcell.getUserObject().forEach((k,v) -> newcell.setUserObject(k, v));
				if (rowIndex != 0) {
					cellValues.add(AdjustModelUtil.packedUpdateCellMap(rowIndex, colIndex, null != oldcell ? oldcell.getValue() : null));
				}else if(oldcell.getDimensions().size() > 0){
					newcell.addDimension((IDimension) oldcell.getDimensions().get(0));
				}
			}
			if (rowIndex != 0) {
				Cell entryRowTypeCell = rowCells.get(indexMap.get("entryrowtype"));
				entryrowtype = entryRowTypeCell != null && entryRowTypeCell.getValue() != null ? entryRowTypeCell.getValue().toString() : "";
				// Rows whose type text starts with "=" get no colour. Rows with entry source 2, 4
				// or 6 are skipped as well.
				if (entryrowtype == null || !entryrowtype.startsWith("=")) {
					Cell entrySourceCell = rowCells.get(indexMap.get("entrysource"));
					entrysource = entrySourceCell != null && entrySourceCell.getValue() != null ? entrySourceCell.getValue().toString() : "";
					if ("2".equals(entrysource) || "4".equals(entrysource) || "6".equals(entrysource)) {
						continue;
					}
					// Row type "1" and type "2" get their own fixed background colours; other rows
					// are greyed only on linked pages.
					if ("1".equals(entryrowtype)) {
						cellColors.add(AdjustModelUtil.packedUpdateCellBackColorMap(rowIndex, 0, 1, maxcount, "#ffff56"));
					} else if ("2".equals(entryrowtype)) {
						cellColors.add(AdjustModelUtil.packedUpdateCellBackColorMap(rowIndex, 0, 1, maxcount, "#ffd4aa"));
					} else {
						if (isLinkPage()) {
							cellColors.add(AdjustModelUtil.packedUpdateCellBackColorMap(rowIndex, 0, 1, maxcount, "#cccccc"));
						}
					}
				}
			}
		}
		this.cacheSpreadModel(this.getSpreadModel());
		this.cacheTrueOrFalseFlag("close_window", false);
		// sortFlag "1" is passed to the save and submit validators, and on linked pages it makes
		// handleCellSelectEvent show the read-only tip instead of allowing edits.
		getPageCache().put("sortFlag", "1");
		SpreadClientInvoker.invokeSetCellStyleMethod(getClientViewProxy(), "adjustreport", cellColors);
		SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "adjustreport", cellValues);
		this.refreshSheetStyle();
		SpreadUtils.updateCellOnUnchangeState(getSpreadModel().getBook(), false);
		// Locks are lost when the sheet is cleared, so the audited-sheet or header locks are
		// applied again, followed by the whole-sheet lock and the permission style.
		loadSpreadTableDataAndLockCol();
		SearchHelper.setSpreadBorder(getClientViewProxy(), "adjustreport", 0, 0, sheet.getMaxRowCount() + 1,sheet.getMaxColumnCount() + 1, "#C0C0C0");
		SearchHelper.lockOrUnlockCell(getClientViewProxy(), "adjustreport", true, 0, 0, sheet.getMaxRowCount(),sheet.getMaxColumnCount());
		this.refreshSheetPermStyle();
	}

	/**
	 * Groups consecutive entry rows by the group number and entity columns.
	 * @param orgIndex   group number column
	 * @param hierarchyIndex   entity column
	 */
	private LinkedHashMap<String, List<Integer>> getGroupingData(int orgIndex, int hierarchyIndex) {
		Sheet sheet = getEffectiveSheet();
		List<List<Cell>> sheetTable = sheet.getTable();
		LinkedHashMap<String, List<Integer>> groupMap = new LinkedHashMap<>(sheetTable.size());
		int temp = 0;
		for (int i = 1; i < sheetTable.size(); i++) {
			List<Integer> list = new ArrayList<>(sheetTable.size());
			Cell orgCell = sheetTable.get(i).get(orgIndex);
			Cell hplCell = sheetTable.get(i).get(hierarchyIndex);
			String group = "";
			String hplabel = "";
			boolean flag = false;
			// Missing cells are treated as null group and null entity; a row whose entity cell
			// exists but whose group cell does not keeps only the entity text.
			if(orgCell != null && hplCell != null) {
				group = (String)orgCell.getValue();
				hplabel = (String)hplCell.getValue();	
			}else if(orgCell == null && hplCell == null) {
				group = null;
				hplabel = null;
			}else if(orgCell == null && hplCell != null) {
				hplabel = (String)hplCell.getValue();	
				group = null;			
			}else {
				group = null;
				hplabel = null;
			}
			// flag is true when the row's entity text is empty; later rows join the run only with
			// the same empty-or-filled state.
			if(hplabel == null) {
				flag = true;
			}
			if (!list.contains(i)) {
				list.add(i);
			}
			for (int j = i + 1; j < sheetTable.size(); j++) {
				Cell cell = sheetTable.get(j).get(orgIndex);
				Cell hierachyCell = sheetTable.get(j).get(hierarchyIndex);
				if(cell != null && hierachyCell != null) {
					if(group != null && group.equals(cell.getValue()) && flag == (hierachyCell.getValue() == null)) {
						if (!list.contains(j)) {
							list.add(j);
						}
					} else if(flag == (hierachyCell.getValue() == null) && group == null && cell.getValue() == null) {
						if (!list.contains(j)) {
							list.add(j);
						}
					} else {
						// Setting i to j-1 makes the outer loop's increment resume exactly at the
						// row that broke the run.
						i = j - 1;
						break;
					}
				} else if(cell == null && hierachyCell == null) {
					if(group != null || hplabel != null) {
						i = j - 1;
						break;
					} else {
						if (!list.contains(j)) {
							list.add(j);
						}
					}
				} else if(cell == null && hierachyCell != null) {
					boolean flagJ = false;
					Object objValue = hierachyCell.getValue();
					if(objValue == null) {
						flagJ = true;
					}
					if(group != null || !(flag == flagJ)) {
						i = j - 1;
						break;
					} else {
						if (!list.contains(j)) {
							list.add(j);
						}
					}
				} else {
					if (group != null || !flag) {
						i = j - 1;
						break;
					} else {
						if (!list.contains(j)) {
							list.add(j);
						}
					}
				}
				// temp is one past the last row accepted into the run; when it reaches the table
				// size every row has been placed, and the method returns early.
				temp = j + 1;
			}
			// Keys carry a row index, so runs with the same group number in different places stay
			// separate; the LinkedHashMap keeps them in sheet order.
			if(group == null) {
				group = "null" + i;
			} else {
				String level = String.valueOf(flag);
				group = group + i + "_" + level;
			}
			if(groupMap.containsKey(group)) {
				List<Integer> tempList = groupMap.get(group);
				tempList.addAll(list);
				groupMap.put(group, tempList);
			} else {
				groupMap.put(group, list);
			}
			if(temp == sheetTable.size()) {
				return groupMap;
			}
		}
		return groupMap;
	}

	/**
	 * return dc rows index
	 * 
	 * @param dcorcd
	 *            true puts debit rows first, false puts credit rows first
	 * @return return the new index
	 */
	private List<Integer> getSortDc(boolean dcorcd) {
		// Finds the debit, credit, group-number and entity columns by the entitysign user object
		// on the header cells; a sign that is missing leaves its index at 0.
		Sheet sheet = getEffectiveSheet();
		List<List<Cell>> sheetTable = sheet.getTable();
		int debit = 0, credit = 0;
		int org = 0,  hierachy = 0;
		List<Cell> cells = sheetTable.get(0);
		for (int index = 0; index < cells.size(); index++) {
			if (cells.get(index).getUserObject("entitysign") != null) {
				String entitysign = cells.get(index).getUserObject("entitysign").toString();
				switch (entitysign) {
				case "debit":
					debit = index;
					break;
				case "credit":
					credit = index;
					break;
				case "groupnum":
					org = index;
					break;
				case "bcm_entitymembertree":
					hierachy = index;
					break;
				default:
					break;
				}
			}
		}
		List<Integer> sortList = new ArrayList<>(sheetTable.size());
		LinkedHashMap<String, List<Integer>> groupingData = getGroupingData(org, hierachy);
		for (Map.Entry<String, List<Integer>> entry : groupingData.entrySet()) {
			List<Integer> dList = new ArrayList<>(sheetTable.size());
			List<Integer> cList = new ArrayList<>(sheetTable.size());
			List<Integer> valueList = entry.getValue();
			for (Integer value : valueList) {
				Cell dcCell = sheetTable.get(value).get(debit);
				Cell cdCell = sheetTable.get(value).get(credit);
				// Rows with neither a debit nor a credit cell go to the side that the requested
				// order puts first.
				if (null == dcCell && null == cdCell) {
					if (dcorcd) {
						dList.add(value);
						continue;
					} else {
						cList.add(value);
						continue;
					}
				}
				// Rows with a debit value count as debit rows and all others as credit rows. For
				// example, group rows 1 (credit) and 2 (debit) give [2,1] for debit-first and
				// [1,2] for credit-first.
				if (dcCell == null) {
					cList.add(value);
					continue;
				} else if (null == dcCell.getValue()) {
					cList.add(value);
					continue;
				}
				dList.add(value);
			}
			// Sorting happens only inside each group; groups keep their original order.
			if (dcorcd) {
				sortList.addAll(dList);
				sortList.addAll(cList);
			} else {
				sortList.addAll(cList);
				sortList.addAll(dList);
			}
		}
		return sortList;
	}

	/**
	 * opendimsettingpage
	 */
	private void openDimSettingPage() {
		FormShowParameter param = new FormShowParameter();
		param.setFormId("bcm_adjust_layout");
		param.getOpenStyle().setShowType(ShowType.Modal);
		AdjustModel adjustModel = getAdjustModel();
		List<CommDimensionEntry> commDimensionEntries = adjustModel.getCommDimensionEntries();
		// The merge-node entry gets a member holding the current merge id before serialization, so
		// the layout page sees the merge organisation of this entry.
		for (CommDimensionEntry cd : commDimensionEntries) {
			if ("bcm_mergenode".equals(cd.getNumber())) {
				Member member = new Member();
				member.setId(adjustModel.getMergeId());
				cd.setMember(member);
			}
		}
		param.setCaption(ResManager.loadKDString("页面布局", "RptAdjustOffsetPlugin_22", "fi-bcm-formplugin", new Object[0]));
		param.setCloseCallBack(new CloseCallBack(this, "dim_setting"));
		param.setCustomParam("adjust_model", ObjectSerialUtil.toByteSerialized(adjustModel));
		DynamicObject year = QueryServiceHelper.queryOne("bcm_fymembertree", "number", new QFilter("id", "=", getAdjustModel().getYearId()).toArray());
		param.setCustomParam("periodId", getAdjustModel().getPeriodId());
		param.setCustomParam("yearNum", year.getString("number"));
		param.setCustomParam("bussinessType", this.getModel().getValue("bussnesstype"));
		param.setCustomParam("merge", adjustModel.getMergeId());
		// Passes the cached spread model as the effective sheet; the dim_setting callback then
		// reloads the sheet through dealDimSetting.
		param.setCustomParam("effectSheet", getPageCache().get(KEY_SPREAD_MODEL));
		param.setCustomParam("ctx", SerializationUtils.serializeToBase64(getCtx()));
		String openType= (String) getFormCustomParam("opentype");
		param.setCustomParam("opentype", openType);
		getView().showForm(param);
	}

	/**
	 * Opens the share search list.
	 */
	private void openShareSearchPage() {
		// The share search list is filtered to this entry. Its close callback opens the returned
		// entry when it differs from this one.
		QFilter filter = new QFilter("id", "=", getAdjustModel().getId());
		ListShowParameter formShowParameter = new ListShowParameter();
		formShowParameter.setFormId("bcm_adjustsharesearch");
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameter.setCustomParam("modelId",getAdjustModel().getModelId());
		ListFilterParameter listFilterParameter = formShowParameter.getListFilterParameter();
		listFilterParameter.setFilter(filter);
		formShowParameter.setCloseCallBack(new CloseCallBack(this, "btn_shareentrysearch"));
		getView().showForm(formShowParameter);
	}

	/**
	 * open share setting page
	 */
	private void openShareSettingPage() {
		AdjustModel adjustModel = getAdjustModel();
		String status = adjustModel.getStatus();
		// Only audited entries can be shared; every other status gets a tip.
		if (RptAdjustStatusEnum.AUDIT.status().equals(status)) {
			Object[] primaryKeyValues = new Object[] { adjustModel.getId() };
			long modelId = getModelId();
			Map<String, Object> formParameter = prepareProperty(primaryKeyValues, modelId);
			showShareOrgPage(this, modelId, new CloseCallBack(this, "btn_sharesetting"), formParameter);
		} else {
			this.getView().showTipNotification(ResManager.loadKDString("单据未审核不允许进行共享操作。", "RptAdjustOffsetPlugin_23", "fi-bcm-formplugin", new Object[0]));
		}
	}

	/**
	 * Builds the parameters for the share organisation page.
	 */
	private Map<String, Object> prepareProperty(Object[] primaryKeyValues, long modelId) {
		// Collects the model, scenario, year and period ids from the form's data entity as
		// commonDim, and their numbers as customData, for the share organisation page.
		Map<String, Long> commonDim = Maps.newHashMap();
		DynamicObject dataEntity = getModel().getDataEntity(true);
		DynamicObject model = dataEntity.getDynamicObject("model");
		commonDim.put("model", model.getLong("id"));
		DynamicObject scenarioDyn = dataEntity.getDynamicObject("bcm_scenemembertree_scenario");
		commonDim.put("scenario", scenarioDyn.getLong("id"));
		DynamicObject yearDyn = dataEntity.getDynamicObject("bcm_fymembertree_year");
		commonDim.put("year", yearDyn.getLong("id"));
		DynamicObject periodDyn = dataEntity.getDynamicObject("bcm_periodmembertree_period");
		long periodId = periodDyn.getLong("id");
		commonDim.put("period", periodId);

		Map<String, Object> customData = Maps.newHashMap();
		customData.put("periodId", periodId);

		customData.put("scenarioNum", scenarioDyn.getString("number"));
		customData.put("periodNum", periodDyn.getString("number"));
		customData.put("yearNum", yearDyn.getString("number"));
		Map<String, Object> formParameter = Maps.newHashMap();
		formParameter.put("commonDim", commonDim);
		formParameter.put("customData", customData);
		// The primary keys travel as a set under "ids".
		formParameter.put("ids", Stream.of(primaryKeyValues).collect(Collectors.toSet()));
		formParameter.put("model", modelId);
		return formParameter;
	}

	@Override
	public boolean getOperationPerm() {
		// Pages opened from a copy, whose parent page id starts with "copyFrom", never get
		// operation permission, whatever the base class decides.
		return !isCopyFrom() && super.getOperationPerm();
	}


    @Override
    public void dealMsg(CommandParam com) {
        // returnEntry carries the rows sent by the bottom template page. They are added only when
        // the entry is neither submitted nor audited and the data permission is read-write;
        // otherwise an error is collected.
        if ("returnEntry".equals(com.getOperation())) {
            if (RptAdjustStatusEnum.COMMIT.status().equals(getAdjustModel().getStatus()) ||
                    RptAdjustStatusEnum.AUDIT.status().equals(getAdjustModel().getStatus())) {

                getErrorCatcher().collectErrorMsg(-1, ResManager.loadKDString("分录为提交或者审核状态，无法生成分录","RptAdjustOffsetPlugin_64",
                            "fi-bcm-formplugin", new Object[0]));

            }  else {
                if (getDataPerm() != PermEnum.READWRITE.getValue()) {
                    getErrorCatcher().collectErrorMsg(-1, ResManager.loadKDString("分录无写入权限，无法生成分录",
                            "RptAdjustOffsetPlugin_65", "fi-bcm-formplugin", new Object[0]));
                } else {
                    addEntryToReport((List<Map<String, Object>>) com.getParam().get(0));
                }

            }
        } else if ("changeOrg".equals(com.getOperation())) {
            // changeOrg stores the organisation chosen in the bottom page, and buildOrgCache then
            // fills the organisation name, number and currency caches from it.
            List<Object> param = com.getParam();
            String entryOrgId = (String) param.get(0);
            getPageCache().put("entryOrgId", entryOrgId);
            buildOrgCache();
        } else if ("addSelectedTap".equals(com.getOperation())) {
            List<Object> param = com.getParam();
            ReportTabManager reportTabManager = (ReportTabManager) param.get(0);
            List<ReportTabInfo> selectedTaps = reportTabManager.getTabs();
            StringBuilder repTemplateIds = new StringBuilder();
            String cacheValue;
            // Joins the selected tab keys with a leading ";" each and strips the first one; for
            // example keys a and b give "a;b". Nothing is cached when no tab is selected.
            for (ReportTabInfo reportTabInfo : selectedTaps) {
                repTemplateIds.append(";");
                repTemplateIds.append(reportTabInfo.getTabKey());
            }
            cacheValue = repTemplateIds.toString();
            ReportTabInfo currentTabInfo = reportTabManager.getCurrSelectReportTabInfo();
            String currentTabName = null;
            if (currentTabInfo != null) {
                currentTabName = currentTabInfo.getTabName();
            }
            if (cacheValue.length() > 0) {
                getPageCache().put("repTemplateIds", cacheValue.substring(1));
                getPageCache().put("currentTabName", currentTabName);
            }
        } else if ("closedSpiltScreanModel".equals(com.getOperation())) {
            String spiltPageId = (String) com.getParam().get(0);
            // Only the split-screen page linked to this page may end split mode; its closing
            // clears the page relation and shows the embedded bottom panel again.
            if (StringUtil.equals(spiltPageId, this.getSpiltScreanPageId())) {
                // 清空分屏模式的页面关系
                this.clearSpiltPageRelation();
                setReportPanel(false);
            }
        }
    }

    /**
     * 添加分录至报表
     * @param entryList 分录列表
     */
    protected void addEntryToReport(List<Map<String, Object>> entryList) {
        Sheet sheet = this.getEffectiveSheet();
        if (!entryList.isEmpty()) {
            Map<String, Integer> indexmap = createOrGetIndexMap();
            // New rows go directly under the first selected row, and entries keep their order
            // there.
            int beginRow = getSelectorStartRow() + 1; // 从报表选区的下一行开始
            insertSpaceRow(sheet, beginRow, entryList.size());
            List<LinkedHashMap<String, Object>> postDataInfoList = new ArrayList<>(entryList.size());
            Long entryOrgId = LongUtil.toLong(getPageCache().get("entryOrgId"));
            for (Map<String, Object> rowData : entryList) {

                for (Map.Entry<String, Object> entry : rowData.entrySet()) {
                    String dim = entry.getKey();
                    // The entity value from the bottom page is ignored; every added row gets the
                    // organisation cached under entryOrgId instead.
                    if ("Entity".equalsIgnoreCase(dim)) {
                        continue;
                    }
                    Integer colIndex;
                    // An amount goes to the debit or credit column according to the account's
                    // drcrdirect property. An account whose direction equals
                    // BORROW_PLUS_lOAN_MINUS puts it under debit, or cvtbeforedebit in
                    // multi-currency saving; any other direction uses credit.
                    if ("summoney".equals(dim)) {
                        String prefixStr  = isMultiCurrencySave() ? "cvtbefore" : "";
                        //借贷方
                        IDNumberTreeNode accNode = BcmThreadCache.findMemberByNum(getCurModelNumber(), "Account", (String) rowData.get("Account"));
                        colIndex = indexmap
                                .get(prefixStr +(DrCRDirectEnum.BORROW_PLUS_lOAN_MINUS.index.equals(accNode.getProperty("drcrdirect")) ? "debit" : "credit"));
                    } else {
                        colIndex = indexmap.get(dim);
                    }
                    // Keys with no matching column are dropped silently.
                    if (colIndex != null) {
                        postDataInfoList.add(
                                MapInitHelper.ofCvMap(beginRow, colIndex, entry.getValue()));
                    }
                }

                //设置摘要 - 手工分录
                postDataInfoList.add(
                        MapInitHelper.ofCvMap(beginRow, indexmap.get("description"),
                                ResManager.loadKDString("手工分录", "RptAdjustOffsetPlugin_25",
                                        "fi-bcm-formplugin", new Object[0])));
                //设置核算主体单元格
                postDataInfoList.add(MapInitHelper.ofCvMap(beginRow, indexmap.get("Entity"),entryOrgId));
                beginRow++;
            }
            // Fuzzy member matching is switched off while these values are applied, and the flag
            // is removed again afterwards.
            getCtx().addUserObject("isNeedFuzzyQuery", Boolean.FALSE);
            // Clears the area position manager so column and row positions are recomputed after
            // the inserted rows.
            getAreaPositionManger().clear();
            this.handleUpdateMulvalueAfterEvent(postDataInfoList);
            getCtx().getUserObject().removeAll("isNeedFuzzyQuery");
        } else {
            this.getView().showTipNotification(
                    ResManager.loadKDString("没有填写任何值。", "RptAdjustOffsetPlugin_26",
                            "fi-bcm-formplugin", new Object[0]));
        }
    }


    @Override
    public String getSpreadKey() {
        return "adjustreport";
    }

    /**
     * Appends a lock request for the single cell at rowIndex and colIndex to cells; callers send
     * the whole list in one client call.
     */
    private void getlockCell(int rowIndex, int colIndex, List<Map<String, Object>> cells) {
        Map<String, Object> cell = new HashMap<>(16);
        cell.put(SpreadProperties.LockCellMethod.R.k(), rowIndex);
        cell.put(SpreadProperties.LockCellMethod.C.k(), colIndex);
        cell.put(SpreadProperties.LockCellMethod.RC.k(), 1);
        cell.put(SpreadProperties.LockCellMethod.CC.k(), 1);
        cells.add(cell);
    }

    /**
     * 设置选中单元格.
     * @param rc 行数
     */
    @SDKMark
    protected void setSelectCell(int row, int col, int rc, int cc) {
        Map<String, Object> params = new HashMap<>(16);
        params.put(SpreadProperties.FieldInsertMethod.R.k(), row);
        params.put(SpreadProperties.FieldInsertMethod.C.k(), col);
        params.put(SpreadProperties.FieldInsertMethod.RC.k(), rc);
        params.put(SpreadProperties.FieldInsertMethod.CC.k(), cc);
        SpreadClientInvoker.invokeSetSelectionsMethod(this.getClientViewProxy(),
                "adjustreport", params);
    }

    /**
     * 在目标行插入多行空行
     * @param sheet     操作的sheet
     * @param rowNumber 目标行号
     * @param insertCount  插入多少行
     */
    @SDKMark
    protected int insertSpaceRow(Sheet sheet, int rowNumber, int insertCount) {
        indexMap = createOrGetIndexMap();
        LinkedHashMap<String, Object> map = new LinkedHashMap<>(16);
        map.put("status", Boolean.TRUE);
        List<Integer> insertRowNumbers = new ArrayList<>(insertCount);
        for (int j = 0; j < insertCount; j++) {
            insertRowNumbers.add(rowNumber);
            sheet.insertRow(rowNumber);
        }
        map.put("data", insertRowNumbers);

        // The last inserted row becomes the selection, so a following insert lands below the new
        // block.
        setSelectCell(rowNumber + insertCount - 1, getSelectorStartCol(), 1, 1);
        SpreadClientInvoker.invokeInsertRow(getClientViewProxy(), "adjustreport", map);

        List<Integer> nums = new ArrayList<>(insertCount);
        for (int i = rowNumber; i < rowNumber + insertCount; i++) {
            nums.add(i);
        }
        setF7Cell(nums);
        SearchHelper.setCellBackColor(getClientViewProxy(), "adjustreport",
                rowNumber, 0, insertCount,
                sheet.getMaxColumnCount(), "#FFFFFF", false);
        SearchHelper.setSpreadBorder(getClientViewProxy(), "adjustreport", rowNumber, 0, insertCount,
                sheet.getMaxColumnCount(), "#C0C0C0");
        //设置币种列单元格为锁定单元格
        Integer currIndex = indexMap.get("Currency");
        // Outside RAdj the whole Currency column, rows 0 to 3999, is locked again, because
        // inserted rows would otherwise be editable there.
        if (currIndex != null && !"RAdj".equals(getAdjustModel().getProcess())) {
            Map<String, Object> cel = new HashMap<>(16);
            cel.put(SpreadProperties.LockCellMethod.R.k(), 0);
            cel.put(SpreadProperties.LockCellMethod.RC.k(), 4000);
            cel.put(SpreadProperties.LockCellMethod.C.k(), currIndex);
            cel.put(SpreadProperties.LockCellMethod.CC.k(), 1);
            SpreadClientInvoker.invokeLockCellMethod(getClientViewProxy(), "adjustreport", Collections.singletonList(cel));
        }
        return insertCount;
    }



    @Override
    public void afterCreateNewData(EventObject e) {
        // Previous and next make sense only with at least two entries in the list.
        getView().setVisible(getShowAdjustList().size() > 1, "btn_last", "btn_next");
        // isInitPage is true for the whole initial build and reset at the end; setDefaultValue
        // must run before initPage because building the sheet reads the model values it sets.
        isInitPage = true;
        super.afterCreateNewData(e);
        setDefaultValue();
        initPage();
        initCodeRuleData();
        registSpreadShortcutKey();
        setModifyStatus(false);
        ((AdvContainer) this.getControl("advconap")).setCollapse(true);
        selectDefaultCell();
        doAfterSpreadEventHandle();
        isInitPage = false;
    }
    private void selectDefaultCell() {
        // A group-number parameter takes precedence; an entry-row id is matched only when no group
        // number is given. The first matching cell is marked and the search stops.
        String groupNum = getFormCustomParam("groupnum", "");
        Long adjustDataId = LongUtil.toLong(getFormCustomParam("adjustdata.id"));
        if ((StringUtils.isNotEmpty(groupNum) || adjustDataId != 0L)) {
            Integer groupNumColIndex = getAreaPositionManger().getColIndexBySign("groupnum");
            List<Cell> cells = getEffectiveSheet().getCol(groupNumColIndex);
            for (Cell cell : cells) {
                if (StringUtils.isNotEmpty(groupNum)) {
                    if (Objects.equals(groupNum,cell.getValue())) {
                        cellMark(cell);
                        return;
                    }
                } else {
                    if (adjustDataId != 0L && cell != null && cell.getUserObject("adjustDataInfo")!= null) {
                        Map info = (Map) cell.getUserObject("adjustDataInfo");
                        if (LongUtil.toLong( info.get("id")).equals(adjustDataId)) {
                            cellMark(cell);
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Selects the cell, sets its red tag on the client, and remembers the position as "row@col" so
     * clearCellMark can remove the tag later.
     */
    private void cellMark(Cell cell) {
        setSelectCell(cell.getRow(), cell.getCol(), 1, 1);
        List<Map<String, Object>> markRedPoints = Collections.singletonList(
                TemplateExtDataAreaUtil.packedCellMap4AllPoint(cell.getRow(), cell.getCol(), true));
        SpreadClientInvoker.invokeMethod(getClientViewProxy(), "setCellTag", "adjustreport", markRedPoints);
        getPageCache().put("linkMarkCell", cell.getRow() + "@" + cell.getCol());
    }

    private void clearCellMark() {
        // Nothing happens when no cell is marked; after clearing, the cache key is removed, so a
        // second call does nothing.
        if (getPageCache().get("linkMarkCell") != null) {
            String[] split = getPageCache().get("linkMarkCell").split("@");
            int row = Integer.parseInt(split[0]);
            int col = Integer.parseInt(split[1]);
            List<Map<String, Object>> markRedPoints = Collections.singletonList(
                    TemplateExtDataAreaUtil.packedCellMap4AllPoint(row, col, false));
            SpreadClientInvoker.invokeMethod((IClientViewProxy) this.getView().getService(IClientViewProxy.class), "setCellTag", "adjustreport", markRedPoints);
            getPageCache().remove("linkMarkCell");
        }
    }

    private void registSpreadShortcutKey() {
        // The strings match the public methods showAdjustRecomputeLog (F10) and showVervsionView
        // (F9) below.
        SpreadClientInvoker.invokeRegistShortcutKey(this.getClientViewProxy(), "adjustreport", "showAdjustRecomputeLog",
                "F10", true, true, true);
        SpreadClientInvoker.invokeRegistShortcutKey(this.getClientViewProxy(), "adjustreport", "showVervsionView",
                "F9", true, true, true);
    }


    public void showAdjustRecomputeLog() {
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setFormId("bos_list");
        listShowParameter.setBillFormId("bcm_error_log");
        listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        listShowParameter.setCustomParam("model", getModelId());
        listShowParameter.setCaption(ResManager.loadKDString("分录入库日志", "RptAdjustOffsetPlugin_27", "fi-bcm-formplugin", new Object[0]));
        // 按体系过滤
        listShowParameter.setListFilterParameter(new ListFilterParameter(Collections.singletonList(
                new QFilter("model", "in", getModelId())), "createtime desc"));
        listShowParameter.setShowQuickFilter(true);
        this.getView().showForm(listShowParameter);
    }

    public void showVervsionView() {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("bcm_version_view");
        param.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(param);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The mutex-lock message is shown as a tip once the data is bound; operations are blocked
        // separately by the spread validator added in initSpreadValidators.
        tryMutexLock();
    }

    private void tryMutexLock() {
        String mutexLocked = isMutexLocked();
        if (StringUtils.isNotEmpty(mutexLocked)) {
            getView().showTipNotification(mutexLocked);
        }
    }

    /**
     * Opens another adjustment entry in a sub-main tab, or activates it when already open. The
     * tab's page id is this page's id followed by the entry id.
     */
    private class OpenAdjustPage {

        private final Object pkId;

        private OpenAdjustPage(Object pkId) {
            this.pkId = pkId;
        }


        private void openPage() {
            AdjustModel am = getAdjustModel();
            String sProcess = am.getProcess();
            IFormView mainPageView = getView().getMainView();
            IFormView parentView = getView().getParentView();
            //分录录入页面的PageId
            String pageId = getView().getPageId() + pkId;
            // The entry is loaded from storage only when no tab exists yet; an existing tab is
            // activated unchanged.
            if (mainPageView.getView(pageId) == null) {

                String opentype = getOpenTypeByProcess(sProcess);
                FormShowParameter param = new FormShowParameter();
                param.setFormId("bcm_adjustoffset_entry");
                param.setPageId(pageId);
                param.setStatus(OperationStatus.EDIT);
                param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                param.getOpenStyle().setTargetKey("_submaintab_");
                param.setCustomParam("KEY_MODEL_ID", getPageCache().get("KEY_MODEL_ID"));
                param.setCustomParam("opentype", opentype);
                param.setCustomParam("model", am.getModelId());
                param.setCustomParam("selectedNodeId", Long.toString(getAdjustModel().getMergeId()));
                param.setCustomParam("process", sProcess);
                param.setCustomParam("multiplecurrency", am.getMultiplecurrency());
                param.setCustomParam("op_scene", getCtx().getScenarioId());
                param.setCustomParam("op_year", getCtx().getFyId());
                param.setCustomParam("op_period", getCtx().getPeriodId());
                // An entry created from a check record opens view-only, with its process and
                // currency members filled in.
                if(am.getCheckrecordId()!=0){
                    this.setCheckrecordInfo(am);
                }
                // The model's isIncludeLinkage value is set to false before it is serialized to
                // the new page.
                am.put("isIncludeLinkage", false);

                int  maxgroup = AdjustModelUtil.getMaxGroupIndex(am.getId());
                param.setCustomParam("maxgroup", maxgroup);
                param.setCustomParam("adjust_model", ObjectSerialUtil.toByteSerialized(am));
                parentView.showForm(param);
                getView().sendFormAction(parentView);
            } else {

                IFormView childFormView = mainPageView.getView(pageId);
                childFormView.activate();
                getView().sendFormAction(childFormView);
            }
        }

        /**
         * Loads the stored entry; a missing record raises KDBizException, so openPage stops before
         * opening anything.
         */
        private AdjustModel getAdjustModel() {

            AdjustModel am = new AdjustModel();
            DynamicObject  dy = BusinessDataServiceHelper
                    .loadSingle(pkId, EntityMetadataCache.getDataEntityType("bcm_rptadjust"));
            if (dy == null) {
                throw new KDBizException(ResManager.loadKDString("记录已不存在", "RptAdjustOffsetPlugin_24",
                        "fi-bcm-formplugin", new Object[0]));
            }
            am.loadDynaObj2Model(dy);
            return am;
        }

        /**
         * Case-insensitive mapping: IRpt, CS, DADJ and DEJE open as "rpt"; ADJ, CCADJ, CADJ and
         * EJE as "adjust"; every other process as "elim".
         */
        protected String getOpenTypeByProcess(String sProcess) {
            String opentype = "";
            if (sProcess.equalsIgnoreCase("IRpt") || sProcess.equalsIgnoreCase("CS")
                    || sProcess.equalsIgnoreCase("DADJ") || sProcess.equalsIgnoreCase("DEJE")) {
                opentype = "rpt";
            } else if (sProcess.equalsIgnoreCase("ADJ") || sProcess.equalsIgnoreCase("CCADJ")
                    || sProcess.equalsIgnoreCase("CADJ") || sProcess.equalsIgnoreCase("EJE")) {
                opentype = "adjust";
            } else {
                opentype = "elim";
            }
            return opentype;
        }

        public void setCheckrecordInfo(AdjustModel am){
            List<CommDimensionEntry> commDimensionEntries =  am.getCommDimensionEntries();
            for(CommDimensionEntry entry:commDimensionEntries){
                // The Process member is resolved from the entry's process number in the process
                // member tree.
                if("Process".equals(entry.getDimension().getNumber())){
                    DynamicObject memberDy =QueryDimensionServiceHelper
                            .getMemberMsgByNumber(am.getModelId(), am.getProcess(), "bcm_processmembertree");
                    Member member = new Member();
                    member.setId(memberDy.getLong("id"));
                    member.setName(memberDy.getString("name"));
                    member.setNumber(memberDy.getString("number"));
                    entry.setMember(member);
                }
                else if("Currency".equals(entry.getDimension().getNumber())){
                    // Only an empty Currency entry is filled, with the merge organisation's
                    // currency for the entry's year and period, resolved to the model's currency
                    // member by number.
                    if(entry.getMember()==null){//没有币种信息要获取币种维度信息
                        // 根据核算主体时间查询得到币种
                        DynamicObject currency = OrgCurrencyServiceHelper.getOrgModelAndCurrency(Long.valueOf(am.getMergeId()), Long.valueOf(am.getYearId()), Long.valueOf(am.getPeriodId()));
                        DynamicObject currencyDim = QueryServiceHelper.queryOne("bcm_currencymembertree", "id,name,number",
                                new QFilter("number", "=", currency.getString("currency.number")).and("model", "=", Long.valueOf(am.getModelId())).toArray());
                        Member member = new Member();
                        member.setId(currencyDim.getLong("id"));
                        member.setName(currencyDim.getString("name"));
                        member.setNumber(currencyDim.getString("number"));
                        entry.setMember(member);
                    }
                }
            }
            am.put("isAdjustOnlyView","true");
            am.put("isIncludeLinkage","false");
        }
    }


	/**
	 * Applies only to new entries opened with coding rules. The shown number is cached, and the
	 * number field is hidden or disabled as the caller asks. Only a Boolean false counts; a string
	 * or null leaves the field unchanged.
	 */
	private void initCodeRuleData() {
		if(!isAddNew()) {return;}
		Object isUseCodeRule = this.getView().getFormShowParameter().getCustomParam("isUseCodeRule");
		if(null!=isUseCodeRule && BooleanUtils.toBoolean(isUseCodeRule.toString())) {
			Object isAddView = this.getView().getFormShowParameter().getCustomParam("isAddView");
			Object isModifiable = this.getView().getFormShowParameter().getCustomParam("isModifiable");
			String showNumber = this.getView().getFormShowParameter().getCustomParam("showNumber").toString();
			this.getPageCache().put("showNumber", showNumber);
			this.getPageCache().put("isUseCodeRule", isUseCodeRule.toString());
			if(Boolean.FALSE.equals(isAddView)) {
				// 不能添加，隐藏编码标签
				this.getView().setVisible(Boolean.FALSE, new String[]{"number"});
			} else {
				if(Boolean.FALSE.equals(isModifiable)) {
					this.getView().setEnable(Boolean.FALSE, new String[]{"number"});
				}
			}
			return;
		}
	}

	@Override
	public boolean isOpenZoomChange() {
		return true;
	}

	private void loadSpreadTableDataAndLockCol() {
		// Saved entries get the audited-sheet lock; new entries only get their header row locked.
		// Locks recorded earlier are restored in both cases.
		if(!this.getView().getFormShowParameter().getStatus().equals(OperationStatus.ADDNEW)){
			lockAuditedSheet();
		} else {
			SearchHelper.lockOrUnlockCell(this.getClientViewProxy(), "adjustreport", true, 0, 0, 1, this.getEffectiveSheet().getMaxColumnCount());
		}
		// 恢复已锁定的单元格
		restAjustLockCell();
	}

	/**
	 * 锁定差异转入行的科目、内部公司、变动类型、自定义维度成员
	 */
	private void setCellLockForCvtDiffRow() {
		// Locks the dimensions of exchange-difference rows: row type "1" locks account and change
		// type, and row type "2" also locks intercompany and every user-defined dimension column.
		// Other rows stay editable.
		Sheet sheet = this.getEffectiveSheet();
		int size = this.getEffectiveSheet().getMaxRowCount();
		Map<String, Integer> indexmap = this.createOrGetIndexMap();
		Integer entryRowTypeColIndex = indexmap.get("entryrowtype");
		Integer accountColIndex = indexmap.get(DimTypesEnum.ACCOUNT.getNumber());
		Integer changeTypeColIndex = indexmap.get(DimTypesEnum.CHANGETYPE.getNumber());
		Integer interComanyColIndex = indexmap.get(DimTypesEnum.INTERCOMPANY.getNumber());
		List<Integer> useDefinedDimensionColindexs = new ArrayList<>(10);

		for (Map.Entry<String, Integer> entry : indexmap.entrySet()) {
			String dimNumber = entry.getKey();
			// A user-defined dimension column is one whose entity number maps to the user-defined
			// member tree; non-dimension, rate, debit, credit and amount columns are left out.
			if ("bcm_userdefinedmembertree".equals(DimEntityNumEnum.getEntieyNumByNumber(dimNumber))
					&& !AdjustModelUtil.NOT_DIMENSION.contains(dimNumber) && !dimNumber.startsWith("rate")
					&& !dimNumber.startsWith("credit") && !dimNumber.startsWith("debit")
					&& !dimNumber.startsWith("summoney")) {
				useDefinedDimensionColindexs.add(entry.getValue());
			}
		}

		List<Map<String, Object>> cells = new ArrayList<>(10);
		// Starts at row 1 to skip the header; rows with no row-type value are left unlocked.
		for (int i = 1; i < size; i++) {
			Cell entryRowTypeCell = sheet.getCell(i, entryRowTypeColIndex);
			if (entryRowTypeCell.getValue() == null) {
				continue;
			}
			String entryRowType = String.valueOf(entryRowTypeCell.getValue());
			if ("1".equals(entryRowType)) {
				this.getlockCell(i, accountColIndex, cells);
				if (changeTypeColIndex != null) {
					this.getlockCell(i, changeTypeColIndex, cells);
				}

			} else if ("2".equals(entryRowType)) {
				this.getlockCell(i, accountColIndex, cells);
				if (changeTypeColIndex != null) {
					this.getlockCell(i, changeTypeColIndex, cells);
				}
				if (interComanyColIndex != null) {
					this.getlockCell(i, interComanyColIndex, cells);
				}
				if (!useDefinedDimensionColindexs.isEmpty()) {
					for (Integer colIndex : useDefinedDimensionColindexs) {
						this.getlockCell(i, colIndex, cells);
					}
				}

			}
		}
		if (cells != null && cells.size() > 0) {
			SpreadClientInvoker.invokeLockCellMethod(this.getClientViewProxy(), "adjustreport", cells);
		}

	}

	protected void showFromView(String tab,String form){
		FormShowParameter formShowParameter = new FormShowParameter();
		// Embeds the form in the given tab container. The page id comes from the page cache, so
		// showing the same form again reuses the same id.
		formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
		formShowParameter.getOpenStyle().setTargetKey(tab);
		formShowParameter.setFormId(form);
		formShowParameter.setPageId(getPageIdAndCache(getPageCache(),form,true));
		formShowParameter.getCustomParams().putAll(getCommonCustomParamMap());
		this.getView().showForm(formShowParameter);
	}

	private Map<String, ?> getCommonCustomParamMap() {
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("model", getModelId());
		Long mergeid = getAdjustModel().getMergeId();
		// When the merge organisation is chosen inside the sheet, the default consolidation
		// organisation is passed instead of the stored merge id.
		if (getAdjustModel().isMergeinspread()) {
			mergeid = getDefaultCslOrg().getLong("id");
		}
		paramMap.put("selectOrgId", Long.toString(mergeid));
		Object selectedNodeId = this.getView().getFormShowParameter().getCustomParam("selectedNodeId");
		paramMap.put("selectedNodeId", selectedNodeId == null ? null : selectedNodeId.toString());
		paramMap.put("yearId", getAdjustModel().getYearId());
		paramMap.put("perioId", getAdjustModel().getPeriodId());
		paramMap.put("scenarioId", getAdjustModel().getScenarioId());
		paramMap.put("cslscheme", this.getValue("cslscheme_id"));
		// Puts the Currency dimension's number under currencyId if the common dimensions include
		// Currency.
		for (CommDimensionEntry com : this.getAdjustModel().getCommDimensionEntries()) {
			if (com.getDimension().getNumber().equals(DimTypesEnum.CURRENCY.getNumber())) {
				paramMap.put("currencyId", com.getDimension().getNumber());
				break;
			}

		}
		// isLock tells the receiving page that the entry is submitted or audited.
		paramMap.put("isLock", RptAdjustStatusEnum.COMMIT.status().equals(getAdjustModel().getStatus())
				|| RptAdjustStatusEnum.AUDIT.status().equals(getAdjustModel().getStatus()));
		paramMap.put("bussinessType", this.getModel().getValue("bussnesstype"));
		paramMap.put("bussinessTypeName", this.getValue("businesstypetext"));
		paramMap.put("mergeinSpread", getAdjustModel().isMergeinspread());
		paramMap.put("isRADJ", getAdjustModel().isRADJ());
		return paramMap;
	}

	@Override
	protected void initPage() {
		// Builds the sheet first and then trims the context menu for this page.
		this.buildSpreadData();
		this.hideContextMenuItems();
	}

	protected void initCommonF7(){
		// The order matters: initPageViewPanel writes the f7MapFields list that bindCtrlMapping
		// reads, and the defaults can only be set once the fields exist.
		initPageViewPanel();
		bindCtrlMapping();
		initDefaultFirstMemberFromModel();
		getView().updateView("fieldsetpanelap");
	}

	@Override
	protected void buildSpreadData() {
		// Linked pages always rebuild from storage, so any cached layout and data are dropped
		// first.
		if (this.isLinkPage()) {
			this.getAdjustModel().setSpreadJson(null);
			this.getAdjustModel().setData(null);
		}
		if (this.isAddNew()) {
			// New entries start with same-dimension columns shown and the button labelled to
			// match.
			this.setBtnKeyShow("btn_showsamecolmun", true);
			this.setBtnKeyShowName("btn_showsamecolmun", true);
		}
		refreshSheetData();
		// Column visibility is set before the F7 panel is built, because addF7Items adds a locked
		// header field for each hidden dimension column.
		setColumnVisble();
		initCommonF7();
		setCommonTitle();
		// New entries get full operation permission. Saved ones first get the columns missing from
		// older layouts and then the permission checks, which may lock the sheet.
		if (isAddNew()) {
			this.setOperationPerm(true);
			this.setVisible();
		} else {
			updateOldSheet();
			refreshSheetPermStyle();
		}
		calMoney();
		this.setTitle();
		// Applies the lock style that follows the operation permission just decided and whether
		// this is a linked page.
		AdjustStyleBuildServiceHelper.buildManualAdjustLockSpreadStyle(getAdjustSheetHandler(), true,
				getOperationPerm(), isLinkPage());
		this.getView().setVisible(!isLinkPage(), new String[]{"btn_copy"});
	}

	/**
	 * 刷新界面数据
	 */
	protected void refreshSheetData() {
		// Three sources. Template loads re-post the current sheet; entries without a stored layout
		// get a freshly built sheet; stored layouts are sent to the client as they are.
		if ("addByTemplate".equals(this.getView().getFormShowParameter().getCustomParam("loadType"))) {
			this.refreshSheetDataBySm(this.getEffectiveSheet());
			this.refreshSheetStyle();
		} else {
			String spreadjson = this.getAdjustModel().getSpreadJson();
			if (StringUtils.isEmpty(spreadjson)) {
				AdjustModelBuildServiceHelper.buildManualSpreadModel(getAdjustSheetHandler(), isLinkPage());
				// The empty layout has max(rows, 100) + 100 rows and five spare columns. For
				// example, 30 rows give 200 rows and 150 rows give 250.
				spreadjson = AdjustStyleBuildServiceHelper.buildEmptyJson(
						Math.max(this.getEffectiveSheet().getMaxRowCount(), 100) + 100,
						getAdjustSheetHandler().getCurrentMaxCol() + 5);
				SpreadClientInvoker.invokeSetSpreadJsonMethod(getClientViewProxy(), getSpreadKey(), spreadjson);
			} else {
				SpreadClientInvoker.invokeSetSpreadJsonMethod(this.getClientViewProxy(), getSpreadKey(), spreadjson);
				this.refreshSheetStyle();
				SearchHelper.setSpreadBorder(getClientViewProxy(), "adjustreport", 0, 0, getEffectiveSheet().getMaxRowCount(), getEffectiveSheet().getMaxColumnCount(), "#C0C0C0");
			}
			AdjustStyleBuildServiceHelper.buildManualAdjustHeadSpreadStyle(getAdjustSheetHandler());
			AdjustStyleBuildServiceHelper.buildManualAdjustEntrySpreadStyle(getAdjustSheetHandler(), isLinkPage());

		}
		// Rebinds the area position manager to the spread model, so later column lookups see the
		// rebuilt sheet.
		this.getAreaPositionManger().setSpreadManager(this.getSpreadModel(), true);
	}

	/**
	 * Rebuilds the sheet from its own content: the rows are read out, the sheet is cleared, the
	 * header is rebuilt, and each value is posted back into the column with the same key. Keys
	 * without a column are dropped.
	 */
	protected void refreshSheetDataBySm(Sheet sheet) {
		LinkedHashMap<String, Map<String, Object>> entryList = AdjustModelUtil.transSheetToEntry(sheet, false);
		AdjustModelBuildServiceHelper.clearSpreadManger(getSpreadModel());

		AdjustModelBuildServiceHelper.buildAdjustSpreadHead(getAdjustSheetHandler());
		AdjustStyleBuildServiceHelper.buildManualAdjustHeadSpreadStyle(getAdjustSheetHandler());
		int row = 0;
		Integer entityCol = AdjustModelUtil.createOrGetIndexMap(this.getEffectiveSheet()).get("Entity");
		List<LinkedHashMap<String, Object>> postDataInfoList = new ArrayList<>(entryList.size());
		for (Map.Entry<String, Map<String, Object>> entry : entryList.entrySet()) {
			row = Integer.parseInt(entry.getKey());
			for (Map.Entry<String, Object> cellSet : entry.getValue().entrySet()) {
				int col = this.createOrGetIndexMap().getOrDefault(cellSet.getKey(), -1);
				if (col != -1) {
					Object value = cellSet.getValue();
					// RADJ entries added from a template on the entry form take the current merge
					// organisation as their entity instead of the template's value.
					if (value != null && entityCol != null && col == entityCol) {
						// 按模板新增的RADJ分录，实体取当前合并节点
						if (this.getAdjustModel().isRADJ() && "addByTemplate".equals(
								this.getView().getFormShowParameter().getCustomParam("loadType"))
								&& "bcm_adjustoffset_entry".equals(this.getView().getEntityId())) {
							value = this.getAdjustModel().getMergeId();
						}
					}
					postDataInfoList.add(MapInitHelper.ofCvMap(row, col, value));
				}
			}
		}
		this.handleUpdateMulvalueAfterEvent(postDataInfoList);


		AdjustStyleBuildServiceHelper.buildManualAdjustEntrySpreadStyle(getAdjustSheetHandler(), isLinkPage());
		// The client layout has at least 400 rows, or more when the handler or the sheet already
		// has more rows; for example 50 rows still give 400.
		String spreadjson = AdjustStyleBuildServiceHelper
				.buildEmptyJson(
						Math.max(
								Math.max(this.getAdjustSheetHandler().getMaxRow(), this.getEffectiveSheet().getMaxRowCount()),
								400),
						getAdjustSheetHandler().getCurrentMaxCol() + 5);

		SpreadClientInvoker.invokeSetSpreadJsonMethod(this.getClientViewProxy(), getSpreadKey(), spreadjson);
	}

	/**
	 * After the header entity changes, each entity cell that holds a member is re-submitted
	 * through handleUpdateCellvalue with its member id.
	 */
	private void updateEntityCellCurrency() {
		Integer entityCol = this.createOrGetIndexMap().get("Entity");
		int maxRow = getEffectiveSheet().getMaxRowCount();
		for (int i = 1; i < maxRow; i++) {
			Cell orgCell = getEffectiveSheet().getCell(i, entityCol);
			if (orgCell.getUserObject("membnumber") != null) {
				handleUpdateCellvalue(orgCell.getRow(), orgCell.getCol(), LongUtil.toLong(orgCell.getUserObject("membid")));
			}
		}
	}

	/**
	 * 设置权限和表格
	 */
	private void refreshSheetPermStyle() {
		// Clears the cached column index map so it is rebuilt from the current sheet before
		// permissions are checked.
		indexMap = null;
		indexMap = this.createOrGetIndexMap();
		this.refreshAdjustDataPermStyle();
		boolean hasOperationPerm = true;
		Integer entrysource = indexMap.get("entrysource");
		if (entrysource != null) {
			// Entries whose first data row has entry source "8" never get operation permission.
			hasOperationPerm = !"8".equals(getEffectiveSheet().getCell(1, entrysource).getValue() + "");
		}
		// Editing needs all three conditions: the entry-source rule, read-write data permission,
		// and the permission class check of getAdjustPermClassStyle.
		this.setOperationPerm(hasOperationPerm && getDataPerm() == PermEnum.READWRITE.getValue()
				&& getAdjustPermClassStyle());
		// A "read" custom param forces the read-only lock even when the user could edit.
		if (getFormCustomParam("read") != null || !getOperationPerm()) {
			SpreadClientInvoker.invokeLockSheetMethod(this.getClientViewProxy(), "adjustreport", Collections.singletonList(getEffectiveSheet().getSheetName()));
			SpreadClientInvoker.invokeLockOrUnlockWholeToolbar(this.getClientViewProxy(), "adjustreport", true);
		}
		this.setVisible();
	}
	

	/**
	 * 更新权限及表格样式
	 */
	private void refreshAdjustDataPermStyle() {
		// 排除调整模型管理员，直接返回有权限
		boolean modelManage = MemberPermHelper.getLimitedModelListByUser().contains(this.getAdjustModel().getModelId());
		// Users whose limited model list contains this model get read-write permission without any
		// member checks.
		if (modelManage) {
			this.setDataPerm(PermEnum.READWRITE.getValue());
		} else {
			List<Integer> realEffectRowList = this.getRealEffectRows();
			int dataPerm = this.checkCommDimDataPermStyle();
			Set<Integer> bigicmalColSet = getBigicmalColSet();
			boolean isLocked = false;
			// No permission on a common dimension member masks every amount cell of every entry
			// row.
			if (dataPerm == PermEnum.NOPERM.getValue()) {
				isLocked = true;
				realEffectRowList.forEach(r -> bigicmalColSet
						.forEach(c -> this.getAdjustSheetHandler().setCellValue(r, c,
								"********************************************************************************", Boolean.TRUE)));
			} else {
				Set<Integer> noPermRows = Sets.newHashSet();
				isLocked = dataPerm != PermEnum.READWRITE.getValue();
				for (SpreadDimensionEntry sEntry : this.getAdjustModel().getSpreadDimensionEntries()) {
					// Entity is not checked for processes related to organisation relations,
					// matching the F7 that skips permission filtering for them.
					if ("Entity".equals(sEntry.getDimension().getNumber()) && 
							OrgRelaProcessMembPool.isRelaProcess(getAdjustModel().getProcess())) {
						continue;
					}
					int col = this.getAreaPositionManger().getColIndexBySign(sEntry.getDimension().getNumber());

					// 去重member id、去重无权限后数据行
					HashMultimap<Long, Integer> result = HashMultimap.create();
					realEffectRowList.forEach(row -> {
						Long membId = LongUtil.toLong(getEffectiveSheet().getCell(row, col).getUserObject("membid"));
						if (membId != 0L) {
							result.put(membId, row);
						}
					});

					Set<Long> noPermSet = PermissionServiceImpl.getInstance(getModelId()).matchNoPermMembers(
							sEntry.getDimension().getId(), sEntry.getDimension().getMemberEntityNumber(), result.keySet());

					// One member without permission makes the whole entry NOPERM and locked, but
					// only the rows using such members are masked.
					if (!noPermSet.isEmpty()) {
						noPermSet.forEach(noPermId -> noPermRows.addAll(result.get(noPermId)));
						dataPerm = PermEnum.NOPERM.getValue();
						isLocked = true;
					}

					// Read-only members are checked only while nothing has locked the entry yet,
					// so a NOPERM result is never weakened to READONLY.
					if (!isLocked) { // 存在只读成员时按只读处理
						if (!CollectionUtils.isEmpty(PermissionServiceImpl.getInstance(Long.valueOf(getModelId()))
								.matchReadPermMembers(Long.valueOf(sEntry.getDimension().getId()), sEntry.getDimension().getMemberEntityNumber(), result.keySet()))) {
							isLocked = true;
							dataPerm = PermEnum.READONLY.getValue();
						}
					}
				}
				// 屏蔽无数据权限行的金额单元格
				noPermRows.forEach(
						r -> bigicmalColSet.forEach(c -> this.getAdjustSheetHandler().setCellValue(r, c,
								"********************************************************************************", Boolean.TRUE)));
			}
			// The decided permission is stored, and refreshSheetPermStyle uses it to decide the
			// operation permission.
			this.setDataPerm(dataPerm);
		}
	}

	/**
	 * 获取金额类列的列号
	 */
	private Set<Integer> getBigicmalColSet() {
		// Selects the column indexes whose sign AdjustmentServiceHelper.isBigicmalCol accepts;
		// these are the cells masked when permission is missing.
		return this.createOrGetIndexMap().entrySet().parallelStream()
				.filter(indexEntry -> AdjustmentServiceHelper.isBigicmalCol(indexEntry.getKey()))
				.map(Map.Entry::getValue).collect(Collectors.toSet());
	}

	/**
	 * 校验单元格维度成员的权限是否为目标权限
	 *
	 * @param row 操作行
	 * @param dimNum 维度编号
	 * @param targetEnum 目标权限
	 */
	private boolean checkCellPerm(int row, String dimNum, PermEnum targetEnum) {
		// Entity under a process related to organisation relations never matches, because its
		// members are not permission-checked.
		if ("Entity".equals(dimNum) && 
				OrgRelaProcessMembPool.isRelaProcess(getAdjustModel().getProcess())) {
			return false;
		}
		return targetEnum.getValue() == AdjustmentServiceHelper.getDimensionNoPermAndRead(
				Long.valueOf(getModelId()),
				LongUtil.toLong(getEffectiveSheet().getCell(row, createOrGetIndexMap().get(dimNum)).getUserObject("membid")),
				dimNum);
	}

	private int checkCommDimDataPermStyle() {
		Map<String, Integer> permMap = new HashMap<>(this.getAdjustModel().getCommDimensionEntries().size());
		this.getAdjustModel().getCommDimensionEntries().forEach(com -> {
			if (com.getMember() != null) {
				String key = null;
				int dimPerm;
				// The merge-node entry is checked as an Entity member using the merge id, and its
				// header field key is "entity".
				if (com.getNumber().equals("bcm_mergenode")) {
					// 合并单元为实体维
					dimPerm = AdjustmentServiceHelper.getDimensionNoPermAndRead(this.getModelId(),
							this.getAdjustModel().getMergeId(), com.getDimension().getNumber());
					key = "entity";
				} else {
					dimPerm = AdjustmentServiceHelper.getDimensionNoPermAndRead(this.getModelId(),
							com.getMember().getId(), com.getDimension().getNumber());
					key = this.sugarF7Key(com.getDimension().getMemberEntityNumber(), com.getDimension().getNumber());
				}
				// A member without permission is shown as "***" in its header field while keeping
				// its id, and it is recorded so the result becomes NOPERM.
				if (PermEnum.NOPERM.getValue() == dimPerm) {
					DynamicObject memberDyna = BusinessDataServiceHelper.newDynamicObject(com.getDimension().getMemberEntityNumber());
					memberDyna.set("id", com.getMember().getId());
					memberDyna.set("number", "***");
					memberDyna.set("name", "***");
					this.getModel().setValue(key, memberDyna);
					permMap.put(key, dimPerm);
				}
			}
		});
		// NOPERM outranks READONLY; when neither appears the result is READWRITE.
		int perm = PermEnum.READWRITE.getValue();
		if (permMap.containsValue(PermEnum.NOPERM.getValue())) {
			perm = PermEnum.NOPERM.getValue();
		} else if (permMap.containsValue(PermEnum.READONLY.getValue())) {
			perm = PermEnum.READONLY.getValue();
		}
		return perm;
	}

	
	private void refreshSheetStyle() {
		int maxRow = this.getEffectiveSheet().getMaxRowCount();
		int maxCol = this.getEffectiveSheet().getMaxColumnCount();
		// Data cells under a dimension header show the display text resolved from their membid;
		// cells whose member cannot be resolved keep their value.
		this.getEffectiveSheet().iteratorRangeCells(1, maxRow, 0, maxCol, cell -> {
			if (!CollectionUtils.isEmpty(this.getEffectiveSheet().getCell(0, cell.getCol()).getDimensions())) {
				String dimNumber = ((IDimension) this.getEffectiveSheet().getCell(0, cell.getCol()).getDimensions().get(0)).getNumber();
				DimMemberNode dimMemberNode = this.getInputMemberReader().resolveSingleDimMemInputValue(dimNumber, cell.getUserObject("membid"));
				if(dimMemberNode != null){
					this.getAdjustSheetHandler().setCellValue(cell.getRow(), cell.getCol(), dimMemberNode.toString());
				}
			}
		});
		// 金额列对齐设置
		Map<String, Integer> indexMap = this.createOrGetIndexMap();
		AdjustModelUtil.moneyCols.forEach(sign -> indexMap.entrySet().forEach(entry -> {
			String key = entry.getKey();
			Integer col = entry.getValue();
			// Money columns are matched by exact sign or by sign followed by "_", so per-currency
			// columns such as debit_<code> are aligned too.
			if (key != null && (key.equals(sign) || key.startsWith(sign + "_")) && col != null) {
				this.getAdjustSheetHandler().setAlign(1, maxRow, col, 1, 2);
			}
		}));
		
	}


	private void setReportPanel(boolean isHidden) {
		// In split-screen mode the embedded panel always stays hidden, and the split window is
		// closed once the entry is no longer editable: data permission other than 1, or submitted
		// or audited status.
		if (isSpiltScreanModel()) {
			SplitContainer bottomTemplate = this.getControl("splitcontainerap2");
			bottomTemplate.hidePanel(SplitDirection.down, true);
			getPageCache().put("bottom_template_isHidden", Boolean.TRUE.toString());
			if (this.getDataPerm() != 1 || RptAdjustStatusEnum.COMMIT.status().equals(this.getAdjustModel().getStatus())
					|| RptAdjustStatusEnum.AUDIT.status().equals(this.getAdjustModel().getStatus())) {
				closeSpiltScreanPage();
			}
		} else {
			SplitContainer bottomTemplate = this.getControl("splitcontainerap2");
			bottomTemplate.hidePanel(SplitDirection.down, isHidden);
			// The bottom form is loaded only when the panel goes from hidden to shown; a missing
			// cache value counts as hidden, so the first show always loads it.
			if (!isHidden && Boolean.parseBoolean(getPageCache().get("bottom_template_isHidden") == null ? "true" : getPageCache().get("bottom_template_isHidden")) ^ isHidden) {
				getPageCache().put("bottom_template_isHidden", Boolean.toString(isHidden));
				showFromView("bottom_template", "bcm_adjustoffset_bottom");
			}
		}
	}

	/**
	 * 设置过程维值
	 *
	 * @param process :过程
	 */
	private void setProcessValue(String process) {
		QFilter qFilter = new QFilter("model", "=", getView().getFormShowParameter().getCustomParam("model"));
		qFilter.and("number", "=", process);
		// Finds the process member by this model and the process number. Without it a tip asks for
		// a system upgrade and the Process entry keeps its value.
		DynamicObject obj = QueryServiceHelper.queryOne(DimEntityNumEnum.getEntieyNumByNumber("process"),
				"id,number,name", new QFilter[] { qFilter });
		if(obj==null){
			getView().showTipNotification(String.format(ResManager.loadKDString( "不存在过程成员:%1$s，请先升级体系。",
					"RptAdjustOffsetPlugin_28", "fi-bcm-formplugin", new Object[0]), process));
			return;
		}
		for (CommDimensionEntry com : getAdjustModel().getCommDimensionEntries()) {
			if (!DimTypesEnum.PROCESS.getNumber().equals(com.getDimension().getNumber())) {
				continue;
			}
			Member member = TemplateDimSettingUtil.convertDynaObj2Member(obj);
			member.setDimension(com.getDimension());
			com.setMember(member);
			cacheAdjustModel(getAdjustModel());
			break;
		}
	}

	private void setCurrencyValue(boolean isDC) {
		for (CommDimensionEntry com : getAdjustModel().getCommDimensionEntries()) {
			if (DimTypesEnum.CURRENCY.getNumber().equals(com.getDimension().getNumber())) {
				QFilter currencyFilter = new QFilter("model", "=", getAdjustModel().getModelId());
				// Picks DC for RAdj entries and EC otherwise, as called from setDefaultValue, and
				// stores it on the Currency common entry.
				currencyFilter.and("number", "=", isDC ? "DC" : "EC");
				DynamicObject cur = QueryServiceHelper.queryOne(DimEntityNumEnum.getEntieyNumByNumber("currency"),
						"id,number,name", new QFilter[] { currencyFilter });
				Member member = TemplateDimSettingUtil.convertDynaObj2Member(cur);
				member.setDimension(com.getDimension());
				com.setMember(member);
			}
		}
		cacheAdjustModel(getAdjustModel());
	}

	private void updateOldSheet() {
		indexMap = createOrGetIndexMap();
		// Layouts without a rate column get the before-conversion money columns at the debit
		// position and a rate column four columns later.
		if(!indexMap.containsKey("rate")) {
			Integer start = indexMap.get("debit");
			getAdjustSheetHandler().addBeforeCvtMoneyColumn(start, null);
			getAdjustSheetHandler().addColumn(start + 4, "rate", ResManager.loadKDString("\u6c47\u7387", "RptAdjustOffsetPlugin_29", "fi-bcm-formplugin", new Object[0]), false, null);
			getAdjustSheetHandler().setColumnFormat(start + 4, 1, "#,##0.0000");
		}
		if (!indexMap.containsKey("summoney")) {
			getAdjustSheetHandler().addColumnAutoCalColNum("summoney", ResManager.loadKDString("\u91d1\u989d", "RptAdjustOffsetPlugin_30", "fi-bcm-formplugin", new Object[0]), false, null);
			getAdjustSheetHandler().setColumnFormat(getAreaPositionManger().getCurrentMaxCol(), 1, "#,##0.00");
		}
		if (!indexMap.containsKey("entryrowtype")) {
			getAdjustSheetHandler().addColumnAutoCalColNum("entryrowtype", ResManager.loadKDString("\u5206\u5f55\u884c\u7c7b\u578b", "RptAdjustOffsetPlugin_31", "fi-bcm-formplugin", new Object[0]), false, null);
		}
		if(!indexMap.containsKey("entrysource")) {
			getAdjustSheetHandler().addColumnAutoCalColNum("entrysource", ResManager.loadKDString("\u5206\u5f55\u6765\u6e90", "RptAdjustOffsetPlugin_32", "fi-bcm-formplugin", new Object[0]), false, null);
		}
		if(!indexMap.containsKey("linksource")) {
			getAdjustSheetHandler().addColumnAutoCalColNum("linksource", ResManager.loadKDString("\u5173\u8054\u4e3b\u9644\u8054\u52a8", "RptAdjustOffsetPlugin_33", "fi-bcm-formplugin", new Object[0]), false, null);
		}
		if(!indexMap.containsKey("ischanged")) {
			getAdjustSheetHandler().addColumnAutoCalColNum("ischanged", ResManager.loadKDString("\u662f\u5426\u624b\u5de5\u4fee\u6539", "RptAdjustOffsetPlugin_34", "fi-bcm-formplugin", new Object[0]), false, null);
		}

		if (!indexMap.containsKey("calculatecontent")) {
			getAdjustSheetHandler().addColumnAutoCalColNum("calculatecontent", ResManager.loadKDString("\u5907\u6ce8", "AdjustModelUtil_19", "fi-bcm-formplugin", new Object[0]),
					false, null);
		}

		// Header captions are rewritten for every column from a fresh index map, so the columns
		// just added also get their names.
		indexMap = null;
		Map<String, String> nameMap = AdjustModelBuildServiceHelper.getColumnNameMap(getAdjustSheetHandler());
		Map<String, Integer> newIndexMap = AdjustModelUtil.createOrGetIndexMap(getEffectiveSheet());
		newIndexMap.forEach((key, col) ->{
			String colName = nameMap.get(key);
			if(StringUtils.isNotEmpty(colName)){
				getAdjustSheetHandler().setCellValue(0, col, colName);
			}
		});
	}

	@Override
	public void getEntityType(GetEntityTypeEventArgs e) {
		try {
			// Each page works on a clone of the main entity type, so the F7 fields added by
			// bindCtrlMapping go onto this copy rather than the original.
			e.setNewEntityType((MainEntityType) e.getOriginalEntityType().clone());
		} catch (CloneNotSupportedException ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * 设置默认值
	 */
	protected void setDefaultValue() {
		Long modelId = (Long) getView().getFormShowParameter().getCustomParam("model");
		Map<String, String> cache = new HashMap<>(16);
		if (modelId != 0) {
			this.getModel().setValue("model", modelId);
			cache.put(("KEY_MODEL_ID"),String.valueOf(modelId));
		}
		// New entries take their values from the opening params; the merge organisation falls back
		// to the default consolidation organisation, and a blank balance type becomes 1.
		if (this.isAddNew()) {
			// 新增时
			getAdjustModel().setYearId((Long) getView().getFormShowParameter().getCustomParam("yearId"));
			getAdjustModel().setPeriodId((Long) getView().getFormShowParameter().getCustomParam("perioId"));
			getAdjustModel().setScenarioId((Long) getView().getFormShowParameter().getCustomParam("scenarioId"));
			getAdjustModel().setLinkCreateType((String) getView().getFormShowParameter().getCustomParam("linkcreatetype"));
			getAdjustModel().setBussnesstype((String) getView().getFormShowParameter().getCustomParam("bussnesstype"));
			getAdjustModel().setName((String) getView().getFormShowParameter().getCustomParam("name"));
			getAdjustModel().setNumber((String) getView().getFormShowParameter().getCustomParam("number"));
			getAdjustModel().setProcess((String) getView().getFormShowParameter().getCustomParam("process"));
			getAdjustModel().setTemplatecatalog(getView().getFormShowParameter().getCustomParam("templatecatalog") == null ?
					"0" :
					getView().getFormShowParameter().getCustomParam("templatecatalog").toString());
			getAdjustModel().setDescription((String) getView().getFormShowParameter().getCustomParam("description"));
			// 设置编制合并主体
			long mergeid = getView().getFormShowParameter().getCustomParam("mergeid") == null ? this.getDefaultCslOrg().getLong("id") : Long.parseLong(getView().getFormShowParameter().getCustomParam("mergeid").toString());
			getAdjustModel().setMergeId(mergeid);
			getAdjustModel().setBelongOrg(mergeid);
			// The merge organisation is also the entry's owning organisation.
			getAdjustModel().getBelongOrgList().add(mergeid);
			getAdjustModel().setEntrySource("0");
			String balancetype = getView().getFormShowParameter().getCustomParam("balancetype").toString();
			getAdjustModel().setBalancetype(StringUtil.isEmptyString(balancetype) ?
					1 :
					Integer.parseInt(balancetype));
			getAdjustModel().setUpdatecycle("0");
			getAdjustModel().setSourceType(String.valueOf(ElimRptAdjSourceTypeEnum.MANUAL.getValue()));
			getAdjustModel().setMultiplecurrency((String) this.getFormCustomParam("multiplecurrency"));
			getAdjustModel().setPermClass(getView().getFormShowParameter().getCustomParam("permclass"));
			// The process and currency common members must be set after the process itself,
			// because setCurrencyValue chooses DC or EC from it.
			setProcessValue(getAdjustModel().getProcess());
			setCurrencyValue("RAdj".equals(getAdjustModel().getProcess()));
		} else {
			// Saved entries only reload their permission class; the rest of the model already
			// comes from storage.
			DynamicObject perm =
					PermClassEntityHelper.getPermissionClassEntity("bcm_rptadjust", getAdjustModel().getId(), getModelId());
			if (perm != null) {
				getAdjustModel().setPermClass(perm.get("permclass"));
			}
		}
		// The consolidation scheme is taken from the merge organisation's entity record and also
		// cached in the show parameter, so getCommonCustomParamMap and F7 filters can read it.
		if (getAdjustModel().getMergeId() == 0) {
			getAdjustModel().setMergeId(getDefaultCslOrg().getLong("id"));
		} else {
			DynamicObject merge = QueryServiceHelper.queryOne("bcm_entitymembertree", "cslscheme",
					new QFilter("id", "=", getAdjustModel().getMergeId()).toArray());
			if (merge != null) {
				this.getModel().setValue("cslscheme", merge.getLong("cslscheme"));
				getView().getFormShowParameter().setCustomParam("cslscheme", merge.getLong("cslscheme"));
				getView().cacheFormShowParameter();
			}
		}
		String foreigncurrencytext = "";
		long cvtBeforeCurrencyId = getAdjustModel().getCvtBeforeCurrencyId();
		// Without a before-conversion currency id the foreign currency text comes from the
		// foreigncurrencyName param, or stays empty.
		if (cvtBeforeCurrencyId == 0) {
			foreigncurrencytext =
					!StringUtils.isBlank((String) getView().getFormShowParameter().getCustomParam("foreigncurrencyName"))
							? (String) getView().getFormShowParameter().getCustomParam("foreigncurrencyName")
							: "";
		} else {
			QFilter filter = new QFilter("id", "=", cvtBeforeCurrencyId);
			DynamicObject currencyObj = QueryServiceHelper.queryOne("bcm_currencymembertree", "name",
					new QFilter[] { filter });
			if (currencyObj != null) {
				foreigncurrencytext = currencyObj.getString("name");
			}
		}
		// Linked pages always use balance type 2.
		if (isLinkPage()) {
			getAdjustModel().setBalancetype(2);
		}
		getModel().setValue("foreigncurrencytext", foreigncurrencytext);
		getModel().setValue("linkcreatetype", getAdjustModel().getLinkCreateType());
		getModel().setValue("templatecatalog", getAdjustModel().getTemplatecatalog());
		getModel().setValue("number", getAdjustModel().getNumber());
		getModel().setValue("name", getAdjustModel().getName());
		getModel().setValue("journaltype", getAdjustModel().getJournaltype());
		getModel().setValue("description", getAdjustModel().getDescription());
		getModel().setValue("entity", getAdjustModel().getMergeId());
		getModel().setValue("updatecycle", getAdjustModel().getUpdatecycle());
		getModel().setValue("entrysource", getAdjustModel().getEntrySource());
		getModel().setValue("balancetype", getAdjustModel().getBalancetype());
		getModel().setValue("permclass", getAdjustModel().getPermClass());
		getModel().setValue("bussnesstype", getAdjustModel().getBussnesstype());
		Map<String,String> bizTypeShow =AdjustBusinessTypeUtil.getBizType(modelId);
		getModel().setValue("businesstypetext", bizTypeShow.get(getAdjustModel().getBussnesstype()));
		// The business-type combo offers only the sub-level and layer-level adjustment types,
		// labelled through the model's business-type names.
		ComboEdit combo = (ComboEdit) getView().getControl("bussnesstype");
		List<ComboItem> comboItems = new ArrayList<>(10);
		comboItems.add(new ComboItem(new LocaleString(bizTypeShow.get(BusinessTypeEnum.ADJUSTSUBLEVEL.getName())), BusinessTypeEnum.ADJUSTSUBLEVEL.getName()));
		comboItems.add(new ComboItem(new LocaleString(bizTypeShow.get(BusinessTypeEnum.ADJUSTLAYERLEVEL.getName())), BusinessTypeEnum.ADJUSTLAYERLEVEL.getName()));
		combo.setComboItems(comboItems);
		String strYes = ResManager.loadKDString("\u662f", "RptAdjustOffsetPlugin_35", "fi-bcm-formplugin", new Object[0]);
		String strNo = ResManager.loadKDString("\u5426", "RptAdjustOffsetPlugin_36", "fi-bcm-formplugin", new Object[0]);
		getModel().setValue("multiplecurrencytext", "1".equals(getAdjustModel().getMultiplecurrency()) ? strYes : strNo);

		// The caption names the mode the button switches to, as in itemClick: "summoney" mode
		// shows the debit/credit caption.
		String inputMode = getInputMode();
		String inputModeName = "summoney".equalsIgnoreCase(inputMode) ?
				ResManager.loadKDString("\u501f\u8d37\u5f0f", "RptAdjustOffsetPlugin_6", "fi-bcm-formplugin", new Object[0]) :
				ResManager.loadKDString("\u91d1\u989d\u5f0f", "RptAdjustOffsetPlugin_5", "fi-bcm-formplugin", new Object[0]);
		Map<String, Object> captionInfo = new HashMap<>(16);
		captionInfo.put("text", new LocaleString(inputModeName));
		getView().updateControlMetadata("btn_inputmode", captionInfo);
		getModel().setValue("inputmode", inputMode);
		getModel().setValue("combofield", isCopyFrom() ? "1" : '0');
		getPageCache().put(cache);
		cacheSpreadModel();
		String status = getAdjustModel().getStatus();
		if (RptAdjustStatusEnum.COMMIT.status().equals(status)) {
			getView().setEnable(Boolean.FALSE, new String[] { "permclass" });
		}
		setModifyStatus(false);
	}

	private boolean isCopyFrom() {
		// Pages opened from a copy have a parent page id starting with "copyFrom".
		String parentPageId = getView().getFormShowParameter().getParentPageId();
		return !StringUtil.isEmptyString(parentPageId) && parentPageId.startsWith("copyFrom");
	}

	private String getInputMode() {
		UserSelectModel userSelectModel = UserSelectServiceHelper.getUserSelect(Long.toString(getUserId()),
				("issummury,id,model,model.id,isadjustlisttype,application,entity,year,period,scenario,currency,modifier,modifydate,onlymodel,formid,version,cslscheme,dmmodel"),
				ModelUtil.queryApp(getView()));
		// Without a stored preference the page starts in amount ("summoney") mode.
		return userSelectModel == null ? "summoney" : (userSelectModel.isSummury() ? "summoney" : "debit");
	}

	private void setInputMode(boolean isSummury) {
		UserSelectModel userSelectModel = UserSelectServiceHelper.getUserSelect(Long.toString(getUserId()),
				("issummury,id,model,model.id,isadjustlisttype,application,entity,year,period,scenario,currency,modifier,modifydate,onlymodel,formid,version,cslscheme,dmmodel"),
				ModelUtil.queryApp(getView()));
		// Saves the input mode as part of the user's stored selection; onlyModel is set to false
		// before saving.
		userSelectModel.setOnlyModel(false);
		userSelectModel.setIsSummury(isSummury);
		UserSelectServiceHelper.saveUserSelect(userSelectModel);
	}

	private void buildOrgCache(){
		// Requires both KEY_MODEL_ID and entryOrgId in the page cache; dealMsg stores entryOrgId
		// before calling this method.
		Long modelId = Long.parseLong(getPageCache().get("KEY_MODEL_ID"));
		Long orgId = Long.parseLong(getPageCache().get("entryOrgId"));
		AdjustModel am = getAdjustModel();
		DynamicObject mem = OrgCurrencyServiceHelper.getOrgById(orgId, am.getYearId(), am.getPeriodId());
		getPageCache().put("entryOrgName", mem.getString("name"));
		getPageCache().put("entryOrgNumber", mem.getString("number"));
		// The organisation's currency is turned into this model's currency member by number; when
		// none matches, the currency caches keep their previous values.
		QFilter numberFilter = new QFilter("number", "=", mem.getString("currency.number"));
		QFilter modelFilter = new QFilter("model", "=", modelId);
		DynamicObject currency = QueryServiceHelper.queryOne("bcm_currencymembertree", "id, number", new QFilter[] {numberFilter, modelFilter});
		if(null != currency){
			getPageCache().put("entryOrgCurrency", currency.getString("id"));
			getPageCache().put("entryOrgCurrencyNumber", currency.getString("number"));
		}
		Map<String,String> bizTypeShow =AdjustBusinessTypeUtil.getBizType(modelId);
		getModel().setValue("businesstypetext", bizTypeShow.get(getModel().getValue("bussnesstype")));
		String strYes = ResManager.loadKDString("\u662f", "RptAdjustOffsetPlugin_35", "fi-bcm-formplugin", new Object[0]);
		String strNo = ResManager.loadKDString("\u5426", "RptAdjustOffsetPlugin_36", "fi-bcm-formplugin", new Object[0]);
		getModel().setValue("multiplecurrencytext", "1".equals(getView().getFormShowParameter().getCustomParam("multiplecurrency")) ? strYes : strNo);

		String foreigncurrencytext = "";
		long cvtBeforeCurrencyId = getAdjustModel().getCvtBeforeCurrencyId();
		if (cvtBeforeCurrencyId == 0) {
			foreigncurrencytext =
					!StringUtils.isBlank((String) getView().getFormShowParameter().getCustomParam("foreigncurrencyName"))
							? (String) getView().getFormShowParameter().getCustomParam("foreigncurrencyName")
							: "";
		} else {
			QFilter filter = new QFilter("id", "=", cvtBeforeCurrencyId);
			DynamicObject currencyObj = QueryServiceHelper.queryOne("bcm_currencymembertree", "name",
					new QFilter[] { filter });
			if (currencyObj != null) {
				foreigncurrencytext = currencyObj.getString("name");
			}
		}
		getModel().setValue("foreigncurrencytext", foreigncurrencytext);
		setModifyStatus(false);
	}


    /**
     * Decides each column's visibility from the input mode, multi-currency state, the
     * other-currency toggle, the remark toggle and the row contents. Only columns whose state
     * changes, or that are not yet initialised, are sent to the client.
     */
    private void setColumnVisble() {
        List<Integer> effectRowList = getRealEffectRows();
        //是否初始化币种过滤，如果新显示了一个维度控件，则需要初始化币种过滤
        boolean isNeedInitF7 = false;
        // 是否借方录入
        boolean isDebit = "debit".equalsIgnoreCase(getModel().getValue("inputmode").toString());
        // 是否多币别
        boolean isConvert = isMultipleCurrency();
        // 是否显示其他币种
        boolean isShowOtherCurrency = "1".equals(getPageCache().get("showMoreCurrencyValue"));
        // Same-dimension columns stay visible with fewer than two entry rows, when model parameter
        // CM051 is off, or when the user turned them on.
        boolean isShowSameColmun = effectRowList.size() < 2 || !ConfigServiceHelper.getBoolParam(getModelId(),"CM051") //是否展示调整的相同列（即列上存在的相同维度值的成员这一列，是否展示出来）
                    || isBtnKeyShow("btn_showsamecolmun");
        for(String colKey:getAreaPositionManger().createOrGetIndexMap().keySet()) {
            Colmun colmun = getAreaPositionManger().getColmunBySign(colKey);
            if (colmun == null)
                continue;
            boolean isHidden = false;
            int colIndex = getAreaPositionManger().getColIndexBySign(colKey);

            // Technical columns are always hidden and the remark column follows its toggle. Money
            // columns follow the mode: amount mode shows summoney, debit/credit mode shows debit
            // and credit, and rate and before-conversion columns need multiple currencies.
            if("entrysource".equals(colKey) || "entryrowtype".equals(colKey) || "linksource".equals(colKey) || "ischanged".equals(colKey))
                isHidden = true;
            else if(colKey.equals("calculatecontent"))
                isHidden = !isBtnKeyShow("btn_showcalcount");
            else if(colKey.equals("summoney"))
                isHidden = isDebit;
            //如果是多币别
            else if(colKey.equals("rate"))
                isHidden = !isConvert;
            else if(colKey.equals("debit") || colKey.equals("credit"))
                isHidden = !isDebit;
            else if(colKey.equals("cvtbeforesummoney")) {
                isHidden = isDebit ? true : !isConvert;
            }else if(colKey.equals("cvtbeforedebit") || colKey.equals("cvtbeforecredit")) {
                isHidden = !isDebit || !isConvert;
            }
            //不显示其他币种，则隐藏一些列
            else if(colKey.contains("_")) {
                if (!isShowOtherCurrency)
                    isHidden = true;
                else {
                    if (colKey.startsWith("summoney"))
                        isHidden = isDebit ? true : false;
                    else if (colKey.startsWith("debit") || colKey.startsWith("credit"))
                        isHidden = !isDebit ? true : false;
                    else if (colKey.startsWith("rate")) {
                        isHidden = !isConvert;
                    }
                }
            }
            //维度列：各行成员都相同时隐藏该列，并记下该成员为默认值
            else if(colmun.getDim() != null){
                // Entity, Account and Currency columns are never hidden by the same-member rule.
                if(isShowSameColmun || "Entity".equals(colmun.getDim().getNumber()) || "Account".equals(colmun.getDim().getNumber())
                        ||"Currency".equals(colmun.getDim().getNumber())){
                    isHidden = false;
                } else {
                    Set<Long> membIdList = effectRowList.parallelStream()
                            .map(r-> (Long)getEffectiveSheet().getCell(r.intValue(), colIndex).getUserObject("membid", 0L))
                            .collect(Collectors.toSet());

                    Long memId;
                    // A column is hidden when every entry row holds the same valid member, and
                    // that member becomes its default value; for example rows that all hold member
                    // 42 hide the column with default 42. Otherwise the default resets to 0.
                    if(membIdList.size() == 1 && LongUtil.isvalidLong(memId = membIdList.iterator().next())){
                        isHidden = true;
                        colmun.setDefaultValue(memId);
                    }else{
                        colmun.setDefaultValue(0L);
                    }
                }
            }

            // The XOR is true only when the state really changes, which avoids client calls for
            // columns that stay as they are.
            if(colmun.isInit() || (colmun.isHidden() ^ isHidden)) {
                colmun.setHidden(isHidden);
                colmun.setInit(false);
                getAdjustSheetHandler().setColumnVisible(new int[] {colIndex}, !isHidden);
                if (colmun.getDim() != null)
                    isNeedInitF7 = true;
            }
        }
        // A dimension column whose state changed alters the header F7 set, so the panel is rebuilt
        // in init mode and the previous modify status is restored afterwards.
        if (isNeedInitF7) {
            boolean isModifyStatus = isModifyStatus();
            getModel().beginInit();
            initCommonF7();
            getModel().endInit();
            setModifyStatus(isModifyStatus);
        }
    }

    @Override
    public void setVisible() {
        // Button states come from AdjustShowStyleController; the bottom panel is hidden for
        // ratified, submitted or audited entries and when there is no operation permission.
        AdjustShowStyleController.refreshSpreadShowStyle(this.getView(), this.getOperationPerm(), this.isLinkPage(), this.getAdjustModel());

        boolean isHiden = Arrays.asList(RptAdjustStatusEnum.RATIFY.status(),RptAdjustStatusEnum.COMMIT.status(),RptAdjustStatusEnum.AUDIT.status()).contains(this.getAdjustModel().getStatus());
        setReportPanel(isHiden || !getOperationPerm());
        // When the CMLink feature is listed, the linkage buttons and the link-creation type field
        // are hidden.
        if (BlackListUtils.hasFeatureInCm("CMLink")) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"btn_viewlinkage", "btn_checkTarLinkRepeat", "btn_entrysearch", "linkcreatetype"});
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Every property change marks the model as changed; the input mode field needs no further
        // handling.
        getModel().setDataChanged(true);
        String changesign = e.getProperty().getName();
        if ("inputmode".equalsIgnoreCase(changesign))
            return;
        if (changesign.startsWith("bcm_")) {
            String dimSetting = getPageCache().get("DIM_SETTING");
            // During a dimension-setting reload the bcm_ fields are set by code, so their changes
            // are not validated or copied back.
            if (dimSetting != null) {
				return;
			}
            IDNumberTreeNode node = null;
            // Field keys end with "_" and the lowercase dimension number, so the number after the
            // last "_" identifies the dimension; matches below ignore case for that reason.
            String number = changesign.substring(changesign.lastIndexOf('_') + 1);
            DynamicObject temp = (DynamicObject) getModel().getValue(changesign);
            if (temp != null) {
                // A chosen parent may be redirected to a child member. The final member must be a
                // leaf, and MyCompany may not use system variables other than the related-entity
                // one.
                node = AdjustDimRedirectHelper.getParentRedirectChildMember(getModelId(),DimEntityNumEnum.getEntieyNumByNumber(number),temp);
                getModel().beginInit();
                if (node == IDNumberTreeNode.NotFoundTreeNode || !node.isLeaf()) {
                    // 选择明细成员 框内
                    getView().showTipNotification(ResManager.loadKDString("请选择明细成员。", "RptAdjustOffsetPlugin_54", "fi-bcm-formplugin"));
                    getModel().setValue(changesign, null);
                    node = IDNumberTreeNode.NotFoundTreeNode;
                } else if (DimTypesEnum.MYCOMPANY.getNumber().equalsIgnoreCase(number)
                        && SystemVarsEnum.isDimVarsByNumber(node.getNumber())
                        && !SystemVarsEnum.RELATE_ENTITY.getNumber().equals(node.getNumber())) {
                    // 本公司维度的系统变量成员（关联公司除外）不能用于分录解析
                    getView().showTipNotification(ResManager.loadKDString("该成员无法用于分录解析。", "RptAdjustTemplateEditPlugin_48", "fi-bcm-formplugin"));
                    getModel().setValue(changesign, null);
                    node = IDNumberTreeNode.NotFoundTreeNode;
                } else if (node.getId() != temp.getLong("id")) {
                    getModel().setValue(changesign, node.getId());
                }

                if (node != IDNumberTreeNode.NotFoundTreeNode) {
                    IDNumberTreeNode finalNode = node;
                    // Collects the entry rows whose account maps this dimension to a set of
                    // members that excludes the chosen one; rows whose account has no mapping for
                    // it are not affected.
                    Set<Integer> effectRows = getRealEffectRows().stream().filter(row -> {
                        Cell accCell = getEffectiveSheet().getCell(row, createOrGetIndexMap().getOrDefault("Account", 0));

                        Long memId = LongUtil.toLong(accCell.getUserObject("membid"));
                        if (memId == null || memId == 0L) {
                            return false;
                        }

                        Map<String, Set<String>> accountDimValMap = AccountMemberUtil.getNoParentAccountDimValNumberMapWithGlobalCache(memId, getModelId());
                        Set<String> scope = accountDimValMap.get(finalNode.getDimNumber());
                        if (CollectionUtil.isEmpty(scope)) {
                            return false;
                        }

                        return !scope.contains(finalNode.getNumber());
                    }).collect(Collectors.toSet());

                    // If any row rejects the member, the field is cleared and the tip lists those
                    // rows.
                    if (!CollectionUtil.isEmpty(effectRows)) {
                        node = IDNumberTreeNode.NotFoundTreeNode;
                        getModel().setValue(changesign, null);

                        getView().showTipNotification(String.format(
                                ResManager.loadKDString("通用维%1$s[%2$s]不满足%3$s行的科目有效性，已经自动清除当前通用维数据。", "RptAdjustOffsetPlugin_69",
                                        "fi-bcm-formplugin"),
                                number, finalNode.getNumber(), effectRows));
                    }
                }
                getModel().endInit();
            }
            if (node == null) {
				node = IDNumberTreeNode.NotFoundTreeNode;
			}
            for (CommDimensionEntry com : getAdjustModel().getCommDimensionEntries()) {
                if (!com.getDimension().getNumber().equalsIgnoreCase(number)) {
					continue;
				}

                Member member = null;
                // The common-dimension entry receives the final member, or null when the field was
                // cleared.
                if (node != IDNumberTreeNode.NotFoundTreeNode) {
                    member = TemplateDimSettingUtil.convertMemberTree2Member(node,
                            DimensionServiceHelper.getDimMembEntityNumByDimNum(node.getDimNumber()));
                    member.setDimension(com.getDimension());
                }
                com.setMember(member);
                break;
            }
            // A change type change re-submits the entry rows through convertRowData. A currency
            // change caches the new currency id ("0" when cleared), notifies the bottom page and
            // re-evaluates columns.
            if ("ChangeType".equalsIgnoreCase(number)) {
                convertRowData(getRealEffectRows());
            } else if ("Currency".equalsIgnoreCase(number)){
                getPageCache().put("currencyId", node == IDNumberTreeNode.NotFoundTreeNode ? "0" : node.getId().toString());
                sendMsg(this.getView(), new CommandParam("bcm_adjustoffset_entry", "bcm_adjustoffset_bottom","changeCurrency"));
                setColumnVisble();
                cacheSpreadModel();
            }
            cacheAdjustModel(adjust);
        } else if (changesign.equals("entity")) {
            updateEntityCellCurrency();
            cacheAdjustModel(getAdjustModel());
            cacheSpreadModel();
		} else if (changesign.equals("bussnesstype")) {
            // A cleared business type is put back to its old value. The layer-level type selects
            // process CADJ and the sub-level type process ADJ.
            if (e.getChangeSet()[0].getNewValue() == null) {
                getModel().setValue("bussnesstype", e.getChangeSet()[0].getOldValue());// 不允许清空值
            }
            String processNumber = null;
            BusinessTypeEnum newValue = e.getChangeSet()[0].getNewValue() == null ? null
                    : BusinessTypeEnum.searchByName(e.getChangeSet()[0].getNewValue().toString());
            if (BusinessTypeEnum.ADJUSTLAYERLEVEL == newValue) {
                processNumber = "CADJ";
                getAdjustModel().setProcess(processNumber);
            } else if (BusinessTypeEnum.ADJUSTSUBLEVEL == newValue) {
                processNumber = "ADJ";
                getAdjustModel().setProcess(processNumber);
            } else {
                getModel().setValue("bussnesstype", e.getChangeSet()[0].getOldValue());
            }
            if (newValue != null) {
                getModel().setValue("businesstypetext", newValue.getText());
                getAdjustModel().setBussnesstype(newValue.getName());
            }
            // 查询对应的过程维度成员
            DynamicObject process = BusinessDataServiceHelper.loadSingle("bcm_processmembertree","id,name,number",
                    new QFilter[]{new QFilter("model", "=", getAdjustModel().getModelId()),
                            new QFilter("number", "=", processNumber)});
            if (process != null) {
                getAdjustModel().getCommDimensionEntries().stream().filter(com -> com.getDimension().getNumber().equals("Process")).forEach(com -> {
                    com.getMember().setId(process.getLong("id"));
                    com.getMember().setNumber(process.getString("number"));
                    com.getMember().setName(process.getString("name"));
                });
                cacheAdjustModel(getAdjustModel());
                // 清空缓存，后续从缓存中重新获取
                adjust = null;
                getModel().setDataChanged(false);
                getModel().setValue(sugarF7Key("bcm_processmembertree", "Process"), process);
                getModel().setDataChanged(false);
            }
            this.setTitle();
        } else if("number".equals(changesign)){
            getAdjustModel().setNumber(e.getChangeSet()[0].getNewValue().toString());
            cacheAdjustModel(getAdjustModel());
        }else if("name".equals(changesign)){
            getAdjustModel().setName(e.getChangeSet()[0].getNewValue().toString());
            cacheAdjustModel(getAdjustModel());
        }else if("balancetype".equals(changesign)){
            getAdjustModel().setBalancetype(Integer.parseInt(e.getChangeSet()[0].getNewValue().toString()));
            cacheAdjustModel(getAdjustModel());
        }else if("templatecatalog".equals(changesign)) {
            Object catalogId = getValue("templatecatalog_id");
            getAdjustModel().setTemplatecatalog(catalogId == null ? null : catalogId.toString());
            cacheAdjustModel(getAdjustModel());
        }
        // Changes to the linkage display fields and the multi-currency text do not count as user
        // edits.
        if (!"linkagename".equals(changesign) && !"linkagenumber".equals(changesign)
					&& !"multiplecurrencytext".equals(changesign)) {
            setModifyStatus(true);
        }
    }

    /**
     * Submits an empty value in column 0 of each given row through handleMutiUpdateSummuryValue,
     * then runs the after-event handling once.
     */
    private void convertRowData(List<Integer> effectRows){
        Table<Integer,Integer,Object> groupDataTable = HashBasedTable.create();
        effectRows.forEach(row -> groupDataTable.put(row,0,""));
		handleMutiUpdateSummuryValue(groupDataTable);
        doAfterSpreadEventHandle();
    }

    /**
     * 根据缓存的f7MapFields，为主实体动态补充尚未存在的基础资料F7字段。
     */
    private void bindCtrlMapping() {
        String f7MapFields = getPageCache().get("f7MapFields");
        // Nothing to add when the panel has not been built yet.
        if (StringUtils.isEmpty(f7MapFields))
            return;
        String[] fields = f7MapFields.split(";");

        MainEntityType mainEntityType = (MainEntityType) getModel().getDataEntityType();
        DataEntityPropertyCollection props = mainEntityType.getProperties();
        // Fields already on the entity type are skipped, so repeated calls add each field only
        // once.
        for (String field : fields) {
            if (props.containsKey(field))
                continue;
            //获取内部实体编码
            DataEntityUtils.addBasedataF7ToMainEntity((Container) getControl("fieldsetpanelap"), mainEntityType, field, unpackEntityNumber(field), getModel(), this.getView());
        }
    }

    /**
     * Strips the dimension suffix from an F7 key; for example "bcm_accountmembertree_account"
     * gives "bcm_accountmembertree".
     */
    private String unpackEntityNumber(String f7Key){
        return f7Key.substring(0, f7Key.lastIndexOf('_'));
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        String ctrlKey = e.getKey();
        // Builds the single-member F7 controls for the runtime bcm_ fields. The dimension id comes
        // from f7KeyValueMap, which addF7Items writes.
        if (ctrlKey.startsWith("bcm_")) {
            //获得维度编码
            String dimNum = splitDimNumByF7key(ctrlKey);
			Map<String, Object> f7map = (Map<String, Object>) SerializationUtils
					.fromJsonString(getPageCache().get("f7KeyValueMap"), Map.class);
			long dimId = Long.parseLong(String.valueOf(f7map.get(dimNum)));
            // Ids 0 and -1 mark a dimension with no usable id, so no control is built.
            if (dimId == 0 || dimId == -1) {
				return;// 无有效维度，无需创建控件
			}

            Dimension dim = this.getCtx().getSctx().getDimensionById(dimId);
            if (dim == null)
                return;
            SingleF7TypeEnum f7Type = AdjustDimRedirectHelper.getSingeF7Type(dim.getNumber());
            if (PresetConstant.ENTITY_DIM.equals(dim.getNumber()))
                f7Type = SingleF7TypeEnum.COMMON;
            else if (PresetConstant.AUDITTRIAL_DIM.equals(dim.getNumber()))
                f7Type = SingleF7TypeEnum.LEAF;
            BasedataEditSingleMemberF7 sf7 = SingleMemberF7Util.createBasedataEditSingleMemberF7(this.getView(),
                    getModel(), this.getModelId(), dim.getId(), ctrlKey, this,false, AdjustDimRedirectHelper.getSingeF7Type(dim.getNumber()));
            // The header F7s use the same manual-adjustment scope as the cell selectors, plus the
            // extension hook.
            sf7.setCustomFilter(AdjustDimensionScopeProvider.getManualDimensionScopeQFilter(this.getCtx(),
                    getAdjustModel(), dim.getId(), false, true, qf -> {
                        dealSpecialDimensionFilter(dim.getNumber(), qf);
                    }));
            if ("MyCompany".equals(dim.getNumber())) {
                sf7.setSystemVariables(SystemVarsEnum.getAdjustVars());
            }
            e.setControl(sf7);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        // Selector dialogs for process, entity or organisation write their choice into the first
        // selected cell: list selections as "name|number", and single records as their id. An
        // empty return changes nothing.
        if (actionId.endsWith("process") || actionId.endsWith("entity") || actionId.equals("org")) {
			if (ObjectUtils.isEmpty(evt.getReturnData())) {
				return;
			}
			setModifyStatus(true);
            int row = this.getSpreadSelector().getStartRow();
            int col = this.getSpreadSelector().getStartCol();
            Object input = null;
            if (evt.getReturnData() instanceof ListSelectedRowCollection) {
                ListSelectedRow rows = ((ListSelectedRowCollection) evt.getReturnData()).get(0);
                input = rows.getName() + "|" + rows.getNumber();
            }else {
                DynamicObject dy = (DynamicObject) evt.getReturnData();
                input = dy.getLong("id");
            }
			handleUpdateCellvalue(row, col, input);
        } else if ("btn_sharesetting".equals(actionId)) {
            showShareentirySettingTip(evt);
        } else if ("btn_shareentrysearch".equals(actionId)) {
            openShareAdjustPage(evt);
        } else if ("saveAsTmp".equals(actionId)) {
            if (evt.getReturnData() != null) {
                DynamicObject obj = (DynamicObject) evt.getReturnData();
                FormShowParameter fs = new FormShowParameter();
                fs.setFormId("bcm_adjustoffset_common");
                fs.setCustomParam("adjusttmp_model", ObjectSerialUtil.toSerializedToDynaObj(obj));
                fs.setCustomParam("KEY_MODEL_ID", getModelId());
                fs.setCustomParam("model", getModelId());
                fs.setCustomParam("maxgroup", 0);
                fs.setCustomParam("entrysheet", toByteSerialized(getSpreadModel()));
                fs.setCustomParam("adjust_model", ObjectSerialUtil.toByteSerialized(getAdjustModel()));
                fs.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                getView().showForm(fs);
            }
		} else if ("dim_setting".equals(actionId)) {
            dealDimSetting(evt);
			refreshSheetStyle();
		} else if ("setstyle".equals(actionId)) {
			refreshSheetStyle();
			refreshSheetPermStyle();
		}
        // Each closed dialog ends with the after-event handling, whatever its action id.
        doAfterSpreadEventHandle();
    }

    private void dealDimSetting(ClosedCallBackEvent evt) {
        if (evt.getReturnData() != null) {
            // The DIM_SETTING flag makes propertyChanged ignore the bcm_ field changes caused by
            // the reload; it is removed once the sheet is loaded.
            getPageCache().put("DIM_SETTING", "dimsetting");
            getPageCache().put("otherCurrencyMap", null);
            batchLoadAfterDimSettingSheet(this.getAdjustModel(), this.getEffectiveSheet(),(AdjustModel) evt.getReturnData());
            getPageCache().remove("DIM_SETTING");
            convertRowData(getRealEffectRows());
        }
    }


    /**维度设置后批量加载报表*/
    protected void batchLoadAfterDimSettingSheet(AdjustModel oldAdjustModel, Sheet oldSheet, AdjustModel newAdjustModel) {
        Map<String, Long> oldComMap = new HashMap<>(16);
        // 记录旧模型中除实体外的公共维度成员
        oldAdjustModel.getCommDimensionEntries().stream()
            .filter(entry -> !"Entity".equals(entry.getDimension().getNumber()))
            .forEach(entry -> oldComMap.put(entry.getDimension().getNumber(),
                    entry.getMember() == null ? 0L : entry.getMember().getId()));
        LinkedHashMap<String, Map<String, Object>> oldEntryList = AdjustModelUtil.transSheetToEntry(oldSheet, false);
        List<Integer> effectRows = getRealEffectRows();
        newAdjustModel.setSpreadJson(null);
        newAdjustModel.setData(null);
        //清空spreadmodel缓存
        clearSpreadModel();
        adjust = newAdjustModel;
        // The new sheet must have at least as many rows as the old one, so no row is lost.
        int maxRow = Math.max(oldSheet.getMaxRowCount(), getEffectiveSheet().getMaxRowCount());
        getAdjustSheetHandler().setMaxRow(maxRow);
        initPage();
        List<LinkedHashMap<String, Object>> postDataInfoList = new ArrayList<>(50);
        Object value = null;
        for (int row = 1; row <= maxRow; row++) {
            // 判断是否有效区
            boolean isEffectiveRow = effectRows.contains(row);
            String rowStr = Integer.toString(row);
            for (Map.Entry<String, Integer> entry : getAreaPositionManger().createOrGetIndexMap().entrySet()) {
                // Currency is not posted back here.
                if ("Currency".equals(entry.getKey())) {
                    continue;
                }
                // 有效区取旧公共维度成员,其余取旧表格中的值
                if (isEffectiveRow && oldComMap.containsKey(entry.getKey())) {
                    value = oldComMap.get(entry.getKey());
                } else {
                    value = oldEntryList.getOrDefault(rowStr, Collections.emptyMap()).get(entry.getKey());
                }
                postDataInfoList.add(MapInitHelper.ofCvMap(row, entry.getValue(), value));
            }
        }
        getAreaPositionManger().setSpreadManager(getSpreadModel(), true);
        handleUpdateMulvalueAfterEvent(postDataInfoList);
        setColumnVisble();//设置列是否可见
        cacheAdjustModel(adjust);
    }

    @Override
    public void spreadF7LookUpData(LookUpDataArgs args) {
        // Member suggestions while typing in a cell, limited to 10 results and using the same
        // scope as the cell selector.
        Cell c = getHeader(args.getC());
        if (c == null || CollectionUtils.isEmpty(c.getDimensions()))
            return;
        String dimNum = ((IDimension) c.getDimensions().get(0)).getNumber();
        String entitysign = (String) c.getUserObject("entitysign");
        QFilter qfilter = AdjustDimensionScopeProvider.getManualDimensionScopeQFilter(getCtx(), getAdjustModel(),
                MemberReader.getDimensionIdByNum(getCtx().getModelId(), dimNum), false, true, qf -> {
                    if ("Currency".equals(dimNum))
                        qf.and("number", "not in", new String[] {"DC", "EC", "PC"});
                    // The account mapping filter applies only to columns whose entity sign is in
                    // AccountMemberUtil.dimMapEntityIds.
                    if(AccountMemberUtil.dimMapEntityIds.contains(entitysign)){
                        QFilter accountValFilter = getDimMapFilter(dimNum, args.getR());
                        if(accountValFilter!=null)
                            qf.and(accountValFilter);
                    }
                    // Dimensions other than Entity that do not support redirecting to a child
                    // offer only leaf members.
                    if(!"Entity".equals(dimNum) && AdjustDimRedirectHelper.isNoSupportRedirct(dimNum))
                        qf.and("isleaf", "=", "1");
                    dealSpecialDimensionFilter(dimNum,qf);
        });
        args.setCountEnd(10); //设置打开f7成员个数
        SpreadUtils.spreadF7lookUpData(getClientViewProxy(), "adjustreport", entitysign, dimNum, args, getModelId(), qfilter,
                MemberReader.findFyMemberById(Long.valueOf(getModelId()), Long.valueOf(getAdjustModel().getYearId())).getNumber(),
                getAdjustModel().getPeriodId() + "",true, getAdjustModel().getScenarioId() + "",
                !(entitysign.equals("bcm_entitymembertree"))
                        || !OrgRelaProcessMembPool.isRelaProcess(adjust.getProcess()));
    }

    /**
     * Extension point that receives the dimension number and the member filter, so subclasses can
     * narrow every member selector and suggestion list of this page.
     */
    @SDKMark
    protected void dealSpecialDimensionFilter(String dimNum, QFilter filtdetail) {
        //扩展插件
    }

    private void showShareentirySettingTip(ClosedCallBackEvent evt) {
        Object returnData = evt.getReturnData();
        // Only an operation result returned by the share dialog is shown; any other return value
        // is ignored.
        if (returnData instanceof OperationResult) {
            OperationResult handleShare = (OperationResult) returnData;
            ShowOperationMsgUtil.showOperationResultMulti(handleShare, "", getView(), null);
        }
    }

    private void openShareAdjustPage(ClosedCallBackEvent evt) {
        Object returnData = evt.getReturnData();
        // Opens the entry chosen in the share search unless it is the current one.
        if (returnData != null && ((Long) returnData).longValue() != getAdjustModel().getId()) {
            new OpenAdjustPage(returnData).openPage();
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        super.beforeF7Select(event);//基础过滤
        String f7Key = event.getProperty().getName();
        // Offers catalogs of type "3" or top-level catalogs of this model. Users without root
        // permission also lose catalogs whose permission class gives them no access or read-only
        // access.
        if (f7Key.equalsIgnoreCase("templatecatalog")) {
            //模板目录的动态过滤 ，考虑系统管理员权限
            PermClassCache.cachePermission(getPageCache(), "bcm_templatecatalog", String.valueOf(getModelId()));
            QFilter model = new QFilter("model", "=", getModelId());
            QFilter type = new QFilter("catalogtype", "=", "3").or("parent.id", "=", 0L);
            boolean isAdmin =
                    MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()),
                            String.valueOf(getModelId()));
            QFilter finalFilters = model.and(type);
            if (!isAdmin) {
                Set<Long> writePermList =
                        PermClassCache.getPermClassIds(getModelId(), "bcm_templatecatalog", new DataTypeEnum[] { DataTypeEnum.NO, DataTypeEnum.READ });
                finalFilters.and("id", "not in", writePermList);
            }
            event.setCustomQFilters(Collections.singletonList(finalFilters));
        } else if(event.getSource() instanceof BasedataEditSingleMemberF7) {
            BasedataEditSingleMemberF7 sf7 = (BasedataEditSingleMemberF7) event.getSource();
            event.getCustomQFilters().add(AdjustDimensionScopeProvider
                    .getManualDimensionScopeQFilter(getCtx(), getAdjustModel(), sf7.getDimId(), true, true, qf ->
                            dealSpecialDimensionFilter(sf7.getDimNumber(), qf)));
        }
    }

    /**
     *  单组织基础资料的设置
     */
    @Override
    protected void initBasedataEditSingleMemberF7(String f7Key,BasedataEditSingleMemberF7 f7){
        super.initBasedataEditSingleMemberF7(f7Key, f7);
        // Gives the MyCompany header field the same adjustment system variables as the cell
        // selector.
        if ("mycompany".equals(f7Key)) {
            f7.setSystemVariables(SystemVarsEnum.getAdjustVars());
        }
    }

    private QFilter getDimMapFilter(String dimNumber,int row){
        QFilter qFilter = null;
        // Finds the account cell in the given row and limits the dimension to the member ids
        // mapped to that account. The result is null when the row has no account cell or the
        // account maps nothing for this dimension.
        Cell account = getHeaderBySignAndRow("bcm_accountmembertree", row);
        if(account!=null) {
            UserObject userObject = account.getUserObject();
            Long membid = (Long) userObject.get("membid");
            long modelId = getModelId();
            Map<String, Set<Long>> accountDimValMap = AccountMemberUtil.getAccountDimValMapWithCache(membid, modelId, null); // 当前单元格所在行科目所有映射维度
            Collection<Long> dimIds = accountDimValMap.get(dimNumber);
            if(dimIds!=null) qFilter = new QFilter("id", "in", dimIds);
        }
        return qFilter;
    }

    /**
     * 标记为已修改
     */
    @Override
    protected void afterF7ValueChanged(Cell newCell) {
        setModifyStatus(true);
    }

    private void initPageViewPanel() {
        // Builds the header field panel and caches its bcm_ keys joined by ";", for example "a;b",
        // so bindCtrlMapping can re-add the fields.
        FieldsetPanelAp fieldsetpanelap = new FieldsetPanelAp();
        fieldsetpanelap.setKey("fieldsetpanelap");
        fieldsetpanelap.setGrow(0);
        addF7Items((ContainerAp) fieldsetpanelap);
        getView().updateControlMetadata("fieldsetpanelap", fieldsetpanelap.createControl());
        StringBuilder sb = new StringBuilder();
        for (ControlAp<?> ap : fieldsetpanelap.getItems()) {
            if (ap.getKey().startsWith("bcm_")) {
                sb.append(ap.getKey()).append(';');
            }
        }
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        getPageCache().put("f7MapFields", sb.toString());
    }

    private void initDefaultFirstMemberFromModel() {
        boolean isContainEmptyDim = false;
        // Entity is skipped, and so is intercompany when the model has it switched off. A common
        // dimension with no member opens the advanced panel.
        for (CommDimensionEntry e : getAdjustModel().getCommDimensionEntries()) {
            // 跳过实体维度及未启用的往来维度
            if (DimTypesEnum.ENTITY.getNumber().equals(e.getDimension().getNumber())
                || DimTypesEnum.INTERCOMPANY.getNumber().equals(e.getDimension().getNumber())
                    && !QueryDimensionServiceHelper.checkIcEnt(getAdjustModel().getModelId())) {
                continue;
            }
            String entityNum = e.getDimension().getMemberEntityNumber();
            if (e.getMember() == null) {
                isContainEmptyDim = true;
                continue;
            }
            IDNumberTreeNode tree = MemberReader.findMemberById(getAdjustModel().getModelId(), entityNum, e.getMember().getId());
            DynamicObject memberDyna = BusinessDataServiceHelper.newDynamicObject(entityNum);
            memberDyna.set("id", tree.getBaseTreeNode().getId());
            memberDyna.set("number", tree.getNumber());
            memberDyna.set("name", tree.getName());
            getModel().setValue(sugarF7Key(entityNum, e.getDimension().getNumber()), memberDyna);
        }
        // Hidden dimension columns show their shared default member in a locked header field.
        getAreaPositionManger().createOrGetColmunMap().forEach((s, colmun) -> {
            if (colmun.isHidden() && colmun.getDim() != null && colmun.getDefaultValue() != null) {
                String entityNum = DimEntityNumEnum.getEntieyNumByNumber(colmun.getDim().getNumber());
                IDNumberTreeNode tree = BcmThreadCache.findNodeById(getCurModelNumber(), colmun.getDim().getNumber(),
                        LongUtil.toLong(colmun.getDefaultValue()));
                DynamicObject memberDyna = BusinessDataServiceHelper.newDynamicObject(entityNum);
                memberDyna.set("id", tree.getBaseTreeNode().getId());
                memberDyna.set("number", tree.getNumber());
                memberDyna.set("name", tree.getName());
                getModel().setValue(sugarF7Key(entityNum, colmun.getDim().getNumber()), memberDyna);
            }
        });
        ((AdvContainer)getControl("advconap1")).setCollapse(!isContainEmptyDim);
    }

    private void addF7Items(ContainerAp<Container> pageviewpanel) {
        Map<String, Object> f7KeyValueMap = new HashMap<>(getAdjustModel().getCommDimensionEntries().size());
        // 外层维度(用于锁定状态)
        List<String> lockedF7 = AdjustOffsetHelper.getLockedF7(getAdjustModel().getProcess());
        List<ControlAp<?>> lockedItems = new ArrayList<>();
        for (CommDimensionEntry e : getAdjustModel().getCommDimensionEntries()) {
            if ("bcm_mergenode".equals(e.getNumber()) // 过滤合并节点
                || DimTypesEnum.INTERCOMPANY.getNumber().equals(e.getDimension().getNumber())
                    && !QueryDimensionServiceHelper.checkIcEnt(getAdjustModel().getModelId())) {
                continue;
            }
            EntryFieldAp f7Field = buildF7FieldAp(e.getDimension());
            //外层隐藏维度 + 外部锁定维度
            if ("Period".equals(e.getDimension().getNumber()) || "Year".equals(e.getDimension().getNumber())
                    || "Scenario".equals(e.getDimension().getNumber())
                    || "Process".equals(e.getDimension().getNumber())) {
                lockedItems.add(f7Field);
                f7Field.setVisible("");
            } else if (lockedF7.contains(e.getDimension().getNumber().toLowerCase(Locale.ENGLISH))) {
                f7Field.setLock("new,edit,view");
                lockedItems.add(f7Field);
            } else {
                pageviewpanel.getItems().add(f7Field);
            }
            Dimension dim = getCtx().getSctx().getDimensionByNumber(e.getDimension().getNumber());
            if (dim != null) {
                f7KeyValueMap.put(splitDimNumByF7key(f7Field.getKey()), dim.getId());
            }
        }
        pageviewpanel.getItems().addAll(lockedItems);
        // Each hidden dimension column gets a locked copy of its header field, showing the member
        // every row shares.
        getAreaPositionManger().createOrGetColmunMap().forEach((s, colmun) -> {
            if (colmun.isHidden() && colmun.getDim() != null) {
                EntryFieldAp f7FieldCopy = buildF7FieldAp(new kd.fi.bcm.business.template.model.Dimension(colmun.getDim(),
                        DimEntityNumEnum.getEntieyNumByNumber(colmun.getDim().getNumber())));
                f7FieldCopy.setLock("new,edit,view");
                pageviewpanel.getItems().add(f7FieldCopy);
                Dimension dim = getCtx().getSctx().getDimensionByNumber(colmun.getDim().getNumber());
                if (dim != null) {
                    f7KeyValueMap.put(splitDimNumByF7key(f7FieldCopy.getKey()), dim.getId());
                }
            }
        });
        // Maps each lowercase dimension number to its dimension id; onGetControl reads this to
        // build the F7 control.
        getPageCache().put("f7KeyValueMap", SerializationUtils.toJsonString(f7KeyValueMap));
    }

    /**
     * 构建f7控件
     */
    private EntryFieldAp buildF7FieldAp(kd.fi.bcm.business.template.model.Dimension dim) {
        EntryFieldAp f7Field = new EntryFieldAp();
        BasedataField basedata = new BasedataField();
        basedata.setViewDetail(false);
        f7Field.setName(new LocaleString(dim.getName()));
        // The key matches sugarF7Key; for example entity number "bcm_accountmembertree" and
        // dimension "Account" give "bcm_accountmembertree_account".
        String f7key = (dim.getMemberEntityNumber() + '_' + dim.getNumber()).toLowerCase(Locale.ENGLISH);
        f7Field.setKey(f7key);
        f7Field.setLabelDirection("v");
        f7Field.setField((Field) basedata);
        f7Field.setQuickAddNew(false);
        f7Field.setFieldTextAlign("left");
        f7Field.setAlignSelf("left");
        f7Field.setTextAlign("left");
        f7Field.setFontSize(12);
        Style style = new Style();
        Margin margin = new Margin();
        margin.setBottom("1px");
        margin.setRight("0px");
        margin.setLeft("0px");
        margin.setTop("0px");
        style.setMargin(margin);
        f7Field.setStyle(style);
        f7Field.setHidden(isConmmonF7Hidden());
        basedata.setDisplayProp("name,number");
        basedata.setKey(dim.getMemberEntityNumber());

        basedata.setBaseEntityId(dim.getMemberEntityNumber());
        f7Field.setField((Field) basedata);
        // The user-defined dimension setting for the permission class can make the field visible.
        boolean show = (Boolean) queryUserDefineDimSet(dim.getNumber()).p1;
        if(show) f7Field.setVisible("");
        return f7Field;
    }

    protected Pair<Boolean, String> queryUserDefineDimSet(String dimNum){
        return AdjustmentServiceHelper.getUserDefineDimSet(getAdjustModel().getModelId(), dimNum, getAdjustModel().getPermClass());
    }

    protected boolean isConmmonF7Hidden() {
        return false;
    }

    @Override
    protected String sugarF7Key(String memberEntityNumber, String dimNumber) {
        return (memberEntityNumber + '_' + dimNumber).toLowerCase(Locale.ENGLISH);
    }

    private String splitDimNumByF7key(String f7key) {
        return f7key.substring(f7key.lastIndexOf('_') + 1);
    }

    @Override
    protected boolean isUserDefineDimension(String memberEntityNumber){
        // User-defined dimensions are those whose member entity number starts with the
        // user-defined member tree prefix.
        return memberEntityNumber.startsWith("bcm_userdefinedmembertree");
    }

    public BigDecimal getZoom() {
        String zoom = (String) getView().getFormShowParameter().getCustomParam("zoomChange");
        // A missing zoom param means a zoom of 1.
        return StringUtils.isNotEmpty(zoom) ? new BigDecimal(zoom) : BigDecimal.ONE;
    }

    @Override
    public void zoomChange(BigDecimal zoomChange) {
        // Forwards each zoom change to the bottom template page so both pages keep the same zoom.
        CommandParam com = new CommandParam("bcm_adjustoffset_entry", "bcm_adjustoffset_bottom", "zoomChange", zoomChange);
        sendMsg(getView(), com);
    }

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        BasedataEdit bdEdit = (BasedataEdit) getControl("templatecatalog");
        if (bdEdit != null) {
            bdEdit.addBeforeF7SelectListener(this);
        }
        // Only linked pages have the tag paging buttons, for tags 1 to 10.
        if (isLinkPage()) {
            addClickListeners("pageup1", "pageup2", "pageup3", "pageup4", "pageup5", "pageup6", "pageup7", "pageup8",
                    "pageup9", "pageup10", "pagedown1", "pagedown2", "pagedown3",
                    "pagedown4", "pagedown5", "pagedown6", "pagedown7", "pagedown8", "pagedown9", "pagedown10");
        }
        BasedataEdit permissionClass = (BasedataEdit) getControl("permclass");
        if (permissionClass != null) {
            // Limits the permission class selector to classes of this model.
            PermClassEntityHelper.setPermClassFilter(permissionClass, getModelId());
        }
    }

    @Override
    protected void dealUpdateValue(Cell selectCell) {
        Map<String, Integer> indexmap = createOrGetIndexMap();
        Sheet sheet = getEffectiveSheet();
        // The helper returns the cells to update for this change; they are written into the sheet
        // handler, then the money totals are recomputed and the row is marked changed.
        List<Map<String, Object>> cellValues =
                AdjustOffsetHelper.dealCellUpdateValue(getAdjustModel(), selectCell, indexmap, sheet, "adjustreport", getClientViewProxy(),null);
        cellValues.forEach(cell ->
            getAdjustSheetHandler().setCellValue(cell.get(SpreadProperties.UpdataValueMethod.R.k()), cell.get(SpreadProperties.UpdataValueMethod.C.k()), cell.get(SpreadProperties.UpdataValueMethod.V.k()))
        );
        recalMoneyFromCache();
        addChangeDataSign(selectCell.getRow());
    }

    @Override
    protected void RemoveOrAddRowCol(NotifyEvent e) {
        super.RemoveOrAddRowCol(e);
        setModifyStatus(true);
        // Adding or removing rows or columns counts as an edit and changes the totals.
        calMoney();
    }


	@Override
	protected void handleDealCol2RowAfterEvent(NotifyEvent e) {
		super.handleDealCol2RowAfterEvent(e);
		// Added rows get the column formats; the first operation value is the first new row and
		// the number of values is the row count.
		if (EventConstant.ActionName.ADD_ROW == e.getActionName()) {
			repairSpreadStyle((Integer)((AskExcuteInfo) e.getSource()).getOperationdata().get(0),
					((AskExcuteInfo) e.getSource()).getOperationdata().size());
		}
		setColumnVisble();
	}

	@Override
	protected void dealSpecialCellValue(Cell selectCell) {
		setModifyStatus(true);
		// On linked pages a manual edit turns the row into a manual row: entry source 4 and row
		// type 0, while group number and sequence are cleared and the row's colours reset.
		if (isLinkPage()) {
			Sheet sheet = getEffectiveSheet();
			Integer rowNum = selectCell.getRow();
			Integer colNum = selectCell.getCol();
			Cell cell = sheet.getCell(selectCell.getRow(), selectCell.getCol());
			if (colNum.equals(indexMap.get("entrysource"))) {
				cell.setValue(4);
			} else if (colNum.equals(indexMap.get("entryrowtype"))) {
				cell.setValue(0);
			} else if (colNum.equals(indexMap.get("groupnum")) || colNum.equals(indexMap.get("dseq"))) {
				cell.setValue(null);
				List<Map<String, Object>> cellValues = new ArrayList<>(8);
				cellValues.add(AdjustModelUtil.packedUpdateCellMap(rowNum, colNum, null));
				SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "adjustreport", cellValues);
				// 设置单元格背景色为默认颜色
				SearchHelper.setCellBackColor(getClientViewProxy(), "adjustreport", rowNum, 0, 1, sheet.getMaxColumnCount(),
						"#FFFFFF", false);// 变色
				// 设置单元格框线为默认颜色
				SearchHelper.setSpreadBorder(getClientViewProxy(), "adjustreport", rowNum, 0, 1, sheet.getMaxColumnCount(),
						"#C0C0C0");
			}
			addChangeDataSign(selectCell.getRow());
		}
	}

	@Override
	protected void afterSubmit() {
		// After submitting, the bottom panel is hidden and the bottom page is told to lock;
		// afterBack reverses both.
		setReportPanel(true);
		CommandParam com = new CommandParam("bcm_adjustoffset_entry", "bcm_adjustoffset_bottom", "islock", true);
		sendMsg(this.getView(), com);
	}

	@Override
	protected void afterBack() {
		setReportPanel(false);
		CommandParam com = new CommandParam("bcm_adjustoffset_entry", "bcm_adjustoffset_bottom", "islock", false);
		sendMsg(this.getView(), com);
	}

	@Override
	protected void afterRatify() {
		setReportPanel(true);
	}


	private boolean isMultipleCurrency() {
		// Multiple currencies apply when conversion is on, or when the opening param or the stored
		// entry sets multiplecurrency to "1".
		return isConvert() || "1".equals(this.getFormCustomParam("multiplecurrency"))
				|| "1".equals(this.getAdjustModel().getMultiplecurrency());
	}

	@Override
	protected List<DimMember> getMultipleCurrency(boolean isIncludeDefaultCurrency) {
		Map<String, Integer> indexmap = this.createOrGetIndexMap();
		Set<String> numberSet = new LinkedHashSet<>();
		for (Map.Entry<String, Integer> item : indexmap.entrySet()) {
			String key = item.getKey();
			// Reads currency numbers from per-currency column keys; for example "debit_USD" and
			// "rate_USD" give "USD" once. Numbers without a member in this model are skipped.
			if (key != null && (key.startsWith("rate_") || key.startsWith("credit_") || key.startsWith("debit_") || key.startsWith("summoney_"))) {
				String[] split = key.split("_");
				if (split != null && split.length > 1) {
					numberSet.add(key.split("_")[1]);
				}
			}
		}
		List<DimMember> memberList = new ArrayList<>(10);
		String modelNumber = MemberReader.findModelNumberById(this.getModelId());
		if (!numberSet.isEmpty()) {
			for (String curNum : numberSet) {
				IDNumberTreeNode orgNode = MemberReader.findCurrencyMemberByNum(modelNumber, curNum);
				if (IDNumberTreeNode.NotFoundTreeNode == orgNode) {
					continue;
				}
				kd.fi.bcm.spread.model.Dimension dim = new kd.fi.bcm.spread.model.Dimension(null, "Currency", null);
				DimMember memb = new DimMember(orgNode.getName(), curNum, null, dim);
				memb.setId(orgNode.getId());
				memberList.add(memb);
			}
		}
		// The merge organisation's currency for the cached year and period is appended last when
		// requested.
		if (isIncludeDefaultCurrency) {
			DynamicObject defaultCurrency = OrgCurrencyServiceHelper
					.getCurrencyDynByIdThrow(Long.valueOf(Long.parseLong(this.getPageCache().get("selectOrgId"))),
							Long.valueOf(Long.parseLong(this.getPageCache().get("yearId"))),
							Long.valueOf(Long.parseLong(this.getPageCache().get("perioId"))));
			long id = defaultCurrency.getLong("id");
			String name = defaultCurrency.getString("name");
			String number = defaultCurrency.getString("number");
			kd.fi.bcm.spread.model.Dimension dim = new kd.fi.bcm.spread.model.Dimension(null, "Currency", null);
			DimMember memb = new DimMember(name, number, null, dim);
			memb.setId(id);
			memberList.add(memb);
		}
		return memberList;
	}

	@Override
	protected boolean isCalcBefore() {
		// Before-conversion calculation and multi-currency saving both follow the multi-currency
		// state.
		return isMultipleCurrency();
	}

	@Override
	protected boolean isMultiCurrencySave() {
		return isMultipleCurrency();
	}

	private void lockSingleSelectCell(SpreadPostDataInfo data) {
		int rowIdx = (Integer) data.getSelRows().get(0);
		// Reads column 1 of the selected row and locks the selected cell when that text has no "-"
		// or contains the separator text.
		Cell cell = getEffectiveSheet().getCell(rowIdx, 1);
		if (cell.getValue() != null) {
			String value = cell.getValue().toString();
			if (!value.contains("-") || value.contains("===============")) {
				List<Map<String, Object>> cells = new ArrayList<>(10);
				Map<String, Object> cel = new HashMap<>(16);
				cel.put(SpreadProperties.LockCellMethod.R.k(), data.getSelRows().get(0));
				cel.put(SpreadProperties.LockCellMethod.C.k(), data.getSelCols().get(0));
				cel.put(SpreadProperties.LockCellMethod.RC.k(), 1);
				cel.put(SpreadProperties.LockCellMethod.CC.k(), 1);
				cells.add(cel);
				SpreadClientInvoker.invokeLockCellMethod(getClientViewProxy(), "adjustreport", cells);
			}
		}
	}


	@Override
	protected void handleCellSelectEvent(NotifyEvent e) {
		super.handleCellSelectEvent(e);
		SpreadPostDataInfo data = (SpreadPostDataInfo) e.getSource();
		if (isLinkPage()) {
			// After a debit/credit sort, linked pages only show the read-only tip until they are
			// refreshed or reopened.
			if ("1".equals(getPageCache().get("sortFlag"))) {
				this.getView().showTipNotification(
						ResManager.loadKDString("借贷排序后进入只读状态。刷新或重新打开后，才可编辑", "RptAdjustOffsetPlugin_46",
								"fi-bcm-formplugin", new Object[0]));
				return;
			}
			// Selecting the header row shows nothing.
			if ((Integer) data.getSelRows().get(0) == 0) {
				return;
			}
			lockSingleSelectCell(data);
			viewDimensionInfo(data.getSelRows());// 查看抵消分录维度信息
		}
	}

	// 查看抵消分录维度信息
	private void viewDimensionInfo(List<Integer> rowList) {
		// Clears the ten tag entry lists, then looks up the linkage mappings behind the selected
		// row's entry via its mapping entries. Without entry data or mappings the tags are hidden
		// and the placeholder picture is shown.
		Cell cell = this.getEffectiveSheet().getCell(rowList.get(0), 0);
		this.getModel().deleteEntryData("entity1");
		this.getModel().deleteEntryData("entity2");
		this.getModel().deleteEntryData("entity3");
		this.getModel().deleteEntryData("entity4");
		this.getModel().deleteEntryData("entity5");
		this.getModel().deleteEntryData("entity6");
		this.getModel().deleteEntryData("entity7");
		this.getModel().deleteEntryData("entity8");
		this.getModel().deleteEntryData("entity9");
		this.getModel().deleteEntryData("entity10");
		this.getModel().setValue("linkagedescription", null);
		Map<String, Object> adjust = AdjustModelUtil.getAdjustDataFromGroupNumCell(cell);
		if (adjust != null) {
			this.getView().setVisible(Boolean.TRUE, new String[]{"tabap"});
			this.getView().setVisible(Boolean.FALSE, new String[]{"picflex"});
			DynamicObjectCollection dataColl = QueryServiceHelper.query("bcm_rptadjustdata", "id,entryentity.mappingentry,account",
					new QFilter("id", "=", adjust.get("id")).toArray());
			long mappingentryId = 0L;
			Set<Long> sourceSet = new HashSet<>(16);
			for (DynamicObject dynamicObject : dataColl) {
				mappingentryId = dynamicObject.getLong("entryentity.mappingentry");
				sourceSet.add(mappingentryId);
			}
			DynamicObjectCollection mappingColl = QueryServiceHelper.query("bcm_linkagemapping", "id,name,number,description,entryentity.id",
					new QFilter("entryentity.id", "in", sourceSet).toArray());
			if (mappingColl.isEmpty()) {
				// 设置 tag 不可见
				String[] items = new String[10];
				for (int i = 0; i < 10; i++) {
					items[i] = "tag" + (i + 1);
				}
				this.getView().setVisible(Boolean.FALSE, items);
				this.getView().setVisible(Boolean.FALSE, new String[]{"tabap"});
				this.getView().setVisible(Boolean.TRUE, new String[]{"picflex"});
				IDataModel model = this.getModel();
				model.setValue("linkagenumber", null);
				model.setValue("linkagename", null);
				model.setValue("linkagedescription", null);
				return;
			}
			DynamicObject mappingObj = (DynamicObject) mappingColl.get(0);
			// 只有一条数据的时候不能翻页
			boolean single = false;
			// With several mappings the list and the first id are cached for paging; a single
			// mapping disables the paging buttons.
			if (mappingColl.size() == 1) {
				single = true;
			} else {
				IPageCache pageCache = this.getPageCache();
				List<DynamicObject> dyList = new ArrayList<>(10);
				dyList.addAll(mappingColl);
				pageCache.put("dyList", toByteSerialized(dyList));
				pageCache.put("currentID", mappingObj.get("id").toString());
			}

			initTag(mappingObj, single);
		} else {
			this.getView().setVisible(Boolean.FALSE, new String[]{"tabap"});
			this.getView().setVisible(Boolean.TRUE, new String[]{"picflex"});
			IDataModel model = this.getModel();
			model.setValue("linkagenumber", null);
			model.setValue("linkagename", null);
			model.setValue("linkagedescription", null);
		}
	}

	private void initTag(DynamicObject mappingObj, boolean single) {
		// 填充抬头字段
		IDataModel model = this.getModel();
		// Fills the linkage name, number and description; a status of "0" appends the disabled
		// label to the number.
		DynamicObject queryOne = QueryServiceHelper.queryOne("bcm_linkagemapping",
				"id,name,number,description,status", new QFilter("id", "=", mappingObj.get("id")).toArray());
		model.setValue("linkagename", queryOne.get("name"));
		model.setValue("linkagenumber", queryOne.get("number") + ("0".equals(queryOne.getString("status"))
				? ResManager.loadKDString("(已禁用)", "RptAdjustOffsetPlugin_47", "fi-bcm-formplugin", new Object[0])
				: ""));
		model.setValue("linkagedescription", queryOne.get("description"));
		// 根据模型和number查询所有数据并设置到entity中
		QFBuilder qf = new QFBuilder();
		qf.add("model", "=", this.getModelId());
		qf.add("id", "in", LinkageMappingServiceHelper.queryIds(this.getModelId(), this.getScenarioId()));
		qf.add("number", "=", queryOne.get("number"));
		// Loads every mapping with the same number that belongs to this model and scenario,
		// grouped by group number below.
		DynamicObjectCollection viewData = QueryServiceHelper.query("bcm_linkagemapping",
				LinkageMappingServiceHelper.getQuerySelectFields(), qf.toArray());
		HashMap<Long, List<DynamicObject>> groupMap = new HashMap<>(16);// entryEntity中的笔号
		HashMap<Long, String> groupNameMap = new HashMap<>(16);
		for (DynamicObject toViewSource : viewData) {
			long groupnum = toViewSource.getLong("entryentity.groupnum");
			String groupName = toViewSource.getString("entryentity.groupname");
			groupNameMap.put(groupnum, groupName);
			List<DynamicObject> dataSet;
			if ((dataSet = groupMap.get(groupnum)) == null) {
				dataSet = new ArrayList<>(10);
			}
			// The mapping row behind the selected entry goes first in its group, and that group's
			// tag becomes active.
			if (toViewSource.get("entryentity.id").equals(mappingObj.get("entryentity.id"))) {
				dataSet.add(0, toViewSource);
				Tab tab = this.getControl("tabap");
				tab.activeTab("tag" + groupnum);
			} else {
				dataSet.add(toViewSource);
			}
			groupMap.put(groupnum, dataSet);
		}
		// 刻画TAG标签
		List<String> pageItem = new ArrayList<>(16);
		List<String> visibleItem = new ArrayList<>(16);
		List<String> disVisibleItem = new ArrayList<>(16);
		// Tags 1 to 10 are shown only for existing group numbers; group numbers above 10 have no
		// tag.
		for (int i = 1; i <= 10; i++) {
			if (!groupMap.containsKey((long) i)) {
				disVisibleItem.add("tag" + i);
			} else {
				visibleItem.add("tag" + i);
				visibleItem.add("pageup" + i);
				visibleItem.add("pagedown" + i);
			}
			pageItem.add("pageup" + i);
			pageItem.add("pagedown" + i);

		}
		if (!disVisibleItem.isEmpty()) {
			this.getView().setVisible(Boolean.FALSE, disVisibleItem.toArray(new String[0]));
		}
		if (!visibleItem.isEmpty()) {
			this.getView().setVisible(Boolean.TRUE, visibleItem.toArray(new String[0]));
		}
		this.getView().setEnable(!single, pageItem.toArray(new String[0]));
		// 设置标签名称
		for (Map.Entry<Long, String> entry : groupNameMap.entrySet()) {
			TabPage page = this.getControl("tag" + entry.getKey());
			page.setText(new LocaleString(entry.getValue()));
		}
		// 数据填充
		fillEntryDataForTag(groupMap);

	}

	/**
	 * Refills each group's entry list from scratch, one row per mapping line, with source,
	 * operator, weight and linkage type.
	 */
	private void fillEntryDataForTag(HashMap<Long, List<DynamicObject>> groupMap) {
		for (Map.Entry<Long, List<DynamicObject>> entry : groupMap.entrySet()) {
			List<DynamicObject> valueSet = entry.getValue();
			// 填充entity实体
			int rowCount = 0;
			Long groupKey = entry.getKey();
			// 清空数据
			this.getModel().deleteEntryData("entity" + groupKey);
			for (DynamicObject rowData : valueSet) {
				this.getModel().createNewEntryRow("entity" + groupKey);
				DynamicObject entryRow = this.getModel().getEntryRowEntity("entity" + groupKey,
						rowCount++); // NOSONAR
				entryRow.set("source" + groupKey, rowData.get("entryentity.dimshow"));
				entryRow.set("operator" + groupKey, rowData.get("entryentity.operator"));
				entryRow.set("weight" + groupKey, rowData.get("entryentity.weight"));
				entryRow.set("linkagetype" + groupKey, rowData.get("entryentity.linkagetype"));
			}
			this.getView().updateView("entity" + groupKey);
		}
	}

	@Override
	public void actionSave(String spreadJson) {
		super.actionSave(spreadJson);
		setVisible();
		setColumnVisble();
		// When the page asked to close after saving, the modify flag is cleared first so the close
		// is not stopped.
		if ("true".equals(this.getPageCache().get("canCloseWindow"))) {
			setModifyStatus(false);
			this.getView().close();
		}
	}

	@Override
	public void pageRelease(EventObject e) {
		super.pageRelease(e);
		// Closing this page also closes its split-screen window.
		if (isSpiltScreanModel()) {
			closeSpiltScreanPage();
		}
	}

	private void closeSpiltScreanPage() {
		CommandParam com = new CommandParam("bcm_adjustoffset_entry", "bcm_adjustoffset_bottom", "closeSpiltScreanPage");
		// The close command goes to the split-screen page over the websocket, because that page is
		// a separate window.
		AdjustWebSocketCommandProcessor.sendCommandParam(com.getReceiver(), com.getReceiver(), getSpiltScreanPageId(),
				getSpiltScreanPageId(), com);
	}

	private void showShareOrgPage(AbstractFormPlugin plugin, long modelId, CloseCallBack callback,
								  Map<String, Object> commonDim) {
		IFormView view = plugin.getView();
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("bcm_multif7_adjshareorg");
		formShowParameter.setCustomParams(commonDim);
		// 组织维度
		DynamicObject queryOne = QueryServiceHelper.queryOne("bcm_dimension", "id",
				QFilter.of("model = ? and number = ?", new Object[]{modelId, PresetConstant.ENTITY_DIM}).toArray());
		if (queryOne == null) {
			view.showTipNotification(ResManager.loadKDString("未找到组织维度。", "CslSchemeUtils_10", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		formShowParameter.setCustomParam("dimensionid", queryOne.getLong("id"));
		formShowParameter.setCustomParam("KEY_MODEL_ID", Long.toString(modelId));
		formShowParameter.setCustomParam("model", modelId);
		formShowParameter.setCustomParam("modelId", modelId);
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameter.setCloseCallBack(callback);
		view.showForm(formShowParameter);
	}

	@Override
	public boolean isSpiltScreanModel() {
		String newSpiltScreanPageId = getSpiltScreanPageId();
		// Split mode requires both that the split page is registered with this view and that its
		// websocket to the bottom form is alive for this account, tenant and user.
		return getView().getView(newSpiltScreanPageId) != null && BcmWebSocketManger
				.isWSAlive(BcmWebSocketManger.buildWSIdentifytype("bcm_adjustoffset_bottom", RequestContext.getOrCreate().getAccountId(), RequestContext.getOrCreate().getTenantId(),
						RequestContext.getOrCreate().getUserId(), newSpiltScreanPageId));
	}
}
