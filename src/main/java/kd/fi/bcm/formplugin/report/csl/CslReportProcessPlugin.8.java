package kd.fi.bcm.formplugin.report.csl;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FloatingDirection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.log.audit.OlapAuditServiceHelper;
import kd.fi.bcm.business.bizstatus.model.QueryStatusCommandInfo;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MutexServiceHelper;
import kd.fi.bcm.business.serviceHelper.UserServiceHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.BcmDLockUtil;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.analysishelper.AnalysisPageServiceHelper;
import kd.fi.bcm.formplugin.analytics.QueryAnalysisPermHelper;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.report.CHKMultiTabReportProcessPlugin;
import kd.fi.bcm.formplugin.report.multi.ModelDataProvider;
import kd.fi.bcm.formplugin.report.multi.ReportTabInfo;
import kd.fi.bcm.formplugin.report.postman.AbstractReportPostman;
import kd.fi.bcm.formplugin.report.style.ReportStyleHandle;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadSelector;

import org.apache.commons.collections.CollectionUtils;

public class CslReportProcessPlugin extends CHKMultiTabReportProcessPlugin implements MainPage {

    /**
     * Takes the edit mutex for this report. A failed request still counts as held when the key
     * equals the one this page already recorded, so reopening the same report does not lock it
     * against itself.
     */
    private boolean requestMutex(String mutexKey) {
        String oldkey = getLocalMutexKey();
        String opDesc = ResManager.loadKDString("修改", "MultiViewTemplateProcess_62", "fi-bcm-formplugin");
        boolean mutex = MutexServiceHelper.request(mutexKey, "bcm_reportentity", opDesc) || mutexKey.equals(oldkey);
        if (!mutex) {
            // When the lock is not obtained, the previous lock is dropped and the page is marked
            // locked. After that, releaseOldMutexLock and releaseAllMutex skip releasing, because
            // the mutex belongs to another holder.
            releaseOldMutexLock(oldkey);
            // 解锁后，进入页面，提示已锁定，只能查看
            getPageCache().put("pageCache_locked", "true");
            // 判断是否同用户多IP，则需提示
            Map<String, String> lockInfo = MutexServiceHelper.getLockInfo(mutexKey, "bcm_reportentity", opDesc);
            // The tip only appears when lock info exists and the current user is logged in from
            // several IPs. Otherwise the page just opens read-only without a message.
            if (lockInfo != null && isCurUserMultiIPLogin()) {
                String tips = String.format(ResManager.loadKDString("已被 %s 锁定，只能查看。", "MultiViewTemplateProcess_63", "fi-bcm-formplugin", new Object[0]), UserServiceHelper.getUsernameByUserid(lockInfo.get("userid")));
                getView().showTipNotification(tips, 3000);
            }
        } else{
            // The new key is recorded before the old one is released. The release only clears the
            // cached entry when it still matches the key being released, so this order leaves the
            // new entry in place.
            setLocalMutexKey(mutexKey);
            if(!mutexKey.equals(oldkey)){
                releaseOldMutexLock(oldkey);
            }
        }
        return mutex;
    }

    /**
     * The open-report lock surrounds the whole close. The current tab's mutex is released before
     * super.closeTab, while getLocalMutexKey still resolves against the tab being closed.
     */
    @Override
    protected void closeTab(String key) {
        BcmDLockUtil.lockOpenReport(getView().getPageId());
        if (key != null && !key.isEmpty()) {
            String mutexHolder = this.getLocalMutexKey();
            if (mutexHolder != null) {
                this.releaseOldMutexLock();
                String opDesc = ResManager.loadKDString("修改",
                        "MultiViewTemplateProcess_62",
                                "fi-bcm-formplugin");
                MutexServiceHelper.release(mutexHolder, "bcm_reportentity", opDesc);
            }
        }
        super.closeTab(key);
        BcmDLockUtil.canUnlockOpenReport(getView().getPageId());
    }

    /**
     * The key is kept in the main view's page cache under pageId + number +
     * "pageCache_oldMutexKey". For example, page "p1" with number "T01" gives
     * "p1T01pageCache_oldMutexKey". The number is the template number when sorted by entity, and
     * the entity number otherwise. Passing null clears the entry.
     */
    @Override
    protected void setLocalMutexKey(String mutexKey) {
        String number;
        if(isSortByEntity()) {
            number = getTemplateModel().getNumber();
        }else{
            Map<DimTypesEnum, Object> numberMap = getCurrentReportCommonParam("number");
            String orgNumber = (String) numberMap.get(DimTypesEnum.ENTITY);
            number = orgNumber;
        }
        getView().getMainView().getPageCache().put(getView().getPageId() + number + "pageCache_oldMutexKey", mutexKey);
    }

    @Override
    protected String getLocalMutexKey() {
        String number = getMutexLockNumber();
        return getView().getMainView().getPageCache().get(getView().getPageId() + number + "pageCache_oldMutexKey");
    }

    /**
     * Builds the same cache key for any tab, not only the current one, from that tab's template
     * and entity numbers.
     */
    protected String getLocalMutexKey(String tmpNumber,String orgNumber) {
        String number = getMutexLockNumber(tmpNumber,orgNumber);
        return getView().getMainView().getPageCache().get(getView().getPageId() + number + "pageCache_oldMutexKey");
    }

    private String getMutexLockNumber(){
        String number;
        if(isSortByEntity()) {
            number = getTemplateModel().getNumber();
        }else{
            Map<DimTypesEnum, Object> numberMap = getCurrentReportCommonParam("number");
            String orgNumber = (String) numberMap.get(DimTypesEnum.ENTITY);
            number = orgNumber;
        }
        return number;
    }

    private String getMutexLockNumber(String tmpNumber,String orgNumber){
        String number;
        if (isSortByEntity()) {
            number = tmpNumber;
        } else {
            number = orgNumber;
        }
        return number;
    }

    /**
     * Only a true result is cached, as "1". A false result re-reads and deserializes the
     * "reportpostman" parameter on every call. If that parameter is absent, a KDBizException is
     * thrown.
     */
    @Override
    protected boolean isSortByEntity(){
        if(this.getPageCache().get("isSortByEntity") != null){
            return true;
        }
        String postmanSerial = (String) getFormCustomParam("reportpostman");
        if (StringUtils.isEmpty(postmanSerial)) {
            throw new KDBizException("not found ReportPostman Info!");
        }
        AbstractReportPostman postman = (AbstractReportPostman) deSerializedBytes(postmanSerial);
        if(postman.isSortByEntity()){
            getPageCache().put("isSortByEntity", "1");
        }
        return postman.isSortByEntity();
    }

    /**
     * No mutex is used for a source view, when global parameter P001 is off, when there is no
     * "mutexisolation" parameter, or when there is no main view.
     */
    @Override
    protected boolean isNeedMutexLock() {
        if (isSource()) {
            return false;
        }
        if (!ConfigServiceHelper.getGlobalBoolParam("P001")) {
            return false;
        }
        if (StringUtils.isEmpty(getMutexCacheKey())) {
            return false;
        }
        return !ObjectUtils.isEmpty(getView().getMainView());
    }

    /**
     * 释放上一次的互斥锁
     *
     * @param key 表单的互斥缓存key
     */
    protected void releaseOldMutexLock(String key) {
        // Nothing is released while the page is marked locked, since in that state the key is held
        // elsewhere.
        String locked = getPageCache().get("pageCache_locked");
        if (StringUtils.isNotEmpty(key) && StringUtils.isEmpty(locked)) {
            if (!isNeedMutexLock()) {
                return;
            }
            String opDesc = ResManager.loadKDString("修改", "MultiViewTemplateProcess_62", "fi-bcm-formplugin");
            MutexServiceHelper.release(key, "bcm_reportentity", opDesc);
            // The local entry is cleared only when it is the key just released. Releasing an
            // earlier tab's key leaves the current tab's entry untouched.
            if (key.equals(getLocalMutexKey())) {
                setLocalMutexKey(null);
            }
        }
    }

    /**
     * This only asks for confirmation when the shared cache under the isolation key lists this
     * page's mutex key. The release itself happens in confirmCallBack under the id
     * "forceReleaseMutex".
     */
    @Override
    public void forceReleaseMutex() {
        if (!isNeedMutexLock()) {
            return;
        }
        Map<String, String> mutexCache = AppCacheServiceHelper.get(getMutexCacheKey(), Map.class);
        if (mutexCache != null && mutexCache.containsKey(getMutexKey())) {
            getView().showConfirm(
                ResManager.loadKDString("请确认是否强制解锁。", "AbstractMultiReportPlugin_0",
                    "fi-bcm-formplugin", new Object[0]), "",
                MessageBoxOptions.YesNo, ConfirmTypes.Default,
                new ConfirmCallBackListener("forceReleaseMutex", this));
        }
    }

    @Override
    protected String getMutexCacheKey() {
        return (String) getView().getFormShowParameter().getCustomParam("mutexisolation");
    }

    @Override
    public void pageRelease(EventObject e) {
        releaseAllMutex();
    }

    /**
     * Releases the mutex of every open tab, rebuilding each tab's cache key from its template and
     * entity. The tab org must parse as a long. The isNeedMutexLock check gives the same answer
     * for every tab, so returning there ends the whole loop.
     */
    private void releaseAllMutex(){
        for(ReportTabInfo tab : getReportTabInfoManager().getTabs()){
            TemplateModel templateModel = ModelDataProvider.getTemplateModel(tab.getTemplateId());
            String tmpNumber = templateModel.getNumber();
            String orgNum = MemberReader.findMemberById(getModelId(),"bcm_entitymembertree", Long.valueOf(tab.getOrg())).getNumber();
            String mutexHolder= getView().getMainView().getPageCache().get(getView().getPageId() + getMutexLockNumber(tmpNumber,orgNum) + "pageCache_oldMutexKey");
            if(mutexHolder != null){
                String locked = getPageCache().get("pageCache_locked");
                if (StringUtils.isNotEmpty(mutexHolder) && StringUtils.isEmpty(locked)) {
                    if (!isNeedMutexLock()) {
                        return;
                    }
                    String opDesc = ResManager.loadKDString("修改", "MultiViewTemplateProcess_62", "fi-bcm-formplugin");
                    MutexServiceHelper.release(mutexHolder, "bcm_reportentity", opDesc);
                    // The entry is nulled after release so a later pass does not release the same
                    // key again.
                    getView().getMainView().getPageCache().put(getView().getPageId() + getMutexLockNumber(tmpNumber,orgNum)+"pageCache_oldMutexKey",null);
                }
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        if ("forceReleaseMutex".equals(callBackId)) {
            String mutexCacheKey = getMutexKey();
            String opDesc = ResManager.loadKDString("修改", "MultiViewTemplateProcess_62", "fi-bcm-formplugin");
            boolean success = MutexServiceHelper.release(this.getMutexKey(), "bcm_templateentity", opDesc);
            // Only after a successful release is the sheet unlocked and the mutex requested and
            // recorded for this page.
            if (success) {
                lockToolbar(true);
                lockSheet(false);
                requestMutex(mutexCacheKey);
                setLocalMutexKey(mutexCacheKey);
                getView().showTipNotification(ResManager.loadKDString("已成功强制解锁。",
                    "AbstractMultiReportPlugin_120", "fi-bcm-formplugin",
                    new Object[0]));
            }
        }
    }

    /**
     * The range from 0,0 to the sheet's max row and column counts covers every cell.
     */
    private void lockSheet(boolean islock) {
        Sheet sheet = getEffectiveSheet();
        if (islock) {
            new SpreadEasyInvoker(this.getClientViewProxy(), "report").lockCell(0, 0, sheet.getMaxRowCount(), sheet.getMaxColumnCount());
        } else {
            new SpreadEasyInvoker(this.getClientViewProxy(), "report").unlockCell(0, 0, sheet.getMaxRowCount(), sheet.getMaxColumnCount());
        }
    }

    @Override
    protected boolean isPC() {
        // The entity type may lack the currency or process fields. In that case, or when no ids
        // are available, the base rule applies.
        DynamicObject currency = getModel().getDataEntity().getDataEntityType().getProperties().containsKey("bcm_currencymembertree") ?
            getModel().getDataEntity().getDynamicObject("bcm_currencymembertree") : null;
        DynamicObject process = getModel().getDataEntity().getDataEntityType().getProperties().containsKey("bcm_processmembertree") ?
            getModel().getDataEntity().getDynamicObject("bcm_processmembertree") : null;
        Map<DimTypesEnum, Object> ids = getCurrentReportCommonParam("id");
        if (currency == null || process == null || ids == null) {
            return super.isPC();
        }
        String queryCurrency = null;
        Object entity = ids.get(DimTypesEnum.ENTITY);
        if(entity!=null){
            // YEAR and PERIOD must be present whenever ENTITY is. The entity value itself must be
            // a Long for the cast below.
            DynamicObject orgCurrency = getCurrencyDynaObjByOrgId(
                Long.parseLong(entity.toString()),
                Long.parseLong(ids.get(DimTypesEnum.YEAR).toString()),
                Long.parseLong(ids.get(DimTypesEnum.PERIOD).toString()));
            if (orgCurrency!=null) {
                queryCurrency = orgCurrency.getString("number");
            }
            Pair<String, String> OrgAndCurbyOrgId=TransMemberUtil.transOrgAndCurbyOrgId(getModelId(), (Long) entity,process.getString("number"), currency.getString("number"), 0L, 0L);
            // Returns true when the translated currency differs from the entity's own currency. If
            // no entity currency is found, queryCurrency stays null and any non-null p2 gives
            // true.
            return !OrgAndCurbyOrgId.p2.equals(queryCurrency);
        }else{
            return super.isPC();
        }
    }

    @Override
    protected void setSpreadCommonStyle(SpreadEasyInvoker invoker) {
        // A source view hides the context menu and skips the base styling entirely.
        if (isSource()) {
            SpreadClientInvoker.invokeHideContextMenuItems(getClientViewProxy(), this.getSpreadKey(),
                    MapInitHelper.ofMap("isHide", true));
            return;
        }
        super.setSpreadCommonStyle(invoker);
        // 关键此处需要控制快捷表式调整菜单在查询主页面此处不显示
        if (getTemplateModel().isSaveByDim() && !isFromQuery()) {
            invoker.addContextMenuItem("tableAdjust",
                ResManager.loadKDString("快捷表式调整", "AbstractMultiReportPlugin_238",
                    "fi-bcm-formplugin", new Object[0]),
                new String[] {"viewport"});
        }
    }

    @Override
    protected void addSpecialMeniItems1(SpreadEasyInvoker invoker) {
        if (getTemplateModel().isSaveByDim() && !isFromQuery()) {
            invoker.addContextMenuItem("tableAdjust",
                ResManager.loadKDString("快捷表式调整", "AbstractMultiReportPlugin_238",
                    "fi-bcm-formplugin", new Object[0]),
                new String[] {"viewport"});
        }
    }

    @Override
    protected void addSpecialMeniItems2(SpreadEasyInvoker invoker) {
    }

    /**
     * Only the selection's start cell is inspected. A "p" user object on that cell means the user
     * lacks permission on it.
     */
    public void queryOlapOp() {
        checkPerm("queryOlapOp");
        Map<String, Object> cellInfo = this.getCellInfo();
        if (cellInfo == null) {
            return;
        }
        Cell cell = this.getEffectiveSheet().getCell(this.getSelectorStartRow(), this.getSelectorStartCol());
        if (cell.getUserObject("p") != null) {
            getView().showTipNotification(ResManager.loadKDString("无可查看的数据：用户无权限。", "AbstractMultiReportPlugin_856", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        OlapAuditServiceHelper.LogPageParam logPageParam = new OlapAuditServiceHelper.LogPageParam();
        // The model field is hidden on the log page because the model is fixed to this one.
        logPageParam.setVisibleFalse(Lists.newArrayList(new String[] {"model"}));
        OlapAuditServiceHelper.openOpLogPage(this.getView(), this.getModelId(), (Map)cellInfo.get("dimNumber2MembNumber"), logPageParam);

    }

    @Override
    protected void initDefaultFirstFilterDomain(ORM orm) {
        super.initDefaultFirstFilterDomain(orm);
    }

    /**
     * With isCellSelect set, this only refreshes an already open helper. A cached page id whose
     * view no longer exists is dropped, and nothing opens.
     */
    private void openAnalysisHelperView(boolean isCellSelect) {
        String pageId = getPageCache().get("AnalysisHelperPageId");
        if(pageId==null && isCellSelect){
            return;
        }
        IFormView helperView = getView().getMainView().getView(pageId);
        if(helperView == null && isCellSelect){
            getPageCache().remove("AnalysisHelperPageId");
            return ;
        }
        boolean isOpenForm = helperView == null;
        Map<String, String> commonMemberMap = getCommonMemberMap();
        //货币
        dealCurrency(commonMemberMap);
        SpreadSelector selector = getSpreadSelector();
        Map<String, Map<String, String>> selectedCellsInfoMap = Maps.newLinkedHashMapWithExpectedSize(3);
        List<Map<String, Integer>> selections = selector.getSelections();
        // The permission check runs only when building the cells produced no error, so at most one
        // error message is passed on.
        String errorMsg = checkAndBuildCells(isOpenForm, commonMemberMap, selector, selectedCellsInfoMap, selections);
        selectedCellsInfoMap = getDuplicateRemovalSelectCellsInfoMap(selectedCellsInfoMap);
        if (StringUtils.isEmpty(errorMsg)) {
            QueryStatusCommandInfo queryStatusCommandInfo = new QueryStatusCommandInfo(
                MemberReader.findModelNumberById(this.getModelId()));
            new ReportStyleHandle(this).addCommonDimensions(queryStatusCommandInfo);
            errorMsg = QueryAnalysisPermHelper.checkPermForAnalysisHelper(queryStatusCommandInfo,
                commonMemberMap, selectedCellsInfoMap, false);
            if (StringUtils.isNotEmpty(errorMsg)) {
                buildExceptionMsg(isOpenForm, errorMsg);
            }
        }
        Sheet effectiveSheet = this.getEffectiveSheet();
        // The sheet must carry a "dataunit" user object, because unboxing null throws.
        int unit = (Integer) effectiveSheet.getUserObject("dataunit");
        Pair<Boolean, List<String>> checkResult =
            AnalysisPageServiceHelper.isHaveOnlyOneChangeDim(selectedCellsInfoMap, getModelId());
        if (isOpenForm) {
            // When opening, a failed single-change-dimension check stops with a tip. When
            // refreshing, the result is passed to the helper as a flag instead.
            if (!checkResult.p1) {
                    getView().showTipNotification(ResManager.loadKDString(
                        "所选单元格中的变动维度多于两个，请重新选择。", "AbstractMultiReportPlugin_251",
                        "fi-bcm-formplugin", new Object[0]));
                return;
            }
            DynamicObjectCollection doc = QueryServiceHelper.query("bcm_dimension", "id,number", new QFilter("model", "=", getModelId()).toArray());
            Map<Object, DynamicObject> dimMap = doc.stream().collect(Collectors.toMap(k->k.getLong("id"), v->v));
            List<String> dimNums = dimMap.values().stream().map(o-> o.getString("number")).collect(Collectors.toList());
            // Every model dimension not fixed in the common members is treated as a row or column
            // dimension.
            dimNums.removeAll(commonMemberMap.keySet());
            FormShowParameter param = new FormShowParameter();
            OpenStyle openStyle = param.getOpenStyle();
            openStyle.setShowType(ShowType.Floating);
            openStyle.setFloatingDirection(FloatingDirection.BottomRight);
            param.setFormId("bcm_analysis_helper");
            String newPageId = this.getPageIdAndCache(this.getPageCache(), "bcm_analysis_helper");
            // The page id is cached before showing the form so that later cell selections find the
            // helper and refresh it instead of opening another.
            this.getPageCache().put("AnalysisHelperPageId", newPageId);
            param.setPageId(newPageId);
            param.setCustomParam("selectedCellsInfoMap", ObjectSerialUtil.toByteSerialized(selectedCellsInfoMap));
            param.setCustomParam("changeDim", checkResult.p2);
            param.setCustomParam("isMutilchangeDim", !checkResult.p1);
            param.setCustomParam("rowColDims", ObjectSerialUtil.toByteSerialized(dimNums));
            param.setCustomParam("unit", String.valueOf(unit));
            param.setCustomParam("KEY_MODEL_ID", getModelId());
            getView().showForm(param);
        } else {
            CommandParam com1 = new CommandParam("bcm_cslreportprocess", "bcm_analysis_helper", "refresh", isCellSelect);
            helperView.getFormShowParameter().setCustomParam("selectedCellsInfoMap", ObjectSerialUtil.toByteSerialized(selectedCellsInfoMap));
            helperView.getFormShowParameter().setCustomParam("changeDim", checkResult.p2);
            helperView.getFormShowParameter().setCustomParam("isMutilchangeDim", checkResult.p1==false);
            helperView.getFormShowParameter().setCustomParam("unit", String.valueOf(unit));
            helperView.getFormShowParameter().setCustomParam("errorMsg", errorMsg);
            com1.setAsMainPage(true);
            this.sendMsg(getView(), com1);
        }

    }

    /**
     * Explicit selections take precedence. Otherwise the rectangle from start to end is walked
     * inclusively; for example, rows 2–3 by columns 1–2 gives four cells. The walk stops at the
     * first cell that returns an error, and "" is returned when none does.
     */
    private String checkAndBuildCells(boolean isOpenForm, Map<String, String> commonMemberMap,
        SpreadSelector selector, Map<String, Map<String, String>> selectedCellsInfoMap,
        List<Map<String, Integer>> selections) {
        String errorMsg= "";
        if (!CollectionUtils.isEmpty(selections)) {
            for (Map<String, Integer> selection : selections) {
                errorMsg = processCell(selection.get("row"), selection.get("col"), isOpenForm,
                        selectedCellsInfoMap, commonMemberMap);
                if(StringUtils.isNotEmpty(errorMsg)){
                    break;
                }
            }
        } else {
            boolean isEnd=false;
            for(int i=selector.getStartRow();i<selector.getEndRow()+1&&!isEnd;i++){
                for(int j=selector.getStartCol();j<selector.getEndCol()+1;j++){
                    errorMsg = processCell(i, j, isOpenForm, selectedCellsInfoMap, commonMemberMap);
                    if(StringUtils.isNotEmpty(errorMsg)){
                        // isEnd also ends the outer row loop, not just the column loop.
                        isEnd=true;
                        break;
                    }
                }
            }
        }
        return errorMsg;
    }

}
