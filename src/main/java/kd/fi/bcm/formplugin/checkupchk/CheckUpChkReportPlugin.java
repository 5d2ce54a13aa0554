/*
 * Drives a list of check reports (bcm_chkreport). It narrows the list by scenario, year, period,
 * process, the org and template trees and the org view, formats cells for the display mode kept in
 * the page cache under showType, and runs the toolbar actions. Check and recheck are queued as
 * background tasks, while force pass, recovery and batch notes change report results or notes;
 * force pass and recovery then recompute check status inside a transaction. Actions that need a
 * modal form or a task work in two steps: itemClick validates and parks ids or log data in the
 * page cache, and closedCallBack reads them back when the form or task closes. Per-request lookups
 * such as formula texts, latest templates and permission filters are kept in ThreadCache, and the
 * org chosen in the tree is read from the entityselectedNodeId page-cache entry throughout.
 */
package kd.fi.bcm.formplugin.checkupchk;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.events.CreateListColumnsListener;
import kd.bos.list.events.ListHyperLinkClickEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.chkcheck.model.ChkStatusBuilder;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckReportListHelper;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckServiceHelper;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckStatusHelper;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckTaskHelper;
import kd.fi.bcm.business.chkcheck.util.DimMemberQueryUtil;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.export.strategy.ChkCheckReportExportStrategy;
import kd.fi.bcm.business.export.strategy.ExportExecuteStrategyContext;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.permission.BcmFunPermissionHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.FiBcmErrorCode;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.annotation.SDKMark;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.enums.chkcheck.CHKCheckEffectEnum;
import kd.fi.bcm.common.enums.chkcheck.CHKFormulaStatusEnum;
import kd.fi.bcm.common.enums.chkcheck.ChkResultTypeEnum;
import kd.fi.bcm.common.enums.chkcheck.ChkSourceEnum;
import kd.fi.bcm.common.json.JSONObjectUtil;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.BcmBasePluginUtil;
import kd.fi.bcm.formplugin.checkupchk.util.ChkReportJump2CellUtil;

import org.apache.commons.collections.CollectionUtils;

public class CheckUpChkReportPlugin extends AbstractChkListPlugin implements CreateListColumnsListener {

    /**
     * Key of the multi-select process field; getDimKeys appends it after scenario, year and
     * period, and getCurrentFilterParam only tests it for emptiness.
     */
    private static final String process = "process";

    /**
     * Dimensions that initialize registers as single-select leaf-member F7s; being protected, the
     * list is also visible to subclasses.
     */
    protected static final List<String> dimKeys = Arrays.asList("scenario", "year", "period");
    /**
     * Page-cache key holding "true" or "false" for whether the current selection touches an org
     * where the user has only read permission; setBtnEnableStatus writes it and hyperLink forwards
     * it to the note editor.
     */
    private static final String IS_CONTAIN_READONLY_ORG = "isContainReadOnlyOrg";
    /**
     * Page-cache key that carries the serialized ids chosen for force pass from the toolbar click
     * to the closed callback of the note form, where they are read back and then removed.
     */
    private static final String FORCE_PASS_IDS = "forcePassIds";
    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(CheckUpChkReportPlugin.class);

    /**
     * Hooks this plugin into the list's filter, column, package-data and hyperlink events, then
     * sets scenario, year and period up as single leaf-member F7s. The filter container is bound
     * to the bcm_chkreport form, so its filter fields resolve against the report entity.
     */
    @Override
    public void initialize() {
        super.initialize();
        BillList billList = (BillList) getView().getControl("billlistap");
        billList.addSetFilterListener(this::setFilter);
        billList.addCreateListColumnsListener(this);
        billList.addPackageDataListener(this::packageData);
        billList.addListHyperLinkClickListener(this::hyperLinkClick);
        billList.addHyperClickListener(this::hyperLink);
        Map<String, SingleF7TypeEnum> map = new HashMap<String, SingleF7TypeEnum>();
        asMapF7toType(dimKeys, SingleF7TypeEnum.LEAF, map);
        initSingleMemberF7(map);
        FilterContainer fc = getControl("filtercontainerap");
        fc.getContext();
        fc.setBillFormId("bcm_chkreport");
    }

    /**
     * Reads the display texts of one check formula, keyed in ThreadCache by the id followed by the
     * entity name, e.g. id 42 gives "42bcm_chkformulasetting". packageData therefore queries each
     * formula once per request, however many rows share it.
     */
    private DynamicObject queryChkSetting(long chkid) {
        // 缓存key
        if (ThreadCache.exists(chkid + "bcm_chkformulasetting")) {
            return (DynamicObject) ThreadCache.get(chkid + "bcm_chkformulasetting");
        }
        String selectFields = "vformula,chineseformula,mformula,fixdimtxt,vfixdimtxt,mfixdimtxt";
        QFilter qFilters = new QFilter("id", "=", chkid);
        DynamicObject chksetting = (DynamicObject) QueryServiceHelper.queryOne("bcm_chkformulasetting", selectFields, qFilters.toArray());
        ThreadCache.put(chkid + "bcm_chkformulasetting", chksetting);
        return chksetting;
    }

    /**
     * Makes the base class build its dimension F7s as single-select controls.
     */
    @Override
    public boolean isSingleF7() {
        return true;
    }

    /**
     * Handles hyperlink cells: a note cell opens the modal note editor, a formula-number cell
     * opens the inherited-note form with the current list filter, and the two result cells only
     * log. In isCM mode an org view must be chosen first. When one of the four fields matched, one
     * view log entry is written for each selected report, joining its formula number and name with
     * the action text.
     */
    @SDKMark
    public void hyperLink(HyperLinkClickEvent event) {
        OPDescMultiLangEnumBridge opDescription = null;
        if (getModel().getValue("cslscheme") == null && isCM()) {
            throw new KDBizException(ResManager.loadKDString("请选择组织视图。", "CheckUpChkReportPlugin_41", "fi-bcm-formplugin", new Object[0]));
        }
        if ("note".equals(event.getFieldName())) {
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setFormId("bcm_chknoteedit");
            formShowParameter.setCustomParam("id", ((BillList) event.getSource()).getCurrentSelectedRowInfo().getPrimaryKeyValue());
            formShowParameter.setCustomParam("cslschemeId", getCslschemeId());
            //修正批注：过滤掉禁用的
            DynamicObjectCollection doc = QueryServiceHelper.query("bcm_chkreport", "id,chkformula.number,chkresulttype", new QFilter[]{getQFilter(), new QFilter("chkformula.status", "=", CHKFormulaStatusEnum.enable.getIndex())}, "chkresulttype desc, chkformula.number");
            List<Long> ids = (List<Long>) doc.stream().map(d -> d.getLong("id")).collect(Collectors.toList());
            //最严格原则，只要包含一个只读组织，按钮灰化
            formShowParameter.setCustomParam("ids", SerializationUtils.toJsonString(ids));
            // Passes the flag last computed by setBtnEnableStatus; before any selection change it
            // has not been written, so the editor receives null.
            formShowParameter.setCustomParam(IS_CONTAIN_READONLY_ORG, getView().getPageCache().get(IS_CONTAIN_READONLY_ORG));
            formShowParameter.setCustomParam("KEY_MODEL_ID", (Object) getModelId());
            CloseCallBack cb = new CloseCallBack(this, "bcm_chknoteedit");
            formShowParameter.setCloseCallBack(cb);
            getView().showForm(formShowParameter);
            opDescription = new OPDescMultiLangEnumBridge("查看批注成功", "CheckUpChkReportPlugin_1", "fi-bcm-formplugin", null);
        } else if ("chkformula_number".equals(event.getFieldName())) {
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setFormId("bcm_chknoteedit_inh");
            formShowParameter.setCustomParam("id", ((BillList) event.getSource()).getCurrentSelectedRowInfo().getPrimaryKeyValue());
            QFilter filter = getQFilter();
            // The QFilter array is handed over byte-serialized through ObjectSerialUtil instead of
            // as a live object.
            formShowParameter.setCustomParam("filter", ObjectSerialUtil.toByteSerialized(new QFilter[]{filter}));
            formShowParameter.setCustomParam("KEY_MODEL_ID", (Object) getModelId());
            getView().showForm(formShowParameter);
            opDescription = new OPDescMultiLangEnumBridge("查看成功", "CheckUpChkReportPlugin_2", "fi-bcm-formplugin", null);
        } else if ("rightresult".equals(event.getFieldName())) {
            opDescription = new OPDescMultiLangEnumBridge("查看左等式结果成功。", "CheckUpChkReportPlugin_3", "fi-bcm-formplugin", null);
        } else if ("leftresult".equals(event.getFieldName())) {
            opDescription = new OPDescMultiLangEnumBridge("查看右等式结果成功。", "CheckUpChkReportPlugin_4", "fi-bcm-formplugin", null);
        }
        if (opDescription != null) {
            Map<String, List<String>> map = getlogMessageMap();
            // Copied to an effectively final local so the lambda below can capture it.
            OPDescMultiLangEnumBridge finalOpDescriotion = opDescription;
            map.forEach((key, value) -> {
                String number = value.get(0);
                String name = value.get(1);
                writeMultiLangLog(
                        new OpNameMultiLangEnumBridge("查看", "CheckUpChkReportPlugin_5", "fi-bcm-formplugin", "Query"),
                        OPDescMultiLangEnumBridge
                            .genUnTransBridge(String.format("%s %s,%s", number, name, finalOpDescriotion.getLocaleString())));
            });
        }
    }

    /**
     * Id of the chosen org view, or 0 when the field is empty; used for the note editor and batch
     * notes.
     */
    private long getCslschemeId() {
        return getModel().getValue("cslscheme") == null ? 0L : ((DynamicObject) getModel().getValue("cslscheme")).getLong("id");
    }

    /**
     * Column building is delegated entirely to the shared helper.
     */
    @Override
    public void createListColumns(BeforeCreateListColumnsArgs e) {
        ChkCheckReportListHelper.createListColumns(e);
    }

    /**
     * Formats each cell after the helper's default formatting, switching on the column key and on
     * the page-cache showType (name, number or mix); a missing or unknown showType leaves the
     * helper's value in place. Formula texts and mapped dims come from queryChkSetting, process
     * and org labels from the member cache, and template labels from the latest template versions.
     * The org real-name map is deserialized from the page cache once per request and then served
     * from ThreadCache.
     */
    @Override
    public void packageData(PackageDataEvent e) {
        ChkCheckReportListHelper.packageData(e);
        Map<String, String> number2realName = (Map<String, String>) ThreadCache.get("bcm_chkreportorgrealnames",
            () -> (Map<String, String>) ObjectSerialUtil.deSerializedBytes(getPageCache().get("orgrealnames")));
        if (ColumnDesc.class.isAssignableFrom(e.getSource().getClass())) {
            String key = ((ColumnDesc) e.getSource()).getKey();
            // Every formatted row is expected to carry chkformula.id; it drives both the mapdim
            // and the formula-text lookups below.
            long chkid = (long) e.getRowData().getLong("chkformula.id");
            // Mapped-dimension column: name mode shows fixdimtxt, number mode vfixdimtxt and mix
            // mode mfixdimtxt, the same three-way choice exportChkReport makes for its mapdim
            // property.
            if ("mapdim".equals(key)) {
                DynamicObject chksetting = queryChkSetting(chkid);
                String showType = getPageCache().get("showType");
                if ("name".equals(showType)) {
                    e.setFormatValue(chksetting.getString("fixdimtxt"));
                } else if ("number".equals(showType)) {
                    e.setFormatValue(chksetting.getString("vfixdimtxt"));
                } else if ("mix".equals(showType)) {
                    e.setFormatValue(chksetting.getString("mfixdimtxt"));
                }
            }
            // The formula column can arrive under either key; name, number and mix show
            // chineseformula, vformula and mformula respectively.
            if (("chkformula.chineseformula".equals(key)) || ("chineseformula".equals(key))) {
                DynamicObject chksetting = queryChkSetting(chkid);
                String showType = getPageCache().get("showType");
                if ("name".equals(showType)) {
                    e.setFormatValue(chksetting.getString("chineseformula"));
                } else if ("number".equals(showType)) {
                    e.setFormatValue(chksetting.getString("vformula"));
                } else if ("mix".equals(showType)) {
                    e.setFormatValue(chksetting.getString("mformula"));
                }
            }
            if ("process.name".equals(key)) {
                long processId = (long) e.getRowData().getLong("process.id");
                // A zero id means the row has no process, so the helper's value is kept; a member
                // missing from the cache also leaves the cell untouched.
                if (processId != 0) {
                    IDNumberTreeNode node = MemberReader.findProcessMemberById(getCurModelNumber(), processId);
                    if (node != IDNumberTreeNode.NotFoundTreeNode) {
                        String showType = getPageCache().get("showType");
                        if ("name".equals(showType)) {
                            e.setFormatValue(node.getName());
                        } else if ("number".equals(showType)) {
                            e.setFormatValue(node.getNumber());
                        } else if ("mix".equals(showType)) {
                            e.setFormatValue(node.getName() + "-" + node.getNumber());
                        }
                    }

                }
            }
            if ("org.name".equals(key) || "orgparent.name".equals(key)) {
                // Derives the id property from the column key, e.g. "orgparent.name" becomes
                // "orgparent.id", so one branch serves both the org and the parent-org columns.
                String property = key.replace("name", "id");
                long orgId = e.getRowData().getLong(property);
                if (orgId != 0) {
                    IDNumberTreeNode node = MemberReader.findEntityMemberById(getCurModelNumber(), orgId);
                    if (node != IDNumberTreeNode.NotFoundTreeNode) {
                        String showType = getPageCache().get("showType");
                        if ("name".equals(showType)) {
                            // In name mode the label comes from the real-name map keyed by member
                            // number, not from the tree node's own name; mix shows the real name,
                            // a hyphen and the number.
                            e.setFormatValue(number2realName.get(node.getNumber()));
                        } else if ("number".equals(showType)) {
                            e.setFormatValue(node.getNumber());
                        } else if ("mix".equals(showType)) {
                            e.setFormatValue(number2realName.get(node.getNumber()) + "-" + node.getNumber());
                        }
                    }
                }
            }

            if ("chkformula.multitemplate.name".equals(key)) {
                // Template column: the formula's assigned template numbers are mapped to their
                // latest versions and joined with commas, e.g. two templates in number mode give
                // "T01,T02".
                List<DynamicObject> lastTemplates = formatTemplateValue(e.getRowData().getLong("org.id"), (DynamicObject) e.getRowData().get("chkformula"));
                List<String> template = getTemplateByShowType(lastTemplates, getPageCache().get("showType"));
                e.setFormatValue(String.join(",", template));
            }
        }
    }

    /**
     * Turns templates into labels for the show type, dropping duplicates while keeping first-seen
     * order; an empty showType or any value other than name, number or mix gives an empty list, so
     * the cell becomes an empty string.
     */
    private List<String> getTemplateByShowType(List<DynamicObject> lastTemplates, String showType) {
        List<String> template = new ArrayList<>();
        if (StringUtils.isEmpty(showType)) {
            return template;
        }
        switch (showType) {
            case "name":
                template = lastTemplates.stream().map(dy -> dy.getString("name")).distinct().collect(Collectors.toList());
                break;
            case "number":
                template = lastTemplates.stream().map(dy -> dy.getString("number")).distinct().collect(Collectors.toList());
                break;
            case "mix":
                template = lastTemplates.stream().map(dy -> dy.getString("name") + "-" + dy.getString("number")).distinct().collect(Collectors.toList());
                break;
            default:
                break;
        }
        return template;
    }

    /**
     * Returns the cached version of each template assigned to the formula, in the formula's own
     * order. With no org selected in the tree, or no templates on the formula, it returns an empty
     * list; numbers absent from the cached map are dropped.
     */
    private List<DynamicObject> formatTemplateValue(long orgId, DynamicObject chkDy) {
        String originalOrgId = getPageCache().get("entityselectedNodeId");
        if (StringUtils.isEmpty(originalOrgId)) {
            return new ArrayList<>();
        }
        List<String> templateNumbers = chkDy.getDynamicObjectCollection("multitemplate").stream().map(dy -> dy.getString("fbasedataid.number")).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(templateNumbers)) {
            return new ArrayList<>();
        }
        // 获取最新版本的模板
        Map<String, DynamicObject> tempsMap = getCacheTemplateMap(orgId);
        return templateNumbers.stream().filter(t -> null != tempsMap.get(t)).map(tempsMap::get).collect(Collectors.toList());
    }

    /**
     * 缓存组织级被指派的模版
     */
    private Map<String, DynamicObject> getCacheTemplateMap(long orgId) {
        // The map is built from the org picked in the tree and the combofield level, not from the
        // orgId argument, and is stored in ThreadCache under one fixed key, so every row formatted
        // in one request shares the first result.
        String originalOrgId = getPageCache().get("entityselectedNodeId");
        if (StringUtils.isEmpty(originalOrgId)) {
            return new HashMap<>(16);
        }
        if (!ThreadCache.exists("bcm_chkreportbcm_templateentity")) {
            long selectOrgId = LongUtil.toLong(originalOrgId);
            IDNumberTreeNode entityNode = MemberReader.findEntityMemberById(getModelId(), selectOrgId);
            String orgSelectedLevel = (String) getModel().getValue("combofield");
            Set<Long> orgIds = new HashSet<>();
            // The selected org's base node id is always included, so the status query below has at
            // least one org even when no lower level is gathered.
            orgIds.add(entityNode.getBaseTreeNode().getId());
            // 获取组织下面的模版
            // 目前定义组织下面的模版：下所有组织， 直接下级组织， 组织本身，不考虑组织的层级
            if ("Entity".equals(entityNode.getNumber())) {
                Map<Long, List<DynamicObject>> allsubordinateOrgs = getEntityAllsubordinateOrgs(getModelId(), entityNode.getLongNumber(),
                    getModel().getValue("cslscheme") == null ? 0L : ((DynamicObject) getModel().getValue("cslscheme")).getLong("id"));
                allsubordinateOrgs.forEach((k, v) -> {
                    v.forEach(dy -> {
                        orgIds.add(dy.getLong("copyfrom.id") != 0 ? dy.getLong("copyfrom.id") : dy.getLong("id"));
                    });
                });
            } else if ("alllevel".equals(orgSelectedLevel)) {
                Map<Long, List<DynamicObject>> allsubordinateOrgs = getAllsubordinateOrgs(getModelId(), entityNode.getLongNumber());
                allsubordinateOrgs.forEach((k, v) -> {
                    v.forEach(dy -> {
                        orgIds.add(dy.getLong("copyfrom.id") != 0 ? dy.getLong("copyfrom.id") : dy.getLong("id"));
                    });
                });
            } else if ("directlevel".equals(orgSelectedLevel)) {
                DynamicObjectCollection directLevelOrgs = getDirectLevelOrgs(selectOrgId);
                directLevelOrgs.forEach(dy -> {
                    orgIds.add(dy.getLong("copyfrom.id") != 0 ? dy.getLong("copyfrom.id") : dy.getLong("id"));
                });
            }
            // 获取组织状态
            QFilter qFilter = getBcmStatusFilter(orgIds);
            // Only whether any bcm_status row exists for these orgs in the current scenario, year
            // and period matters; with none, an empty map is returned without being cached, so the
            // next call repeats these queries.
            DynamicObjectCollection orgStatus = QueryServiceHelper.query("bcm_status", "org.id,tmp.name,tmp.number", qFilter.toArray());
            if (orgStatus.isEmpty()) {
                return new HashMap<>(16);
            }
            // 查询固定及动态模版
            QFilter filter = new QFilter("model", "=", getModelId()).and("templatetype", "in", Arrays.asList(String.valueOf(TemplateTypeEnum.FIX.getType()), String.valueOf(TemplateTypeEnum.DYNA.getType())));
            QFilter statusFilter = new QFilter("status", "=", "1");

            QFilter firstVersionFilter = new QFilter("versionnumber", "=", 1);

            // 模版分组
            //只对状态为启用的模板查询对应版本，若无此版本，找第一个版本
            DynamicObjectCollection enableVersionTmps = QueryServiceHelper.query("bcm_templateentity", "id,number,name,group,versionnumber", new QFilter[]{filter, statusFilter}, "versionnumber desc");

            DynamicObjectCollection firstVersionTmps = QueryServiceHelper.query("bcm_templateentity", "id,number,name,group,versionnumber", new QFilter[]{filter, firstVersionFilter});

            Map<String, DynamicObject> group2TempMap = new HashMap<>(enableVersionTmps.size());
            Map<String, DynamicObject> number2TempMap = new HashMap<>(enableVersionTmps.size());

            for (DynamicObject temp : enableVersionTmps) {
                //同一分组只取第一个即可
                group2TempMap.putIfAbsent(temp.getString("group"), temp);
            }

            // Version 1 only fills groups that got nothing from the enabled list; e.g. group G
            // with enabled v3 and v2 keeps v3, while group H with no enabled version gets its v1.
            for (DynamicObject temp : firstVersionTmps) {
                group2TempMap.putIfAbsent(temp.getString("group"), temp);
            }

            //根据number去重，一个编码对应一个模板
            group2TempMap.forEach((k, v) -> {
                // When two groups' picks share a number, the one reached first in the group map
                // wins and later ones are ignored, giving one template per number.
                DynamicObject object = number2TempMap.putIfAbsent(v.getString("number"), v);
            });
            ThreadCache.put("bcm_chkreportbcm_templateentity", number2TempMap);
        }
        return (Map<String, DynamicObject>) ThreadCache.get("bcm_chkreportbcm_templateentity");
    }

    /**
     * Adds search, F7 and selection listeners; row click, select-all and clear-selection all
     * recompute which toolbar actions are enabled through setBtnEnableStatus. The process and
     * org-view F7s send their before-select events to beforeF7Select.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        FilterContainer fc = getControl("filtercontainerap");
        fc.addSearchClickListener(this::doRefreshBillList);
        MulBasedataEdit mulf7Process = (MulBasedataEdit) this.getControl(process);
        mulf7Process.addBeforeF7SelectListener(this);
        // 组织视图下拉框
        BasedataEdit cslschemeF7 = (BasedataEdit) getControl("cslscheme");
        cslschemeF7.addBeforeF7SelectListener(this);

        BillList billList = (BillList) getView().getControl("billlistap");
        billList.addListRowClickListener(new ListRowClickListener() {

            @Override
            public void listRowClick(ListRowClickEvent evt) {
                setBtnEnableStatus();
            }
        });

        billList.addListRowSelectAllListeners(event -> setBtnEnableStatus());
        billList.addClearSelectionListener(event -> setBtnEnableStatus());
    }

    /**
     * 针对只读组织，将按钮置灰
     */
    private void setBtnEnableStatus() {
        BillList billList = (BillList) getView().getControl("billlistap");
        // Reads the orgs of the selected reports; one read-only org is enough to mark the whole
        // selection, so the loop stops at the first.
        Set<Long> ids = ConvertUtil.convertArrayToLong(billList.getSelectedRows().getPrimaryKeyValues());
        boolean isContainReadOnlyOrg = false;
        boolean hasCommit = false;
        if (!ids.isEmpty()) {
            QFilter filter = new QFilter("id", "in", ids);
            DynamicObjectCollection checkReports = QueryServiceHelper.query(billList.getEntityType().getName(), "org.id", new QFilter[]{filter});
            if (!checkReports.isEmpty()) {
                for (DynamicObject checkReport : checkReports) {
                    if (PermEnum.READONLY.getValue() == getOrgMemberPerm(checkReport.getString("org.id"))) {
                        isContainReadOnlyOrg = true;
                        break;
                    }
                }
                // 校验报告批量校验/强制通过/恢复验证按钮的组织及期间管控（已提交直接中止或忽略）
                Set<Long> orgIds = checkReports
                    .stream()
                    .map(chk -> chk.getLong("org.id"))
                    .collect(Collectors.toSet());
                DynamicObject modelDynamicObject = (DynamicObject) getModel().getValue("model");
                DynamicObject scenarioDynamicObject = (DynamicObject) getModel().getValue("scenario");
                DynamicObject fyearDynamicObject = (DynamicObject) getModel().getValue("year");
                DynamicObject periodDynamicObject = (DynamicObject) getModel().getValue("period");
                // Without model, scenario, year and period the method returns here, before the
                // cached flag is cleared or any button state changes.
                if(modelDynamicObject == null || scenarioDynamicObject == null|| fyearDynamicObject == null || periodDynamicObject==null){
                    return;
                }

                // Fetches the merge-control status of every selected org for the current period in
                // one call; hasCommit becomes true if any org's flow is submitted.
                Map<Long, McStatus> mcStatus = McStatus.batchGetMcStatus(modelDynamicObject.getLong("id"),
                        orgIds, scenarioDynamicObject.getLong("id"),
                        fyearDynamicObject.getLong("id"),
                        periodDynamicObject.getLong("id"));
                hasCommit = mcStatus.entrySet().stream().anyMatch(statusEntry -> {
                    if (statusEntry.getValue().getFlow().isSubmit()) {
                        return true;
                    }
                    return false;
                });
            }
        }


        // The old flag is cleared first; when hasCommit is true it stays cleared and the check,
        // recheck, pass and recover buttons keep whatever enabled state they had.
        getView().getPageCache().remove(IS_CONTAIN_READONLY_ORG);

        if (!hasCommit) {
            getView().getPageCache().put(IS_CONTAIN_READONLY_ORG, Boolean.toString(isContainReadOnlyOrg));
            // Otherwise the flag is stored and the four buttons are enabled only if no selected
            // org is read-only; an empty selection stores false and enables them.
            getView().setEnable(!isContainReadOnlyOrg, "bar_check", "bar_recheck", "bar_pass", "bar_recover");
        }
    }

    /**
     * Opens the report cell behind a clicked list hyperlink. The report is reloaded by primary
     * key, and a failed load is reported as the result having been refreshed. The clicked row is
     * then selected; when the function permission check returns 0, the user must hold root member
     * permission on the model or the jump is refused. The jump receives the column key and id, the
     * report id, the model and the year and period numbers.
     */
    @Override
    public void hyperLinkClick(ListHyperLinkClickEvent e) {
        super.hyperLinkClick(e);
        if (getModel().getValue("cslscheme") == null && isCM()) {
            throw new KDBizException(ResManager.loadKDString("请选择组织视图。", "CheckUpChkReportPlugin_41", "fi-bcm-formplugin", new Object[0]));
        }
        //1.查出当前报告信息，
        BillList billList = (BillList) getView().getControl("billlistap");
        Object selectPK = billList.getCurrentSelectedRowInfo().getPrimaryKeyValue();
        DynamicObject report = null;
        try {
            report = BusinessDataServiceHelper.loadSingle(selectPK, "bcm_chkreport");
        } catch (Exception exp) {
            throw new KDBizException(ResManager.loadKDString("此勾稽校验结果已被刷新,请刷新勾稽校验报告后再联查数据。", "CheckUpChkReportPlugin_10", "fi-bcm-formplugin", new Object[0]));
        }
        //2.选中该行
        billList.selectRows(e.getIndex());
        //3.组装参数，跳转报告
        String yearNum = ((DynamicObject) getModel().getValue("year")).getString("number");
        String periodNum = ((DynamicObject) getModel().getValue("period")).getString("number");
        // 联查报告权限校验
        int permCode = BcmBasePluginUtil.checkPermission(getUserId(), getModelId(), getBizAppId(),
                "bcm_report_list", "47150e89000000ac");
        if (permCode == 0) {
            if (!MemberPermHelper.ifUserHasRootPermByModel(getUserId(), String.valueOf(getModelId()))) {
                throw new KDBizException(ResManager.loadKDString("您没有此操作权限。", "AbstractBaseListPlugin_4", "fi-bcm-formplugin", new Object[0]));
            }
        }
        ChkReportJump2CellUtil.showReport(this.getView(), e.getKey(), e.getColId(), report.getLong("id"), getModelId(), yearNum, periodNum);
    }

    /**
     * Finishes actions whose modal form or background task has closed, keyed by action id: the
     * note editor refreshes the list, the force-pass note form applies the pass, the batch-note
     * form writes notes to stored ids, and chkTask reports the task outcome. Every branch that
     * does work refreshes the list filtered by the current model.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        switch (actionId) {
            case "bcm_chknoteedit":
                refreshBillList(new QFilter("model", "=", getModelId()));
                break;
            case "bcm_chkforcepassnote": {
                // A null return means the note form closed without confirming, so nothing is
                // passed and the stored ids remain until the next pass click overwrites them.
                if(evt.getReturnData()!=null){
                    String note = (String) deSerializedBytes(evt.getReturnData().toString());
                    // Ids saved by the bar_pass branch of itemClick; pass reloads them and touches
                    // only those still UNPASS.
                    List<Object> ids = (List<Object>) deSerializedBytes(getPageCache().get(FORCE_PASS_IDS));
                    pass(ids, note);

                    try {
                        // Logging errors are caught and written to the logger so they do not reach
                        // the user after the pass has been saved.
                        Map<String, List<String>> map = this.getlogMessageMap();
                        map.forEach((key, value) -> {
                            String number1= value.get(0);
                            String name1 =value.get(1);
                            String scenario1 = value.get(2);
                            String year1 = value.get(3);
                            String period1 = value.get(4);
                            String org1 = value.get(5);
                            writeMultiLangLog(new OpNameMultiLangEnumBridge("强制通过", "CheckUpChkReportPlugin_17", "fi-bcm-formplugin", "Forced Pass")
                                    ,new OPDescMultiLangEnumBridge("%1$s %2$s %3$s %4$s %5$s，强制通过成功。", "CheckUpChkReportPlugin_18", "fi-bcm-formplugin", OPDescMultiLangEnumBridge.genBridgeArgs( new String[]{scenario1, year1, period1, org1, number1, name1})));
                        });
                    } catch (Exception e) {
                        logger.error(e);
                    }

                    refreshBillList(new QFilter("model", "=", getModelId()));
                    getPageCache().remove(FORCE_PASS_IDS);
                }
                break;

            }
            case "btn_batchnote": {
                if(evt.getReturnData()!=null){
                    String note = (String) deSerializedBytes(evt.getReturnData().toString());
                    // Ids stored under batchNoteIds in the page cache; the helper writes the note
                    // to those reports using the current model and org view.
                    Object[] ids = (Object[]) deSerializedBytes(getPageCache().get("batchNoteIds"));
                    ChkCheckReportListHelper.batchNoteReports(this.getView(), ids, note, getModelId(), getCslschemeId());
                    refreshBillList(new QFilter("model", "=", getModelId()));
                }
                break;
            }
            case "chkTask":
                // For the background check the return data is a map whose taskinfo entry is JSON;
                // its data object carries errorMsg on failure and type, which is 4 for a recheck
                // as created in checkUpCheck.
                Object data = evt.getReturnData();
                if (data != null) {
                    String taskInfoJson = (String) ((Map) data).get("taskinfo");
                    JSONObject taskInfo = JSONObjectUtil.parseObjectOrder(taskInfoJson);
                    JSONObject custData = taskInfo.getJSONObject("data");
                    Object errorMsgStr = custData.get("errorMsg");
                    if (errorMsgStr != null) {
                        // errorMsg is a byte-serialized list of messages, shown one per line.
                        getView().showErrorNotification(String.join(System.lineSeparator(), (List<String>) ObjectSerialUtil.deSerializedBytes(errorMsgStr.toString())));
                        // 计算失败后也要刷新列表，防止无实时状态，页面显示问题
                        refreshBillList(new QFilter("model", "=", getModelId()));
                        break;
                    }

                    getView().showSuccessNotification(
                        ResManager.loadKDString(
                            "勾稽检查完成。",
                            "CheckUpChkReportPlugin_14",
                            "fi-bcm-formplugin",
                            new Object[0]));

                    // The log map was stored when the check button was clicked, so the entries
                    // describe the reports selected then; it is removed once read.
                    Map<String, List<String>> map = (Map<String, List<String>>) deSerializedBytes(getPageCache().get("logMap"));
                    getView().getPageCache().remove("logMap");
                    try {
                        Iterator<Map.Entry<String, List<String>>> iterator = map.entrySet().iterator();
                        // Type 4 logs as re-check, any other type as check.
                        OpNameMultiLangEnumBridge optionName = custData.getInteger("type") == 4 ?
                                new OpNameMultiLangEnumBridge("重新勾稽", "CheckUpChkReportPlugin_35", "fi-bcm-formplugin", "Re-check") : new OpNameMultiLangEnumBridge("勾稽检查", "CheckUpChkReportPlugin_15", "fi-bcm-formplugin", "Check");
                        while (iterator.hasNext()) {
                            List<String> value = iterator.next().getValue();
                            String number = value.get(0);
                            String name = value.get(1);
                            String scenario = value.get(2);
                            String year = value.get(3);
                            String period = value.get(4);
                            String org = value.get(5);
                            writeMultiLangLog(optionName
                                    ,new OPDescMultiLangEnumBridge("%1$s %2$s %3$s %4$s %5$s，勾稽检查成功。", "CheckUpChkReportPlugin_16", "fi-bcm-formplugin", OPDescMultiLangEnumBridge.genBridgeArgs( new String[]{scenario, year, period, org, number, name})));
                        }
                    } catch (Exception e) {
                        logger.error(e);
                    }
                    refreshBillList(new QFilter("model", "=", getModelId()));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Dispatches toolbar buttons. The log message map is built from the current selection before
     * the switch, so check and recheck can park it for the task callback. Force pass is split in
     * two: this method validates and stores the ids and opens the note form, then closedCallBack
     * performs the save.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        BillList billList = (BillList) getControl("billlistap");
        Map<String, List<String>> map = getlogMessageMap();
        switch (key) {
            // Refresh rebuilds the org tree before reloading the list.
            case "bar_refresh":
                initLeftTree();
                refreshBillList(new QFilter("model", "=", getModelId()));
                break;
            case "bar_check":
            case "bar_recheck":
                getView().getPageCache().put("logMap", toByteSerialized(map));
                checkUpCheck(evt);
                break;
            case "bar_pass": {
                BillList list = beforeOperate();
                if (list == null) {
                    return;
                }
                List<Object> ids = new ArrayList<>();
                list.getSelectedRows().forEach(row -> ids.add(row.getPrimaryKeyValue()));
                // Loads the selected reports through the business-data cache, keyed by id, so the
                // filters below can drop ids without further queries.
                Map<Object, DynamicObject> reportMap = BusinessDataServiceHelper.loadFromCache(ids.toArray(), "bcm_chkreport");
                reportMap.forEach((id, report) -> {
                    // 有其他选中状态的，都无法强制通过
                    if (!String.valueOf(ChkResultTypeEnum.UNPASS.getIndex()).equals(report.getString("chkresulttype"))) {
                        ids.remove(id);
                    }
                });

                if (ids.isEmpty()) {
                    getView().showTipNotification(ResManager.loadKDString("所选报告未包含“不通过”状态的数据，无需进行强制通过操作。",
                        "CheckUpChkReportPlugin_34",
                        "fi-bcm-formplugin", new Object[0]));
                    return;
                }

                //版本引用-只有版本管理的组织才可以
                Map<String, String> f7IdMap = getCurrentFilterParam(Arrays.asList("model",
                    "scenario", "year", "period"), "id");

                // In a quote scenario only reports of orgs under version management survive; if
                // that leaves no id, the operation fails with the scenario-version error.
                boolean isQuoteScene = MergeControlHelper.isQuoteScene(getModelId(), LongUtil.toLong(f7IdMap.get("scenario")));
                Set<String> allVersionedOrgs = MergeControlHelper.getAllVersionedOrgs(
                    getModelId(), LongUtil.toLong(f7IdMap.get("scenario")),
                    LongUtil.toLong(f7IdMap.get("year")), LongUtil.toLong(f7IdMap.get("period")));

                if (isQuoteScene) {
                    reportMap.forEach((id, report) -> {
                        if (!allVersionedOrgs.contains(report.getString("org.number"))) {
                            ids.remove(id);
                        }
                    });
                }
                if (ids.isEmpty()) {
                    throw new KDBizException(FiBcmErrorCode.create("fi.bcm.scenarioVersionError"));
                }

                // An id whose report is no longer in the cache maps to null here, which
                // checkPeriodFlowStatusAndPerm rejects with a refresh message.
                List<DynamicObject> reports = ids.stream().map(reportMap::get).collect(Collectors.toList());
                if (!checkPeriodFlowStatusAndPerm(reports.toArray(new DynamicObject[0]))) {
                    return;
                }
                //强制通过操作填写批注
                getPageCache().put(FORCE_PASS_IDS, toByteSerialized(ids));
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("bcm_chkforcepassnote");
                showParameter.setCaption(
                    ResManager.loadKDString(
                        "强制通过",
                        "CheckUpChkReportPlugin_17",
                        "fi-bcm-formplugin",
                        new Object[0]));
                showParameter.setCloseCallBack(new CloseCallBack(this, "bcm_chkforcepassnote"));
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                // With exactly one report its existing note is handed to the form; with several
                // the form gets no note.
                if (reports.size() == 1) {
                    showParameter.setCustomParam("note", reports.get(0).get("note"));
                }
                getView().showForm(showParameter);

                break;
            }
            case "bar_recover": {
                BillList list = beforeOperate();
                if (list == null) {
                    return;
                }
                // recover does its own filtering, checks and save; the logs and refresh below run
                // once it returns.
                recover(list);
                try {
                    map = this.getlogMessageMap();
                    map.forEach((key1, value) -> {
                        String number = value.get(0);
                        String name = value.get(1);
                        String scenario = value.get(2);
                        String year = value.get(3);
                        String period = value.get(4);
                        String org = value.get(5);
                        writeMultiLangLog(new OpNameMultiLangEnumBridge("恢复验证", "CheckUpChkReportPlugin_19", "fi-bcm-formplugin", "Recovery Verification")
                                ,new OPDescMultiLangEnumBridge("%1$s %2$s %3$s %4$s %5$s，恢复验证成功。", "CheckUpChkReportPlugin_20", "fi-bcm-formplugin", OPDescMultiLangEnumBridge.genBridgeArgs( new String[]{scenario, year, period, org, number, name})));
                    });
                } catch (Exception e) {
                    logger.error(e);
                }

                refreshBillList(new QFilter("model", "=", getModelId()));
                break;
            }
            case "bar_export":
                // Export reads the selection itself; success entries are logged per selected
                // report afterwards, while failures are logged inside exportChkReport before it
                // throws.
                exportChkReport(billList);
                try {
                    map = this.getlogMessageMap();
                    map.forEach((key1, value) -> {
                        String number = value.get(0);
                        String name = value.get(1);
                        writeMultiLangLog(new OpNameMultiLangEnumBridge("导出", "CheckUpChkReportPlugin_21", "fi-bcm-formplugin", "Export")
                                ,new OPDescMultiLangEnumBridge("%1$s %2$s，导出成功。", "CheckUpChkReportPlugin_22", "fi-bcm-formplugin", OPDescMultiLangEnumBridge.genBridgeArgs( new String[]{number, name})));
                    });

                } catch (Exception e) {
                    logger.error(e);
                }
                break;
            case "btn_showname":
            case "btn_shownumber":
            case "btn_showmix":
                // The three display buttons only change the page-cache showType and reload the
                // list.
                show(key);
                break;
            //修正批注
            case "btn_batchnote": {
                // Batch note needs a selection; the helper opens the note view with the selected
                // ids, and the result returns through the btn_batchnote branch of closedCallBack.
                if (CollectionUtils.isEmpty(billList.getSelectedRows())) {
                    getView().showTipNotification(ResManager.loadKDString("请先选择操作数据行。",
                        "CheckUpChkReportPlugin_27",
                        "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                ChkCheckReportListHelper.openBatchNoteView(this, getView(), billList.getSelectedRows().getPrimaryKeyValues());
                break;
            }
            default:
                break;
        }
    }

    /**
     * 强制通过|恢复验证 期间流程管控及组织权限校验
     *
     */
    private boolean checkPeriodFlowStatusAndPerm(DynamicObject[] reports) {
        // Returns true only when every report passes; failing orgs are collected and shown
        // together in one error notification instead of stopping at the first.
        List<String> pageDims = Lists.newArrayList("model", "scenario", "year", "period");
        Map<String, String> idMap = getCurrentFilterParam(pageDims, "id");
        Map<String, String> numberMap = getCurrentFilterParam(pageDims, "number");
        // idMap and numberMap read the same dimensions, so both are null when any of model,
        // scenario, year or period is empty.
        if (idMap == null) {
            getView().showTipNotification(ResManager.loadKDString("请先选择维度成员。",
                "CheckUpChkReportPlugin_31",
                "fi-bcm-formplugin", new Object[0]));
            return false;
        }
        // 批量校验存在多组织情况，逐个检验
        String orgId = getPageCache().get("entityselectedNodeId");
        // checkedOrg mixes two kinds of keys: "orgId|parentId|currency" strings for report
        // combinations already judged, and member ids holding each org node's permission result,
        // so each combination and each node is checked once.
        Map<String, Boolean> checkedOrg = new HashMap<>();
        List<String> errorMsg = new ArrayList<>();
        for (DynamicObject report : reports) {
            if (report == null) {
                throw new KDBizException(ResManager.loadKDString("勾稽报告已经刷新，请刷新列表后重试。",
                    "CheckUpChkReportPlugin_38",
                    "fi-bcm-formplugin", new Object[0]));
            }
            String currency = report.getString("currency.number");
            // Example: a report for org 101 with no parent in currency CNY gets the key
            // "101|0|CNY"; a later report with the same org, parent and currency is skipped.
            String checkedKey = String.format("%d|%d|%s", report.getLong("org.id"),
                report.getLong("orgparent.id"),
                report.getString("currency.number"));

            if (!checkedOrg.containsKey(checkedKey)) {
                // findNode returns null when the report's org and its shared copies all lie
                // outside the org chosen in the tree; such reports are passed over without any
                // message.
                IDNumberTreeNode node = findNode(orgId,
                    MemberReader.findEntityMemberById(getModelId(), report.getLong("org.id")));
                if (node != null) {
                    // putIfAbsent returns null the first time a node is seen, so the permission
                    // message is added once; later reports of a denied node are skipped without a
                    // message.
                    Boolean hasPerm = checkedOrg.putIfAbsent(String.valueOf(node.getId()), checkForcePerm(node.getId()));
                    if (hasPerm == null) {
                        if (!checkedOrg.get(String.valueOf(node.getId()))) {
                            // 组织 %1$s 无法执行对应操作，需要有上级组织成员权限。
                            errorMsg.add(String.format(ResManager.loadKDString("组织%1$s无法执行对应操作，需要有上级组织成员权限。",
                                "CheckUpChkReportPlugin_45",
                                "fi-bcm-formplugin", new Object[0]), node.getNumber()));
                            continue;
                        }
                    } else if (!hasPerm) {
                        continue;
                    }
                    // The context carries the page's year and period numbers, the ids of model,
                    // scenario, year and period, and the report's org for the flow-status checks
                    // below.
                    ICalContext context = new CalContext();
                    context.setProperty("year", numberMap.get("year"));
                    context.setProperty("period", numberMap.get("period"));
                    context.setProperty("modelId", getModelId());
                    context.setProperty("scenarioId", LongUtil.toLong(idMap.get("scenario")));
                    context.setProperty("yearId", LongUtil.toLong(idMap.get("year")));
                    context.setProperty("periodId", LongUtil.toLong(idMap.get("period")));
                    context.setProperty("orgId", report.getLong("org.id"));
                    context.setProperty("org", report.getString("org.number"));
                    // 判断该组织的Entity 确定个别币 EC
                    String ecCurrency = ChkCheckServiceHelper.getEcCurrency(context, getModelId());
                    try {
                        // 组织、周期流程管控非状态不可操作
                        ChkCheckServiceHelper.checkPeriodStatus(context);
                        // A report in the org's own entity currency checks the EC flow; any other
                        // currency checks the parent's EC flow when the report has a parent org,
                        // or the PC flow when it has none. Any exception from these checks becomes
                        // a message naming the org and the reason.
                        if (org.apache.commons.lang.StringUtils.equals(ecCurrency, currency)) {
                            ChkCheckServiceHelper.checkEcFlowStatus(context);
                        }
                        if (!org.apache.commons.lang.StringUtils.equals(ecCurrency, currency)) {
                            if (report.getLong("orgparent.id") != 0) {
                                context.setProperty("orgparent", report.getLong("orgparent.id"));
                                ChkCheckServiceHelper.checkParentEcFlowStatus(context);
                            } else {
                                ChkCheckServiceHelper.checkPcFlowStatus(context);
                            }
                        }
                        // Marks the combination as judged so later reports with the same key are
                        // skipped; a failure is stored as false for the same purpose.
                        checkedOrg.put(checkedKey, true);
                    } catch (Exception e) {
                        errorMsg.add(String.format(ResManager.loadKDString("组织%1$s无法执行对应操作，请重新选择。具体原因：%2$s。",
                            "CheckUpChkReportPlugin_40",
                            "fi-bcm-formplugin", new Object[0]),
                            node.getNumber(), e.getMessage()));
                        checkedOrg.put(checkedKey, false);
                    }
                }
            }
        }
        if (CollectionUtils.isNotEmpty(errorMsg)) {
            getView().showErrorNotification(String.join(System.lineSeparator(), errorMsg));
            return false;
        }
        return true;
    }

    /**
     * Only the recheck button counts as a recheck; it selects task type 4 and the RECHECK_REPORT
     * source.
     */
    private boolean isAllRecheck(ItemClickEvent evt) {
        return "bar_recheck".equals(evt.getItemKey());
    }

    /**
     * Switches the display mode: showType becomes name, number or mix, only the matching one of
     * btn_show, btn_show1 and btn_show2 stays visible, and an operation log is written. The list
     * is refreshed for every key, so packageData reformats all cells.
     */
    private void show(String key) {
        if ("btn_showname".equals(key)) {
            getPageCache().put("showType", "name");
            getView().setVisible(true, "btn_show");
            getView().setVisible(false, "btn_show1");
            getView().setVisible(false, "btn_show2");
            this.writeOperationLog(ResManager.loadKDString("按名称显示", "CheckUpChkReportPlugin_47", "fi-bcm-formplugin", new Object[0]), getOperationStstusSuccess());
        } else if ("btn_shownumber".equals(key)) {
            getPageCache().put("showType", "number");
            getView().setVisible(true, "btn_show1");
            getView().setVisible(false, "btn_show");
            getView().setVisible(false, "btn_show2");
            this.writeOperationLog(ResManager.loadKDString("按编码显示", "CheckUpChkReportPlugin_48", "fi-bcm-formplugin", new Object[0]), getOperationStstusSuccess());
        } else if ("btn_showmix".equals(key)) {
            getPageCache().put("showType", "mix");
            getView().setVisible(true, "btn_show2");
            getView().setVisible(false, "btn_show");
            getView().setVisible(false, "btn_show1");
            this.writeOperationLog(ResManager.loadKDString("按编码-名称显示", "CheckUpChkReportPlugin_49", "fi-bcm-formplugin", new Object[0]), getOperationStstusSuccess());
        }
        refreshBillList(new QFilter("model", "=", getModelId()));
    }

    /**
     * 导出选中的勾稽检查报告
     */
    private void exportChkReport(BillList billList) {
        try {
            // Everything below runs in one try, so any exception, the missing-template one
            // included, is logged as an export failure for each selected report and rethrown as a
            // business exception carrying only its message.
            ListSelectedRowCollection ls = billList.getSelectedRows();
            if (CollectionUtils.isEmpty(ls)) {
                getView().showTipNotification(ResManager.loadKDString("请先选择数据。",
                    "CheckUpChkReportPlugin_23",
                    "fi-bcm-formplugin", new Object[0]));
                return;
            }
            Set<Object> set = new HashSet<Object>();
            for (ListSelectedRow row : ls) {
                set.add(row.getPrimaryKeyValue());
            }
            // Looks up an import/export template bound to bcm_chkreport whose type is IMPT or
            // unset; without one the export cannot run.
            QFilter[] filters = new QFilter[]{new QFilter("bizobject.number", "=", "bcm_chkreport"), new QFilter("templatetype", "=", "IMPT").or(new QFilter("templatetype", "is null", null))};
            DynamicObject pkObj = QueryServiceHelper.queryOne("bos_importtemplate", "id", filters);
            if (pkObj == null) {
                throw new KDBizException(new ErrorCode("", ResManager.loadKDString("请先在“应用>配置工具>导入导出模板”预制导出模板。",
                    "CheckUpChkReportPlugin_25",
                    "fi-bcm-formplugin", new Object[0])), new Object[0]);
            }
            IFormView formView = this.getView();
            //业务对象关联的应用
            String routeAppId = formView.getFormShowParameter().getServiceAppId();
            // The values set on these objects below are not saved here; they only shape what the
            // export strategy receives.
            DynamicObject[] dys = BusinessDataServiceHelper.loadFromCache("bcm_chkreport", new QFilter("id", "in", set).toArray()).values().toArray(new DynamicObject[0]);
            String showType = getPageCache().get("showType");
            String chineseFormulaProperty = "chineseformula";
            String mapdimProperty = "fixdimtxt";
            // Picks the formula and mapped-dim properties for the show type; name mode and an
            // empty or unknown type keep chineseformula and fixdimtxt.
            if (StringUtils.isNotEmpty(showType)) {
                switch (showType) {
                    case "name":
                        //这两个值的默认与此一样
                        break;
                    case "number":
                        chineseFormulaProperty = "vformula";
                        mapdimProperty = "vfixdimtxt";
                        break;
                    case "mix":
                        chineseFormulaProperty = "mformula";
                        mapdimProperty = "mfixdimtxt";
                        break;
                    default:
                        break;
                }
            }
            for (DynamicObject dy : dys) {
                //查询最新版本的模板
                DynamicObject chkformula = (DynamicObject) dy.getDynamicObject("chkformula");
                List<DynamicObject> lastTemplates = formatTemplateValue(dy.getLong("org.id"), chkformula);
                // A new, unsaved bcm_templateentity object carries the comma-joined names and
                // numbers of the latest templates, so all of a report's templates reach the export
                // as one value.
                DynamicObject templateDy = BusinessDataServiceHelper.newDynamicObject("bcm_templateentity");
                templateDy.set("name", String.join(",", lastTemplates.stream().map(template -> (template.getString("name"))).collect(Collectors.toList())));
                templateDy.set("number", String.join(",", lastTemplates.stream().map(template -> template.getString("number")).collect(Collectors.toList())));
                dy.set("template", templateDy);
                dy.set("chineseformula", chkformula.get(chineseFormulaProperty));
                dy.set("mapdim", chkformula.get(mapdimProperty));
            }
            Map<String, Object> outputParams = new HashMap<>();
            outputParams.put("exportDyns", dys);
            outputParams.put("fileName", ResManager.loadKDString("勾稽检查报告导出.xlsx",
                "CheckUpChkReportPlugin_24",
                "fi-bcm-formplugin", new Object[0]));
            ExportExecuteStrategyContext context = new ExportExecuteStrategyContext(new ChkCheckReportExportStrategy());
            // A non-empty URL means a file was produced, and it is then offered for download.
            String url = context.export(routeAppId, pkObj.getLong("id"), getView().getEntityId(), "bcm_chkreport", outputParams);
            if (StringUtils.isNotEmpty(url)) {
                downloadFile(url, "bcm_chkspeechlist", "1G2FW/G3YIL8");
            }
        } catch (Exception e) {
            try {
                Map<String, List<String>> map = this.getlogMessageMap();
                map.forEach((key, value) -> {
                    String number = value.get(0);
                    String name = value.get(1);
                    writeMultiLangLog(new OpNameMultiLangEnumBridge("导出", "CheckUpChkReportPlugin_21", "fi-bcm-formplugin", "Export")
                            ,new OPDescMultiLangEnumBridge("%1$s %2$s，导出失败。", "CheckUpChkReportPlugin_26", "fi-bcm-formplugin", OPDescMultiLangEnumBridge.genBridgeArgs( new String[]{number, name})));
                });
            } catch (Exception e1) {
                logger.error(e1);
            }
            throw new KDBizException(e.getMessage());
        }

    }

    /**
     * Builds log data from the current selection: each report id, as a string, maps to six values
     * in fixed order, formula number, formula name, the page's scenario, year and period numbers,
     * and the report's org number. The log writers read these by index 0 to 5, so the order must
     * be kept.
     */
    private Map<String,List<String>> getlogMessageMap(){
        List<Object> selectIdList = new ArrayList<>();
        BillList billlistap = getView().getControl("billlistap");
        ListSelectedRowCollection cos = billlistap.getSelectedRows();
        for (ListSelectedRow listSelectedRow : cos) {
            selectIdList.add(listSelectedRow.getPrimaryKeyValue());
        }
        DynamicObjectCollection load = QueryServiceHelper.query(billlistap.getEntityType().getName(), "id,chkformula.number,chkformula.name, org.number", new QFilter("id", "in", selectIdList).toArray());
        Map<String,List<String>> map = new HashMap<>();
        List<String> list;
        for (DynamicObject dynamicObject : load) {
            list = new ArrayList<>();
            list.add(dynamicObject.getString("chkformula.number"));
            list.add(dynamicObject.getString("chkformula.name"));
            list.add(((DynamicObject) this.getModel().getValue("scenario")).getString("number"));
            list.add(((DynamicObject) this.getModel().getValue("year")).getString("number"));
            list.add(((DynamicObject) this.getModel().getValue("period")).getString("number"));
            list.add(dynamicObject.getString("org.number"));
            map.put(dynamicObject.getString("id"),list);
        }
        return map;
    }


    // 强制通过
    private void pass(List<Object> ids, String note) {
        // Reloads only the reports in ids that are still UNPASS, so anything changed since the
        // selection is left alone, and marks each as FORCEPASS with the current user, the current
        // time and the new note appended to the old one.
        DynamicObject[] objs = BusinessDataServiceHelper.load(
                "bcm_chkreport",
                "id,org,process,chkformula,chkresulttype,forcedpasser,forcedpasstime,note,orgparent",
                new QFilter[]{new QFilter("id", "in", ids),
                        new QFilter("chkresulttype", "=", String.valueOf(ChkResultTypeEnum.UNPASS.getIndex()))});
        for (DynamicObject obj : objs) {
            obj.set("chkresulttype", ChkResultTypeEnum.FORCEPASS.getIndex());
            obj.set("forcedpasser", RequestContext.get().getUserId());
            obj.set("forcedpasstime", TimeServiceHelper.now());
            obj.set("note", ChkCheckReportListHelper.appendNote(obj.getString("note"), note, false));
        }
        // Saving and recomputing check status share one required transaction; if either fails, the
        // transaction is marked for rollback and a force-pass error carrying the cause's message
        // is thrown.
        try (TXHandle tx = TX.required("bcm_chkreport_forcepass")) {
            try {
                SaveServiceHelper.save(objs);
                ChkCheckStatusHelper.dealChkStsAfterChangeReport(getModelId(),
                        ((DynamicObject) getModel().getValue("scenario")).getLong("id"),
                        ((DynamicObject) getModel().getValue("year")).getLong("id"),
                        ((DynamicObject) getModel().getValue("period")).getLong("id"),
                        ((DynamicObject) getModel().getValue("cslscheme")).getLong("id"), objs);
                getView().showSuccessNotification(ResManager.loadKDString("强制通过成功,此操作仅对状态为“不通过”的报告生效。",
                        "CheckUpChkReportPlugin_28",
                        "fi-bcm-formplugin", new Object[0]));

            } catch (Exception e) {
                logger.error("勾稽强制通过失败：", e);
                tx.markRollback();
                throw new KDBizException(FiBcmErrorCode.create("fi.bcm.chkForcePassError"), new Object[]{e.getMessage()});
            }
        }
    }

    private void recover(BillList list) {
        // Recovery reverses a force pass: only selected reports currently in FORCEPASS are
        // reloaded, kept to versioned orgs in a quote scenario, checked for flow status and
        // permission, then saved with a new result in one transaction.
        List<Object> ids = new ArrayList<>();
        list.getSelectedRows().forEach(row -> ids.add(row.getPrimaryKeyValue()));

        DynamicObject[] objs = BusinessDataServiceHelper.load(
                "bcm_chkreport",
                "id,org,process,chkformula,chkresulttype,note,chkformula.chkeffecttype,currency,orgparent",
                new QFilter[]{new QFilter("id", "in", ids),
                        new QFilter("chkresulttype", "=", String.valueOf(ChkResultTypeEnum.FORCEPASS.getIndex()))});

        if (objs.length == 0) {
            getView().showTipNotification(ResManager.loadKDString("所选报告未包含“强制通过”状态的数据，无需进行恢复验证操作。",
                    "CheckUpChkReportPlugin_46",
                    "fi-bcm-formplugin", new Object[0]));
            return;
        }

        //版本引用-只有版本管理的组织才可以
        Map<String, String> f7IdMap = getCurrentFilterParam(Arrays.asList("scenario",
                "year", "period"), "id");

        boolean isQuoteScene = MergeControlHelper.isQuoteScene(getModelId(), LongUtil.toLong(f7IdMap.get("scenario")));
        if (isQuoteScene) {
            Set<String> allVersionedOrgs = MergeControlHelper.getAllVersionedOrgs(
                    getModelId(), LongUtil.toLong(f7IdMap.get("scenario")),
                    LongUtil.toLong(f7IdMap.get("year")), LongUtil.toLong(f7IdMap.get("period")));

            objs = Arrays.stream(objs)
                    .filter((o) -> allVersionedOrgs.contains(o.getString("org.number")))
                    .toArray(DynamicObject[]::new);
        }
        if (objs.length == 0) {
            throw new KDBizException(FiBcmErrorCode.create("fi.bcm.scenarioVersionError"));
        }
        if (!checkPeriodFlowStatusAndPerm(objs)) {
            return;
        }

        for (DynamicObject obj : objs) {
            //生效范围为仅报告的不用判断是否填写批注
            if (CHKCheckEffectEnum.NoteAndReport.getIndex().equals(obj.get("chkformula.chkeffecttype")) &&
                    StringUtils.isNotEmpty(obj.getString("note"))) {
                obj.set("chkresulttype", ChkResultTypeEnum.PASS.getIndex());
            } else {
                obj.set("chkresulttype", ChkResultTypeEnum.UNPASS.getIndex());
            }
        }

        // A failure rolls back both the save and the status recalculation and rethrows the cause's
        // message.
        try (TXHandle tx = TX.required("bcm_chkreport_recover")) {
            try {
                SaveServiceHelper.save(objs);
                ChkCheckStatusHelper.dealChkStsAfterChangeReport(getModelId(),
                        ((DynamicObject) getModel().getValue("scenario")).getLong("id"),
                        ((DynamicObject) getModel().getValue("year")).getLong("id"),
                        ((DynamicObject) getModel().getValue("period")).getLong("id"),
                        ((DynamicObject) getModel().getValue("cslscheme")).getLong("id"), objs);
                getView().showSuccessNotification(ResManager.loadKDString("恢复成功。",
                        "CheckUpChkReportPlugin_29",
                        "fi-bcm-formplugin", new Object[0]));

            } catch (Exception e) {
                logger.error("勾稽报告恢复验证失败：", e);
                tx.markRollback();
                throw new KDBizException(e.getMessage());
            }
        }

    }

    private void syncStatus(final DynamicObject[] objs) {
        Set<Long> orgs = new HashSet<>();
        String modelNumber = getCurModelNumber();
        Arrays.stream(objs).forEach(obj -> {
            // 有上级组织时，取上级组织下对应的子节点
            if (obj.getLong("orgparent.id") != 0) {
                IDNumberTreeNode parent = MemberReader.findEntityMemberById(modelNumber,
                        obj.getLong("orgparent.id"));
                IDNumberTreeNode node = MemberReader.findEntityMemberById(modelNumber, obj.getLong("org.id"));
                Optional<IDNumberTreeNode> first = parent.getChildren().stream()
                        .filter(child -> child.getNumber().equals(node.getNumber())).findFirst();
                if (first.isPresent()) {
                    orgs.add(first.get().getId());
                }
            } else {
                orgs.add(obj.getLong("org.id"));
            }
        });
        orgs.forEach(orgId -> {
            String scenario = ((DynamicObject) getModel().getValue("scenario"))
                    .getString("number");
            String year = ((DynamicObject) getModel().getValue("year"))
                    .getString("number");
            String period = ((DynamicObject) getModel().getValue("period"))
                    .getString("number");
            IDNumberTreeNode node = MemberReader.findEntityMemberById(modelNumber, orgId);
            String org = node.getNumber();
            final Long scenarioId = ((DynamicObject) getModel().getValue("scenario"))
                    .getLong("id");
            final Long yearId = ((DynamicObject) getModel().getValue("year"))
                    .getLong("id");
            final Long periodId = ((DynamicObject) getModel().getValue("period"))
                    .getLong("id");
            final CalContext ctx = new CalContext(modelNumber, org, year, period, scenario, "");
            ctx.setProperty("modelId", getModelId());
            ctx.setProperty("scenarioId", scenarioId);
            ctx.setProperty("yearId", yearId);
            ctx.setProperty("periodId", periodId);
            ctx.setProperty("orgId", node.getBaseTreeNode().getId());
            ctx.setProperty("originalOrgId", node.getId());
            ctx.setProperty("ecCurrency", node.getCurrency());
            ctx.setProperty("pcCurrency", "Entity".equals(node.getParent().getNumber()) ? node.getCurrency()
                    : node.getParent().getCurrency());
            ChkStatusBuilder chkStatusBuilder = new ChkStatusBuilder(ctx, true);
            chkStatusBuilder.syncStatus(false);
        });
    }

    private BillList beforeOperate() {
        // Shared guard for force pass and recovery: returns the list when the action may go on,
        // and null after a tip when nothing is selected or the tree's root org is chosen. With
        // exactly one row selected it also throws the scenario-version error if that report's org
        // is quote-locked for the period; a report that no longer exists skips that test.
        BillList list = getControl("billlistap");
        if (list.getSelectedRows().isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("请先选择操作数据行。",
                "CheckUpChkReportPlugin_27",
                "fi-bcm-formplugin", new Object[0]));
            return null;
        }
        String selectNode = getPageCache().get("entityselectedNodeId");
        if (selectNode != null) {
            IDNumberTreeNode node = MemberReader.findEntityMemberById(getModelId(), LongUtil.toLong(selectNode));
            if (node.getParent() == null) {
                getView().showTipNotification(ResManager.loadKDString("不允许在组织的根节点上执行此操作。",
                    "CheckUpChkReportPlugin_44",
                    "fi-bcm-formplugin", new Object[0]));
                return null;
            }
        }

        Map<String, String> f7IdMap = getCurrentFilterParam(Arrays.asList("scenario", "year", "period"), "id");
        if (list.getSelectedRows().size() == 1) {
            DynamicObjectCollection chkReport = QueryServiceHelper.query("bcm_chkreport", "id,org.id,org.number",
                    new QFilter("id", "=", list.getCurrentSelectedRowInfo().getPrimaryKeyValue()).toArray());

            if (chkReport.isEmpty()) {
                return list;
            }

            if (MergeControlHelper.isQuoteLocked(getModelId(), LongUtil.toLong(f7IdMap.get("scenario")),
                    LongUtil.toLong(f7IdMap.get("year")), LongUtil.toLong(f7IdMap.get("period")),
                    chkReport.get(0).getLong("org.id"))) {
                throw new KDBizException(FiBcmErrorCode.create("fi.bcm.scenarioVersionError"));
            }
        }
        return list;
    }

    private boolean checkForcePerm(Long orgId) {
        // Decides whether the user may act on an org node: a root node, or one directly under the
        // Entity member, always qualifies; otherwise ancestors are tried from the parent upward
        // and the first with member permission grants it. Example: for C under B under A under
        // Entity, B, then A, then Entity and higher are checked. A null id gives false.
        if (orgId != null) {
            IDNumberTreeNode node = MemberReader.findEntityMemberById(getModelId(), orgId);
            if (node.getParent() == null) {
                return true;
            }
            if ("Entity".equals(node.getParent().getNumber())) {
                return true;
            }
            IDNumberTreeNode parentNode = node.getParent();
            do {
                if (isOrgMemberHavePerm(parentNode.getId().toString())) {
                    return true;
                }
                parentNode = parentNode.getParent();
            } while (parentNode != null);
        }
        return false;
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        // Defaults the display to names, then fills the dimensions from one of three sources: a
        // mergedim param from merge control, an excel source, or the base class defaults. Only the
        // name button is made visible to match that default, and a passed KEY_MODEL_ID is kept in
        // the page cache.
        getPageCache().put("showType", "name");
        String mergedim = (String) getFormCustomParam("mergedim");
        String sourceFrom = (String) getFormCustomParam("sourceFrom");
        if (mergedim != null) {
            initFromMergeControl(mergedim);
        } else if ("excel".equals(sourceFrom)) {
            initFromExcel();
        } else {
            super.afterCreateNewData(e);
        }
        getView().setVisible(true, "btn_show");
        getView().setVisible(false, "btn_show1");
        getView().setVisible(false, "btn_show2");
        if (getFormCustomParam("KEY_MODEL_ID") != null) {
            getPageCache().put("KEY_MODEL_ID", getFormCustomParam("KEY_MODEL_ID").toString());
        }
    }

    /**
     * 从Excel跳转时，初始化维度参数
     */
    private void initFromExcel(){
        // Copies model, org view, scenario, year and period from the custom params in one model
        // init block, records the org as the selected tree node, then picks default processes and
        // builds the tree; setDefaultProcess can read that node id, so it must be cached first.
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        this.getModel().beginInit();
        this.getModel().setValue("model", customParams.get("model"));
        this.getModel().setValue("cslscheme", customParams.get("cslscheme"));
        this.getModel().setValue("scenario", customParams.get("scenario"));
        this.getModel().setValue("year", customParams.get("year"));
        this.getModel().setValue("period", customParams.get("period"));
        this.getModel().endInit();
        this.getPageCache().put("entityselectedNodeId", String.valueOf(customParams.get("org")));
        this.setDefaultProcess();
        initLeftTree();
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        super.beforeF7Select(evt);
        // Only the process multi-select gets an extra filter here; other F7s, the org view
        // included, keep what the base class applies.
        if (evt.getSource() instanceof MulBasedataEdit && "process".equals(((MulBasedataEdit) evt.getSource()).getKey())) {
            //流程只能选择CCTotal、CT下的成员
            evt.setCustomQFilters(Collections.singletonList(new QFilter("id", "in", DimMemberQueryUtil.findDimAllSonMembs(getModelId(), "bcm_processmembertree", Arrays.asList("CCTotal", "CT")))));
        }
    }

    // 从独立管控跳转时，初始化维度参数
    private void initFromMergeControl(String mergedim) {
        // mergedim is a byte-serialized map from dimension name to a pair whose first item is the
        // member id; the org view is read from the org member's cslscheme.id property and the
        // processes from the processId param. The org becomes the selected tree node before the
        // tree is built, and getQFilter later adds the chksettingid and processId filters once.
        FormShowParameter params = getView().getFormShowParameter();
        Map<String, Pair<Long, String>> dim = (Map<String, Pair<Long, String>>) deSerializedBytes(mergedim);
        Pair<Long, String> org = dim.get("org");
        this.getModel().beginInit();
        this.getModel().setValue("model", dim.get("model").p1);
        this.getModel().setValue("cslscheme", MemberReader.findEntityMemberById(getCurModelNumber(), org.p1).getProperty("cslscheme.id"));
        this.getModel().setValue("scenario", dim.get("scenario").p1);
        this.getModel().setValue("year", dim.get("year").p1);
        this.getModel().setValue("period", dim.get("period").p1);
        this.getModel().setValue(process, new Object[]{params.getCustomParam("processId")});
        this.getModel().endInit();
        this.getPageCache().put("entityselectedNodeId", (org.p1).toString());
        this.initLeftTree();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // Changing the org level in combofield reloads the list behind a loading mask; finally
        // hides the mask even if the refresh throws.
        if ("combofield".equals(key)) {
            this.getView().showLoading(new LocaleString());
            try {
                refreshBillList(new QFilter("model", "=", getModelId()));
            } finally {
                this.getView().hideLoading();
            }
        }
    }

    @Override
    public String getFyNum() {
        // Year number, or an empty string when no year is chosen.
        DynamicObject yearDyn = (DynamicObject) this.getModel().getValue("year");
        String fyNum = "";
        if (yearDyn != null) {
            fyNum = yearDyn.getString("number");
        }
        return fyNum;
    }

    @Override
    public long getPeriodId() {
        // Period id, or 0 when no period is chosen.
        DynamicObject periodDyn = (DynamicObject) this.getModel().getValue("period");
        long id = 0L;
        if (periodDyn != null) {
            id = periodDyn.getLong("id");
        }
        return id;
    }

    @Override
    public long getScenarioId() {
        // Scenario id, or 0 when no scenario is chosen.
        DynamicObject sceneDyn = (DynamicObject) this.getModel().getValue("scenario");
        long id = 0L;
        if (sceneDyn != null) {
            id = sceneDyn.getLong("id");
        }
        return id;
    }

    @Override
    boolean isRefreshBilllist() {
        // True only when scenario, year, period and process are all non-null in the model.
        boolean flag = true;
        for (String dim : getDimKeys()) {
            flag = flag && !(this.getModel().getValue(dim) == null);
        }
        return flag;
    }

    @Override
    void billistOrderBy(BillList billList) {
        FilterParameter filterParameter = billList.getFilterParameter();
        // Sorts by org name, then result type descending, then formula number.
        filterParameter.setOrderBy("org.name asc,chkresulttype desc,chkformula.number");
    }

    /**
     * Description: 获取用户选择的F7框中QFilter枚举
     *
     */
    @Override
    public QFilter getUserSelectF7Filter() {
        // With scenario, year, period or process null it returns 1 = 0, which matches no row.
        // Otherwise reports are limited to the chosen scenario, year and period, to the chosen
        // processes when any are picked, and, when the tree root is selected under an org view, to
        // that view's orgs.
        if (!isFilterNull()) {
            long senceId = ((DynamicObject) getModel().getValue("scenario")).getLong("id");
            long yearId = ((DynamicObject) getModel().getValue("year")).getLong("id");
            long periodId = ((DynamicObject) getModel().getValue("period")).getLong("id");
            DynamicObjectCollection proDOC = (DynamicObjectCollection) getModel().getValue("process");
            QFilter filter = new QFilter("scenario", "=", senceId);
            filter.and(new QFilter("year", "=", yearId));
            filter.and(new QFilter("period", "=", periodId));
            if (!proDOC.isEmpty()) {
                filter.and(
                        new QFilter("process", "in", proDOC.stream().map(dyn -> dyn.getDynamicObject("fbasedataid").getPkValue()).collect(Collectors.toList())));
            }
            // 视图下查看，需要筛选对应的组织
            if (orgTabInfo.isIfSelectRoot() && getModel().getValue("cslscheme") != null) {
                long cslschemeId = ((DynamicObject) getModel().getValue("cslscheme")).getLong("id");
                QFilter qf = new QFilter("model", "=", getModelId())
                        .and(new QFilter("cslscheme", "=", cslschemeId));
                // The view's orgs are its storage members plus the copyfrom org of each shared
                // member.
                List<Object> orgIds = QueryServiceHelper.queryPrimaryKeys("bcm_entitymembertree",
                        new QFilter[] { qf,
                                new QFilter("storagetype", "=", StorageTypeEnum.STORAGE.index) },
                        "", -1);
                DynamicObjectCollection copyfromOrg = QueryServiceHelper.query("bcm_entitymembertree",
                        "id,copyfrom",
                        new QFilter[] { qf, new QFilter("storagetype", "=", StorageTypeEnum.SHARE.index) });
                copyfromOrg.forEach(o -> orgIds.add(o.get("copyfrom")));
                filter.and(new QFilter("org", "in", orgIds));
            }
            return filter;
        }
        return new QFilter("1", "=", 0);
    }

    /**
     * @return bcm_status的过滤条件
     */
    private QFilter getBcmStatusFilter(Set<Long> originalOrgId) {
        // Matches status rows of the current model, scenario, year and period for the given orgs;
        // scenario, year and period must all be chosen.
        long senceId = ((DynamicObject) getModel().getValue("scenario")).getLong("id");
        long yearId = ((DynamicObject) getModel().getValue("year")).getLong("id");
        long periodId = ((DynamicObject) getModel().getValue("period")).getLong("id");
        QFilter filter = new QFilter("model", "=", getModelId());
        filter.and(new QFilter("year", "=", yearId));
        filter.and(new QFilter("period", "=", periodId));
        filter.and(new QFilter("scenario", "=", senceId));
        filter.and(new QFilter("org", "in", originalOrgId));
        return filter;
    }

    private boolean isFilterNull() {
        // Process is a collection field, so this null test does not catch an empty selection;
        // getUserSelectF7Filter tests that separately.
        return getModel().getValue("scenario") == null || getModel().getValue("year") == null
                || getModel().getValue("period") == null || getModel().getValue(process) == null;
    }

    public QFilter getChkReportFilter() {
        // Filters reports by the result type chosen in chkresult and the formula effect type
        // chosen in chkeffect, combined with AND.
        String chkresult = (String) getModel().getValue("chkresult");
        String chkeffect = (String) getModel().getValue("chkeffect");
        QFilter filter = new QFilter("chkresulttype", "=", chkresult);
        filter.and(new QFilter("chkformula.chkeffecttype", "=", chkeffect));
        return filter;
    }

    @Override
    public List<String> getDimKeys() {
        // Dimensions that must all be set before the list refreshes; process is included here but
        // not in getUserSelectDimKeys.
        return Lists.newArrayList("scenario", "year", "period", process);
    }

    /**
     * 用户可用的F7
     *
     */
    @Override
    public List<String> getUserSelectDimKeys() {
        return Lists.newArrayList("scenario", "year", "period");
    }

    /**
     * 1、如果是从系列表打开的勾稽报告列表，则根据币种选择默认的流程 2、系列表审批流程是分个别币和汇总币的，所以个别币和汇总币各自选择对应的流程
     */
    @Override
    public void setDefaultProcess() {
        // Example: opened from reportlist with currency EC, DC, or the org's default DC currency
        // selects the EC process set; any other currency selects the other set. Without reportlist
        // or a currency the EC set is used.
        if ("reportlist".equals(getFormCustomParam("page"))) {
            Object currency = getFormCustomParam("currency");
            if (currency != null) {
                IDNumberTreeNode ccyNode = MemberReader.findCurrencyMemberById(getCurModelNumber(), LongUtil.toLong(currency));
                DynamicObject defaultCurrency = OrgCurrencyServiceHelper.getOrgDefaultCurrency(getModelId(), LongUtil.toLong(getPageCache().get("entityselectedNodeId")), "DC");
                if ("EC".equals(ccyNode.getNumber()) || "DC".equals(ccyNode.getNumber()) || defaultCurrency.getString("number").equals(ccyNode.getNumber())) {
                    setProcess(true);
                } else {
                    setProcess(false);
                }
                return;
            }
        }
        setProcess(true);
    }

    private void setProcess(boolean isEC) {
        // Sets the process field to three members found by number, EIRpt, ERAdj and ERpt when
        // isEC, otherwise IRpt, RAdj and Rpt, inside one model init block.
        if (isEC) {
            Long eirptId = MemberReader.findProcessMemberByNum(getCurModelNumber(), "EIRpt").getId();
            Long eradjId = MemberReader.findProcessMemberByNum(getCurModelNumber(), "ERAdj").getId();
            Long erptId = MemberReader.findProcessMemberByNum(getCurModelNumber(), "ERpt").getId();
            this.getModel().beginInit();
            this.getModel().setValue(process, new Long[]{eirptId, eradjId, erptId});
            this.getModel().endInit();
        } else {
            Long irptId = MemberReader.findProcessMemberByNum(getCurModelNumber(), "IRpt").getId();
            Long radjId = MemberReader.findProcessMemberByNum(getCurModelNumber(), "RAdj").getId();
            Long rptId = MemberReader.findProcessMemberByNum(getCurModelNumber(), "Rpt").getId();
            this.getModel().beginInit();
            this.getModel().setValue(process, new Long[]{irptId, radjId, rptId});
            this.getModel().endInit();
        }
    }

    @Override
    public QFilter getTmpSpecialHandleQfilter() {
        // Returns 1 = 1, a condition every row satisfies.
        return new QFilter("1", "=", 1);
    }

    @Override
    public QFilter getQFilter() {
        // Extends the base filter in order: audit permission, template-less handling, the template
        // tree node, the one-time merge-control narrowing, then the org-view condition.
        QFilter filter = super.getQFilter();
        long currUserId = Long.parseLong(RequestContext.get().getUserId());
        // 将权限判断设置为线程缓存，防止重复查询
        boolean checkMGStatus = (Boolean) ThreadCache.get("checkMGStatus_" + currUserId + getModelId(),
                () -> BcmFunPermissionHelper.needCheckMGStatus(currUserId, getModelId()));
        // When the user needs the merge-control status check, checkAuditPerm's result, cached per
        // user and model for the request, is ANDed in.
        if (checkMGStatus) {
            // 间接审核权限检测
            QFilter auditPermFilter = (QFilter) ThreadCache.get("checkMGStatus_noperm_" + currUserId + getModelId(), this::checkAuditPerm);
            filter.and(auditPermFilter);
        }
        setNoneTempalteFilter(filter);
        String templateNumber = getPageCache().get("templateselectedNodeNumber");
        // The TemplateNone node keeps reports whose formula has no template; no node or the root
        // adds nothing; any other node keeps formulas assigned that template number.
        if (StringUtils.isNotEmpty(templateNumber) && "TemplateNone".equals(templateNumber)) {
            filter.and(new QFilter("chkformula.multitemplate.fbasedataid", "=", null));
        } else if (StringUtils.isNotEmpty(templateNumber) && !"root".equals(templateNumber)) {
            filter.and(new QFilter("chkformula.multitemplate.fbasedataid.number", "=", templateNumber));
        }
        // When opened from merge control, the chosen formula and process narrow only the first
        // filter built; the fromMergeControlExecuted flag stops them on later refreshes.
        if ((getFormCustomParam("mergedim") != null) && getPageCache().get("fromMergeControlExecuted") == null) {
            Long chkSettingId = (Long) getFormCustomParam("chksettingid");
            if (chkSettingId != null) {
                filter.and(new QFilter("chkformula", "=", chkSettingId));
            }
            Long processId = (Long) getFormCustomParam("processId");
            if (processId != null) {
                filter.and(new QFilter("process", "=", processId));
            }
            getPageCache().put("fromMergeControlExecuted", "true");
        }
        //校验公式 支持组织视图过滤 (cslscheme无值 且 公式未指定或指定了当前组织视图) 或 cslscheme为当前组织视图
        DynamicObject cslScheme = (DynamicObject) getModel().getValue("cslscheme");
        QFilter cslFilter = new QFilter("chkformula.mulcslscheme.fbasedataid", "=", null);
        // Example: with org view 7 chosen, a row passes if its cslscheme is 7, or if its cslscheme
        // is 0 and its formula lists no view or lists view 7. With no view chosen nothing is
        // added.
        if (cslScheme != null) {
            cslFilter.or("chkformula.mulcslscheme.fbasedataid", "=", cslScheme.getLong("id"));
            filter.and(new QFilter("cslscheme", "=", 0).and(cslFilter)
                    .or("cslscheme", "=", cslScheme.getLong("id")));
        }
        return filter;
    }

    private QFilter checkAuditPerm() {
        // Reads the merge-control status of the org tab's org for the page's period; submitted
        // gives 1 = 1, keeping every row, and anything else 1 = 0, hiding every row.
        long orgId = this.orgTabInfo.getId();
        long modelId = this.getModelId();
        long scenarioId = getId("scenario");
        long yearId = getId("year");
        long periodId = getId("period");
        McStatus mcStatus = McStatus.getMcStatus(modelId, orgId, scenarioId, yearId, periodId);
        if (mcStatus.getFlow().isSubmit()) {
            // 避免filter条件太长，直接把筛选条件置为1=1
            return new QFilter("1", "=", 1);
        } else {
            return new QFilter("1", "=", 0);
        }
    }

    /**
     * 获取当前选中的F7框的参数
     *
     * @param dims
     * @param property id获取单据维度的流水ID,number获取number
     * @return
     */
    protected Map<String, String> getCurrentFilterParam(List<String> dims, String property) {
        // Returns null at the first unset single-value dimension or empty process; otherwise each
        // other dimension maps to the requested property as a string, e.g. scenario and year with
        // property id give their two ids.
        Map<String, String> map = new HashMap<>();
        for (String key : dims) {
            if (process.equals(key)) {//process是多选字段，只校验非空，不放入结果
                DynamicObjectCollection doc = (DynamicObjectCollection) getModel().getValue(key);
                if (doc.isEmpty()) {
                    return null;

                }
            } else {
                DynamicObject dynamicObject = (DynamicObject) getModel().getValue(key);
                if (dynamicObject == null) {
                    return null;
                }
                map.put(key, dynamicObject.getString(property));
            }
        }
        return map;
    }

    /**
     * Queues check or recheck of the selected reports as a background task. It needs model,
     * scenario, year and period, a selection whose reports all still exist, and a non-root org in
     * the tree. Reports are grouped by org, unversioned orgs are dropped in a quote scenario, and
     * one context per org under the tree selection goes to the task helper; the outcome returns
     * through closedCallBack as chkTask.
     */
    private void checkUpCheck(ItemClickEvent evt) {
        // 勾稽检查添加组织-期间校验
        // 校验组织-期间是否为引用
        List<String> pageDims = Lists.newArrayList("model", "scenario", "year", "period");
        Map<String, String> map = getCurrentFilterParam(pageDims, "number");
        Map<String, String> f7IdMap = getCurrentFilterParam(pageDims, "id");
        if (map == null) {
            getView().showTipNotification(ResManager.loadKDString("请先选择维度成员。",
                "CheckUpChkReportPlugin_31",
                "fi-bcm-formplugin", new Object[0]));
            return;
        }
        BillList list = getControl("billlistap");
        if (CollectionUtils.isEmpty(list.getSelectedRows())) {
            getView().showTipNotification(ResManager.loadKDString("请先选择操作数据行。",
                "CheckUpChkReportPlugin_27",
                "fi-bcm-formplugin", new Object[0]));
            return;
        }
        Object[] ids = list.getSelectedRows().getPrimaryKeyValues();
        DynamicObjectCollection chkReports = QueryServiceHelper.query("bcm_chkreport", "id,org.id,org.number", new QFilter("id", "in", ids).toArray());
        // Fewer rows than ids means some selected reports were regenerated since the list loaded.
        if (chkReports.size() < ids.length) {
            throw new KDBizException(ResManager.loadKDString("勾稽报告已经刷新，请刷新列表后重试。",
                "CheckUpChkReportPlugin_38",
                "fi-bcm-formplugin", new Object[0]));//说明单据已经刷新过
        }
        String orgId = getPageCache().get("entityselectedNodeId");
        IDNumberTreeNode entityMemberById = MemberReader.findEntityMemberById(getCurModelNumber(), Long.parseLong(orgId));
        if (entityMemberById.getParent() == null) {
            getView().showTipNotification(ResManager.loadKDString("不允许在组织的根节点上执行勾稽检查。",
                "CheckUpChkReportPlugin_36",
                "fi-bcm-formplugin", new Object[0]));
            return;
        }

        Map<Long, List<Long>> orgId2ReportIds = new HashMap<>();
        // Example: reports 11 and 12 of org 5 and report 13 of org 6 give {5: [11, 12], 6: [13]},
        // so each org gets one context carrying all its report ids.
        chkReports.forEach(v -> orgId2ReportIds.computeIfAbsent(v.getLong("org.id"), p -> new ArrayList<>()).add(v.getLong("id")));

        // A single selected report whose org is quote-locked for the period stops the check
        // outright; with several reports this test is skipped and only the versioned-org filter
        // applies.
        if ((chkReports.size() == 1 && MergeControlHelper.isQuoteLocked(getModelId(), LongUtil.toLong(f7IdMap.get("scenario")),
                LongUtil.toLong(f7IdMap.get("year")), LongUtil.toLong(f7IdMap.get("period")),
                chkReports.get(0).getLong("org.id")))) {
            throw new KDBizException(FiBcmErrorCode.create("fi.bcm.scenarioVersionError"));
        }

        boolean isQuoteScene = MergeControlHelper.isQuoteScene(getModelId(), LongUtil.toLong(f7IdMap.get("scenario")));
        if (isQuoteScene) {
            Set<String> allVersionedOrgs = MergeControlHelper.getAllVersionedOrgs(
                    getModelId(), LongUtil.toLong(f7IdMap.get("scenario")),
                    LongUtil.toLong(f7IdMap.get("year")), LongUtil.toLong(f7IdMap.get("period")));
            chkReports.forEach(o -> {
                if (!allVersionedOrgs.contains(o.getString("org.number"))) {
                    orgId2ReportIds.remove(o.getLong("org.id"));
                }
            });

            if (orgId2ReportIds.isEmpty()) {
                throw new KDBizException(FiBcmErrorCode.create("fi.bcm.scenarioVersionError"));
            }
        }
        List<CalContext> ctxList = new ArrayList<>();

        final String fOrgId = orgId;
        orgId2ReportIds.forEach((k, v) -> {
            IDNumberTreeNode node = MemberReader.findEntityMemberById(getModelId(), k);
            // Orgs not found under the selected tree org produce no context and are left out of
            // the task.
            addCtxList(evt, map, fOrgId, ctxList, v, node);
        });
        // 勾稽检查放入后台任务执行
        if (isAllRecheck(evt)) {
            // Task type 4 is a recheck and 3 a check; closedCallBack reads the type back to choose
            // the log name.
            ChkCheckTaskHelper.createTask(getPlugin(), ctxList, 4);
        } else {
            ChkCheckTaskHelper.createTask(getPlugin(), ctxList, 3);
        }
    }

    /**
     * Returns node itself when the selected org id is the node or one of its ancestors; otherwise
     * it tries each shared copy the same way and returns the first copy under the selection, or
     * null. Shared copies are only read when the starting node is not itself a share.
     */
    private IDNumberTreeNode findNode(String orgId, IDNumberTreeNode node) {
        IDNumberTreeNode copyNode = node;
        List<IDNumberTreeNode> shareNodes = null;
        if (!copyNode.isShare()) {
            shareNodes = copyNode.getShareNodes();
        }
        do {
            if (String.valueOf(copyNode.getId()).equals(orgId)) {
                return node;
            }
            copyNode = copyNode.getParent();
        } while (copyNode != null);

        if (shareNodes != null) {
            for (IDNumberTreeNode shareNode : shareNodes) {
                IDNumberTreeNode node1 = findNode(orgId, shareNode);
                if (node1 != null) {
                    return node1;
                }
            }
        }
        return null;
    }

    private void addCtxList(ItemClickEvent evt, Map<String, String> map, String orgId, List<CalContext> ctxList, List<Long> reportIds, IDNumberTreeNode node) {
        // Builds one check context for an org when findNode places it under the tree selection:
        // the org number comes from the member found by id, originalOrgId from the node findNode
        // returned, which may be a shared copy, and the source type marks check or recheck.
        IDNumberTreeNode findNode = findNode(orgId, node);
        if (findNode != null) {
            CalContext ctx = new CalContext(map.get("model"), node.getNumber(), map.get("year"), map.get("period"),
                    map.get("scenario"), null);
            ctx.setProperty("reportIds", reportIds);
            ctx.setProperty("originalOrgId", findNode.getId());
            ctx.setProperty("chksourcetype", ChkSourceEnum.CHECK_REPORT);
            if (isAllRecheck(evt)) {
                ctx.setProperty("chksourcetype", ChkSourceEnum.RECHECK_REPORT);
            }
            ctxList.add(ctx);
        }
    }

    private void doRefreshBillList(SearchClickEvent evt) {
        // Rebuilds the list filter on search from the current model plus every fast and common
        // filter, turning the processfilter field into a comparison on process.number with its
        // operator and its value as text. Selection is cleared before the new filter applies; with
        // no model chosen nothing changes.
        FilterParameter filterParameter = evt.getFilterParameter();
        List<QFilter> fastQFilters = evt.getFastQFilters();
        List<QFilter> commonFilters = filterParameter.getQFilters();

        DynamicObject modelDy = (DynamicObject) getModel().getValue("model");
        if(modelDy!=null){
            QFilter qFilter = new QFilter("model", "=", modelDy.getLong("id"));
            if (CollectionUtils.isNotEmpty(fastQFilters)) {
                for (QFilter fastFilter : fastQFilters) {
                    if ("processfilter".equals(fastFilter.getProperty())) {
                        qFilter.and("process.number", fastFilter.getCP(), fastFilter.getValue().toString());
                    } else {
                        qFilter.and(fastFilter);
                    }
                }
            }
            if (CollectionUtils.isNotEmpty(commonFilters)) {
                for (QFilter commonFilter : commonFilters) {
                    if ("processfilter".equals(commonFilter.getProperty())) {
                        qFilter.and("process.number", commonFilter.getCP(), commonFilter.getValue().toString());
                    } else {
                        qFilter.and(commonFilter);
                    }
                }
            }

            BillList billList = getView().getControl("billlistap");
            billList.clearSelection();
            billList.setFilter(qFilter);
            billList.refresh();
        }
    }
    @Override
    public void setFilter(SetFilterEvent e) {
        // Runs on each list load: if no filter on model is present yet, the full getQFilter is
        // added, otherwise only the enabled-formula condition, so reports of disabled formulas
        // never appear either way.
        super.setFilter(e);
        List<QFilter> qFilters = e.getQFilters();
        if (qFilters.stream().noneMatch(q -> "model".equals(q.getProperty()))) {
            qFilters.add(this.getQFilter().and(new QFilter("chkformula.status", "=", CHKFormulaStatusEnum.enable.getIndex())));
        } else {
            qFilters.add(new QFilter("chkformula.status", "=", CHKFormulaStatusEnum.enable.getIndex()));
        }
    }
    /**
     * 查询传入维度的ID
     *
     * @param f7Name
     * @return
     */
    public Long getId(String f7Name) {
        // Returns the id of a DynamicObject value, otherwise casts the raw value to Long, so an
        // unset field gives null.
        Object value = getModel().getValue(f7Name);
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        return (Long) value;
    }
}
