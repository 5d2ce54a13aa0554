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

/**
 * Report page plugin for offset adjustment entries.
 */
public class RptAdjustOffsetPlugin extends AbstractRptAdjustDraftBasePlugin {


    private static final String SHOW_MORE_CURRENCY_VALUE = "showMoreCurrencyValue";
    private static final String UN_DISPLAY = "0";
    private static final String DISPLAY = "1";
    private static final String MAPPINGLIST_KEY = "dyList";
    private static final String MAPPING_CURRENTID = "currentID";
    private static final String PERMISSION_CLASS = "permclass";
    private static final String ENTITY = "entity";
    private static final String SCENARIO_ID = "scenarioId";
    private static final String TEMPLATE_CATALOG = "templatecatalog";

    private static final String btn_sharesetting = "btn_sharesetting";

    private static final String btn_shareentrysearch = "btn_shareentrysearch";

    private static final String LINK_MARK_CELL = "linkMarkCell";

    @Override
    public void initialize() {
        super.initialize();
        bindCtrlMapping();

        // The header entity field lists non-leaf members only.
        Map<String, SingleF7TypeEnum> map = new HashMap<>(16);
        asMapF7toType(Collections.singletonList(ENTITY), SingleF7TypeEnum.NOLEAF, map);
        initSingleMemberF7(map);
    }

    /**
     * 头区域数据也不能写公式
     */
    @Override
    protected void handleUpdateFormulaBeforeEvent(NotifyEvent e) {
        Cell cell = (Cell) e.getSource();
        // Only columns that have a header cell refuse formulas; other cells pass through
        // unchanged.
        if (getHeader(cell.getCol()) != null) {
            getErrorCatcher().collectMsg(cell.getRow(), ResManager.loadKDString("调整分录借贷、金额单元格不允许设置公式，已自动去除相应格式。",
                    "RptAdjustOffsetPlugin_1", "fi-bcm-formplugin"));
            e.setCancel(true);
            // The formula is removed first and the current value is then written back, so the cell
            // keeps what it showed as a constant.
            getAdjustSheetHandler().setFormula(cell.getRow(), cell.getCol(), null);
            getAdjustSheetHandler().setCellValue(cell.getRow(), cell.getCol(), cell.getValue());
        }
    }

    /**
     * 过滤列覆盖字段，排除 根据 已有配置 以及 控制不需要手工维护的字段， 将空行和不合法的数据剔除出来
     */
    @Override
    protected void handleUpdateMulvalueBeforeEvent(List<LinkedHashMap<String, Object>> values) {
        int groupIndex = getAreaPositionManger().getColIndexBySign("groupnum");
        int seqIndex = getAreaPositionManger().getColIndexBySign("dseq");
        Set<Integer> noNeedManualChangedColSet = getNoNeedManualChangedColNumSet().stream()
                .map((p) -> getAreaPositionManger().getColIndexBySign(p)).collect(Collectors.toSet());
        // Currency is treated as a column users may not edit by hand, unless the process is
        // "RAdj".
        if (!"RAdj".equals(getAdjustModel().getProcess())) {
            noNeedManualChangedColSet
                    .add(getAreaPositionManger().getColIndexBySign("Currency"));
        }
        // The first and last entries are taken as the row bounds, so values are expected in row
        // order. For example, rows 5 to 9 give a block of 9 - 5 + 1 = 5 rows. The block is styled
        // only when it reaches past the sheet's current maximum row count.
        if (!values.isEmpty()) {
            int startRow = Integer.parseInt(values.get(0).get("r").toString());
            int endRow = Integer.parseInt(values.get(values.size() - 1).get("r").toString());
            if (endRow > getEffectiveSheet().getMaxRowCount()) {
                repairSpreadStyle(startRow, endRow - startRow + 1);
            }
        }
        // Drops the header row (row < 1) and columns that are not edited by hand. Pasted sequence
        // and group numbers are also dropped, and those cells are cleared on the sheet so no stale
        // numbering remains.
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
        super.handleUpdateMulvalueAfterEvent(postDataInfoList);
        setColumnVisble();
        // 设置同列填充按钮的显示名称
        setBtnKeyShowName("btn_showsamecolmun", isBtnKeyShow("btn_showsamecolmun"));
    }

    /**
     * 对于超出已有行数的位数范围要加上相应的格式
     */
    private void repairSpreadStyle(int r, int rc) {
        // r is the first row and rc is the row count. Columns in the dimension number map get an
        // F7 style, or a lock for Currency outside "RAdj". Other columns are formatted by name. A
        // dimension column never gets a number format.
        Map<String, Integer> indexMap = this.createOrGetIndexMap();
        // 取当前已设置属性的列
        for (String colmn : indexMap.keySet()) {
            if (getCtx().getSctx().getNumberMap().containsKey(colmn)) {
                if ("Currency".equals(colmn)) {
                    if (!"RAdj".equals(getAdjustModel().getProcess())) {
                        getAdjustSheetHandler().setCellLock(r, rc, createOrGetIndexMap().get(colmn), 1);
                        continue;
                    }
                }
                getAdjustSheetHandler()
                        .setCellF7Style(r, createOrGetIndexMap().get(colmn), rc, 1, 0, 0);
                continue;
            }
            // This check comes before the amount check, so a column name containing both "rate"
            // and an amount key gets four decimals.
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
     * Returns true when the user manages the model or the model has no permission class. Otherwise
     * it returns true only when the class permission is "3".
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
        super.initSpreadValidators(e);
        // The shared checks (lock, scene version, member permission, archive status) run only for
        // operations under data-permission control. CM003 is skipped for btn_copy.
        if (AdjustControlConstant.isBtnDataPermControl(AdjustControlConstant.ReportPage, e.getOperationKey())) {
            // 添加公共的
            e.addValidator(new AbstractSpreadValidator() {
                @Override
                protected void beforeValidate() {
                }

                @Override
                protected void dealValidate() {
                    // 获取锁定表数据
                    String mutexLocked = RptAdjustOffsetPlugin.this.isMutexLocked();
                    // 存在锁定信息则报错
                    if (StringUtils.isNotEmpty(mutexLocked)) {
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
                        // A zero catalog id skips the catalog permission checks.
                        if (templatecatalog != 0) {
                            // The "1" list is checked before the "2" list, and each hit returns,
                            // so at most one catalog message is reported.
                            List<Long> noPermCalIds = calPermCalssMap.get("1");
                            // 无权限信息处理
                            if (!CollectionUtils.isEmpty(noPermCalIds) && noPermCalIds.contains(templatecatalog)) {
                                addErrorMessage(-1, ResManager.loadKDString("分类绑定权限类无权",
                                        "AdjustCheckPermValidator_3", "fi-bcm-business"));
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
                    // This key must stay unique among the validators added to the same executor.
                    return "mutexLocked#" + AbstractSpreadValidator.class.getSimpleName();
                }
            });

            e.addValidator(new AdjustSceneVersionSpreadValidator());
            e.addValidator(new AdjustCheckDimMemberPermSpreadValidator(true));
            e.addValidator(new AdjustCheckArchiveStatusSpreadValidator());
            if (!"btn_copy".equals(e.getOperationKey())) {
                e.addValidator(new AdjustCheckCM003SpreadValidator());
            }
        }
        // Operation-specific validators are added after the shared ones above.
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
        // Entity always opens as COMMON, whatever the redirect helper returned. The audit trail
        // dimension is limited to leaf members.
        if (PresetConstant.ENTITY_DIM.equals(dim.getNumber())) {
            f7Type = SingleF7TypeEnum.COMMON;
        } else if (PresetConstant.AUDITTRIAL_DIM.equals(dim.getNumber())) {
            // 审核记录
            f7Type = SingleF7TypeEnum.LEAF;
        }
        // Clears the no-permission-filter flag on the view before each open, so it is only present
        // when the related-process branch below sets it for this F7.
        getView().getFormShowParameter().getCustomParams().remove("isNotPermFilterF7");
        BasedataEditSingleMemberF7 f7 = SingleMemberF7Util.createBasedataEditSingleMemberF7(getView(), getModel(), getModelId(), dim.getId(),
                "cellF7", null, true, f7Type);
        f7.setDisplayAllFyOrPeriodMemb(true);
        f7.setCallBackClassName(this.getClass().getName());
        f7.setF7title(ResManager.loadKDString("成员选择", "RptAdjustOffsetPlugin_4", "fi-bcm-formplugin"));
        switch (dim.getNumber()) {
            case "Entity":
                Map<String, Object> customData = MapInitHelper.ofMap(
                        "yearNum", MemberReader.findFyMemberById(getAdjustModel().getModelId(), getAdjustModel().getYearId()).getNumber(),
                        "yearId", getAdjustModel().getYearId(),
                        "periodId", getAdjustModel().getPeriodId(),
                        "scenarioId", getAdjustModel().getScenarioId(),
                        "enableScheme", Boolean.FALSE,
                        "cslscheme", UserSelectUtil.getF7SelectId(getView(), "cslscheme"));
                // 关联流程的分录不做前端权限过滤
                if (OrgRelaProcessMembPool.isRelaProcess(getAdjustModel().getProcess())) {
                    // Entries of a related process skip front-end permission filtering and apply
                    // CM030.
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

        f7.setCustomFilter(AdjustDimensionScopeProvider.getManualDimensionScopeQFilter(getCtx(), getAdjustModel(),
                dim.getId(), false, true, qf -> {
                    // 调整分录将Currency维度进行 DC、EC、PC排除
                    if ("Currency".equals(dim.getNumber())) {
                        // Adjustment entries may not pick the DC, EC or PC currency members.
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
        String spiltScreanPageId = this.getSpiltScreanPageId();
        // A command for another form is forwarded over the websocket to the split-screen page when
        // one exists. Everything else is handled by the base class.
        if (!com.getReceiver().equals(curview.getFormShowParameter().getFormId()) && spiltScreanPageId != null) {
            AdjustWebSocketCommandProcessor.sendCommandParam(com.getReceiver(), com.getReceiver(),
                    spiltScreanPageId, spiltScreanPageId, com);
        } else {
            super.disPatchMsg(curview, com);
        }
    }


}
