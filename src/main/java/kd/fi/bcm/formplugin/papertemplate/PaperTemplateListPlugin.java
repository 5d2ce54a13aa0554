/*
 * Drives the list page for consolidation working-paper templates. A catalog tree selects a node,
 * and its id is kept in the page cache under FOCUS_NODE_ID. The list then filters, sorts and adds
 * columns according to that node's template type: adjustment entry, inter-company trade or
 * investment elimination. Toolbar clicks dispatch to add, delete, enable, version, assign, copy,
 * move, import, export and ordering actions, and most of these open child forms whose close
 * callbacks reload the list. Permission state is kept as JSON in the page cache by initPermCache
 * and setFilter and read back by the button and filter methods. refrushBillList re-runs setFilter
 * and then rebuilds that cache, so model, scenario and tree changes all pass through it.
 */
package kd.fi.bcm.formplugin.papertemplate;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.property.ComboProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.DecimalListColumn;
import kd.bos.list.IListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.adjust.model.CommonAdjustTemplateModel;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.adjust.util.AdjustBusinessTypeUtil;
import kd.fi.bcm.business.adjust.util.AdjustTemplateHelper;
import kd.fi.bcm.business.adjust.validator.AdjustValidatorExecute;
import kd.fi.bcm.business.adjust.validator.TemplateModelValidator.CommonCheckDimMemberPermValidator;
import kd.fi.bcm.business.adjust.validator.TemplateModelValidator.CommonCheckPaperTmplValidator;
import kd.fi.bcm.business.export.ExportUtil;
import kd.fi.bcm.business.innertrade.report.IntrTmplImportExportHelper;
import kd.fi.bcm.business.invest.helper.InvElimPaperHelper;
import kd.fi.bcm.business.invest.helper.InvTmplImportExportHelper;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.papertemplate.CommonPaperTemplateModel;
import kd.fi.bcm.business.papertemplate.PaperTemplateHelper;
import kd.fi.bcm.business.papertemplate.PaperTemplateService;
import kd.fi.bcm.business.papertemplate.filterchain.PaperTmplChainFilter;
import kd.fi.bcm.business.papertemplate.filterchain.filter.SceneFilter;
import kd.fi.bcm.business.permission.permclass.PermClassCache;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.BusinessTypeEnum;
import kd.fi.bcm.common.enums.MultiLangEnumBridge;
import kd.fi.bcm.common.enums.Permission.DataTypeEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.TemplateCatalogEnum;
import kd.fi.bcm.common.enums.TemplateCatalogTypeEnum;
import kd.fi.bcm.common.enums.adjust.AdjustTemplateControlEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.papertemplate.PaperTemplateTypeEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.model.ResultBox;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.papertemplate.PaperTemplateScenarioSettingConstant;
import kd.fi.bcm.common.papertemplate.PaperTemplateSceneSettingHelper;
import kd.fi.bcm.common.util.DynUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.adjust.model.AdjustSpreadToolModel;
import kd.fi.bcm.formplugin.common.IRefreshList;
import kd.fi.bcm.formplugin.importhelper.AbsCommonImport;
import kd.fi.bcm.formplugin.template.AbstractTemplateTreePlugin;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;
import kd.fi.bcm.formplugin.util.UserSelectUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.model.UserObject;

public class PaperTemplateListPlugin extends AbstractTemplateTreePlugin implements IRefreshList{

    /**
     * Toolbar and item keys; itemClick, showDifferType and the enable arrays match on these exact
     * strings, so each must equal the item key defined on the form.
     */
    private static final String CTL_TOOLBARAP = "toolbarap";
    private static final String ITEM_ADD = "btn_addtemplate";
    private static final String ITEM_COPY = "btn_copy";
    private static final String ITEM_DEL = "btn_deltemplate";
    private static final String ITEM_ENABLE = "btn_enable";
    private static final String ITEM_DISABLE = "btn_disable";
    private static final String ITEM_VERSION = "btn_version";
    private static final String ITEM_ASSIGN = "btn_assign";
    private static final String ITEM_SHOWHISTORY = "btn_showhistory";
    private static final String ITEM_HIDEHISTORY = "btn_hidehistory";
    private static final String ITEM_REFRESH = "btn_refresh";
    private static final String ITEM_EXECUTEORDER = "btn_executeorder";
    private static final String ITEM_CLOSE = "close";


        /**
         * Page-cache flag meaning "hide older versions". showBtnhistory(true) puts it and
         * showBtnhistory(false) removes it. getTemplateIdsQFilter only tests whether it is
         * present, while showDifferType parses it and treats an absent flag like "true" when
         * choosing which history button to show.
         */
        private static final String IS_HIDEHISTORY = "isHideHistory";
        private static final String BTN_DELETE = "btn_delete";
        private static final String CTL_TEMPLATE_CATALOG = "templatecatalog";
        /**
         * Checkbox field; when it is true, getCatalogqFilter also takes templates from every
         * descendant catalog of the focused node, and movetemplate checks the cached tree size.
         */
        private static final String CTRL_TREE_CHECKBOX = "treecheckbox";
        private static final String CTL_BILLSTAP = "billlistap";
        /**
         * Page-cache key for the id of the catalog node last clicked in the tree. The filter, the
         * columns, the sorting and most actions read it to decide the template type and the target
         * catalog.
         */
        protected static final String FOCUS_NODE_ID = "focusnodeid";

        private static final String CTL_MODEL = "model";

        private static final String CTL_SCENARIO = "scenario";

        /**
         * Page-cache keys for the JSON list of template ids the user may not see and the list the
         * user may only read. initPermCache writes both, and getFilter, actionDelete, checkTmpAuth
         * and hyperlinkButtonAuth read them.
         */
        private static final String KEY_NOPERMTMPL = "nopermtmpl";
        private static final String KEY_READONLYTMPL = "readonlytmpl";
    /**
     * Page-cache key for the root-permission flag written by initPermCache; getAdminUserBol reads
     * it as false when it was never written.
     */
    private static final String KEY_ADMINUSERBOL = "adminUserBol";
    public static final String BTN_EXPORT = "btn_invstexport";

    public static final String BTN_INTRORDER = "btn_introrder";
    public static final String BTN_IMPORT = "btn_invstimport";
    public static final String IMPORTTEMPLATE = "importtemplate";

    public static final String BTN_FETCHORDER = "btn_fetchorder";

    public static final String BTN_MOVETEMPLATE = "btn_movetemplate";

    public static final String ADJ_IMPORT_CALL_BACK = "ADJ_IMPORT_CALL_BACK";

        /**
         * Fields restored from the user's last selection in afterCreateNewData; only the scenario
         * here.
         */
        private static Set<String> dimKeys = Sets.newHashSet(CTL_SCENARIO);

        /**
         * Field list passed to loadSingle when the version form closes, so the returned template
         * carries the catalog, number, name and version number read there.
         */
        private static final String selectFields = "id,creator,createtime,model,versionnumber,seq,effectivedate,expiringdate,number,templatecatalog,permclass,scenario,status,name,spreadtype,invrelationtype,relacslscheme,data,spreadjson,count,group,versiondescription,extdimid,process,effective";
        /**
         * Default order set in refrushBillList; setFilter then sets its own order on the filter
         * event according to the catalog type.
         */
        private static String ORDERBY_STR = "number asc,sequence asc";
        /**
         * Numbers of the preset catalogs (inter-company trade, investment elimination,
         * adjustment). click refuses to delete or modify these catalogs and the root.
         */
        private static Set<String> fixhead = Sets.newHashSet(TemplateCatalogEnum.INNERTRADE.getNumber(),
                TemplateCatalogEnum.INVELIM.getNumber(), TemplateCatalogEnum.PRTADJUST.getNumber());
        public static final String TMPL_SCENE_CACHE = "tmpl_scene_cache";
        /**
         * Business-type groups that sortRowData treats as equal rank. When two adjustment
         * templates fall in the same group, they are ordered by status, execute order and number
         * instead of by the position of their process.
         */
        private static Set<String> BUSINESSTYPEGROUP1 = Sets.newHashSet(BusinessTypeEnum.ADJUSTOFFSETLEVEL.getName(),
                BusinessTypeEnum.OFFSETEICA.getName(), BusinessTypeEnum.OFFSETEIT.getName(),
                BusinessTypeEnum.OFFSETEOE.getName(), BusinessTypeEnum.OFFSETECF.getName(),
                BusinessTypeEnum.OFFSETEOther.getName());
        private static Set<String> BUSINESSTYPEGROUP2 = Sets.newHashSet(BusinessTypeEnum.ADJUSTSELFLEVEL.getName(),
                BusinessTypeEnum.OFFSETSELFLEVEL.getName());
        private static Set<String> BUSINESSTYPEGROUP3 = Sets.newHashSet(BusinessTypeEnum.RADJ.getName(),
                BusinessTypeEnum.EADJ.getName());
        /**
         * Common dimensions left out of the exported common-member rows, because the exported
         * template does not carry them.
         */
        private static final Set<String> IGNORE_DIM = Sets.newHashSet("Entity", "Scenario", "Year", "Period");

        /**
         * Creates the preset catalogs for the model id held in the page cache before the base
         * class builds the tree. refreshTree reaches here after deleting all nodes, so the presets
         * are ensured on every rebuild.
         */
        protected void initTree(){
            PaperTemplateService.initPresetCatalog(getPageCache().get("KEY_MODEL_ID"));
            super.initTree();
        }

        /**
         * Registers the scenario field as a single-member F7 that offers only leaf members.
         */
        @Override
        public void initialize() {
            super.initialize();
            Map<String, SingleF7TypeEnum> map = new HashMap<>(16);
            map.put(CTL_SCENARIO, SingleF7TypeEnum.LEAF);
            super.initSingleMemberF7(map);
        }

        /**
         * Wires every list and tree event on the page. This covers opening a template from the
         * number hyperlink, pager and row clicks, extra columns per template type, formatting of
         * the execute-order and scene columns, a data provider that fills the business-type combo
         * and re-sorts each page, and tree clicks that record the focused catalog.
         */
        @SuppressWarnings("deprecation")
        @Override
        protected void addListeners() {
            super.addListeners();
            TreeView view = getControl(CTL_TEMPLATE_CATALOG);
            addItemClickListeners(CTL_TOOLBARAP);
            BillList billList = getView().getControl(CTL_BILLSTAP);
            // Binds the list to the template entity; the hyperlink loader and the list's
            // getEntityType depend on this form id.
            billList.setBillFormId("bcm_papertemplate");
            // 设置过滤条件
            billList.addSetFilterListener(this::setFilter);

            //超链接点击
            billList.addHyperClickListener(e -> {
                // Reads the first selected row for the operation log and loads the full template
                // of the focused row; its catalog id decides which editor opens below.
                BillList list = (BillList) e.getSource();
                ListSelectedRow currentRow = list.getSelectedRows().get(0);
                DynamicObject template = BusinessDataReader.loadSingle(list.getFocusRowPkId(),
                    list.getEntityType());
                String CatalogId=template.getDynamicObject("templatecatalog").getString("id");

                // Only a click on the number column opens the template; hyperlinks on other fields
                // do nothing here.
                if ("number".equals(e.getFieldName())) {
                    long templateId = template.getLong("id");
                    // Drops any read flag left by an earlier click. It sets the flag to "true"
                    // only when this template is in the read-only id list that setFilter or
                    // checkTmpAuth cached, and openPaperTemplateEdit passes the flag on to the
                    // edit form.
                    String readOnly= getPageCache().get(PaperTemplateListPlugin.readOnly);
                    if(StringUtils.isNotEmpty(getPageCache().get(read))){
                        getPageCache().remove(read);
                    }

                    if(null !=readOnly) {
                        List<Long> onlyRead = SerializationUtils.fromJsonString(getPageCache().get(PaperTemplateListPlugin.readOnly),List.class);
					    if (onlyRead.contains(templateId)) {
                        getPageCache().put(read, "true");
                        }
                    }
                    // Investment-elimination templates open in the sheet editor with a
                    // TemplateModel built from the loaded object. All other types open the generic
                    // edit tab keyed by template id, name and version number.
                    if (PaperTemplateService.isTemplateType(CatalogId, TemplateCatalogEnum.INVELIM.getNumber())) {
                        openInvSheetTemplateEdit(TemplateModel.genTemplateModelBy(template));
                    } else {
                        openPaperTemplateEdit((Long)list.getFocusRowPkId(), template.getString("name"), template.getBigDecimal("versionnumber"));
                    }
                    writeOperationLog( OpItemEnum.LOOKUP.getName(), currentRow.getNumber(), currentRow.getName(),	ResultStatusEnum.SUCCESS.getName());
                }
            });

            // A page change reloads the list, and so the permission cache, only when validator()
            // returns false.
            billList.addPagerClickListener(pagerClickEvent -> {
                if(validator()) { return; }
                refrushBillList();
            });

            // The permission cache is rebuilt before checkTmpAuth, so the read-only and admin
            // values it reads match the current user and model.
            billList.addListRowClickListener(new ListRowClickListener() {

                @Override
                public void listRowClick(ListRowClickEvent evt) {
                    initPermCache();
                    checkTmpAuth(evt);
                }
            });

            //添加字段
            billList.addCreateListColumnsListener(e->{
                // For adjustment catalogs, the version, effective-period and usage columns are
                // removed and the adjustment control columns are inserted at index 3. Each insert
                // at 3 pushes the earlier one right, so columns A, B, C from getListColumn end up
                // as C, B, A.
                if(PaperTemplateService.isTemplateType(getPageCache().get(FOCUS_NODE_ID), TemplateCatalogEnum.PRTADJUST.getNumber())){
                    e.getListColumns().removeIf(a->"versionnumber".equals(a.getListFieldKey()) || "effectiveperiods".equals(a.getListFieldKey()) || "effectivedate".equals(a.getListFieldKey()) || "expiringdate".equals(a.getListFieldKey()) || "usage".equals(a.getListFieldKey()));
                    AdjustTemplateControlEnum.getListColumn().forEach(a->e.getListColumns().add(3,a));
                }
                // Investment-elimination catalogs drop the usage column and gain three decimal
                // columns. The entry count is appended at the end and shows zero. Execute order
                // goes at index 3 and hides zero. Process, showing process.number, goes at index
                // 4, right after execute order.
                if(PaperTemplateService.isTemplateType(getPageCache().get(FOCUS_NODE_ID), TemplateCatalogEnum.INVELIM.getNumber())){
                    e.getListColumns().removeIf(a->"usage".equals(a.getListFieldKey()));

                    DecimalListColumn listColumn = new DecimalListColumn();
                    listColumn.setKey("count");
                    listColumn.setCaption(new LocaleString(new MultiLangEnumBridge("分录数量", "PaperTemplateListPlugin_1","fi-bcm-formplugin").loadKDString()));
                    listColumn.setFieldName("count");
                    listColumn.setListFieldKey("count");
                    listColumn.setVisible(11);
                    listColumn.setZeroShow(true);

                    // 执行顺序列
                    DecimalListColumn executeorderColumn = new DecimalListColumn();
                    executeorderColumn.setKey("executeorder");
                    executeorderColumn.setCaption(new LocaleString(AdjustTemplateControlEnum.EXECUTEORDER.getName()));
                    executeorderColumn.setFieldName("executeorder");
                    executeorderColumn.setListFieldKey("executeorder");
                    executeorderColumn.setVisible(11);
                    executeorderColumn.setZeroShow(false);

                    // 过程列
                    DecimalListColumn processColumn = new DecimalListColumn();
                    processColumn.setKey("process");
                    processColumn.setCaption(new LocaleString(ResManager.loadKDString("过程", "PaperTemplateListPlugin_2", "fi-bcm-formplugin", new Object[0])));
                    processColumn.setFieldName("process");
                    processColumn.setListFieldKey("process.number");
                    processColumn.setVisible(11);

                    // Appending at size() puts the count last; the two inserts after it shift the
                    // columns from index 3 onward but not the relative place of the count.
                    List<IListColumn> listColumns = e.getListColumns();
                    listColumns.add(listColumns.size(), listColumn);
                    listColumns.add(3,executeorderColumn);
                    listColumns.add(4, processColumn);
                }
            });

            // 执行顺序列格式化显示
            billList.addPackageDataListener(e -> {
                // Only column descriptors are formatted. The execute order shows blank for null,
                // zero or 99999, otherwise with grouping and at most two decimals; for example
                // 1234.5 shows as "1,234.5".
                if (ColumnDesc.class.isAssignableFrom(e.getSource().getClass())) {
                    String key = ((ColumnDesc) e.getSource()).getKey();
                    if ("executeorder".equals(key)) {
                        BigDecimal bigDecimal = e.getRowData().getBigDecimal(key);
                        if (bigDecimal == null || bigDecimal.compareTo(new BigDecimal("99999")) == 0
                                || bigDecimal.compareTo(BigDecimal.ZERO) == 0) {
                            e.setFormatValue("");
                        } else {
                            DecimalFormat decimalFormat = new DecimalFormat("#,###.##");
                            e.setFormatValue(decimalFormat.format(bigDecimal));
                        }
                    }
                    // The scene column shows the name of the scene setting found for the row's
                    // template group under the focused catalog's template type and the current
                    // model.
                    if ("scenarioset".equals(key)) {
                        PaperTemplateTypeEnum type = getPaperTemplateTypeEnum(getPageCache().get(FOCUS_NODE_ID));
                        Map<String, Object> tmplScene = PaperTemplateHelper.findTmplScene4Setting(getModelId(), type, e.getRowData().getLong("group"));
                        e.setFormatValue(tmplScene.get("name"));
                    }
                }
            });

            // 添加字段显示
            billList.addCreateListDataProviderListener(e->e.setListDataProvider(new ListDataProvider(){
                @SuppressWarnings("unchecked")
                public void setListFields(List<ListField> listFields) {
                    for (ListField listField : listFields) {
                        if ("bussnesstype".equals(listField.getFieldName())) {
                            try {
                                // The business-type combo is refilled from the model's business
                                // types, with the code as value and the localized name as text.
                                // Any failure is rethrown as a business exception carrying the
                                // stack text.
                                ComboProp bussinessTypeProp = (ComboProp)listField.getSrcFieldProp();
                                List<ValueMapItem> comboItems = new ArrayList<ValueMapItem>(16);
                                List<Pair<LocaleString, String>> bussinessType = AdjustModelUtil.getBussinessType(getModelId(),false);
                                for (Pair<LocaleString, String> pair : bussinessType) {
                                    comboItems.add(new ValueMapItem(null, pair.p2, pair.p1));
                                }
                                bussinessTypeProp.setComboItems(comboItems);
                                listField.setSrcFieldProp(bussinessTypeProp);
                            } catch (Exception e) {
                                throw new KDBizException(ThrowableHelper.toString(e));
                            }
                        }
                    }
                    super.setListFields(listFields);
                }

                public DynamicObjectCollection getData(int index, int limit){
                    DynamicObjectCollection rows = super.getData(index, limit);
                    return sortRowData(rows);
                }
            }));

            // The base handler runs first. The node id is then cached so that setFilter and the
            // actions see the new catalog, and button enablement and visibility are recomputed for
            // that node.
            view.addTreeNodeClickListener(new TreeNodeClickListener() {
                @Override
                public void treeNodeClick(TreeNodeEvent evt) {
                    TreeNodeClickListener.super.treeNodeClick(evt);
                    getPageCache().put(FOCUS_NODE_ID, evt.getNodeId().toString());
                    buttonAuthStatus(LongUtil.toLong(evt.getNodeId().toString()));
                    showDifferType(evt.getNodeId().toString());
                }
            });

        }


    /**
     * 排序
     */
    private DynamicObjectCollection sortRowData(DynamicObjectCollection rows) {
        // The process order comes from the model's unit elimination processes, with RAdj and ERAdj
        // appended as a final group. A row's rank is its index in the flattened list.
        List<List<String>> elimProcess = MergeControlHelper.getUnitElimProcesses(getModelId());
        elimProcess.add(Arrays.asList("RAdj", "ERAdj"));
        // For adjustment catalogs each process is mapped to its business type, so
        // businessTypeOrder.indexOf gives the rank of a row's business type.
        if(PaperTemplateService.isTemplateType(getPageCache().get(FOCUS_NODE_ID), TemplateCatalogEnum.PRTADJUST.getNumber())) {
            List<String> businessTypeOrder = new ArrayList<>(16);
            elimProcess.forEach(l -> l.forEach(p -> businessTypeOrder.add(AdjustBusinessTypeUtil.getBusinessTypeByProcess(p))));
            // 先按照业务类型、状态、执行顺序、编码排序
            rows.sort((o1, o2) -> {
                // If either row lacks a business type, a status, an execute order or a number, the
                // pair compares as 0 at that check, and no further key is consulted.
                if (!StringUtils.isEmpty(o1.getString("bussnesstype"))
                        && !StringUtils.isEmpty(o2.getString("bussnesstype"))) {
                    if (!StringUtils.isEmpty(o1.getString("status"))
                            && !StringUtils.isEmpty(o2.getString("status"))) {
                        if (StringUtils.isEmpty(o1.getString("executeorder"))
                                || StringUtils.isEmpty(o2.getString("executeorder"))) {
                            return 0;
                        } else {
                            if (StringUtils.isEmpty(o1.getString("number"))
                                    || StringUtils.isEmpty(o2.getString("number"))) {
                                return 0;
                            }
                            int v = 0;
                            // Types in the same group tie; otherwise the difference of ranks
                            // decides. For example, with businessTypeOrder [A, B, C], A against C
                            // gives 0 - 2 = -2, so A comes first. A type absent from the list has
                            // index -1 and sorts before every listed type.
                            if ((BUSINESSTYPEGROUP1.contains(o1.getString("bussnesstype"))
                                    && BUSINESSTYPEGROUP1.contains(o2.getString("bussnesstype")))
                                    || (BUSINESSTYPEGROUP2.contains(o1.getString("bussnesstype"))
                                    && BUSINESSTYPEGROUP2.contains(o2.getString("bussnesstype")))
                                    || (BUSINESSTYPEGROUP3.contains(o1.getString("bussnesstype"))
                                    && BUSINESSTYPEGROUP3.contains(o2.getString("bussnesstype")))) {
                                v = 0;
                            } else {
                                v = businessTypeOrder.indexOf(o1.getString("bussnesstype"))
                                        - businessTypeOrder.indexOf(o2.getString("bussnesstype"));
                            }
                            if (v == 0) {
                                // Status is compared in reverse, so enabled rows ("1") come before
                                // disabled ones ("0"). Ties fall to ascending execute order and
                                // then to the template number as a string.
                                v = o2.getString("status").compareTo(o1.getString("status"));
                                if (v == 0) {
                                    v = o1.getBigDecimal("executeorder")
                                            .compareTo(o2.getBigDecimal("executeorder"));
                                    if (v == 0) {
                                        v = o1.getString("number").compareTo(o2.getString("number"));
                                    }
                                }
                            }
                            return v;
                        }
                    } else {
                        return 0;
                    }
                } else {
                    return 0;
                }
            });
        }else if(PaperTemplateService.isTemplateType(getPageCache().get(FOCUS_NODE_ID), TemplateCatalogEnum.INVELIM.getNumber())){
            // For investment-elimination catalogs, rows are ordered first by the index of
            // process.number in the flattened process list, where -1 means unknown and sorts
            // first. Within a process, rows with a non-zero execute order come before those with
            // zero. Ties fall to execute order with nulls last, then to number; for example,
            // orders 0, 5, 2 sort as 2, 5, 0.
            List<String> processOrder = new ArrayList<>(16);
            elimProcess.forEach(l -> l.forEach(p -> processOrder.add(p)));
            Comparator<Object> comparator = Comparator
                    .comparing(row -> processOrder.indexOf(((DynamicObject)row).get("process.number")))
                    .thenComparing((r1, r2) -> {
                        if (((DynamicObject)r1).getBigDecimal("executeorder").compareTo(BigDecimal.ZERO) == 0) {
                            if (((DynamicObject)r2).getBigDecimal("executeorder").compareTo(BigDecimal.ZERO) == 0) {
                                return 0;
                            } else {
                                return 1;
                            }
                        } else {
                            if (((DynamicObject)r2).getBigDecimal("executeorder").compareTo(BigDecimal.ZERO) == 0) {
                                return -1;
                            } else {
                                return ((DynamicObject)r1).getBigDecimal("executeorder")
                                        .compareTo(((DynamicObject)r2).getBigDecimal("executeorder"));
                            }
                        }
                    }).thenComparing(row -> ((DynamicObject)row).getBigDecimal("executeorder"),
                            Comparator.nullsLast(BigDecimal::compareTo))
                    .thenComparing(row -> ((DynamicObject)row).getString("number"));
            rows.sort(comparator);
        }
        return rows;
    }

    /**
     * Maps tree and list button keys to the permission item that guards them. Add-new checks
     * add-template, delete checks delete-template, and disable shares the enable permission,
     * before the base check runs.
     */
    @Override
        public void checkPerm(String opkey){
            switch (opkey) {
                case "btn_addnew":
                    opkey = "btn_addtemplate";
                    break;
                case "btn_delete":
                    opkey = "btn_deltemplate";
                    break;
                case "btn_disable":
                    opkey = "btn_enable";
                    break;
            }
            super.checkPerm(opkey);
        }

        @Override
        public String getModelSign() {
            return CTL_MODEL;
        }

        /**
         * On first load, restores the user's last model and scenario and caches catalog
         * permissions for the model. It builds the list and the tree only when a model is known,
         * and it sets type-specific buttons for the focused node. The page then starts in
         * hide-history mode and logs the view.
         */
        @Override
        public void afterCreateNewData(EventObject e) {
            super.afterCreateNewData(e);
            String modelId = UserSelectUtil.getModelIdAfterCreateNewData(getView(), CTL_MODEL);
            refreshBillByUserSelect(new ArrayList<>(dimKeys), true);
            getModel().setValue(CTL_SCENARIO, getPageCache().get(CTL_SCENARIO));
            PermClassCache.cachePermission(getPageCache(),"bcm_papertemplatecatalog",modelId);
            if(StringUtils.isNotEmpty(modelId)) {
                refrushBillList();
                refreshTree();
            }
            showDifferType(getPageCache().get(FOCUS_NODE_ID));
            showBtnhistory(true);
            this.writeMultiLangLog(OpItemEnum.LOOKUP.getOpMultiLangEnumBridge(),
                new OPDescMultiLangEnumBridge("查看成功", "PaperTemplateListPlugin_54","fi-bcm-formplugin"));
        }

        /**
         * Buttons disabled for a read-only catalog. btnAuth2, used when a selected template is
         * read-only, is the same set without add and copy, so new templates can still be created
         * or copied there.
         */
        protected static final String[] btnAuth = {ITEM_ADD, ITEM_DEL, ITEM_ENABLE,ITEM_DISABLE,ITEM_VERSION,ITEM_ASSIGN,ITEM_COPY,ITEM_EXECUTEORDER,BTN_MOVETEMPLATE};

        protected static final String[] btnAuth2 = {ITEM_DEL,ITEM_ENABLE,ITEM_DISABLE,ITEM_VERSION,ITEM_ASSIGN,ITEM_EXECUTEORDER,BTN_MOVETEMPLATE};

        /**
         * Catalog tree buttons, disabled together with btnAuth when the focused catalog is
         * read-only.
         */
        protected static final String[] treebtnAuth = {"btn_addnew", "btn_delete","btn_modify","btn_up","btn_down"};
        /**
         * Page-cache keys. iscategoryReadOnly flags the focused catalog as read-only, readOnly
         * holds read-only template ids, categoryReadOnly holds read-only catalog ids, treelist
         * holds the serialized catalog tree, and read is the flag handed to the edit form.
         */
        private static final String iscategoryReadOnly = "iscategoryReadOnly";
        protected static final String readOnly = "readOnly";
        protected static final String categoryReadOnly = "categoryReadOnly";
        protected static final String tree_list = "treelist";
        protected static final String read = "read";

        /**
         * Enables or disables template and tree buttons for a catalog. A user with root permission
         * on the model gets them all enabled. For others, the catalog is read-only if the cached
         * read-only catalog list holds it or findReadParentNode finds it or an ancestor read-only;
         * a catalog found the second way is also added to that cached list. A read-only catalog
         * gets the iscategoryReadOnly flag and disabled buttons.
         */
        private void buttonAuthStatus(Long focusId) {
            boolean adminUserBol = MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()), String.valueOf(getModelId()));

            if ( !adminUserBol) {
                getPageCache().remove(iscategoryReadOnly);
                List<Long> readOnlyCatalogIds = getTmplPermByType(categoryReadOnly);
                List<Map<String, String>> treeList = SerializationUtils.fromJsonString(getPageCache().get(tree_list), List.class);
                Map<String, String> curTreeNode = getCurTreeNode(treeList, focusId.toString());
                if (findReadParentNode(treeList, curTreeNode)) {
                    readOnlyCatalogIds.add(focusId);
                    getPageCache().put(categoryReadOnly, SerializationUtils.toJsonString(readOnlyCatalogIds));
                }
                if(readOnlyCatalogIds.contains(focusId)) {
                    getView().setEnable(false, btnAuth);
                    getView().setEnable(false, treebtnAuth);
                    getPageCache().put(iscategoryReadOnly, "true");
                    return;
                }
            }
            getView().setEnable(true, btnAuth);
            getView().setEnable(true, treebtnAuth);
        }

    /**
     * True when the editor must open restricted. That is the case for a non-admin when
     * buttonAuthStatus flagged the focused catalog read-only or the template id is in the cached
     * read-only list. openPaperTemplateEdit then sets nopermModify, and openInvSheetTemplateEdit
     * opens in view mode.
     */
    private boolean hyperlinkButtonAuth(Long tempId) {
        List<Long> readOnlytemplIds = getTmplPermByType(KEY_READONLYTMPL);
        boolean adminUserBol = MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()), String.valueOf(getModelId()));
        if (!adminUserBol && (Objects.equals(getPageCache().get(iscategoryReadOnly), "true") || readOnlytemplIds.contains(tempId))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Caches the root-permission flag. For non-admins it also caches the template permission lists
     * and the read-only catalogs. Template ids come grouped by permission class in one batch call,
     * and the no-permission and read-only classes are stored as JSON lists, empty when the class
     * has none. For admins those keys keep whatever they held before.
     */
    private void initPermCache() {
        boolean adminUserBol = MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()), String.valueOf(getModelId()));
        getPageCache().put(KEY_ADMINUSERBOL,Boolean.toString(adminUserBol));
        if (!adminUserBol) {
            ArrayListMultimap<String, Long> tmplPermMap = PermClassEntityHelper.getPermissionMapBatch("bcm_papertemplate", String.valueOf(getModelId()), RequestContext.get().getUserId());
            Map<String, String> allTmplPermMap = new HashMap<>();
            for (String key : tmplPermMap.keySet()) {
                List<Long> ids = tmplPermMap.get(key);
                ids.forEach(id -> {
                    allTmplPermMap.put(id.toString(), key);
                });
            }
            getPageCache().put(KEY_NOPERMTMPL, SerializationUtils.toJsonString(tmplPermMap.get(PermClassEntityHelper.PermClassEnum.NOPERM.getValue()) == null ? new ArrayList<Long>() : tmplPermMap.get(PermClassEntityHelper.PermClassEnum.NOPERM.getValue())));
            getPageCache().put(KEY_READONLYTMPL, SerializationUtils.toJsonString(tmplPermMap.get(PermClassEntityHelper.PermClassEnum.READONLY.getValue())== null?new ArrayList<Long>():tmplPermMap.get(PermClassEntityHelper.PermClassEnum.READONLY.getValue())));
            // Read-only catalog ids come from the catalog permission cache that
            // PermClassCache.cachePermission filled for the model.
            List<Long> onlyReadCatalogPerms = PermClassCache.getPermissionMap(getPageCache(),DataTypeEnum.READ.getIndex());
            getPageCache().put(categoryReadOnly, SerializationUtils.toJsonString(onlyReadCatalogPerms));
        }
    }

    /**
     * Sets toolbar visibility from the focused catalog's template type. Adjustment catalogs hide
     * version and both history buttons and show copy and execute order. Other catalogs show
     * version, choose the history button from the IS_HIDEHISTORY flag, and hide copy and execute
     * order.
     */
    private void showDifferType(String foucusId) {
        String templateType = PaperTemplateService.getTemplateType(foucusId);
        if(TemplateCatalogEnum.PRTADJUST.getTemplatetype().equals(templateType)){
            this.getView().setVisible(false, new String[]{ITEM_VERSION, ITEM_SHOWHISTORY, ITEM_HIDEHISTORY});
            this.getView().setVisible(true, new String[]{ITEM_COPY, ITEM_EXECUTEORDER});
        }else {
            getView().setVisible(true,new String[]{ITEM_VERSION});
            String isHidehistory = getPageCache().get(IS_HIDEHISTORY);
            boolean isShowHistory = StringUtils.isNotEmpty(isHidehistory) ? Boolean.parseBoolean(isHidehistory) : true;
            getView().setVisible(isShowHistory,new String[]{ITEM_SHOWHISTORY});
            getView().setVisible(!isShowHistory,new String[]{ITEM_HIDEHISTORY});
            this.getView().setVisible(false,new String[]{ITEM_COPY,ITEM_EXECUTEORDER});
        }

        // The report-list and template-order buttons appear only for inter-company trade catalogs.
        if(TemplateCatalogEnum.INNERTRADE.getTemplatetype().equals(templateType)) {
            this.getView().setVisible(true, new String[]{"btn_intrreportlist","btn_introrder"});
        } else {
            this.getView().setVisible(false, new String[]{"btn_intrreportlist","btn_introrder"});
        }
        // Investment-elimination catalogs show execute order. Other types hide only the
        // fetch-order button, and the execute-order button keeps the visibility set above.
        if(TemplateCatalogEnum.INVELIM.getTemplatetype().equals(templateType)) {
            this.getView().setVisible(true, new String[]{ITEM_EXECUTEORDER});
        } else {
            this.getView().setVisible(false, new String[]{"btn_fetchorder"});
        }
    }

        @Override
        public void itemClick(ItemClickEvent evt) {
            super.itemClick(evt);
            if(!validator()) {
                return;
            }
            String key = evt.getItemKey();
            switch (key) {
                case ITEM_ADD:
                    actionAddNew();
                    break;
                case ITEM_DEL:
                    actionDelete();
                    break;
                case ITEM_ENABLE:
                // Enable and disable share one path. An empty selection raises an error, and
                // actionEnable receives 1 for enable and 0 for disable.
                case ITEM_DISABLE:
                    BillList billList = this.getControl(CTL_BILLSTAP);
                    ListSelectedRowCollection dys = billList.getSelectedRows();
                    if (dys == null || dys.size() == 0) {
                        throw new KDBizException(ResManager.loadKDString("请选择具体行。", "PaperTemplateListPlugin_3", "fi-bcm-formplugin", new Object[0]));
                    }
                    actionEnable(Objects.equals(ITEM_ENABLE, key) ? 1 : 0);
                    break;
                case ITEM_VERSION:
                    versionTemplate();
                    break;
                case ITEM_ASSIGN:
                    actionAssign();
                    break;
                case ITEM_SHOWHISTORY:
                case ITEM_HIDEHISTORY:
                    // Hide-history passes true, which sets IS_HIDEHISTORY so the reload filters
                    // out older versions; show-history clears it. The list is reloaded in both
                    // cases.
                    boolean isShowHistory = Objects.equals(ITEM_HIDEHISTORY, key);
                    showBtnhistory(isShowHistory);
                    refrushBillList();
                    break;
                case ITEM_REFRESH:
                    actionRefresh();
                    refreshTree();
                    break;
                //移动按钮
                case BTN_MOVETEMPLATE:
                    movetemplate();
                    break;
                case "btn_intrreportlist":
                    showTmplReportView();
                    break;
                // Copy is guarded by the add-template permission before any copy is made.
                case ITEM_COPY:
                    checkPerm(ITEM_ADD);
                    copyTemplate();
                    break;
                case BTN_INTRORDER:
                    showIntrTemplateOrderView();
                    break;
                case BTN_EXPORT:
                    exportPaperTemplate();
                    break;
                case BTN_IMPORT:
                    showImportView();
                    break;
                case BTN_FETCHORDER:
                    openFetchOrderSettingView();
                    break;
                case ITEM_EXECUTEORDER:
                    openAdjustExecuteOrderSettingView();
                    break;
                default:
                    break;
            }
        }



    /**
     * 底稿模板导出
     *
     */
    private void exportPaperTemplate() {

        // Exports the selected templates, or shows a tip when none are selected. Adjustment
        // catalogs go through the generic export of the import entity; other types go through the
        // inter-company or investment-elimination helpers.
        BillList list = this.getView().getControl("billlistap");
        ListSelectedRowCollection rows = list.getSelectedRows();
        if(CollectionUtils.isEmpty(rows)){
            this.getView().showTipNotification(ResManager.loadKDString("请选择要导出的模板。", "PaperTemplateListPlugin_4", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        String templateType = PaperTemplateService.getTemplateType(getPageCache().get(FOCUS_NODE_ID));
        if(TemplateCatalogEnum.PRTADJUST.getTemplatetype().equals(templateType)) {
            exportCommonAdjustTemplate(rows);
        } else {
            exportIntrOrInvTemplate(rows);
        }

    }

    /**
     * 导出通用分录模板
     */
    private void exportCommonAdjustTemplate(ListSelectedRowCollection rows) {
        // Maps each selected template onto a new object of the adjustment-template import entity
        // and exports them as one file. Every property of the import entity is copied by name
        // except the ones rebuilt by hand below: entry data, common members, description, scenes,
        // currency and spread members.
        Object[] ids = rows.stream().map(ListSelectedRow::getPrimaryKeyValue).toArray();
        List<String> fields = MetadataServiceHelper.getDataEntityType("bcm_commadjust_tpl_import").getProperties().stream().map(IMetadata::getName).collect(Collectors.toList());
        Collection<DynamicObject> dys = BusinessDataServiceHelper.loadFromCache(ids, "bcm_papertemplate").values();
        fields.removeAll(Arrays.asList("data", "commembentry", "desc", "tmplscenario", "cvtbeforecurrency", "spreadmembentry"));
        List<DynamicObject> list = new ArrayList<>(dys.size());
        List<String> debit2CreditList = Arrays.asList("debit", "credit");
        SchemeContext sc = new SchemeContext(getModelId());
        // Scene settings for the groups of all selected templates are read in one query and
        // grouped by group id for use in the per-template loop.
        Map<Long, List<DynamicObject>> groupSceneMap = PaperTemplateHelper
                .findTmplScene(getModelId(), PaperTemplateTypeEnum.PRTADJUST, dys.stream().map(row -> row.getLong("group")).collect(Collectors.toSet()))
                .stream().collect(Collectors.groupingBy(k -> k.getLong("groupid")));
        for (DynamicObject dy : dys) {
            DynamicObject newDy = BusinessDataServiceHelper.newDynamicObject("bcm_commadjust_tpl_import");
            for (String field : fields) {
                newDy.set(field, dy.get(field));
            }
            DynamicObjectCollection spreadmembentryDoc = dy.getDynamicObjectCollection("spreadmembentry");
            // The Entity dimension is taken out of the spread member entries before they are
            // copied.
            spreadmembentryDoc.removeIf(row -> "Entity".equalsIgnoreCase(row.getDynamicObject("spreaddimension").getString("number")));
            newDy.set("spreadmembentry", spreadmembentryDoc);
            newDy.set("desc", dy.get("description"));
            // The before-conversion currency is exported as the member number, and is left unset
            // when the id matches no currency member of the model.
            IDNumberTreeNode currencyNode = MemberReader.findCurrencyMemberById(getCurModelNumber(), dy.getLong("cvtbeforecurrency"));
            if (IDNumberTreeNode.NotFoundTreeNode != currencyNode) {
                newDy.set("cvtbeforecurrency", currencyNode.getNumber());
            }
            boolean ismultiplecurrency = dy.getBoolean("multiplecurrency");
            // The spread dimension numbers, without Entity, define which spreadsheet columns hold
            // member cells.
            List<String> spreadmembentry = dy.getDynamicObjectCollection("spreadmembentry").stream().map(row -> row.getString("spreaddimension.number")).collect(Collectors.toList());
            spreadmembentry.remove("Entity");
            // The stored spreadsheet is deserialized, and its first sheet is wrapped in the spread
            // tool model with those dimensions. Columns that are neither a spread dimension,
            // Entity, debit nor credit are copied below as plain values.
            SpreadManager spread = (SpreadManager) ObjectSerialUtil.deSerializedBytesAdjust(dy.getString("data"));
            AdjustSpreadToolModel spreadModel = new AdjustSpreadToolModel(spread.getBook().getSheet(0), spreadmembentry);
            spreadModel.setTemplate(true);
            HashSet<String> sets = new HashSet<>(spreadModel.getIndexMap().keySet());
            sets.removeAll(spreadmembentry);
            sets.remove("Entity");
            sets.removeAll(debit2CreditList);
            // Each effective spreadsheet row becomes one new entry in the data collection.
            for (Integer effectRow : spreadModel.getEffectRows()) {
                DynamicObjectCollection datas = newDy.getDynamicObjectCollection("data");
                DynamicObject data = datas.addNew();
                // For each spread dimension, the cell's user object gives the member entity type,
                // name and number. A new object of that type carrying the name and number is set
                // on the field the scheme maps the dimension to; cells without an entity type
                // leave the field unset.
                for (String dimNumber : spreadmembentry) {
                    UserObject userObject = spreadModel.getCell(effectRow, dimNumber).getUserObject();
                    String entitysign = (String) userObject.get("entitysign");
                    if (entitysign != null) {
                        DynamicObject dimDy = BusinessDataServiceHelper.newDynamicObject(entitysign);
                        dimDy.set("name", userObject.get("membname"));
                        dimDy.set("number", userObject.get("membnumber"));
                        data.set(sc.getDimensionByNumber(dimNumber).getFieldmapped(), dimDy);
                    }
                }
                for (String other : sets) {
                    data.set(other, spreadModel.getCell(effectRow, other).getValue());
                }
                // Debit and credit keep the formula when the cell has one, otherwise its value.
                // For multi-currency templates they are written to cvtbeforedebit and
                // cvtbeforecredit instead.
                for (String other : debit2CreditList) {
                    Cell cell = spreadModel.getCell(effectRow, other);
                    if (cell.hasFormula()) {
                        data.set(ismultiplecurrency ? "cvtbefore" + other : other, cell.getFormula());
                    } else {
                        data.set(ismultiplecurrency ? "cvtbefore" + other : other, cell.getValue());
                    }
                }
            }
            DynamicObjectCollection commembentry = dy.getDynamicObjectCollection("commembentry");
            DynamicObjectCollection coms = newDy.getDynamicObjectCollection("commembentry");
            // Common members are exported by dimension plus member number and name. Entity,
            // Scenario, Year and Period are skipped. When the member id is not found, the row is
            // still added but number and name stay empty.
            commembentry.forEach(row -> {
                if (IGNORE_DIM.contains(row.getString("comdimension.number"))) {
                    return;
                }
                DynamicObject com = coms.addNew();
                com.set("comdimension", row.get("comdimension"));
                IDNumberTreeNode node = MemberReader.findMemberById(getModelId(),
                        row.getString("comdimension.memberform"), row.getLong("commembid"));
                if (node != IDNumberTreeNode.NotFoundTreeNode) {
                    com.set("commembnumber", node.getNumber());
                    com.set("commembname", node.getName());
                }
            });
            // Each scene setting of the template's group is copied with its scenario reloaded as a
            // scene member tree object, together with its scope and exception flag.
            DynamicObjectCollection tmplscenarios = newDy.getDynamicObjectCollection("tmplscenario");
            List<DynamicObject> sceneList = groupSceneMap.get(dy.getLong("group"));
            if (!CollectionUtils.isEmpty(sceneList)) {
                for (DynamicObject scene : sceneList) {
                    DynamicObject newScene = tmplscenarios.addNew();
                    newScene.set("scenario",
                            BusinessDataServiceHelper.loadSingle(scene.getLong("scenario.id"), "bcm_scenemembertree"));
                    newScene.set("scope", scene.get("scope"));
                    newScene.set("isexcept", scene.get("isexcept"));
                }
            }
            list.add(newDy);
        }
        // The built objects go through handleDys and are then written by ExportUtil with an empty
        // format callback, and the returned url is offered as a download. Any failure is logged
        // and rethrown as a business error about the export template.
        try {
            FormView formView = (FormView) this.getView();
            String routeAppId = formView.getFormShowParameter().getServiceAppId();
            DynamicObject[] res = list.toArray(new DynamicObject[0]);
            handleDys(res);
            String url = ExportUtil.export(res, routeAppId, "bcm_commadjust_tpl_import",
                    format -> {
                    });
            super.downloadFile(url, "bcm_papertemplatelist", "3=3/NUOSE6ZU");
        } catch (Exception e) {
            this.watchlogger.info(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
            throw new KDBizException(e, new ErrorCode(kd.bos.util.StringUtils.getEmpty(), ResManager.loadKDString("请检查导出模板是否存在。", "PaperTemplateListPlugin_5", "fi-bcm-formplugin", new Object[0])), new Object[0]);
        }
    }

    /**
     * 导出内部交易和投资底稿模板
     */
    private void exportIntrOrInvTemplate(ListSelectedRowCollection rows) {
        // Ids are collected for the export, and numbers and names for the operation log.
        Set<Long> tmplIds = new HashSet<>(16);
        Set<String> numbers = new HashSet<>(16);
        Set<String> names = new HashSet<>(16);
        for(ListSelectedRow row : rows){
            tmplIds.add(LongUtil.toLong(row.getPrimaryKeyValue()));
            numbers.add(row.getNumber());
            names.add(row.getName());
        }
        try {
            String templateType = PaperTemplateService.getTemplateType(getPageCache().get(FOCUS_NODE_ID));
            String url = null;
            // Only inter-company and investment-elimination catalogs produce a url. For other
            // types, and for a blank url, nothing is downloaded or logged.
            if(TemplateCatalogEnum.INNERTRADE.getTemplatetype().equals(templateType)) {
                url = IntrTmplImportExportHelper.exportTmpls(getModelId(), tmplIds);
            } else if(TemplateCatalogEnum.INVELIM.getTemplatetype().equals(templateType)) {
                url = InvTmplImportExportHelper.exportTmpls(getModelId(), tmplIds);
            }
            if(org.apache.commons.lang.StringUtils.isNotBlank(url)){
                super.downloadFile(url, "bcm_papertemplatelist", "3=3/NUOSE6ZU");
                writeOperationLog(
                    ResManager.loadKDString("导出", "PaperTemplateListPlugin_6", "fi-bcm-formplugin", new Object[0]),
                    String.join(",", numbers), String.join(",", names),
                    ResManager.loadKDString("成功", "PaperTemplateListPlugin_7", "fi-bcm-formplugin", new Object[0]));
            }
        } catch (IOException e) {
            log.error(String.format("抵销底稿[%s]导出失败。", String.join(",", numbers)), e);
            writeOperationLog(
                ResManager.loadKDString("导出", "PaperTemplateListPlugin_6", "fi-bcm-formplugin", new Object[0]),
                String.join(",", numbers), String.join(",", names),
                ResManager.loadKDString("失败", "PaperTemplateListPlugin_8", "fi-bcm-formplugin", new Object[0]));
        }
    }

    /**
     * 显示导入界面
     */
    private void showImportView() {
        // Import needs a model and a focused catalog with a template type. Adjustment catalogs use
        // the shared batch import with the adjustment import plugin and close via
        // ADJ_IMPORT_CALL_BACK. Other types also need a scenario and open the modal import form
        // with model, type, catalog and scenario, closing via IMPORTTEMPLATE.
        if(this.getModelId() == 0){
            this.getView().showErrorNotification(ResManager.loadKDString("请选择体系。", "PaperTemplateListPlugin_9", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        String templateType = PaperTemplateService.getTemplateType(getPageCache().get(FOCUS_NODE_ID));
        if(StringUtils.isEmpty(templateType)){
            this.getView().showErrorNotification(ResManager.loadKDString("请选择具体的模板分类。", "PaperTemplateListPlugin_10", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        if(TemplateCatalogEnum.PRTADJUST.getTemplatetype().equals(templateType)) {
            String plugin = "kd.fi.bcm.formplugin.adjust.importplugin.AdjComTplBatchImportPlugin";
            CloseCallBack closeCallBack = new CloseCallBack(this, ADJ_IMPORT_CALL_BACK);
            String listName = ResManager.loadKDString("通用分录模板", "PaperTemplateListPlugin_11", "fi-bcm-formplugin", new Object[0]);
            ApplicationTypeEnum typeEnum = ApplicationTypeEnum.getApplication(this.getBizAppId());
            AbsCommonImport.invokeOperation("bcm_commadjust_tpl_import", plugin, closeCallBack, this.getModelId(), typeEnum, this.getView(), listName);
        } else {
            if(this.getValueId(CTL_SCENARIO)==0){
                this.getView().showErrorNotification(ResManager.loadKDString("请选择情景。", "PaperTemplateListPlugin_12", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("bcm_invtmplimport");
            showParameter.setCustomParam("KEY_MODEL_ID", this.getModelId());
            showParameter.setCustomParam("templateType", templateType);
            showParameter.setCustomParam("templatecatalog", getPageCache().get(FOCUS_NODE_ID));
            showParameter.setCustomParam("KEY_SCENARIO_ID", this.getValueId(CTL_SCENARIO));
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCloseCallBack(new CloseCallBack(this, IMPORTTEMPLATE));
            this.getView().showForm(showParameter);
        }
    }

    @Override
    protected Map<String,Object> getCustomParam2Import(){
        Map<String,Object> map = new HashMap<>(16);
        map.put("catalog", "hahaha");
        return map;
    }


    /**
     * 数据采集顺序模板打开
     *
     */
    private void openFetchOrderSettingView() {
        // Opens the data fetch order form modally in add-new status, passing the model id as
        // cached.
        FormShowParameter param = new FormShowParameter();
        param.setFormId("bcm_datafetchorder");
        param.setStatus(OperationStatus.ADDNEW);
        param.getOpenStyle().setShowType(ShowType.Modal);
        // 保存体系id
        param.setCustomParam("KEY_MODEL_ID", getPageCache().get("KEY_MODEL_ID"));
        CloseCallBack closeCallBack = new CloseCallBack(this, "dataFetchOrder");
        param.setCloseCallBack(closeCallBack);
        this.getView().showForm(param);
    }

    private void openAdjustExecuteOrderSettingView() {
        // Needs at least one selected row. Model, scenario and the selected ids go to the
        // execute-order form, and closing it reloads the list through closeback_refresh.
        BillList billList = this.getView().getControl(CTL_BILLSTAP);
        ListSelectedRowCollection dys = billList.getSelectedRows();
        if (dys == null || dys.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("请选择具体行。", "PaperTemplateListPlugin_3", "fi-bcm-formplugin", new Object[0]));
        }
        FormShowParameter param = new FormShowParameter();
        param.setFormId("bcm_adjustpapertemporder");
        param.setStatus(OperationStatus.ADDNEW);
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCustomParam("KEY_MODEL_ID", this.getValueId(CTL_MODEL));
        param.setCustomParam("KEY_SCENARIO_ID", this.getValueId(CTL_SCENARIO));
        param.setCustomParam("ids", dys.getPrimaryKeyValues());
        CloseCallBack closeCallBack = new CloseCallBack(this, "closeback_refresh");
        param.setCloseCallBack(closeCallBack);
        this.getView().showForm(param);
    }

    /**
     * 打开内部交易模板排序界面
     */
    private void showIntrTemplateOrderView() {
        // Opens the drag-and-drop ordering form for inter-company templates of the chosen model
        // and scenario. When a parent view exists its page is used as root. On close, a returned
        // true shows a success message and reloads the list.
        if (!checkParams(true)) {
            return;
        }
        FormShowParameter param = new FormShowParameter();
        param.setFormId("bcm_intrtmpl_order");
        param.getOpenStyle().setShowType(ShowType.Modal);
        if (this.getView().getParentView() != null) {
            param.setRootPageId(this.getView().getParentView().getPageId());
        }
        param.setCustomParam("KEY_MODEL_ID", getValueId(CTL_MODEL));
        param.setCustomParam("KEY_SCENARIO_ID", getValueId(CTL_SCENARIO));
        param.setCaption(ResManager.loadKDString("内部交易抵销底稿模板排序（支持拖拽移动排序）", "PaperTemplateListPlugin_13", "fi-bcm-formplugin", new Object[0]));

        CloseCallBack closeCallBack=new CloseCallBack(this,"intr_tmpl_order");
        param.setCloseCallBack(closeCallBack);
        this.getView().showForm(param);
    }

    /**
     * Id of a base-data field's value, or 0 when the field is empty; callers test for 0 to mean
     * "not selected".
     */
    private Long getValueId(String keyName) {
        DynamicObject obj = (DynamicObject) this.getModel().getValue(keyName);
        Long res = 0L;
        if (obj != null) {
            res = obj.getLong("id");
        }
        return res;
    }

    /**
     * False when no model is selected; the tip is shown only when showMsg is true.
     */
    private boolean checkParams(boolean showMsg) {
        Object model = this.getModel().getValue(CTL_MODEL);
        if (model == null) {
            if (showMsg) {
                this.getView().showTipNotification(ResManager.loadKDString("请输入“体系”。", "PaperTemplateListPlugin_14", "fi-bcm-formplugin", new Object[0]));
            }
            return false;
        }
        return true;
    }

    /**
     * Passes the focused catalog id and the selected ids to the copy service. Each error is shown
     * as its own tip. On success the count of copies is the size of the returned map, and when the
     * data is null nothing is shown or refreshed.
     */
    private void copyTemplate() { // 复制
        BillList billList = this.getView().getControl("billlistap");
        ListSelectedRowCollection rows = billList.getSelectedRows();
        if(CollectionUtils.isEmpty(rows)){
            this.getView().showTipNotification(ResManager.loadKDString("请选择要复制的模板。", "PaperTemplateListPlugin_15", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        Object[] ids = rows.getPrimaryKeyValues();
        ResultBox resultBox = PaperTemplateService.copyTemplate(getPageCache().get(FOCUS_NODE_ID), ids);
        if(resultBox.isNotSuccess()) {
            resultBox.getErrorList().stream().forEach(row->this.getView().showTipNotification(row.getMessage()));
        } else {
            if(resultBox.getData() != null) {
                this.getView().showSuccessNotification(String.format(ResManager.loadKDString("已成功复制%s份模板。", "PaperTemplateListPlugin_16", "fi-bcm-formplugin", new Object[0]),((Map) resultBox.getData()).size()));
                actionRefresh();
            }
        }
    }

    /**
     * Opens the inter-company compilation record tab for the selected template ids, parented to
     * the parent view when there is one, otherwise to this view.
     */
    private void showTmplReportView() {
        BillList billList = this.getControl(CTL_BILLSTAP);
        if (billList.getSelectedRows() ==null || billList.getSelectedRows().isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要查询的模板。", "PaperTemplateListPlugin_17", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        Set<Object> tmplIds = billList.getSelectedRows().stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toSet());
        FormShowParameter param = new FormShowParameter();
        param.setFormId("bcm_intrreportrecord");
        param.setParentPageId(this.getView().getParentView() != null ? this.getView().getParentView().getPageId() : this.getView().getPageId());
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        param.getOpenStyle().setTargetKey("_submaintab_");
        param.setCustomParam("KEY_MODEL_ID", this.getModelId());
        param.setCustomParam("tmplIds",tmplIds);
        param.setCaption(ResManager.loadKDString("内部交易模板编制记录", "PaperTemplateListPlugin_18", "fi-bcm-formplugin", new Object[0]));
        this.getView().showForm(param);
    }

    /**
     * Opens or reactivates an edit tab for the focused row. The page id is this page id plus the
     * template id, so opening the same template again finds the existing tab in the main view and
     * activates it instead of creating a second one.
     */
    public void actionEdit(CommonPaperTemplateModel template) {
        BillList list = this.getControl(CTL_BILLSTAP);
        if(!list.getSelectedRows().isEmpty()) {
            DynamicObject dynamicObject = (DynamicObject) list.getModel().loadReferenceData(list.getEntityType(), list.getFocusRowPkId());
            String id = dynamicObject.get("id").toString();
            String name = dynamicObject.get("name").toString();

            Map<String, Object> openParameter = new HashMap<>(16);
            openParameter.put("formId", getBillEditForm(getPageCache().get(FOCUS_NODE_ID)));
            openParameter.put("pkId", id);
            IFormView mainPageView = this.getView().getMainView();
            this.getView().getParentView();
            String pageId = this.getView().getPageId() + id;
            if(mainPageView.getView(pageId) == null) {
                FormShowParameter formShowParameter = FormShowParameter.createFormShowParameter(openParameter);
                formShowParameter.setPageId(pageId);
                formShowParameter.setStatus(OperationStatus.EDIT);
                formShowParameter.setCustomParam("KEY_MODEL_ID", this.getModelId());
                formShowParameter.setCustomParam("KEY_SCENARIO_ID", getScenarioId());
                formShowParameter.setCustomParam("template_model", ObjectSerialUtil.toByteSerialized(template));
                formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                formShowParameter.setCaption(String.format(ResManager.loadKDString("抵消模板-%s", "PaperTemplateListPlugin_19", "fi-bcm-formplugin", new Object[0]), name));

                CloseCallBack closeCallBack=new CloseCallBack(this,"bcm_papertemplateedit");
                formShowParameter.setCloseCallBack(closeCallBack);
                this.getView().showForm(formShowParameter);
            } else {
                IFormView childFormView = mainPageView.getView(pageId);
                childFormView.activate();
                this.getView().sendFormAction(childFormView);
            }
        }
    }

        // 版本化
        public void versionTemplate() {
            // Versioning needs exactly one selected row: none raises an error, and several show a
            // tip. The template's group and model go to the version list form, whose close returns
            // a template id handled under btn_version in closedCallBack.
            BillList billList = this.getView().getControl("billlistap");
            ListSelectedRowCollection dys = billList.getSelectedRows();
            if (dys == null || dys.size() == 0) {
                throw new KDBizException(ResManager.loadKDString("请选择具体行。", "PaperTemplateListPlugin_3", "fi-bcm-formplugin", new Object[0]));
            }
            if(dys.size() ==1) {

                Object[] primaryKeyValues = dys.getPrimaryKeyValues();
                DynamicObject tempSimple = QueryServiceHelper.queryOne("bcm_papertemplate", "number, name, group,model",
                        QFilter.of("id = ?", primaryKeyValues[0]).toArray());
                // A null result means the template was removed since the list loaded, so the user
                // is asked to refresh.
                if(tempSimple != null) {
                    FormShowParameter formShowParameter = new ListShowParameter();
                    formShowParameter.setFormId("bcm_papertplversionlist");
                    formShowParameter.setCustomParam("group", tempSimple.getLong("group"));
                    formShowParameter.setCustomParam("model", tempSimple.getLong("model"));
                    formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                    String strVersion=ResManager.loadKDString("版本化", "PaperTemplateListPlugin_20", "fi-bcm-formplugin", new Object[0]);
                    formShowParameter.setCaption(String.format(strVersion + "-%s %s ", tempSimple.getString("number"), tempSimple.getString("name")));

                    CloseCallBack closeCallBack=new CloseCallBack(this,"btn_version");
                    formShowParameter.setCloseCallBack(closeCallBack);
                    this.getView().showForm(formShowParameter);
                }else {
                    this.getView().showTipNotification(ResManager.loadKDString("模板不存在，请刷新后重试。", "PaperTemplateListPlugin_21", "fi-bcm-formplugin", new Object[0]));
                }

            }else{
                this.getView().showTipNotification(ResManager.loadKDString("只允许选择一个模板进行版本化操作。", "PaperTemplateListPlugin_22", "fi-bcm-formplugin", new Object[0]));
            }
        }


        /**
         * Guards the catalog tree buttons before the base handler runs. A focused node is
         * required, the root cannot receive a child catalog, and neither the root nor the preset
         * catalogs in fixhead can be deleted or modified. When a guard fails, the base handler is
         * skipped.
         */
        @Override
        public void click(EventObject evt) {
            String key = ((Control) evt.getSource()).getKey();
            String nodeId = getPageCache().get(FOCUS_NODE_ID);
            if (StringUtils.isEmpty(nodeId)) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请先选中模板分类树节点后再操作。", "PaperTemplateListPlugin_23", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            DynamicObject catalog = QueryServiceHelper.queryOne("bcm_papertemplatecatalog", "id,number",
                    new QFilter[] { new QFilter("id", "=", LongUtil.toLong(nodeId)) });
            switch (key) {
                case "btn_addnew":
                    if (Objects.equals("root", catalog.getString("number"))) {
                        this.getView().showTipNotification(
                                ResManager.loadKDString("根节点不支持新增分类。", "PaperTemplateListPlugin_24", "fi-bcm-formplugin", new Object[0]));
                        return;
                    }
                    break;
                case "btn_delete":
                    if (fixhead.contains(catalog.getString("number"))
                            || Objects.equals("root", catalog.getString("number"))) {
                        this.getView().showTipNotification(
                                ResManager.loadKDString("固定分类不可删除。", "PaperTemplateListPlugin_25", "fi-bcm-formplugin", new Object[0]));
                        return;
                    }
                    break;
                case "btn_modify":
                    if (fixhead.contains(catalog.getString("number"))
                            || Objects.equals("root", catalog.getString("number"))) {
                        this.getView().showTipNotification(
                                ResManager.loadKDString("固定分类不可修改。", "PaperTemplateListPlugin_26", "fi-bcm-formplugin", new Object[0]));
                        return;
                    }
                    break;
                default:
                    break;
            }
            super.click(evt);
        }

        /**
         * Handles delete confirmations after the base handler.
         */
        @Override
        public void confirmCallBack(MessageBoxClosedEvent mbce) {
            super.confirmCallBack(mbce);
            String callBackId = mbce.getCallBackId();
            switch (callBackId) {
                // For btn_delete with Yes, it queries the ids of every row in the current list. It
                // returns without refreshing when any id is no longer found; otherwise it reloads
                // and reports success.
                case BTN_DELETE:
                    if (MessageBoxResult.Yes.equals(mbce.getResult())) {
                        BillList billList = this.getControl(CTL_BILLSTAP);
                        Set<Object> ids = new HashSet<>(16);
                        billList.getCurrentListAllRowCollection().forEach(row -> ids.add(row.getPrimaryKeyValue()));
                        Map<Object, String> collect = QueryServiceHelper.query("bcm_papertemplate", "id,name",
                                new QFilter[] { new QFilter("id", "in", ids) }).stream()
                                .collect(Collectors.toMap(k -> k.get("id"), v -> v.getString("name")));
                        if (ids.size() != collect.size()) {
                            return;
                        }
                        TreeView tree = this.getControl(CTL_TEMPLATE_CATALOG);
                        Map<String, Object> map = tree.getTreeState().getFocusNode();
                        String nodeId = (String) map.get("id");

                        refrushBillList();
                        this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "PaperTemplateListPlugin_27", "fi-bcm-formplugin", new Object[0]));
                    }
                    break;
                // The confirmation that actionDelete raises uses the listener id btn_deltemplate,
                // which equals ITEM_DEL. On Yes the selected templates are deleted and each one is
                // logged.
                case ITEM_DEL:
                    if (!MessageBoxResult.Yes.equals(mbce.getResult())) break;
                    BillList billList = this.getControl(CTL_BILLSTAP);
                    Set<Object> ids = new HashSet<>(10);
                    billList.getSelectedRows().forEach(row -> ids.add(row.getPrimaryKeyValue()));
                    deleteTmpl(ids, null);
                    // The selection is read again for logging. It is still intact here because
                    // refrushBillList, which clears it, runs afterwards.
                    for (int i=0;i<billList.getSelectedRows().size();i++) {
                        ListSelectedRow listSelectedRow =  billList.getSelectedRows().get(i);
                        writeOperationLog(OpItemEnum.DELETE.getName(), listSelectedRow.getNumber(), listSelectedRow.getName(),	ResultStatusEnum.SUCCESS.getName());
                    }
                    refrushBillList();
                    this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "PaperTemplateListPlugin_27", "fi-bcm-formplugin", new Object[0]));
                    break;
                default:
                    break;
            }
        }

        /**
         * Deletes templates and the records keyed to them inside one required transaction: scene
         * settings, this model's assignment records, the templates, the catalog node when given,
         * and the investment sheet layouts and entries. Any failure marks the transaction for
         * rollback and is rethrown wrapped in a RuntimeException, so a partial delete is not
         * committed.
         */
        private void deleteTmpl(Set<Object> ids, String nodeId) {
            try (TXHandle tx = TX.required()) {
                try {
                    // List primary keys arrive as objects of unknown type and are turned into Long
                    // through their string form.
                    Set<Long> collect = ids.stream().map(p->Long.valueOf(p.toString())).collect(Collectors.toSet());
                    PaperTemplateHelper.deleteTmplScene(getModelId(), collect);
                    QFilter tmplate = new QFilter("model", "in", this.getModelId());
                    tmplate.and(new QFilter("template", "in", collect));
                    BusinessDataWriter.delete("bcm_templateassignrecord", new QFilter[] { tmplate });
                    QFilter filter1 = new QFilter("id", "in", collect);// 底稿模板实体
                    BusinessDataWriter.delete("bcm_papertemplate", new QFilter[] { filter1 });
                    if (StringUtils.isNotEmpty(nodeId)) {
                        QFilter nodeFilter = new QFilter("id", "=", LongUtil.toLong(nodeId));
                        BusinessDataWriter.delete(this.getTemplateCataLogEntryEntity(), new QFilter[] { nodeFilter });// 底稿模板分类实体
                    }
                    BusinessDataWriter.delete("bcm_invsheetacclayout", new QFilter[] { new QFilter("template", "in", collect) });
                    BusinessDataWriter.delete("bcm_invsheetttplentrys", new QFilter[] { new QFilter("sheettemplate", "in", collect) });
                } catch (Throwable ex) {
                    tx.markRollback();
                    throw new RuntimeException(ex);
                }
            }
        }

        /**
         * Opens the edit form for a template just created, using the returned parameters as custom
         * parameters. effectivedata is re-serialized to bytes. The caption shows the name,
         * resolved to the current locale when it is localized, and the version, blank when absent.
         */
        private void openPaperTemplateEdit(Map<String, Object> params) {
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId(getBillEditForm(getPageCache().get(FOCUS_NODE_ID)));
            formShowParameter.setCustomParams(params);
            if (params.get("effectivedata") != null) {
                formShowParameter.setCustomParam("effectivedata", ObjectSerialUtil.toByteSerialized(params.get("effectivedata")));
            }
            formShowParameter.setCaption(String.format(ResManager.loadKDString("编辑模板-%1$s %2$s", "PaperTemplateListPlugin_28", "fi-bcm-formplugin", new Object[0]), getName(params.get("name")),
                    (Objects.isNull(params.get("versionnumber"))) ? "" : params.get("versionnumber")));
            formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            formShowParameter.setCustomParam("List_entry", Boolean.TRUE);

            CloseCallBack closeCallBack=new CloseCallBack(this,"closeback_refresh");
            formShowParameter.setCloseCallBack(closeCallBack);

            IFormView parentView = this.getView().getParentView();
            if (parentView != null) {
                formShowParameter.setParentFormId(parentView.getEntityId());
            }
            this.getView().showForm(formShowParameter);
        }

        /**
         * Turns a possibly localized name into text: the current-locale value of an
         * OrmLocaleValue, otherwise toString, or an empty string for null.
         */
        public String getName(Object value) {
            if (value instanceof OrmLocaleValue) {
                OrmLocaleValue localValue = (OrmLocaleValue) value;
                return localValue.getLocaleValue();
            }
            return value == null ? "" : value.toString();
        }


        /**
         * Opens an existing template in a new main tab, or activates the tab already open for it;
         * the tab's page id is this list's page id plus the template id. A restricted user gets
         * nopermModify, and the cached rank and read flags are passed along.
         */
        private void openPaperTemplateEdit(Long templateId, String name, BigDecimal versionnumber) {
            IFormView mainPageView = this.getView().getMainView();
            String pageId = this.getView().getPageId() + templateId;
            IFormView parentView = this.getView().getParentView();
            if (mainPageView != null && mainPageView.getView(pageId) != null) {
                IFormView childFormView = mainPageView.getView(pageId);
                childFormView.activate();
                this.getView().sendFormAction(childFormView);
            } else {
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.setFormId(getBillEditForm(getPageCache().get(FOCUS_NODE_ID)));
                formShowParameter.setPageId(pageId);
                formShowParameter.setCustomParam("template_id", templateId);
                formShowParameter.setCustomParam("KEY_MODEL_ID", getPageCache().get("KEY_MODEL_ID"));
                if(hyperlinkButtonAuth(templateId)){
                    formShowParameter.setCustomParam("nopermModify","true");
                }
                // Version 0 gives no suffix; otherwise it is shown with one decimal, so version 2
                // becomes "V2.0".
                String version = BigDecimal.ZERO.compareTo(versionnumber) == 0 ? ""
                        : String.format("V%.1f", versionnumber.floatValue());
                formShowParameter.setCustomParam("listPageID", this.getView().getPageId());
                formShowParameter.setCaption(String.format(ResManager.loadKDString("编辑模板-%1$s %2$s", "PaperTemplateListPlugin_28", "fi-bcm-formplugin", new Object[0]), name, version));
                formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                formShowParameter.setCustomParam("List_entry", Boolean.TRUE);
                formShowParameter.setCustomParam("rank",getPageCache().get("rank"));
                formShowParameter.setCustomParam(read,getPageCache().get("read"));
                CloseCallBack closeCallBack = new CloseCallBack(this, "closeback_refresh");
                formShowParameter.setCloseCallBack(closeCallBack);

                // Without a parent view the form opens from this view. Otherwise it opens from the
                // parent view with that view as its parent, and sendFormAction is called on the
                // parent.
                if (parentView == null) {
                    formShowParameter.setParentPageId(this.getView().getPageId());
                    this.getView().showForm(formShowParameter);
                } else {
                    formShowParameter.setParentPageId(parentView.getPageId());
                    formShowParameter.setParentFormId(parentView.getEntityId());
                    parentView.showForm(formShowParameter);
                    this.getView().sendFormAction(parentView);
                }
            }
        }

        /**
         * Adding needs a focused catalog that is not the head node; an empty focus becomes "0" and
         * is rejected the same way. The catalog must still exist. Adjustment catalogs open the
         * adjustment template form and others the generic one, modally, and the close is handled
         * under bcm_papertemplate in closedCallBack.
         */
        private void actionAddNew() {
            String catalogId = getPageCache().get(FOCUS_NODE_ID);
            if (StringUtils.isEmpty(catalogId)) {
                catalogId = "0";
            }
            if(!catalogId.equals(getPageCache().get("headnodeid")) && !catalogId.equals("0")){
                getPageCache().put("KEY_SCENARIO_ID", getPageCache().get(CTL_SCENARIO));
                FormShowParameter formShowParameter = new FormShowParameter();
                String formId = "bcm_papertemplate";
                // 分录模板
                if(PaperTemplateService.isTemplateType(getPageCache().get(FOCUS_NODE_ID), TemplateCatalogEnum.PRTADJUST.getNumber())){
                    formId = "bcm_adjustpapertemplate";
                }
                boolean exists = QueryServiceHelper.exists("bcm_papertemplatecatalog", new QFilter("id", "=", LongUtil.toLong(catalogId)).toArray());
                if(!exists){
                    this.getView().showTipNotification(ResManager.loadKDString("模板分类数据不存在或已被删除，请刷新列表。", "PaperTemplateListPlugin_30", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                formShowParameter.setFormId(formId);
                formShowParameter.setCaption(ResManager.loadKDString("基本信息", "PaperTemplateListPlugin_31", "fi-bcm-formplugin", new Object[0]));
                formShowParameter.setCustomParam("KEY_MODEL_ID", this.getModelId());
                // With a scenario selected, its id and a default scene setting for it are passed,
                // so the new template starts with that scenario as its applicable scene.
                Object scenario=this.getModel().getValue(CTL_SCENARIO);
                if(null != scenario){
                    DynamicObject sceneDyn = (DynamicObject)scenario;
                    formShowParameter.setCustomParam("KEY_SCENARIO_ID",sceneDyn.getLong("id"));
                    formShowParameter.setCustomParam("tmplscene", toByteSerialized(getDefaultTmplScene(sceneDyn)));
                }
                formShowParameter.setCustomParam("templatecatalog", LongUtil.toLong(catalogId));
                formShowParameter.setCustomParam("isNew",Boolean.TRUE);
                formShowParameter.setStatus(OperationStatus.ADDNEW);
                formShowParameter.setParentPageId(this.getView().getPageId());
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);

                CloseCallBack closeCallBack=new CloseCallBack(this,"bcm_papertemplate");
                formShowParameter.setCloseCallBack(closeCallBack);
                this.getView().showForm(formShowParameter);
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("根节点下不能新增模板。", "PaperTemplateListPlugin_29", "fi-bcm-formplugin", new Object[0]));
            }
        }

        /**
         * Builds the default scene setting: the given scenario alone (only-self range), marked
         * applicable. The display name comes from PaperTemplateSceneSettingHelper, and one item
         * carries id, scope and except codes as strings.
         */
        private Object getDefaultTmplScene(DynamicObject sceneDyn) {
            Map<String, Object> result = new HashMap<>(16);
            String name = PaperTemplateSceneSettingHelper.formateDisplay(sceneDyn.getString("number"),
                    sceneDyn.getString("name"), String.valueOf(PaperTemplateScenarioSettingConstant.MemRangeEnum.ONLY_SELF.getCode()),
                    String.valueOf(PaperTemplateScenarioSettingConstant.ExceptEnum.APPLICABLE.getCode()));
            result.put("name", name);
            Map<String, Object> item = new HashMap<>(16);
            item.put("id", sceneDyn.getLong("id"));
            item.put("scope", String.valueOf(PaperTemplateScenarioSettingConstant.MemRangeEnum.ONLY_SELF.getCode()));
            item.put("isexcept", String.valueOf(PaperTemplateScenarioSettingConstant.ExceptEnum.APPLICABLE.getCode()));
            result.put("items", Lists.newArrayList(item));
            return result;
        }

        /**
         * Checks run in order and stop at the first failure: a selection exists, no read-only
         * template is selected (non-admins only), none is enabled, none has inter-company
         * compilation records, and no investment elimination sheet was generated from them. Only
         * then is confirmation asked, naming any assigned templates. The actual delete runs in
         * confirmCallBack.
         */
        private void actionDelete() {
            BillList billList = this.getControl(CTL_BILLSTAP);

            if (billList.getSelectedRows() ==null || billList.getSelectedRows().isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要删除的模板。", "PaperTemplateListPlugin_32", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            List<Object> ids = new ArrayList<Object>(10);
            billList.getSelectedRows().forEach(row -> ids.add(row.getPrimaryKeyValue()));
            List<Long> readOnlyIds = getTmplPermByType(KEY_READONLYTMPL);
            AtomicBoolean containReadOnly = new AtomicBoolean(false);
            if(!getAdminUserBol() && !CollectionUtils.isEmpty(readOnlyIds)){
                // The return inside forEach only leaves the lambda for that id. The loop still
                // visits the rest, and the flag stays set once any read-only id is met.
                ids.forEach(id->{
                    if(readOnlyIds.contains(id)){
                        containReadOnly.set(true);
                        return ;
                    }
                });
            }
            if(containReadOnly.get()){
                this.getView().showTipNotification(ResManager.loadKDString("选择的模板包含只读模板，不可删除。", "PaperTemplateListPlugin_33", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            // 校验是否有在启用状态下的模板
            QFilter idfilter = new QFilter("id", "in", ids);
            QFilter statusfilter = new QFilter("status", "=", "1");
            QFilter[] filters = { idfilter, statusfilter };
            boolean flag = QueryServiceHelper.exists("bcm_papertemplate", filters);
            if (flag) {
                this.getView()
                        .showTipNotification(ResManager.loadKDString("选择的模板包含处于启用状态下的模板，不可删除。", "PaperTemplateListPlugin_34", "fi-bcm-formplugin", new Object[0]));
                return;
            }

            // 存在底稿编制记录的模板不能删除，提示
            QFilter filter = new QFilter("papertemplate", "in", ids);
            // Grouping the compilation records by template number yields each template with
            // records once, so the tip lists each number a single time.
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bcm_intrreportentity", "id,papertemplate.number", filter.toArray(), null)) {
                GroupbyDataSet groupbyDataSet = dataSet.groupBy(new String[] {"papertemplate.number" });
                groupbyDataSet.count("total");
                DataSet newDataSet = groupbyDataSet.finish();
                Set<String> numberSet = new HashSet<>(16);
                if (newDataSet != null) {
                    while (newDataSet.hasNext()) {
                        Row dataRow = newDataSet.next();
                        numberSet.add(dataRow.getString("papertemplate.number"));
                    }
                }
                if (!numberSet.isEmpty()) {
                    this.getView().showTipNotification(String.format(
                            ResManager.loadKDString("%s 模板存在编制记录，不可删除，请重新选择或先整表重置。", "PaperTemplateListPlugin_35", "fi-bcm-formplugin", new Object[0]),
                            String.join(",", numberSet)));
                    return;
                }
            }
            // When elimination sheets exist, a plain confirmation lists each one by scenario,
            // year, period, consolidation node and sheet, one per line, and nothing is deleted.
            if (InvElimPaperHelper.isPaperGenerate(ids)) {
                StringJoiner msg = new StringJoiner("\n");
                InvElimPaperHelper.getElimSheetLocate(ids, (scenario, year, period, org, number) -> msg.add(
                        String.format(
                                ResManager.loadKDString("情景%1$s、财年%2$s、期间%3$s、合并节点%4$s、底稿%5$s",
                                        "PaperTemplateListPlugin_36", "fi-bcm-formplugin", new Object[0]),
                                scenario, year, period, org, number)));
                this.getView().showConfirm(
                        ResManager.loadKDString("存在底稿记录，不可删除。", "PaperTemplateListPlugin_37", "fi-bcm-formplugin", new Object[0]),
                        msg.toString(), MessageBoxOptions.OK, ConfirmTypes.Default, null);
                return;
            }


            // 存在分配关系的底稿模板，删除前提示确认
            long modelId = this.getModelId();
            // Templates with assignment records for this model are named in the confirmation;
            // either way the answer returns under btn_deltemplate.
            DynamicObjectCollection assignsTmplColl = QueryServiceHelper.query("bcm_templateassignrecord", "template",
                    new QFBuilder().add("model", "=", modelId).add("template", "in", ids).toArray());
            List<Long> assignsTmpls = new ArrayList<>(10);
            if (!assignsTmplColl.isEmpty()) {
                assignsTmplColl.forEach(row -> assignsTmpls.add(row.getLong("template")));
                DynamicObjectCollection tmplNamesColl = QueryServiceHelper.query("bcm_papertemplate", "name",
                        new QFBuilder().add("model", "=", modelId).add("id", "in", assignsTmpls).toArray());

                StringBuilder tmplnames = new StringBuilder();
                for (DynamicObject name : tmplNamesColl) {
                    tmplnames.append(name.get("name").toString()).append(' ');
                }
                this.getView().showConfirm(
                        String.format(ResManager.loadKDString("其中模板 %s已分配，确认是否删除？", "PaperTemplateListPlugin_38", "fi-bcm-formplugin", new Object[0]), tmplnames.toString()),
                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener("btn_deltemplate", this));
            } else {
                this.getView().showConfirm(ResManager.loadKDString("确认是否删除？", "PaperTemplateListPlugin_39", "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener("btn_deltemplate", this));
            }
        }

        /**
         * Returns the business root of the focused node as [id, name], found in the cached tree
         * list.
         */
        private String[] getBusinessRootCatalog() {
            String focusNodeId = getPageCache().get(FOCUS_NODE_ID);
            List<Map<String, String>> treeList = SerializationUtils.fromJsonString(getPageCache().get(tree_list),
                    List.class);
            String[] businessRoot = new String[2];
            findBusinessRoot(focusNodeId, treeList, businessRoot);
            return businessRoot;
        }

        /**
         * Walks up from the node and records each node whose parent is not "0", stopping at a
         * top-level node. For root 1 (parent 0), child 2 and grandchild 3, focus 3 ends with node
         * 2. Both entries stay null when the focused node is top-level or not in the list.
         */
        private void findBusinessRoot(String focusNodeId, List<Map<String, String>> treeList, String[] b) {
            for (Map<String, String> stringStringMap : treeList) {
                if (stringStringMap.get("id").equals(focusNodeId)) {
                    String parentId = stringStringMap.get("parentid");
                    if ("0".equals(parentId)) {
                        break;
                    }
                    b[0] = focusNodeId;
                    b[1] = stringStringMap.get("name");
                    findBusinessRoot(parentId, treeList, b);
                    break;
                }
            }
        }

        /**
         * Opens the assignment tab for the focused catalog. Adjustment catalogs use their own
         * assignment form. The page id joins the root page id, the business root id and the
         * scenario id, so each root and scenario gets its own tab. Root and head nodes are refused
         * after the parameters are built.
         */
        private void actionAssign() {
            String catelogId = getPageCache().get(FOCUS_NODE_ID);
            if (StringUtils.isEmpty(catelogId)) {
                catelogId = "0";
            }
            FormShowParameter param = new FormShowParameter();
            String formId = "bcm_templateassign";
            if (PaperTemplateService.isTemplateType(getPageCache().get(FOCUS_NODE_ID),
                    TemplateCatalogEnum.PRTADJUST.getNumber())) {
                formId = "bcm_adjusttemplateassign";
            }
            param.setFormId(formId);
            String pageId = null == this.getView().getParentView() ? this.getView().getPageId() : this.getView().getParentView().getPageId();
            param.setRootPageId(pageId);
            String[] businessRoot = getBusinessRootCatalog();
            param.setPageId(pageId + businessRoot[0] +getScenarioId());
            param.setStatus(OperationStatus.ADDNEW);
            param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            param.getOpenStyle().setTargetKey("_submaintab_");
            param.setCustomParam("KEY_MODEL_ID", getPageCache().get("KEY_MODEL_ID"));
            param.setCustomParam("focusnodeid", getPageCache().get(FOCUS_NODE_ID));

            // Non-managers also pass the catalog ids they have no permission on.
            if (!isModelManager(getModelId())) {
                param.setCustomParam("noPermCatalogIds", PermClassCache.getPermissionMap(getPageCache(),DataTypeEnum.NO.getIndex()));
            }
            // Selected adjustment templates are passed by id; other types are passed by template
            // group id.
            Object[] rows = getSelectTemplate();
            if (rows != null && rows.length > 0) {
                param.setCustomParam("rows", rows);
            }
            if (!catelogId.equals(getPageCache().get("headnodeid")) && !catelogId.equals("0")) {
                param.setCaption(String.format(ResManager.loadKDString("分配-%s模板", "PaperTemplateListPlugin_41", "fi-bcm-formplugin", new Object[0]), businessRoot[1]));

                CloseCallBack closeCallBack=new CloseCallBack(this,"closeback_refresh");
                param.setCloseCallBack(closeCallBack);
                this.getView().showForm(param);
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("根节点下不能分配模板。", "PaperTemplateListPlugin_40", "fi-bcm-formplugin", new Object[0]));
            }
        }

        /**
         * Model managers get every template button enabled. For others, the read-only ids are the
         * cached read-only templates plus those whose catalog findReadParentNode marks read-only,
         * and the result is cached under readOnly for the hyperlink handler. If any selected row
         * is read-only, the per-template buttons are disabled; otherwise the focused catalog's
         * rules from buttonAuthStatus apply.
         */
        private void checkTmpAuth(ListRowClickEvent evt) {
            boolean modelManager = MemberPermHelper.isModelManager(getModelId());
            if (modelManager) {
                getView().setEnable(true, btnAuth);
                return;
            }
            List<Long> readOnlyTmpIds = getTmplPermByType(KEY_READONLYTMPL);
            ListSelectedRowCollection rows = evt.getListSelectedRowCollection();
            List<Map<String, String>> treeList = SerializationUtils.fromJsonString(getPageCache().get(tree_list),
                    List.class);

            // Catalogs of the selected rows are looked up in one query, limited to the current
            // model.
            DynamicObjectCollection templates = QueryServiceHelper.query("bcm_papertemplate", "id,templatecatalog.id",
                    new QFilter("model", "=", getModelId())
                            .and(new QFilter("id", "in", rows.getPrimaryKeyValues())).toArray());
            ArrayListMultimap<Long, Long> catalogToTemplate = ArrayListMultimap.create();
            for (DynamicObject dyn : templates) {
                catalogToTemplate.put(dyn.getLong("templatecatalog.id"), dyn.getLong("id"));
            }
            // Every template in a catalog that is read-only by inheritance counts as read-only,
            // whichever of the selected catalogs it is in.
            for (Map.Entry<Long, Collection<Long>> entry : catalogToTemplate.asMap().entrySet()) {
                Long key = entry.getKey();
                Map<String, String> curTreeNode = getCurTreeNode(treeList, key.toString());
                if (findReadParentNode(treeList, curTreeNode)) {
                    readOnlyTmpIds.addAll(entry.getValue());
                }
            }
            getPageCache().put(readOnly, SerializationUtils.toJsonString(readOnlyTmpIds));

            if (rows.stream().map(ListSelectedRow::getPrimaryKeyValue).anyMatch(readOnlyTmpIds::contains)) {
                getView().setEnable(false, btnAuth2);
            } else {
                String focusNodeId = getPageCache().get(FOCUS_NODE_ID);
                if (StringUtils.isNotEmpty(focusNodeId)) {
                    buttonAuthStatus(LongUtil.toLong(focusNodeId));
                }
            }
        }

        /**
         * Sets status "1" (enable) or "0" (disable) on the selected templates, skipping those
         * already in the target state. Enabling reports every failure in one message, and only
         * templates outside all failure sets are logged as enabled. Disabling changes all
         * remaining templates without checks. Either way, nothing is updated when every selected
         * template already has the target state.
         */
        private void actionEnable(int i) {
            BillList billList = this.getControl(CTL_BILLSTAP);
            ListSelectedRowCollection dys = billList.getSelectedRows();
            String enable = i == 0 ? "0" : "1";
            Map<Long, DynamicObject> templateStatus = PaperTemplateService.getTemplateStatus(dys.getPrimaryKeyValues());
            List<Long> primaryKeyValues = new ArrayList<>(dys.size());
            Map<Long, String> numberValues = new HashMap<>(dys.size());
            Map<Long, String> nameValues = new HashMap<>(dys.size());
            for (Map.Entry<Long, DynamicObject> entry : templateStatus.entrySet()) {
                if (enable.equals(entry.getValue().getString("status"))) {
                    continue;
                }
                primaryKeyValues.add(entry.getKey());
                numberValues.put(entry.getKey(),entry.getValue().getString("number"));
                nameValues.put(entry.getKey(),entry.getValue().getString("name"));
            }
            if(i == 1){
                if(primaryKeyValues.isEmpty()){
                    this.getView().showTipNotification(ResManager.loadKDString("模板已启用。", "PaperTemplateListPlugin_42", "fi-bcm-formplugin", new Object[0]));
                    return;
                }

                // Effective dates are checked only for non-adjustment catalogs. Adjustment
                // templates instead pass the template and dimension-member permission validators,
                // and each failing id is removed from the update list with its message kept.
                boolean isCheckEffectiveDate = !PaperTemplateService.isTemplateType(getPageCache().get(FOCUS_NODE_ID),
                        TemplateCatalogEnum.PRTADJUST.getNumber());
                Map<Long, String> errorMsgResult = new HashMap<>();

                // 通用分录模板需要校验启用校验器
                if(!isCheckEffectiveDate){
                    AdjustOperationContext ctx = new AdjustOperationContext(this.getModelId());
                    List<CommonAdjustTemplateModel> templs = AdjustTemplateHelper.getTemplateListById(ctx.getModelId(), primaryKeyValues);

                    // 新启用校验器
                    AdjustValidatorExecute<List<CommonAdjustTemplateModel>> validatorExecute = new AdjustValidatorExecute<>(ctx);
                    validatorExecute.addValidator(new CommonCheckPaperTmplValidator());
                    validatorExecute.addValidator(new CommonCheckDimMemberPermValidator());

                    validatorExecute.excute(templs);

                    for(OperateErrorInfo errorInfo : validatorExecute.getValidateResult().getAllErrorInfo()){
                        long pkId = LongUtil.toLong(errorInfo.getPkValue());
                        errorMsgResult.put(pkId,errorInfo.getMessage());
                        primaryKeyValues.remove(Long.valueOf(pkId));
                    }
                }
                // The service returns two sets: p1 holds ids refused for an empty effective date,
                // and p2 holds ids refused for having no applicable scene.
                Pair<Set<Long>, Set<Long>> checkRes = PaperTemplateService.updateTemplateStatus(enable, primaryKeyValues.toArray(), isCheckEffectiveDate);
                Set<Long> unEffectiveDate = checkRes.p1;
                Set<Long> unTmplScene = checkRes.p2;
                if(unEffectiveDate.isEmpty() && unTmplScene.isEmpty() && errorMsgResult.isEmpty()){
                    this.getView().showSuccessNotification(ResManager.loadKDString("已启用。", "PaperTemplateListPlugin_47", "fi-bcm-formplugin", new Object[0]));
                } else {
                    StringBuilder message = new StringBuilder();
                    if(!unEffectiveDate.isEmpty()){
                        message.append(ResManager.loadKDString("因生效日期为空而启用失败的模板如下：", "PaperTemplateListPlugin_43", "fi-bcm-formplugin", new Object[0]));
                        message.append("\r\n");
                        for(Long item : unEffectiveDate){
                            message.append(String.format("%s_%s", numberValues.get(item), nameValues.get(item)));
                            message.append("\r\n");
                        }
                    }
                    if(!unTmplScene.isEmpty()){
                        message.append(ResManager.loadKDString("因没有设置适用情景而启用失败的模板如下：", "PaperTemplateListPlugin_44", "fi-bcm-formplugin", new Object[0]));
                        message.append("\r\n");
                        for(Long item : unTmplScene){
                            message.append(String.format("%s_%s", numberValues.get(item), nameValues.get(item)));
                            message.append("\r\n");
                        }
                    }
                    if(!errorMsgResult.isEmpty()){
                        errorMsgResult.forEach((pkId,errorMsg)->{
                            message.append(String.format(ResManager.loadKDString("%1$s_%2$s操作失败，失败原因为%3$s。", "PaperTemplateListPlugin_45", "fi-bcm-formplugin", new Object[0]),numberValues.get(pkId),nameValues.get(pkId),errorMsg));
                            message.append("\r\n");
                        });
                    }
                    this.getView().showMessage(ResManager.loadKDString("部分模板启用失败。", "PaperTemplateListPlugin_46", "fi-bcm-formplugin", new Object[0]), message.toString(), MessageTypes.Default);
                }
                // Success is what remains after the three failure sets. For example, selecting 1,
                // 2 and 3 with 2 failing validation and 3 lacking a scene logs only template 1.
                String sucessNumberrs =primaryKeyValues.stream().filter(s->!(unEffectiveDate.contains(s) || unTmplScene.contains(s) || errorMsgResult.containsKey(s))).map(numberValues::get).collect(Collectors.joining(","));
                String sucessNames =primaryKeyValues.stream().filter(s->!(unEffectiveDate.contains(s) || unTmplScene.contains(s) || errorMsgResult.containsKey(s))).map(nameValues::get).collect(Collectors.joining(","));
                writeOperationLog(OpItemEnum.ENABLE.getName(),String.join(",", sucessNumberrs),String.join(",", sucessNames),	ResultStatusEnum.SUCCESS.getName());
            }else if(i == 0){
                if(primaryKeyValues.isEmpty()){
                    this.getView().showTipNotification(ResManager.loadKDString("模板已禁用。", "PaperTemplateListPlugin_48", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                PaperTemplateService.updateTemplateStatus(enable, primaryKeyValues.toArray(),false);
                this.getView().showSuccessNotification(ResManager.loadKDString("已禁用。", "PaperTemplateListPlugin_49", "fi-bcm-formplugin", new Object[0]));
                writeOperationLog(OpItemEnum.DISABLE.getName(),String.join(",", numberValues.values()),String.join(",",nameValues.values()),	ResultStatusEnum.SUCCESS.getName());
            }
            // After a status change in an adjustment catalog, the distribution cache for the model
            // and the selected scenario is cleared before the reload.
            if(PaperTemplateService.isTemplateType(getPageCache().get(FOCUS_NODE_ID), TemplateCatalogEnum.PRTADJUST.getNumber())) {
                AdjustTemplateHelper.clearDistributeMapFromAllCache(this.getModelId(),DynUtils.getBaseId(this.getModel().getDataEntity(), CTL_SCENARIO));
            }
            refrushBillList();
        }

    /**
     * Wraps a template object in CommonPaperTemplateModel by loading its fields into the model.
     */
    private CommonPaperTemplateModel constructTemplateModel(DynamicObject dyna) {
        CommonPaperTemplateModel template = new CommonPaperTemplateModel();
        template.loadDynaObj2Model(dyna);
        return template;
    }

    private void actionRefresh() {
            refrushBillList();
        }

        /**
         * Linear search of the cached tree list by id; returns null when the id is not present.
         */
        protected Map<String, String> getCurTreeNode(List<Map<String, String>> treeList, String nodeId) {
            for (Map<String, String> next : treeList) {
                if (next.get("id").equals(nodeId)) {
                    return next;
                }
            }
            return null;
        }

        /**
         * True when the node or any ancestor is in the read-only catalog list. It checks the node
         * itself, and on reaching the node's parent it checks that parent and recurses from it,
         * climbing one level per call. It stops when a read-only catalog is found or the parent is
         * not in the list.
         */
        protected boolean findReadParentNode(List<Map<String, String>> treeList, Map<String, String> node) {
            for (Map<String, String> next : treeList) {
                List<Long> permissionMap = PermClassCache.getPermissionMap(getPageCache(),DataTypeEnum.READ.getIndex());
                if (permissionMap.contains(Long.parseLong(node.get("id")))) {
                    return true;
                }
                if (node.get("parentid").equals(next.get("id"))) {
                    if (permissionMap.contains(Long.parseLong(next.get("id")))) {
                        return true;
                    }
                    return findReadParentNode(treeList, next);
                }
            }
            return false;
        }

        /**
         * Dispatches closes of child forms by the action id given when each form was opened.
         */
        @Override
        public void closedCallBack(ClosedCallBackEvent evt) {
            super.closedCallBack(evt);
            String actionId = evt.getActionId();
            Object returnData = evt.getReturnData();
            switch (actionId) {
                // A new template returns serialized parameters. Investment-elimination templates
                // become a TemplateModel at version 1.0 for the current model and scenario, with
                // any cached scene setting deserialized, and open in the sheet editor. Other types
                // get model and scenario ids added and open in the generic editor.
                case "bcm_papertemplate":
                    if (evt.getReturnData() != null) {
                        @SuppressWarnings("unchecked")
                        Map<String, Object> params = (Map<String, Object>) ObjectSerialUtil
                                .deSerializedBytes(evt.getReturnData().toString());
                        if (PaperTemplateService.isTemplateType(String.valueOf(params.get("templatecatalog")),
                                TemplateCatalogEnum.INVELIM.getNumber())) {
                            TemplateModel template = new TemplateModel();
                            template.putAll(params);
                            template.setIsOldTemplate(false);
                            template.put("versionnumber", BigDecimal.valueOf(1.0));
                            template.put("model", this.getModelId());
                            template.put("scenario", this.getScenarioId());
                            // 情景模板需要反序列化
                            Object sceneMap = template.get("tmpl_scene_cache");
                            if (sceneMap != null) {
                                template.put("tmpl_scene_cache", deSerializedBytes(sceneMap.toString()));
                            }
                            openInvSheetTemplateEdit(template);
                            break;
                        }
                        params.put("KEY_MODEL_ID", this.getModelId());
                        params.put("KEY_SCENARIO_ID", this.getScenarioId());
                        openPaperTemplateEdit(params);
                    }
                    break;
                // The version form returns the id of the template to open. It is loaded with
                // selectFields and opened in the editor matching its catalog, then logged and
                // reported as a successful versioning.
                case ITEM_VERSION:
                    if (returnData != null) {
                        DynamicObject dyna = BusinessDataServiceHelper.loadSingle(returnData, "bcm_papertemplate",selectFields);
                        if (PaperTemplateService.isTemplateType(
                                dyna.getDynamicObject("templatecatalog").getString("id"),
                                TemplateCatalogEnum.INVELIM.getNumber())) {

                            openInvSheetTemplateEdit(TemplateModel.genTemplateModelBy(dyna));
                        } else {
                            openPaperTemplateEdit(dyna.getLong("id"), dyna.getString("name"), dyna.getBigDecimal("versionnumber"));
                        }
                        writeOperationLog(OpItemEnum.VERSION.getName(), dyna.getString("number"), dyna.getString("name"),	ResultStatusEnum.SUCCESS.getName());
                        getView().showSuccessNotification(OpItemEnum.VERSION.getName()+ResultStatusEnum.SUCCESS.getName());
                    }
                    break;
                case "bcm_papertemplateedit":
                    refrushBillList();
                    break;
                case "refresh":
                    refrushBillList();
                    break;
                // The move form returns the target catalog id, and the selected templates are
                // moved there. The list reloads whether or not a target was returned.
                case "bcm_templatemove": {
                    if (returnData != null) {
                        BillList billList = this.getControl(CTL_BILLSTAP);
                        List<Object> collect = billList.getSelectedRows().stream()
                                .map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
                        PaperTemplateService.moveTemplateForCatalog(getModelId(), LongUtil.toLong(returnData), collect);
                        this.getView().showSuccessNotification(ResManager.loadKDString("移动成功。", "PaperTemplateListPlugin_50", "fi-bcm-formplugin", new Object[0]));
                    }
                    refrushBillList();
                    break;
                }
                case "closeback_refresh":
                    refrushBillList();
                    break;
                case "intr_tmpl_order":
                    if(returnData!=null){
                        // The ordering form returns a Boolean; only true gives a message and a
                        // reload.
                        boolean isRefresh=(Boolean) returnData;
                        if(isRefresh){
                            getView().showSuccessNotification(ResManager.loadKDString("修改成功。", "PaperTemplateListPlugin_51", "fi-bcm-formplugin", new Object[0]));
                            actionRefresh();
                        }
                    }
                    break;
                case IMPORTTEMPLATE:
                    refrushBillList();
                    break;
                // After an adjustment import, the model's scene template cache is cleared before
                // the list reloads.
                case ADJ_IMPORT_CALL_BACK:
                    AdjustTemplateHelper.clearAllSceneTemplateCache(getModelId());
                    refrushBillList();
                    break;
                default:
                    break;
            }
        }


        /**
         * Builds the catalog filter: templates in the focused catalog, or with the checkbox on,
         * also those in all its descendant catalogs from the cached tree. The result is turned
         * into an id filter by getTemplateIdsQFilter. It returns null when no node is focused, and
         * setFilter then shows nothing.
         */
        protected QFilter getCatalogqFilter() {
            QFilter qFilter =  null;
            String nodeid = getPageCache().get(FOCUS_NODE_ID);
            if (null != getPageCache().get(FOCUS_NODE_ID)) {
                boolean isallchild = Boolean.parseBoolean(getModel().getValue(CTRL_TREE_CHECKBOX).toString());
                qFilter = new QFilter("templatecatalog", "=", LongUtil.toLong(nodeid));// NODE_ID的模板
                if (isallchild) {
                    // 选择子层级过滤
                    List<Map<String, String>> treeList = SerializationUtils
                            .fromJsonString(getPageCache().get(tree_list),List.class);
                    List<String> list = new ArrayList<>(16);
                    queryAllChildNodeList(nodeid, treeList, list);
                    if (!list.isEmpty()) {
                        qFilter.or("templatecatalog", "in", LongUtil.toLongList(list));
                    }
                }
                return getTemplateIdsQFilter(qFilter);
            }
            return null;
        }

        /**
         * Catalog type code that the base tree uses to select paper template catalogs.
         */
        @Override
        protected String getCatalogType() {
            return TemplateCatalogTypeEnum.PAPERTEMPLATELOG.getType() + "";
        }

        @Override
        protected QFilter getCatalogtypeQFilter() {
            return new QFilter("catalogtype", "=",
                    TemplateCatalogTypeEnum.PAPERTEMPLATELOG.getType());
        }

        @Override
        protected String getTemplateCataLogEntryEntity() {
            return "bcm_papertemplatecatalog";
        }

        @Override
        protected String getEntryEntity() {
            return "bcm_papertemplate";
        }


        /**
         * Opens the move form for the selected templates, or returns when getSelectedTempDynaObjs
         * yields none. With the include-children checkbox on, a tree of one node stops with a tip
         * to add catalogs first.
         */
        protected void movetemplate() {
            DynamicObject[] tempObjs = getSelectedTempDynaObjs(
                    ResManager.loadKDString("请选择要移动的模板。", "PaperTemplateListPlugin_52", "fi-bcm-formplugin", new Object[0]));
            if (tempObjs != null) {
                String nodeid = getPageCache().get(FOCUS_NODE_ID);
                boolean isallchild = Boolean.parseBoolean(this.getModel().getValue(CTRL_TREE_CHECKBOX).toString());
                if (isallchild) {
                    List<Map<String, String>> treeList = SerializationUtils
                            .fromJsonString(getPageCache().get(tree_list),List.class);
                    if (treeList.size() == 1) {
                        this.getView().showTipNotification(
                                ResManager.loadKDString("请新增模板分类。", "PaperTemplateListPlugin_53", "fi-bcm-formplugin", new Object[0]));
                        return;
                    }
                }
                // Move targets are limited to the subtree under the focused catalog's prefix:
                // longnumber equal to it or starting with it plus a dot. Prefix "P01" matches
                // "P01" and "P01.02" but not "P010". The catalog with exactly that longnumber is
                // passed as the root node.
                String catalogLongNumber = PaperTemplateService.getCatalogPrefixByLongnumber(PaperTemplateService.getTemplateLongnumber(nodeid));
                DynamicObject secondLevelNode = QueryServiceHelper.queryOne("bcm_papertemplatecatalog", "id", new QFilter[] {
                        new QFilter("model", "=", this.getModelId()).and("longnumber", "=", catalogLongNumber) });
                QFilter qfilter = getCatalogtypeQFilter()
                        .and(new QFilter("longnumber", "like", catalogLongNumber + ".%").or("longnumber", "=", catalogLongNumber));

                String modelkey = getPageCache().get("KEY_MODEL_ID");

                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("bcm_templatemove");
                showParameter.setCustomParam("KEY_MODEL_ID", modelkey);
                showParameter.setCustomParam("template_customQfiter", toByteSerialized(qfilter));

                showParameter.setCustomParam("entryentity", this.getEntryEntity());
                showParameter.setCustomParam("cataLogEntryentity",
                        this.getTemplateCataLogEntryEntity());
                showParameter.setCustomParam("nodeid", nodeid);
                if (secondLevelNode != null) {
                    showParameter.setCustomParam("rootNodeId", secondLevelNode.getString("id"));
                }
                showParameter.setCustomParam("pluginName", this.getPluginName());
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                CloseCallBack closeCallBack = new CloseCallBack(this, "bcm_templatemove");
                showParameter.setCloseCallBack(closeCallBack);
                this.getView().showForm(showParameter);
            }
        }

        /**
         * Entry point for other pages that need this list reloaded.
         */
        @Override
        public void refreshList() {
            refrushBillList();
        }

        /**
         * Clears the selection, sets the default order and refreshes the list, which triggers
         * setFilter. The permission cache is rebuilt afterwards for the next row click and filter.
         */
        @SuppressWarnings({ "unchecked", "deprecation" })
        protected void refrushBillList() {
            BillList billList = this.getControl(CTL_BILLSTAP);
            billList.clearSelection();
            billList.setOrderBy(ORDERBY_STR);
            billList.refresh();
            initPermCache();
        }

        /**
         * Clears the cached read-only template lists first, so that only the non-manager branch
         * below can cache them again.
         */
        @SuppressWarnings({ "unchecked", "rawtypes" })
        @Override
        public void setFilter(SetFilterEvent e) {
            getPageCache().remove(readOnly);
            getPageCache().remove("read");
            // Inter-company catalogs sort by sequence before number and version; others by number
            // and version.
            QFilter filter = getCatalogqFilter();
            String orderBy = "number asc,versionnumber asc";
            String templateType = PaperTemplateService.getTemplateType(getPageCache().get(FOCUS_NODE_ID));
            if(TemplateCatalogEnum.INNERTRADE.getTemplatetype().equals(templateType)) {
                orderBy = "sequence asc,number asc,versionnumber asc";
            }
            e.setOrderBy(orderBy);
            boolean modelManager = MemberPermHelper.isModelManager(getModelId());
            // With a focused node it adds the catalog id filter. For non-managers it also excludes
            // permission class "1" ids and caches class "2" ids as read-only. Last comes the model
            // and scene filter from getFilter. Without a focused node, id = -1 matches no row.
            if (filter != null) {
                e.getQFilters().add(filter);
                if (!modelManager) {
                    ArrayListMultimap<String, Long> map = PermClassEntityHelper.getPermissionMap("bcm_papertemplate",
                            String.valueOf(getModelId()),
                            String.valueOf(getUserId()));

                    // 过虑无权限
                    List<Long> noPermIds = map.get("1");
                    if (!CollectionUtils.isEmpty(noPermIds)) {
                        QFilter qFilter = new QFilter("id", "not in", noPermIds);
                        e.getQFilters().add(qFilter);// 无权限的底稿
                    }
                    if(map.get("2")!=null){
                        getPageCache().put(readOnly,SerializationUtils.toJsonString(map.get("2")));}
                }
                e.getQFilters().add(getFilter());

            } else {
                e.getQFilters().add(new QFilter("id", "=", -1));
            }
        }

        /**
         * Reacts only when validator() passes.
         */
        @Override
        public void propertyChanged(PropertyChangedArgs e) {
            super.propertyChanged(e);
            if(!validator()) {
                return;
            }
            String key = e.getProperty().getName();
            switch (key) {
                case CTRL_TREE_CHECKBOX:
                    refrushBillList();
                    break;
                // A model change saves the user's selection and caches the model id; the same
                // model returns early, and a cleared field gets the cached model put back. It then
                // restores that model's last scenario (with "0" taken as none), re-caches catalog
                // permissions, and rebuilds the tree and the list.
                case CTL_MODEL:
                    String modelId = UserSelectUtil.getF7SelectId(getView(), CTL_MODEL);
                    if (modelId == null) {
                        getModel().setValue(CTL_MODEL, getPageCache().get("KEY_MODEL_ID"));
                    } else {
                        if (modelId.equals(getPageCache().get("KEY_MODEL_ID"))) {
                            return;
                        }
                        UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), modelId);
                        getPageCache().put("KEY_MODEL_ID", modelId);
                    }
                    String sceneId = UserSelectUtil.getModelIdAfterCreateNewData(getView(), CTL_SCENARIO);
                    if ("0".equals(sceneId)) {
                        sceneId = null;
                    }
                    PermClassCache.cachePermission(getPageCache(),"bcm_papertemplatecatalog",modelId);
                    this.getModel().setValue(CTL_SCENARIO, sceneId);
                    refreshTree();
                    refrushBillList();
                    break;
                // A scenario change saves the model and scenario as the user's selection and
                // reloads the list.
                case CTL_SCENARIO:
                    String modelID = getPageCache().get("KEY_MODEL_ID");
                    String scenarioId = UserSelectUtil.getF7SelectId(getView(), CTL_SCENARIO);
                    UserSelectUtil.saveUserSelectWhenModelChange(getView(), modelID, scenarioId);
                    refrushBillList();
                    break;
                default:
                    break;
            }
        }

        /**
         * Rebuilds the tree from scratch and then the permission cache.
         */
        private void refreshTree() {
            TreeView tree = this.getControl(CTL_TEMPLATE_CATALOG);
            tree.deleteAllNodes();
            initTree();
            initPermCache();
        }

        /**
         * Id of the selected scenario, or null when none is chosen.
         */
        private Object getScenarioId() {
            Object scenarioId = null;
            Object scenario = this.getModel().getValue("scenario");
            if (null != scenario) {
                scenarioId = ((DynamicObject) scenario).get("id");
            }
            return scenarioId;
        }

        /**
         * For a focused node other than the head node, limits templates to the current model and
         * to ids that pass the scene chain filter for the catalog type and selected scenario. For
         * non-admins it also drops the cached no-permission ids. For no node or the head node it
         * returns 1 = 0, which matches no row.
         */
        private QFilter getFilter() {
            String nodeid = getPageCache().get(FOCUS_NODE_ID);
            String headnodeid = getPageCache().get("headnodeid");
            if (nodeid!=null && !Objects.equals(nodeid, headnodeid)) {
                QFilter qFilter = new QFilter("1","=",1);
                QFilter qFilter_model = null;
                QFilter qFilter_scene = null;
                PaperTemplateTypeEnum type = getPaperTemplateTypeEnum(nodeid);
                long modelId = getModelId();
                Long secneId = getModel().getValue(CTL_SCENARIO) != null ? LongUtil.toLong(((DynamicObject)getModel().getValue(CTL_SCENARIO)).getPkValue()) : null;
                PaperTmplChainFilter filter = new PaperTmplChainFilter(modelId, type, true);
                filter.addFilter(new SceneFilter(secneId));
                qFilter_scene = new QFilter("id", "in", filter.doFilter(null));
                if (this.getModel().getValue(CTL_MODEL) != null) {// 体系
                    qFilter_model = new QFilter("model", "=", ((DynamicObject) this.getModel().getValue(CTL_MODEL)).getPkValue());
                }
                if(qFilter_scene!=null)
                    qFilter = qFilter.and(qFilter_scene);

                if (qFilter_model != null)
                    qFilter = qFilter.and(qFilter_model);
                List<Long> noPermCheckTmpIds = getTmplPermByType(KEY_NOPERMTMPL);
                if (!getAdminUserBol() && !CollectionUtils.isEmpty(noPermCheckTmpIds)) {
                    qFilter = qFilter.and("id", "not in", noPermCheckTmpIds);
                }
                return qFilter;

            }
            else
                return new QFilter("1","=",0);
        }


        /**
         * Maps the catalog's template type to PaperTemplateTypeEnum, or null for any other type.
         */
        private PaperTemplateTypeEnum getPaperTemplateTypeEnum(String nodeid) {
            PaperTemplateTypeEnum type = null;
            String templateType = PaperTemplateService.getTemplateType(nodeid);
            if(TemplateCatalogEnum.PRTADJUST.getTemplatetype().equals(templateType)) {
                // 分录模板
                type = PaperTemplateTypeEnum.PRTADJUST;
            }else if(TemplateCatalogEnum.INNERTRADE.getTemplatetype().equals(templateType)) {
                // 内部交易
                type = PaperTemplateTypeEnum.INNERTRADE;
            }else if(TemplateCatalogEnum.INVELIM.getTemplatetype().equals(templateType)) {
                // 投资底稿
                type = PaperTemplateTypeEnum.INVELIM;
            }
            return type;
        }

        /**
         * Reads the cached root-permission flag; false when it was never cached.
         */
        private Boolean getAdminUserBol() {
            return Boolean.parseBoolean(getPageCache().get(KEY_ADMINUSERBOL));
        }

        /**
         * Collects the ids of all descendants of a node, depth first, by scanning the tree list
         * for children and recursing on each one.
         */
        private List<Long> queryAllChildNode(String nodeid, List<Map<String, String>> treeList,
                                             List<Long> allnodelist) {
            for (Map<String, String> m : treeList) {
                if (m.get("parentid").equals(nodeid)) {
                    allnodelist.add(Long.valueOf(m.get("id")));
                    queryAllChildNode(m.get("id"), treeList, allnodelist);
                }
            }
            return allnodelist;
        }


    /**
     * Reads a cached JSON id list under the key and converts each element with LongUtil.toLong;
     * empty when the key is absent or blank.
     */
    private List<Long> getTmplPermByType(String key) {
        List<Long> result = new ArrayList<>();
        String s = getPageCache().get(key);
        if(StringUtils.isNotEmpty(s)) {
            List<Object> o = SerializationUtils.fromJsonString(s, List.class);
            o.forEach(e -> result.add(LongUtil.toLong(e)));
        }
        return result;
    }


        /**
         * Keeps only status 0 or 1, queries the matching ids and numbers, and returns an id-in
         * filter. In hide-history mode, filterVersionTemplateTree is applied to the queried rows
         * before the ids are collected.
         */
        @Override
        protected QFilter getTemplateIdsQFilter(QFilter qFilter) {
            qFilter.and("status", "in", Lists.newArrayList("0", "1"));
            DynamicObjectCollection tmpls = QueryServiceHelper.query("bcm_papertemplate", "id, number, versionnumber", qFilter.toArray());
            if(getPageCache().get(IS_HIDEHISTORY)!=null){
                PaperTemplateService.filterVersionTemplateTree(tmpls);
                return new QFilter("id", "in", tmpls.stream().map(e -> e.getLong("id")).collect(Collectors.toSet()));
            }
            return new QFilter("id", "in", tmpls.stream().map(e -> e.getLong("id")).collect(Collectors.toSet()));
        }


          /**
           * True shows the show-history button and sets the hide flag; false shows the
           * hide-history button and removes the flag.
           */
          private void showBtnhistory(Boolean isShowHistory){
              this.getView().setVisible(isShowHistory, new String[]{ITEM_SHOWHISTORY });
              this.getView().setVisible(!isShowHistory, new String[]{ITEM_HIDEHISTORY });
              if(isShowHistory){
                  getPageCache().put(IS_HIDEHISTORY,"true");
              }else {
                  getPageCache().remove(IS_HIDEHISTORY);
              }
          }
	

        /**
         * 获取选中的模板：分录模板返回主键，其他模板返回模板组id
         * @return		{@code Object[]} 选中模板的标识数组
         */
        private Object[] getSelectTemplate() {
            // Returns an empty array when nothing is selected, and actionAssign then passes no
            // rows.
            BillList billList = (BillList) this.getView().getControl("billlistap");
            ListSelectedRowCollection rows = billList.getSelectedRows();
            if(!rows.isEmpty()) {
                if(PaperTemplateService.isTemplateType(getPageCache().get(FOCUS_NODE_ID), TemplateCatalogEnum.PRTADJUST.getNumber())) {
                    return rows.getPrimaryKeyValues();
                }else {
                    DynamicObjectCollection dyns = QueryServiceHelper.query("bcm_papertemplate", "id, group", new QFilter[] { new QFilter("id", "in", rows.getPrimaryKeyValues()) });
                    return dyns.stream().map(s-> s.getLong("group")).toArray();
                }
            }else {
                return new Object[0];
            }
        }

        /**
         * Edit form id by catalog type: adjustment, investment elimination, or the generic editor
         * for everything else.
         */
        public String getBillEditForm(String focusId) {
            if (PaperTemplateService.isTemplateType(focusId, TemplateCatalogEnum.PRTADJUST.getNumber())) {
                return "bcm_adjustpapertempedit";
            } else if (PaperTemplateService.isTemplateType(focusId, TemplateCatalogEnum.INVELIM.getNumber())) {
                return "bcm_invsheettemplateedit";
            } else {
                return "bcm_papertemplateedit";
            }
        }

    /**
     * Opens the investment sheet editor in a main sub-tab whose page id is this page id plus the
     * template id. A template with a status opens in edit mode, and a restricted user opens in
     * view mode, which overrides edit. The whole TemplateModel is serialized into template_model,
     * and version 0 gives no suffix in the caption.
     */
    private void openInvSheetTemplateEdit(TemplateModel template) {

        String pageId = this.getView().getPageId() + template.getId();
        FormShowParameter formShowParameter = new FormShowParameter();
        if(StringUtils.isNotBlank((CharSequence)template.get("status"))){
            formShowParameter.setStatus(OperationStatus.EDIT);
        }
        formShowParameter.setFormId("bcm_invsheettemplateedit");
        formShowParameter.setPageId(pageId);
        if(hyperlinkButtonAuth((Long)template.getId())){
            formShowParameter.setStatus(OperationStatus.VIEW);
        }
        BigDecimal versionNumber = (BigDecimal)template.get("versionnumber");
        String version = (BigDecimal.ZERO.compareTo(versionNumber) == 0) ? ""
            : String.format("V%.1f", versionNumber.floatValue());
        formShowParameter.setCaption(String.format(ResManager.loadKDString("编辑模板-%1$s %2$s", "PaperTemplateListPlugin_28", "fi-bcm-formplugin", new Object[0]), template.get("name"), version));
        formShowParameter.setCustomParam("template_model", ObjectSerialUtil.toByteSerialized(template));
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.getOpenStyle().setTargetKey("_submaintab_");

        CloseCallBack closeCallBack=new CloseCallBack(this,"bcm_invsheettemplateedit");
        formShowParameter.setCloseCallBack(closeCallBack);

        this.getView().showForm(formShowParameter);
    }
}
