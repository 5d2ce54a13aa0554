/*
 * Runs a list of check-report rows inside a report page and links each row back to the report
 * cells its formula refers to. The list is limited to check formulas tied to the current template
 * number. A note link opens a modal editor, and the list is refreshed when that editor closes. A
 * formula link goes getfixCellPosition, then xdmFormulaJump2TemplateReport when needed, then
 * handleFinTemplate. That path resolves entity, scenario, year, period, currency and template ids,
 * opens a new tab or switches to one, and then fixCellPosition and focusCell select and mark the
 * matching cell in the parent spreadsheet. State is shared through the page cache (the serialized
 * list filter), the parent page cache (last selected and marked cell), ThreadCache "numtomems" and
 * the lazily cached spread field.
 */
package kd.fi.bcm.formplugin.report;

import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.events.CreateListColumnsListener;
import kd.bos.list.events.ListHyperLinkClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.chkcheck.model.VTFormula;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckReportListHelper;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckServiceHelper;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkFormulaServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.MemberServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.script.CommonFormulaModel;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.TemplateServiceHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.enums.chkcheck.CHKFormulaStatusEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.guidemenu.GuidePageUtils;
import kd.fi.bcm.formplugin.report.csl.CslReportProcessPlugin;
import kd.fi.bcm.formplugin.report.multi.ReportCacheService;
import kd.fi.bcm.formplugin.report.multi.ReportTabInfo;
import kd.fi.bcm.formplugin.report.postman.AbstractReportPostman;
import kd.fi.bcm.formplugin.report.postman.ReportPostmanFactory;
import kd.fi.bcm.formplugin.report.util.UnRefreshReportUtil;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.template.model.ISpreadModelSupplier;
import kd.fi.bcm.formplugin.template.util.TemplateExtDataAreaUtil;
import kd.fi.bcm.formplugin.util.ReportListUtil;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.formula.ParseException;
import kd.fi.bcm.spread.model.IDimMember;

/**
 * 模板的报表 --> 勾稽关系报告
 */
public class CheckReportListPlugin extends AbstractBaseListPlugin implements HyperLinkClickListener, CreateListColumnsListener {
    private static final String PREFIX_ENT = "Prefix_Ent_";

    //报表节点page配置的参数
    protected static final String BILL_LISTAP = "billlistap";
    /**
     * Key of the spreadsheet control on the parent view; focusCell sends its selection and tag
     * commands to it.
     */
    protected static final String SPREAD_KEY = "report";
    protected static final String QFILTER = "qfilter";
    protected static final String COMMON_FILTER = "commonFilter";
    protected static final String TEMP_NUMBER = "tempNumber";
    protected static final String MODEL_ID = "modelid";
    protected static final String REPORT_PERIOD_ID = "report_period_id";
    protected static final String REPORT_PERIOD_NUMBER = "report_period_number";
    protected static final String REPORT_YEAR_ID = "report_year_id";
    protected static final String REPORT_YEAR_NUMBER = "report_year_number";
    protected static final String REPORT_ENTITY = "report_entity";

    private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";
    private static final String CHK_RESULT_TYPE = "chkresulttype";
    private static final String FULL_FORMULA = "fulllformula";
    private static final String FULL_RIGHT_FORMULA = "fullrformula";
    private static final String GROUP = "group";
    private static final String NUMBER = "number";
    private static final String MODEL = "model";

    /**
     * Values of chkresulttype kept when the list is not query-only; beforeBindData applies them
     * server side and afterCreateNewData mirrors them in the client grid filter.
     */
    private static final List<String> chkStsForReportCSL = Arrays.asList("2", "3");

    /**
     * Page-cache key for the serialized QFilter array that setFilter stores and the note-link
     * handler reads back.
     */
    private static final String CACHE_BILL_LIST_FILTER = "billListFilter";
    /**
     * Parent page-cache key holding the last marked cell as "row@col", so focusCell can clear its
     * tag before tagging a new cell.
     */
    private static final String CHK_MARK_CELL = "chkMarkCell";

    protected TemplateModel template;
    /**
     * Spreadsheet model borrowed from a plugin of the parent view; filled on first use by
     * getSpreadModel and reused afterwards.
     */
    protected SpreadManager spread;

    /**
     * Parent page-cache key for the cell chosen from this list, written by focusCell and removed
     * by handleFinTemplate at the start of each jump.
     */
    public static final String CHK_SELECTCELL = "chk_SelectCell";

    @Override
    public void initialize() {
        super.initialize();
        // The listeners are only added when the list control exists, so a page without it still
        // initializes.
        BillList billList = getView().getControl(BILL_LISTAP);//获取勾稽报告列表
        if (billList != null) {
            billList.addCreateListColumnsListener(this);
            billList.addPackageDataListener(this::packageData);
            billList.addSetFilterListener(this::setFilter);
        }

    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        BillList billList = getView().getControl(BILL_LISTAP);
        // The base filter is set first; the result-type filter below is added on top of it, so
        // both restrict the rows.
        QFilter filter = getQFilter();
        billList.getFilterParameter().setFilter(filter);

        if (!isOnlyQuery()) {//勾稽关系不是查询，仅显示正常异常引用公式
            billList.getFilterParameter().getQFilters().add(new QFilter(CHK_RESULT_TYPE, "in", chkStsForReportCSL));
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        if (!isOnlyQuery()) {
            // Builds one grid-filter item (field, values and compare code) so the client filter
            // bar shows the same result-type restriction the server already applies.
            List<Object> feature = new ArrayList<>();
            Map<String, Object> item = new HashMap<>();
            item.put("fieldName", CHK_RESULT_TYPE);
            item.put("value", chkStsForReportCSL);
            item.put("compare", Collections.singletonList("17"));
            feature.add(item);
            getView().executeClientCommand("setGridFilter", new Object[]{BILL_LISTAP, feature});
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BillList billList = getView().getControl(BILL_LISTAP);
        // Both link listeners are attached. The plain hyperlink event handles the note field, and
        // the list hyperlink event carries the column id and sub-formula key used to locate a
        // cell.
        billList.addHyperClickListener(this);
        billList.addListHyperLinkClickListener(this::hyperLinkClick);
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // The filter is rebuilt on every filter event, because the event's filter list does not
        // keep it from earlier binds.
        QFilter filter = getQFilter();
        e.getQFilters().add(filter);
        // All filters of this query, including user filters, are serialized so the note editor can
        // be given the same row set in the same order.
        getPageCache().put(CACHE_BILL_LIST_FILTER,
                ObjectSerialUtil.toByteSerialized(e.getQFilters().toArray(new QFilter[0])));
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent arg) {
        // Only the note column opens the editor; clicks on other fields do nothing here.
        if (arg.getFieldName().equals("note")) {
            String currentselecttab = getView().getFormShowParameter().getCustomParam("currrentreport");
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setFormId("bcm_chknoteedit");
            // Only the first selected row is passed as the row to edit.
            formShowParameter.setCustomParam("id", ((BillList) arg.getSource()).getSelectedRows().get(0).getPrimaryKeyValue());

            // This relies on setFilter having cached the filters earlier in the session; they are
            // reused so the editor's id list matches the visible list.
            QFilter[] filters = (QFilter[]) ObjectSerialUtil.deSerializedBytes(getPageCache().get(CACHE_BILL_LIST_FILTER));
            List<QFilter> filterArr = new ArrayList<>(Arrays.asList(filters));
            filterArr.add(new QFilter("chkformula.status", "=", CHKFormulaStatusEnum.enable.getIndex()));
            // Ordered by result type descending, then by formula number, and restricted to enabled
            // formulas, so the editor can step through the ids in this order.
            DynamicObjectCollection doc = QueryServiceHelper.query("bcm_chkreport", "id,chkformula.number,chkresulttype", filterArr.toArray(new QFilter[0]), "chkresulttype desc, chkformula.number");
            List<Long> ids = doc.stream().map(d -> d.getLong("id")).collect(Collectors.toList());
            formShowParameter.setCustomParam("ids", SerializationUtils.toJsonString(ids));
            formShowParameter.setCustomParam("cslschemeId", LongUtil.toLong(getFormCustomParam("cslscheme")));
            formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());
            // The action id "bcm_chknoteedit" is matched in closedCallBack, which refreshes the
            // list once the editor closes.
            CloseCallBack cb = new CloseCallBack(this, "bcm_chknoteedit");
            formShowParameter.setCloseCallBack(cb);
            getView().showForm(formShowParameter);
        }
    }

    @Override
    public void createListColumns(BeforeCreateListColumnsArgs e) {
        // Column building and row packaging are both delegated to the helper, so the list's
        // columns and cell values are defined there.
        ChkCheckReportListHelper.createListColumns(e);
    }
    public void hyperLinkClick(ListHyperLinkClickEvent e) {
        // Delegates to getfixCellPosition with the clicked sub-formula key, the column id and the
        // row index.
        getfixCellPosition(e.getKey(),e.getColId(),e.getIndex());
    }

    @Override
    public void packageData(PackageDataEvent e) {
        ChkCheckReportListHelper.packageData(e);
    }

    /**
     * Locates the report cell for the clicked part of a check formula. It loads the current row,
     * picks the left or right formula by column, finds the sub-formula whose UUID equals fkey and
     * resolves its members, then hands over to handleFinTemplate. Judge formulas, formulas without
     * a template reference and parse errors end without a jump; any other failure becomes a
     * KDBizException.
     */
    private void getfixCellPosition(String fkey,String colKey, int index) {
        BillList billList = getView().getControl(BILL_LISTAP);
        DynamicObject dy = null;
        try {
            // If the row no longer exists or nothing is selected, loading fails. The user is told
            // the report was regenerated and must refresh and reselect.
            long selectPK = ((Long) billList.getCurrentSelectedRowInfo().getPrimaryKeyValue());
            dy = BusinessDataServiceHelper.loadSingle(selectPK, "bcm_chkreport");
        } catch (Exception e) {
            log.error("勾稽报告点击超链接定位单元格错误！",e);
            throw new KDBizException(ResManager.loadKDString("勾稽报告已重新生成。请刷新勾稽报告，并重新选择行。", "CheckReportListPlugin_3", FI_BCM_FORMPLUGIN));
        }

        long modelId = getModelId();
        String modelNum = QueryServiceHelper.queryOne("bcm_model","number",new QFilter[]{new QFilter("id","=",modelId)}).getString("number");

        String vformula = "";
        // Column ids starting with "l" belong to the left side and use the full left formula;
        // every other column uses the full right formula.
        if (colKey.startsWith("l")) {
            vformula = dy.getString(FULL_FORMULA);
        } else {
            vformula = dy.getString(FULL_RIGHT_FORMULA);
        }

        try {
            if (ChkFormulaServiceHelper.isJudgeFormula(vformula)) {
                return;
            }
            VTFormula vtFormula = new VTFormula(vformula);
            String formula = "";
            // Only the second element of the parsed pair is searched; if no UUID equals fkey,
            // formula stays empty and the template-marker check below stops the jump.
            for (IFormula iFormula : vtFormula.getPair().p2) {
                if(iFormula.getUUID().equals(fkey)){
                    formula=iFormula.toString();
                    break;
                }
            }
            if (ChkFormulaServiceHelper.isXdmFormula(formula)) {
                xdmFormulaJump2TemplateReport(formula, dy);
                return;
            }
            // A sub-formula that references no template cannot be located, so the user only gets a
            // tip.
            if (!formula.contains("V(\"@TMP.")) {
                getView().showTipNotification(ResManager.loadKDString("该勾稽公式未关联任何报表模板，无法定位。", "CheckReportListPlugin_4",  FI_BCM_FORMPLUGIN, new Object[0]));
                return;
            }
            // Splits the formula into its template number and a map from dimension short number to
            // member number; the entries are filled in or replaced below.
            VTFormula.FormulaWithTempMemStr fs = vtFormula.getFormulaToMemStr(formula);
            Map<String, String> sNumToMems = fs.getDimToMem_Num();
            String entityMemeberNumber = sNumToMems.get(DimTypesEnum.ENTITY.getShortNumber());
            //实体维度
            if (StringUtils.isEmpty(entityMemeberNumber) || entityMemeberNumber.contains("_")) {
                entityMemeberNumber = dy.getDynamicObject("org").getString(NUMBER);
                sNumToMems.put(DimTypesEnum.ENTITY.getShortNumber(), entityMemeberNumber);
            }
            QFilter qfilter = new QFilter(MODEL, "=", getModelId());
            qfilter.and(NUMBER, "=", entityMemeberNumber);
            // The entity id is looked up by number within the current model in the entity member
            // tree.
            DynamicObject entityMemberDy = MemberServiceHelper.getBaseMember("bcm_entitymembertree", "id", qfilter);
            long entityId = entityMemberDy.getLong("id");

            long scenarioId = DimensionServiceHelper.getMemberDy(DimTypesEnum.SCENARIO.getShortNumber(), modelId,sNumToMems.get(DimTypesEnum.SCENARIO.getShortNumber())).getLong("id");
            long yearId = DimensionServiceHelper.getMemberDy(DimTypesEnum.YEAR.getShortNumber(), modelId,sNumToMems.get(DimTypesEnum.YEAR.getShortNumber())).getLong("id");
            // yearNum is read here, before the relative-year step below, so it keeps the formula's
            // own year member number.
            String yearNum = sNumToMems.get(DimTypesEnum.YEAR.getShortNumber());
            long periodId = 0L;
            // For relative periods, the report's own period is converted to the concrete period
            // number, which replaces the map member and gives the id. If the conversion yields
            // nothing, the relative name and the report's own period id are kept.
            if(sNumToMems.get(DimTypesEnum.PERIOD.getShortNumber()).equals("CurrentPeriod") || sNumToMems.get(DimTypesEnum.PERIOD.getShortNumber()).equals("LastPeriod")){
                periodId = getRptPeriodId();
                String periodRuntimeNum = getRptPeriodNumber();
                Optional<String> oPeriod = PeriodUtils.trans2SpecificPeriod(modelNum, periodRuntimeNum, sNumToMems.get(DimTypesEnum.PERIOD.getShortNumber()), true);
                oPeriod.ifPresent(s -> sNumToMems.put(DimTypesEnum.PERIOD.getShortNumber(), s));
                if (oPeriod.isPresent()) {
                    periodId = DimensionServiceHelper.getMemberDy(DimTypesEnum.PERIOD.getShortNumber(), modelId, oPeriod.get()).getLong("id");
                }
            } else{
                periodId = DimensionServiceHelper.getMemberDy(DimTypesEnum.PERIOD.getShortNumber(), modelId,sNumToMems.get(DimTypesEnum.PERIOD.getShortNumber())).getLong("id");
            }
            // Same conversion as for the period, using the report's own year id and number as the
            // base.
            if(sNumToMems.get(DimTypesEnum.YEAR.getShortNumber()).equals("CurrentYear") || sNumToMems.get(DimTypesEnum.YEAR.getShortNumber()).equals("LastYear")){
                yearId = getRptYearId();
                String yearRuntimeNum = getRptYearNumber();
                Optional<String> oYear = PeriodUtils.trans2SpecificFy(modelNum, yearRuntimeNum, sNumToMems.get(DimTypesEnum.YEAR.getShortNumber()));
                oYear.ifPresent(s -> sNumToMems.put(DimTypesEnum.YEAR.getShortNumber(), s));
                if (oYear.isPresent()) {
                    yearId = DimensionServiceHelper.getMemberDy(DimTypesEnum.YEAR.getShortNumber(), modelId, oYear.get()).getLong("id");
                }
            }else{
                yearId = DimensionServiceHelper.getMemberDy(DimTypesEnum.YEAR.getShortNumber(), modelId,sNumToMems.get(DimTypesEnum.YEAR.getShortNumber())).getLong("id");
            }

            long currencyId = DimensionServiceHelper.getMemberDy(DimTypesEnum.CURRENCY.getShortNumber(), modelId, sNumToMems.get(DimTypesEnum.CURRENCY.getShortNumber())).getLong("id");

            // Re-keys the members from short numbers to full dimension numbers in the same
            // insertion order, because fixCellPosition compares the keys with the dimension
            // numbers of cell members.
            Map<String,String> linkMap = new LinkedHashMap<>(16);
            for (Map.Entry<String,String> entry:sNumToMems.entrySet()) {
                linkMap.put(DimTypesEnum.getDimNumber(entry.getKey(),modelId), entry.getValue());
            }

            // A tempId of 0 means that neither the report row nor the template number gave a
            // template.
            long tempId = getShowTemplateId(dy, yearId, periodId, modelId, fs.getTempNum());
            if (tempId == 0) {
                getView().showTipNotification(ResManager.loadKDString("该勾稽公式未关联任何报表模板，无法定位。", "CheckReportListPlugin_4", FI_BCM_FORMPLUGIN, new Object[0]));
                return;
            }

            // Uses the fully resolved ids to check that the template is distributed to this org,
            // before any tab is opened.
            ChkCheckReportListHelper.checkTemplateDistributionOrg(modelId, scenarioId, yearId, periodId, entityId, currencyId, tempId);
            Map<String, Long> map = new HashMap<>();
            map.put("entity",entityId);
            map.put("scene",scenarioId);
            map.put("fyear",yearId);
            map.put("period",periodId);
            map.put("currency",currencyId);
            map.put("model", getModelId());
            map.put("tem",tempId);
            // When the caller gave no "isselectentitytab" parameter, tabs are sorted by entity.
            boolean isSortByEntity = getView().getFormShowParameter().getCustomParam("isselectentitytab") == null ? true : (boolean) getView().getFormShowParameter().getCustomParam("isselectentitytab");
            AbstractReportPostman postman = ReportPostmanFactory.getReportPostmanNoReport(isSortByEntity, map);
            handleFinTemplate(linkMap,postman, tempId,entityId,yearNum, periodId,scenarioId);
        }  catch (ParseException p) {
            return;
        } catch (Exception ext) {
            log.error("勾稽报告点击超链接定位单元格错误！",ext);
            // The exception's own message is shown when it has one; otherwise a generic
            // formula-error text is used.
            throw new KDBizException(StringUtils.isEmpty(ext.getMessage()) ?
                    ResManager.loadKDString("公式异常。", "CheckReportListPlugin_5", FI_BCM_FORMPLUGIN, new Object[0]) : ext.getMessage());
        }
    }

    /**
     * Handles formulas of the XDM kind. Each dimension id comes from the deserialized formula
     * model when it names that dimension, else from the matching field of the report row. The link
     * map carries the extension model and field instead of a full member set. Any exception is
     * only logged, so the click then does nothing visible.
     */
    private void xdmFormulaJump2TemplateReport(String vformula, DynamicObject dy) {
        try {
            CommonFormulaModel xdmFormulaBuilder = (CommonFormulaModel) ObjectSerialUtil.deSerializedBytes(ChkFormulaServiceHelper.parseXdmFormula(vformula));
            // For example, a formula that names no entity takes org.id from the row, while one
            // that does name an entity uses the formula's id.
            long entityId = (xdmFormulaBuilder.getDimId(getCurModelNumber(), DimTypesEnum.ENTITY.getNumber()) == null) ? dy.getLong("org.id") : xdmFormulaBuilder.getDimId(getCurModelNumber(), DimTypesEnum.ENTITY.getNumber());
            long scenarioId = (xdmFormulaBuilder.getDimId(getCurModelNumber(), DimTypesEnum.SCENARIO.getNumber()) == null) ? dy.getLong("scenario.id") : xdmFormulaBuilder.getDimId(getCurModelNumber(), DimTypesEnum.SCENARIO.getNumber());
            long yearId = (xdmFormulaBuilder.getDimId(getCurModelNumber(), DimTypesEnum.YEAR.getNumber()) == null) ? dy.getLong("year.id") : xdmFormulaBuilder.getDimId(getCurModelNumber(), DimTypesEnum.YEAR.getNumber());
            long periodId = (xdmFormulaBuilder.getDimId(getCurModelNumber(), DimTypesEnum.PERIOD.getNumber()) == null) ? dy.getLong("period.id") : xdmFormulaBuilder.getDimId(getCurModelNumber(), DimTypesEnum.PERIOD.getNumber());
            long currencyId = (xdmFormulaBuilder.getDimId(getCurModelNumber(), DimTypesEnum.CURRENCY.getNumber()) == null) ? dy.getLong("currency.id") : xdmFormulaBuilder.getDimId(getCurModelNumber(), DimTypesEnum.CURRENCY.getNumber());

            // The template number comes from the formula's "template" condition; getShowTemplateId
            // falls back to the row's template when that is empty.
            long tempId = getShowTemplateId(dy, yearId, periodId, getModelId(), (String) xdmFormulaBuilder.getCondition("template"));
            if (tempId == 0) {
                getView().showTipNotification(ResManager.loadKDString("该勾稽公式未关联任何报表模板，无法定位。", "CheckReportListPlugin_4", FI_BCM_FORMPLUGIN, new Object[0]));
                return;
            }

            Map<String,String> linkMap = new LinkedHashMap<>();
            // These two entries make fixCellPosition search extension-area cells instead of
            // matching members of ordinary data cells.
            linkMap.put("extendsmodel",xdmFormulaBuilder.getCondition("extendsmodel"));
            linkMap.put("extendsfield",xdmFormulaBuilder.getCondition("extendsfield"));
            // The entity number always comes from the report row, even when the formula named
            // another entity id; handleFinTemplate compares this number with the report's entity.
            linkMap.put(DimTypesEnum.ENTITY.getNumber(),dy.getString("org.number"));
            linkMap.put(DimTypesEnum.SCENARIO.getNumber(),MemberReader.findMemberById(getCurModelNumber(),"bcm_scenemembertree",scenarioId).getNumber());
            linkMap.put(DimTypesEnum.YEAR.getNumber(),MemberReader.findMemberById(getCurModelNumber(),"bcm_fymembertree",yearId).getNumber());
            linkMap.put(DimTypesEnum.PERIOD.getNumber(),MemberReader.findMemberById(getCurModelNumber(),"bcm_periodmembertree",periodId).getNumber());
            linkMap.put(DimTypesEnum.CURRENCY.getNumber(),MemberReader.findMemberById(getCurModelNumber(),"bcm_currencymembertree",currencyId).getNumber());
            // The process member is taken from the formula when it has one, else from the report
            // row's process.
            if(xdmFormulaBuilder.getDim(DimTypesEnum.PROCESS.getNumber()) == null){
                linkMap.put(DimTypesEnum.PROCESS.getNumber(),dy.getString("process.number"));
            }else {
                linkMap.put(DimTypesEnum.PROCESS.getNumber(),xdmFormulaBuilder.getDim(DimTypesEnum.PROCESS.getNumber()));
            }

            jump2TemplateReport(entityId, scenarioId, yearId, periodId, currencyId, linkMap, tempId,dy.getLong("orgparent.id"));
        } catch (Exception e) {
            log.error("deSerializedBytes error!" + e);
        }
    }

    /**
     * Packs the resolved ids, including the parent org, into the map the postman factory expects,
     * then continues in handleFinTemplate with the year number looked up by id.
     */
    private void jump2TemplateReport(long entityId, long scenarioId, long yearId, long periodId, long currencyId, Map<String, String> linkMap, long tempId, long orgParentId) {

        Map<String, Long> map = new HashMap<>();
        map.put("entity",entityId);
        map.put("scene",scenarioId);
        map.put("fyear",yearId);
        map.put("period",periodId);
        map.put("currency",currencyId);
        map.put("model", getModelId());
        map.put("tem",tempId);
        map.put("orgparent", orgParentId);
        Boolean isselectentitytab = (Boolean) getView().getFormShowParameter().getCustomParam("isselectentitytab");
        // A null parameter counts as sorting by entity, the same default as in getfixCellPosition.
        boolean isSortByEntity = isselectentitytab == null || isselectentitytab;
        AbstractReportPostman postman = ReportPostmanFactory.getReportPostmanNoReport(isSortByEntity, map);
        handleFinTemplate(linkMap,postman, tempId,entityId,MemberReader.findFyMemberById(getCurModelNumber(),yearId).getNumber(),periodId,scenarioId);
    }

    /**
     * Returns the template to open. It starts from the report row's template id. When tempNum is
     * given, templates with that number in the model, excluding two template types, are mapped to
     * their versioned ids for the year and period. If the query or the mapping is empty, the row's
     * template id is returned unchanged.
     */
    private long getShowTemplateId(DynamicObject dy,long fyid,long periodid,long modelid,String tempNum){
        QFBuilder qfBuilder = new QFBuilder();
        long tempId = dy.getLong("template.id");
        if (!StringUtil.isEmptyString(tempNum)) {
            qfBuilder.add(NUMBER,"=",tempNum);
            qfBuilder.add("model","=",getModelId());
            qfBuilder.add("templatetype","not in", Lists.newArrayList(TemplateTypeEnum.MSN.getType() + "",TemplateTypeEnum.OTHERWP.getType() + ""));
            DynamicObjectCollection doc = QueryServiceHelper.query("bcm_templateentity","id",qfBuilder.toArray());
            Set<Long> ids = doc.stream().map(d -> (long)d.getLong("id")).collect(Collectors.toSet());

            Map<Long, Long> id2Right = TemplateUtil.getRightTplIdByVersioned(modelid, fyid, periodid, ids);
            // When several templates map, the value of the last entry iterated is kept.
            for (Map.Entry<Long, Long> entry: id2Right.entrySet()) {
                tempId = entry.getValue();
            }
        }
        return tempId;
    }

    /**
     * Finds the report for the postman's model, year, period, scenario and currency, plus the
     * given org and template; 0 means no report exists yet.
     */
    private long getReportId(AbstractReportPostman postman, long orgid, long temId){
        QFBuilder qf = new QFBuilder();
        qf.add("model","=", postman.getModelPK());
        qf.add("fyear","=", postman.getYearPK());
        qf.add("period","=", postman.getPeriodPK());
        qf.add("scene","=", postman.getScenarioPK());
        qf.add("currency","=", postman.getCurrencyPK());
        qf.add("entity","=",orgid);
        qf.add("template","=",temId);
        DynamicObject report = BusinessDataServiceHelper.loadSingle("bcm_reportentity","id", qf.toArray());
        return report == null? 0L: report.getLong("id");
    }

    /**
     * Registers the target report with the postman and decides how to show it. A different entity
     * than the report's own opens a new report tab under the grandparent view. Otherwise the
     * current report page is reused: either through the unrefreshed-report jump, or by storing the
     * member map, placing the cell first and then selecting the matching report tab.
     */
    private void handleFinTemplate(Map<String,String> linkMap,AbstractReportPostman postman,Long temId, Long orgId,String yearNum,long periodId,long scenarioId) {
        // The pair key is the template id when tabs are sorted by entity and the org id otherwise,
        // so it matches how the postman builds its tab keys.
        if(postman.isSortByEntity()){
            postman.addPair(temId, getReportId(postman,orgId,temId));
        }else {
            postman.addPair(orgId, getReportId(postman,orgId,temId));
        }
        String entityNum = getRptEntity();
        IFormView view = getView().getParentView();
        boolean isFromGuide = GuidePageUtils.isFromGuide(getView());

        IFormView parentPlugin = getView().getParentView().getViewNoPlugin(getView().getParentView().getPageId());
        // The previous cell choice is cleared first, so a jump that finds no cell leaves no old
        // value in the parent cache.
        parentPlugin.getPageCache().remove(CHK_SELECTCELL);
        //不同主体，新页签
        if (!entityNum.equals(linkMap.get(DimTypesEnum.ENTITY.getNumber()))) {
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("bcm_multireportprocess");
            // The new tab is opened on the grandparent view, the page that holds the report page
            // this list belongs to.
            formShowParameter.setParentPageId(view.getParentView().getPageId());
            formShowParameter.setParentFormId(view.getParentView().getEntityId());
            if (isFromGuide) {
                // From the guide page the caption is the template's number and name; otherwise
                // getOpenFormCaption gives it.
                TemplateModel templateModel = TemplateServiceHelper.getTemplateModelById(temId);
                formShowParameter.setCaption(templateModel.getNumber() + " " + templateModel.getName());
            } else {
                formShowParameter.setCaption(getOpenFormCaption(postman, yearNum, periodId, scenarioId));
            }
            // The postman is passed serialized, along with this list's page id and the member map
            // the new page uses to place the cell.
            formShowParameter.setCustomParam("reportpostman", ObjectSerialUtil.toByteSerialized(postman));
            formShowParameter.setCustomParam("listPageID", getView().getPageId());
            formShowParameter.setCustomParam("numtomems", linkMap);
            formShowParameter.getOpenStyle().setShowType(ShowType.NewTabPage);
            formShowParameter.getOpenStyle().setTargetKey("_submaintab_");
            view.getParentView().showForm(formShowParameter);
            getView().sendFormAction(view.getParentView());
        } else {
            IFormView childFormView  = getView().getParentView();
            if (childFormView == null) {
                return;
            }
            String parentFormId = childFormView.getFormShowParameter().getParentFormId();
            // Parent forms "bcm_unrefreshreport" and "bcm_report_workbenchback", or no parent form
            // id while model parameter CM055 is on, hand the whole jump to UnRefreshReportUtil.
            if ("bcm_unrefreshreport".equalsIgnoreCase(parentFormId)
                    || "bcm_report_workbenchback".equalsIgnoreCase(parentFormId)
                    || (StringUtils.isEmpty(parentFormId) && ConfigServiceHelper.getBoolParam(getModelId(), "CM055"))) {
                UnRefreshReportUtil.jumpFromCheckList(getView(), postman, linkMap);
                return;
            } else {
                // The map is stored both on the show parameter and in ThreadCache; fixCellPosition
                // reads the parameter first and the ThreadCache value when it is null.
                childFormView.getFormShowParameter().setCustomParam("numtomems",linkMap);
                ThreadCache.put("numtomems",linkMap);
                // Caches the show parameter after the change, so the parameter set above is kept.
                childFormView.cacheFormShowParameter();
                childFormView.activate();
                FormViewPluginProxy pluginProxy = (FormViewPluginProxy) childFormView.getService(FormViewPluginProxy.class);
                AbstractReportPostman pm = postman;
                fixCellPosition();//先生成定位点，再处理页签
                //CslReportProcessPlugin
                pluginProxy.getPlugIns().forEach( (e) -> {
                    if(!(e instanceof CslReportProcessPlugin)){
                        return;
                    }

                    //是CslReportProcessPlugin
                    if (IIncreaseReportTab.class.isAssignableFrom(e.getClass())) {
                        // Plugins that can add tabs get the postman first, so the target report
                        // has a tab before tab keys are compared.
                        IIncreaseReportTab.class.cast(e).increaseReportTab(pm);
                    }

                    ReportCacheService cacheService = new ReportCacheService((IPageCache) getView().getParentView().getService(IPageCache.class));
                    String curTabKey = cacheService.getReportTabInfoManager().getCurrSelectReportTabInfo().getTabKey();
                    // The target tab key comes from the postman's first pair, the one added at the
                    // top of this method.
                    String newTabKey = pm.getTabKey(pm.getPairs().get(0));

                    //是CslReportProcessPlugin且新页签即当前选中页签，重新选中当前页签
                    if (CslReportProcessPlugin.class.isAssignableFrom(e.getClass())
                            &&  isSelectSameTab(curTabKey,newTabKey)) {
                        CslReportProcessPlugin.class.cast(e).selectCurAgain();
                        CslReportProcessPlugin.class.cast(e).destory();
                        return;
                    }

                    //激活与新页签对应的页签
                    for (ReportTabInfo tab : cacheService.getReportTabInfoManager().getTabs()) {
                        curTabKey =tab.getTabKey();
                        if (isSelectSameTab(curTabKey,newTabKey)) {
                            Tab tabCtrl = getView().getParentView().getControl("reporttab");
                            tabCtrl.activeTab(tab.getTabKey());
                            break;
                        }
                    }
                });
                getView().sendFormAction(childFormView);
            }
        }
    }

    /**
     * Two tab keys match when their first two '|'-separated parts are equal; for example "A|B|1"
     * and "A|B|2" match. Both keys need at least one '|', or the index access throws.
     */
    private boolean isSelectSameTab(String oldTabKey, String newTabKey) {
        String[] split = oldTabKey.split("\\|");
        String[] newSplit = newTabKey.split("\\|");
        return split[0].equals(newSplit[0]) && split[1].equals(newSplit[1]);
    }

    /**
     * Walks the first sheet until a cell matches and focuses it. With no extension field, a
     * data-domain cell matches when every member whose dimension number is a key of the map has
     * that key's value; dimensions absent from the map do not matter. Other cells match through
     * their extension area's model number and extension head column.
     */
    private void fixCellPosition() {
        Map<String,String> map;
        if (getFormCustomParam("numtomems") == null) {
            // The ThreadCache copy is used when the parent's show parameter has no map, which is
            // the one handleFinTemplate stores before calling here.
            map = (Map<String, String>) ThreadCache.get("numtomems");
        } else {
            map = getFormCustomParam("numtomems");
        }
        SpreadManager spreadModel = getSpreadModel();
        String extModelNumber = map.get("extendsmodel");
        String extFieldNumber = map.get("extendsfield");
        getEffectiveSheet().iteratorCellsByPredicateBreak((c) -> {
            if (c.isMdDataDomain() && StringUtils.isEmpty(extFieldNumber)) {
                boolean flag = true;
                for (IDimMember dimMember : c.getMemberFromUserObject()) {
                    for (Map.Entry<String,String> entry : map.entrySet()) {
                        // For example, with map {Entity: E01, Period: M03}, a cell with members
                        // E01 and M02 fails on Period and is skipped.
                        if (entry.getKey().equals(dimMember.getDimension().getNumber()) && !entry.getValue().equals(dimMember.getNumber())) {
                            flag = false;
                        }
                    }
                }
                if(flag){
                    focusCell(c);
                    // Returning true stops the walk, so only the first matching cell in iteration
                    // order is focused.
                    return true;
                }
            }else{
                PositionInfo position = spreadModel.getInAreaPositionByRow(c.getRow(), c.getCol());
                if (position!=null && position.getExtendInfo() != null
                        && position.getExtendInfo().getExtModelNumber().equals(extModelNumber)
                        && spreadModel.getExtHeadCol2(c.getRow(),c.getCol()).equals(extFieldNumber)) {
                    focusCell(c);
                    return true;
                }
            }
            return false;
        });
    }

    /**
     * Selects one cell (1 row by 1 column) in the parent spreadsheet, then tags cells in one
     * client call. The previously marked cell is sent with false and the new one with true. The
     * position is saved as "row@col", e.g. row 5, column 3 gives "5@3", under both parent cache
     * keys.
     */
    private void focusCell(Cell c) {
        Map<String, Object> params = new HashMap();
        params.put(SpreadProperties.FieldInsertMethod.R.k(), c.getRow());
        params.put(SpreadProperties.FieldInsertMethod.C.k(), c.getCol());
        params.put(SpreadProperties.FieldInsertMethod.RC.k(), 1);
        params.put(SpreadProperties.FieldInsertMethod.CC.k(), 1);
        // The parent view is activated before the selection command is sent to its spreadsheet.
        getView().getParentView().activate();
        SpreadClientInvoker.invokeSetSelectionsMethod((IClientViewProxy) getView().getParentView()
                .getService(IClientViewProxy.class), SPREAD_KEY, params);
        List<Map<String, Object>> markRedPoints = new ArrayList<>(2);
        if (getView().getParentView().getPageCache().get(CHK_MARK_CELL) != null) {
            // The stored value is split at "@" and parsed back into the earlier row and column.
            String[] split = getView().getParentView().getPageCache().get(CHK_MARK_CELL).split("@");
            markRedPoints.add(TemplateExtDataAreaUtil.packedCellMap4AllPoint(Integer.parseInt(split[0]), Integer.parseInt(split[1]), false));
        }
        markRedPoints.add(TemplateExtDataAreaUtil.packedCellMap4AllPoint(c.getRow(),c.getCol(),true));
        SpreadClientInvoker.invokeMethod((IClientViewProxy) getView().getParentView().getService(IClientViewProxy.class), "setCellTag", SPREAD_KEY, markRedPoints);
        getView().sendFormAction(getView().getParentView());
        // Errors while writing the parent cache are only logged, since the selection and tags were
        // already sent.
        try {
            IFormView parentPlugin = getView().getParentView().getViewNoPlugin(getView().getParentView().getPageId());
            parentPlugin.getPageCache().put(CHK_SELECTCELL, c.getRow()+"@"+c.getCol());
            parentPlugin.getPageCache().put(CHK_MARK_CELL, c.getRow()+"@"+c.getCol());
        } catch (Exception e) {
            log.error(e);
        }
    }

    private boolean isOnlyQuery() {
        // Read through the parent's show parameter; a missing value parses as false, so the
        // result-type filter is then applied.
        return Boolean.parseBoolean((String)getFormCustomParam("isonlyquery"));
    }

    @Override
    public IClientViewProxy getClientViewProxy() {
        // Client commands go through the parent view's proxy, because the spreadsheet lives on the
        // parent page.
        return (IClientViewProxy) ((IFormView) getView().getParentView()).getService(IClientViewProxy.class);
    }

    protected Sheet getEffectiveSheet() {
        // Only the first sheet of the workbook is searched when placing a cell.
        return getSpreadModel().getBook().getSheet(0);
    }

    /**
     * Takes the model from the first parent-view plugin that implements ISpreadModelSupplier; it
     * stays null if none does, and a null is looked up again on the next call.
     */
    public SpreadManager getSpreadModel() {
        if (spread == null) {
            FormViewPluginProxy pluginProxy = (FormViewPluginProxy) getView().getParentView().getService(FormViewPluginProxy.class);
            for (IFormPlugin plugin : pluginProxy.getPlugIns()) {
                if (ISpreadModelSupplier.class.isAssignableFrom(plugin.getClass())) {
                    spread = ISpreadModelSupplier.class.cast(plugin).getSpreadModel();
                    break;
                }
            }
        }
        return spread;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getFormCustomParam(String key) {
        // This override reads custom parameters from the parent view's show parameter. getModelId
        // and the report period, year and entity getters read this view's own parameter.
        return (T) ((IFormView) getView().getParentView()).getFormShowParameter().getCustomParam(key);
    }

    private String getOpenFormCaption(AbstractReportPostman pm, String yearNum, long periodid, long scenarioId) {
        // Loads the sort-view object, from the entity type that the postman's tab sort names, by
        // the postman's sort-view id. It runs the merge-structure org filter on a one-element
        // collection and returns the loaded row's name as the caption.
        DynamicObject entity = QueryServiceHelper.queryOne(pm.getTabSort().getEntityNumber(), "name,id,number", new QFilter[]{new QFilter("id","=",pm.getSortViewPK())});

        DynamicObjectCollection dys = new DynamicObjectCollection();
        dys.add(entity);
        FilterOrgStructParam param = new FilterOrgStructParam(getModelId(),scenarioId,yearNum,periodid);
        EntityVersioningUtil.filterOrgsByMergeStruct(param,dys);
        return entity.getString("name");
    }

    /**
     * Builds the list filter. It starts from an always-true condition. A JSONArray common filter
     * replaces that condition, while a QFilter array is ANDed onto it. Then rows must have a
     * formula and that formula must be among the settings found for this view's template number in
     * the model.
     */
    private QFilter getQFilter() {
        QFilter qFilter = new QFilter("1","=",1);
        if(getView().getFormShowParameter().getCustomParam(COMMON_FILTER) != null){
            if(getView().getFormShowParameter().getCustomParam(COMMON_FILTER) instanceof JSONArray){
                qFilter = ReportListUtil.fromJsonArrayToQFilter((JSONArray) getView().getFormShowParameter().getCustomParam(COMMON_FILTER));
            }else if(getView().getFormShowParameter().getCustomParam(COMMON_FILTER) instanceof QFilter[]){
                for(QFilter qf : (QFilter[]) getView().getFormShowParameter().getCustomParam(COMMON_FILTER)){
                    qFilter.and(qf);
                }
            }
        }
        qFilter.and(new QFilter("chkformula", "!=", 0));
        List<Long> settingIds = ChkCheckServiceHelper.getFormulaSettingIdsByNum(Lists.newArrayList((String)getView().getFormShowParameter().getCustomParam(TEMP_NUMBER)),getModelId());
        qFilter.and("chkformula","in",settingIds);
        return qFilter;
    }

    @Override
    public long getModelId() {
        // The cast unboxes the parameter, so a missing model id throws instead of giving 0; the
        // same holds for the period and year id getters below.
        return (long) getView().getFormShowParameter().getCustomParam(MODEL_ID);
    }

    private long getRptPeriodId() {
        return (long) getView().getFormShowParameter().getCustomParam(REPORT_PERIOD_ID);
    }

    private String getRptPeriodNumber() {
        return (String) getView().getFormShowParameter().getCustomParam(REPORT_PERIOD_NUMBER);
    }

    private long getRptYearId() {
        return (long) getView().getFormShowParameter().getCustomParam(REPORT_YEAR_ID);
    }

    private String getRptYearNumber() {
        return (String) getView().getFormShowParameter().getCustomParam(REPORT_YEAR_NUMBER);
    }

    private String getRptEntity() {
        return (String) getView().getFormShowParameter().getCustomParam(REPORT_ENTITY);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Only the note editor's action id is handled. The filter is added again, the selection is
        // cleared so later clicks need a new selection, and the list reloads.
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        switch(actionId){
            case "bcm_chknoteedit":
                BillList billList = getView().getControl(BILL_LISTAP);
                QFilter filter = getQFilter();
                List<QFilter> qFilters = billList.getFilterParameter().getQFilters();
                qFilters.add(filter);
                billList.clearSelection();
                billList.refresh();
                return;
            default:
                break;
        }
    }
}
