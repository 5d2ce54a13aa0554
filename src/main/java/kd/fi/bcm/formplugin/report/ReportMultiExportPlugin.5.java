package kd.fi.bcm.formplugin.report;

import com.alibaba.fastjson.JSONArray;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.integrationnew.util.IntegrationUtil;
import kd.fi.bcm.business.util.dynamicobject.DynamicObjectCollectionUtil;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.integration.RpaIniFileEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

public class ReportMultiExportPlugin extends AbstractBaseFormPlugin {
    String excelfiletype;
    protected String reportDataType = "ERpt#ATTotal";

    private void fillBackDefinedProp(DynamicObjectCollection newdoc) {
        List<Long> ids = DynamicObjectCollectionUtil.getPKList(newdoc, "mid1");
        // Collectors.toMap throws IllegalStateException if two rows share the same mid1.
        Map<Long, String> id2Ranges = newdoc.stream().collect(Collectors.toMap(k -> k.getLong("mid1"), v -> v.getString("filltypevalue1")));
        QFBuilder qf = new QFBuilder("id", "in", ids);
        Map<Object, DynamicObject> id2newDys = BusinessDataServiceHelper.loadFromCache("bcm_definedpropertyvalue", "id,number,name,propertyid.number,propertyid.name", qf.toArray());
        int newSize = ids.size();
        // The entry is cleared even when nothing is found, so no ids or no matches leaves the grid
        // empty.
        getModel().deleteEntryData("orgentry");
        if (newSize > 0 && id2newDys != null && !id2newDys.isEmpty()) {
            int rows[] = getModel().batchCreateNewEntryRow("orgentry", newSize);
            getModel().beginInit();
            // i counts filled rows, not ids, so found values are packed from row 0. Ids missing
            // from the new data leave the last rows of the batch unfilled.
            int i = 0; // 循环上一次取得的ids, 在新的集合中不一定都存在
            for (Long id : ids) {
                DynamicObject object = id2newDys.get(id);
                if (object != null) {
                    getModel().setValue("definedprop_number", object, rows[i]);
                    getModel().setValue("definedprop_number_id", object.getLong("id"), rows[i]);
                    getModel().setValue("membrange", id2Ranges.get(id), rows[i]);
                    i++;
                }
            }
            getModel().endInit();
            getView().updateView("orgentry");
        }
    }

    int viewDataunit = 0;
    BigDecimal divisor = BigDecimal.ONE;
    String scaleStr = "";
    int scale = 2;

    /**
     * Separator for INI rule codes and names in both the label and the page cache.
     */
    private final static String JOIN_STR = "&";

    private void setClickLable(ClosedCallBackEvent e, String ctrlKey, String cacheKey) {
        if (e.getReturnData() == null) {
            return;
        }
        // Sheet and file pickers return a map with joiner, ruleNumbers, ruleNames and txt; joiner
        // and both lists must be non-null for String.join.
        if ("sheetclick".equals(ctrlKey) || "fileclick".equals(ctrlKey)) {
            Map<String, Object> returnData = (Map<String, Object>) e.getReturnData();
            String joiner = (String) returnData.get("joiner");
            List<String> ruleNumbers = (List<String>) returnData.get("ruleNumbers");
            List<String> ruleNames = (List<String>) returnData.get("ruleNames");
            String fixvalue = (String) returnData.get("txt");
            getPageCache().put(cacheKey, String.join(joiner, ruleNumbers));
            if ("sheetclick".equals(ctrlKey)) {
                // Sheet and file selections go to separate cache keys, so each keeps its own rule
                // list and joiner.
                getPageCache().put("sheetruleselect", toByteSerialized(ruleNumbers));
                getPageCache().put("sheetconectstr", joiner);
            } else if ("fileclick".equals(ctrlKey)) {
                getPageCache().put("fileruleselect", toByteSerialized(ruleNumbers));
                getPageCache().put("connectstr", joiner);
            }
            getPageCache().put(cacheKey + "txt", fixvalue);
            Label label = getView().getControl(ctrlKey);
            label.setText(String.join(joiner, ruleNames));
            getPageCache().put(ctrlKey, String.join(joiner, ruleNames));
            saveFileNameRule(cacheKey, joiner, ruleNumbers, fixvalue, String.join(joiner, ruleNames));
        } else if ("iniclick".equals(ctrlKey)) {
            List<String> returnData = (List<String>) e.getReturnData();
            IntegrationUtil.saveIniRule(returnData, getIsSchemeId());
            if (returnData != null) {
                String ruleNames = returnData.stream().map(r -> RpaIniFileEnum.getNameByCode(r)).collect(Collectors.joining(ReportMultiExportPlugin.JOIN_STR));
                String ruleNumbers = returnData.stream().collect(Collectors.joining(ReportMultiExportPlugin.JOIN_STR));
                Label iniclickLabel = getView().getControl("iniclick");
                // An empty code list yields an empty name string, so the label falls back to the
                // default caption.
                iniclickLabel.setText(StringUtils.isEmpty(ruleNames) ? ResManager.loadKDString("INI组织编码规则", "ISDimMemberAndComSettingPlugin_29", "fi-bcm-formplugin") : ruleNames);
                getPageCache().put("iniruleselect", toByteSerialized(ruleNumbers));
            }
        }
    }

    /**
     * 保存文件导出命名规则
     */
    private void saveFileNameRule(String cacheKey, String joiner, List<String> ruleNumbers, String fixvalue, String clickName) {
        Long userId = LongUtil.toLong(RequestContext.getOrCreate().getUserId());
        QFilter filter = new QFilter("user.id", "=", userId);
        String planDetailId = getPageCache().get("planDetailId");
        String ruleId = getPageCache().get("ruleId");
        if (planDetailId != null) {
            filter.and(new QFilter("plan", "=", LongUtil.toLong(planDetailId)));
        } else {
            // With no plan in the page cache, the rule is looked up under plan -1.
            filter.and(new QFilter("plan", "=", -1));
        }
        DynamicObject ruleDy = null;
        if (ruleId == null) {
            ruleDy = BusinessDataServiceHelper.loadSingle("bcm_exportfilenamerule", "user,excelfiletype,filerule,sheetrule,filename,sheetname,fixvalue,sheetfixvalue," +
                    "connectstr,sheetconnectstr,plan,plan.id", new QFilter[]{filter});
        } else {
            ruleDy = BusinessDataServiceHelper.loadSingle(ruleId, "bcm_exportfilenamerule");
        }
        // A rule loaded by cached ruleId may belong to another plan; in that case a fresh record
        // is built for this user and plan, so one plan's rule is never overwritten by another's.
        if (ruleDy == null || (planDetailId != null && ruleDy.get("plan") != null && !planDetailId.equals(ruleDy.getString("plan.id")))) {
            ruleDy = BusinessDataServiceHelper.newDynamicObject("bcm_exportfilenamerule");
            ruleDy.set("user", userId);
            ruleDy.set("plan", LongUtil.toLong(planDetailId));
        }
        ruleDy.set("excelfiletype", getModel().getValue("excelfiletype"));
        // Only the side named by cacheKey ("filerule" or "sheetrule") takes the new values; the
        // other side keeps what was stored. Any other cacheKey changes only excelfiletype.
        ruleDy.set("filerule", "filerule".equals(cacheKey) ? toByteSerialized(ruleNumbers) : ruleDy.get("filerule"));
        ruleDy.set("sheetrule", "sheetrule".equals(cacheKey) ? toByteSerialized(ruleNumbers) : ruleDy.get("sheetrule"));
        ruleDy.set("filename", "filerule".equals(cacheKey) ? clickName : ruleDy.get("filename"));
        ruleDy.set("sheetname", "sheetrule".equals(cacheKey) ? clickName : ruleDy.get("sheetname"));
        ruleDy.set("fixvalue", "filerule".equals(cacheKey) ? fixvalue : ruleDy.get("fixvalue"));
        ruleDy.set("sheetfixvalue", "sheetrule".equals(cacheKey) ? fixvalue : ruleDy.get("sheetfixvalue"));
        ruleDy.set("connectstr", "filerule".equals(cacheKey) ? joiner : ruleDy.get("connectstr"));
        ruleDy.set("sheetconnectstr", "sheetrule".equals(cacheKey) ? joiner : ruleDy.get("sheetconnectstr"));
        DynamicObject[] save = (DynamicObject[]) SaveServiceHelper.save(new DynamicObject[]{ruleDy});
        // Caching the saved id makes the next save update this same record instead of searching by
        // user and plan again.
        getPageCache().put("ruleId", String.valueOf(save[0].getPkValue()));
    }


    /**
     * 往Grid里添数据
     */
    private void setEntryGrid(ClosedCallBackEvent e, String entryGridKey, String baseDataKey, String entityForm, String entryFiled) {
        if (e.getReturnData() == null)
            return;
        ListSelectedRowCollection lsc = (ListSelectedRowCollection) e.getReturnData();
        DynamicObjectCollection selectedDoc = getModel().getEntryEntity(entryGridKey);
        EntryGrid reportentry = getView().getControl(entryGridKey);
        // Ids already in the grid are read from org_number_id or report_number_id, depending on
        // the grid, so repeated picks are dropped before rows are created.
        Set<Object> idSet = DynamicObjectCollectionUtil.getFieldSet(selectedDoc, "orgentry".equals(entryGridKey) ? "org_number_id" : "report_number_id");
        // 查询出之前选的数据, 然后去除掉那些重复的
        Predicate<ListSelectedRow> iscontain = listSelectedRow -> idSet.contains(listSelectedRow.getPrimaryKeyValue());
        lsc.removeIf(iscontain);
        int size = lsc.size();
        // Nothing is added when every picked row is already present.
        if (size == 0) {
            return;
        }
        int newRowIndex[] = reportentry.getModel().batchCreateNewEntryRow(entryGridKey, size);
        Map<Object, DynamicObject> tempMap = getSelectedBaseData(lsc, entityForm, entryFiled);
        initEntryModel(baseDataKey, reportentry, size, tempMap, newRowIndex);
        if (entryGridKey.equals("orgentry")) {
            getView().setVisible(false, "cynumber");
            getView().setVisible(true, "org_ec");
            DynamicObjectCollection doc = getModel().getEntryEntity(entryGridKey);
            // cynumber is refreshed for every row of the entry, not only the new ones.
            for (DynamicObject value : doc) {
                String cyNumber = value.getDynamicObject("org_number").getDynamicObject("currency").getString("number");
                value.set("cynumber", cyNumber);
            }
        }
    }


    private void initEntryModel(String baseDataKey, EntryGrid reportentry, int size, Map<Object, DynamicObject> tempMap, int newRowIndex[]) {
        if (newRowIndex != null) {
            int i = 0;
            for (Map.Entry<Object, DynamicObject> objectEntry : tempMap.entrySet()) {
                // Rows are filled in the map's iteration order. The matching id field is written
                // too: org_number_id for "org_number", report_number_id for any other key.
                getModel().setValue(baseDataKey, objectEntry.getValue(), newRowIndex[i]);
                getModel().setValue("org_number".equals(baseDataKey) ? "org_number_id" : "report_number_id", objectEntry.getKey(), newRowIndex[i]);
                i++;
            }
        } else {
            // Without row indexes, values go into rows 0 to size-1, and no id field is written.
            int i = 0;
            for (Map.Entry<Object, DynamicObject> objectEntry : tempMap.entrySet()) {
                if (i < size) {
                    reportentry.getModel().setValue(baseDataKey, objectEntry.getValue(), i);
                    i++;
                }
            }
        }
    }

    private Map<Object, DynamicObject> getSelectedBaseData(ListSelectedRowCollection lsc, String entityForm, String entryFiled) {
        List<Long> ids = DynamicObjectCollectionUtil.getMultiF7DyIds(lsc);
        QFBuilder qf = new QFBuilder("id", "in", ids);
        return BusinessDataServiceHelper.loadFromCache(entityForm, entryFiled, qf.toArray());
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        if ("excelfiletype".equals(propertyName)) {
            String excelfiletype = (String) e.getChangeSet()[0].getNewValue();
            // Choosing "3" makes scheme, flow status and file address mandatory and loads the
            // scheme items.
            if ("3".equals(getModel().getValue("excelfiletype"))) {
                ComboEdit schemeNm = getControl("schemename");
                ComboEdit entityFlowStatus = getControl("entityflowstatus");
                TextEdit fileAdrs = getControl("fileaddress");
                schemeNm.setMustInput(true);
                entityFlowStatus.setMustInput(true);
                fileAdrs.setMustInput(true);
                setSchemeComboItem();
            } else {
                getModel().setValue("schemename", null);
                Object oldValue = e.getChangeSet()[0].getOldValue();
                // Leaving "3" clears the scheme and rebuilds the org entry from the form's "org"
                // parameter.
                if ("3".equals(oldValue)) {
                    reduction();
                }
            }

            setLabelName(excelfiletype);
            loadFileTypeCombo(excelfiletype);
            setControlVisible();
        } else if ("filetype".equals(propertyName)) {
            setControlVisible();
        } else if ("box_unweave".equals(propertyName) || "box_weaving".equals(propertyName) || "box_complete".equals(propertyName)
                || "box_commit".equals(propertyName) || "box_back".equals(propertyName)) {
            // box_all is checked only when all five status boxes are checked.
            boolean value = (Boolean) getModel().getValue("box_unweave") && (Boolean) getModel().getValue("box_weaving")
                    && (Boolean) getModel().getValue("box_complete") && (Boolean) getModel().getValue("box_commit")
                    && (Boolean) getModel().getValue("box_back");
            // Writing box_all inside beginInit/endInit keeps the box_all branch below from running
            // and overwriting the five boxes.
            getModel().beginInit();
            setCheckbox("box_all", value);
            getModel().endInit();
        } else if ("box_all".equals(propertyName)) {
            boolean value = (Boolean) getModel().getValue("box_all");
            getModel().beginInit();
            setAllCheckbox(value);
            getModel().endInit();
        } else if ("isdealscalegroup".equals(propertyName)) {
            String excelfiletype = (String) e.getChangeSet()[0].getNewValue();
            // The scale field is disabled only when the new value is "2".
            getView().setEnable(!"2".equals(excelfiletype), "scale");
        } else if ("pack_download".equals(propertyName)) {
            boolean value = (Boolean) e.getChangeSet()[0].getNewValue();
            setCheckbox("pack_download", value);
        } else if ("schemename".equals(propertyName)) {
            String scheme = (String) e.getChangeSet()[0].getNewValue();
            String fileType = (String) getModel().getValue("filetype");
            getPageCache().put("isschemeid", scheme);
            if (StringUtils.isNotEmpty(scheme)) {
                // For file type "4", the create and merge INI options stay hidden; only the coding
                // rule controls are shown.
                if ("4".equals(fileType)) {
                    getView().setVisible(true, "inientitycoderule", "iniclick");
                    getView().setVisible(false, "createinifile", "mergeinifile");
                } else {
                    getView().setVisible(true, "createinifile", "mergeinifile", "inientitycoderule", "iniclick");
                }
                // scheme must be a numeric id string; it is also parsed with Long.parseLong below,
                // which throws on anything else.
                QFilter qf = new QFilter("scheme", "=", LongUtil.toLong(scheme));
                DynamicObjectCollection values = QueryServiceHelper.query("bcm_iniruledata", "value", new QFilter[]{qf});
                String ruleNames = values.stream().map(v -> v.getString("value")).map(r -> RpaIniFileEnum.getNameByCode(r)).collect(Collectors.joining(ReportMultiExportPlugin.JOIN_STR));
                String ruleNumbers = values.stream().map(v -> v.getString("value")).collect(Collectors.joining(ReportMultiExportPlugin.JOIN_STR));
                Label iniclickLabel = getView().getControl("iniclick");
                // With no stored INI rule values for the scheme, the label and cache fall back to
                // this default pair joined by JOIN_STR.
                ruleNames = StringUtils.isEmpty(ruleNames) ? ResManager.loadKDString("本企业代码&报表类型码", "ISDimMemberAndComSettingPlugin_32", "fi-bcm-formplugin") : ruleNames;
                ruleNumbers = StringUtils.isEmpty(ruleNumbers) ? "enterpriseCode&reportTypeCode" : ruleNumbers;
                iniclickLabel.setText(ruleNames);
                getPageCache().put("iniruleselect", toByteSerialized(ruleNumbers));

                //刷新template F7字段数据范围
                //先从sheet方案映射中拿到非重复的template
                DynamicObjectCollection sheetMappings = QueryServiceHelper.query("bcm_issheetmapping", "id,template,template.number",
                        new QFilter[]{new QFilter("scheme", "=", Long.parseLong(scheme)), new QFilter("mappingstatus", "=", "1"),
                                new QFilter("effectstatus", "=", "1")}, "seqnum");
                List<Object> templateIds = new ArrayList<>(sheetMappings.size());
                Set<String> numbers = new HashSet<>(16);
                sheetMappings.forEach(dyn -> {
                    if (numbers.contains(dyn.getString("template.number"))) {
                        return;
                    }
                    numbers.add(dyn.getString("template.number"));
                    templateIds.add(dyn.get("template"));
                });
                refreshTempWithJQ(templateIds);
            }
        } else if ("reportdata".equals(propertyName)) {
            String reportDataType = (String) e.getChangeSet()[0].getNewValue();
            ReportDataSelectScheme rdss = ReportDataSelectScheme.getReportDataSelectScheme(getPageCache());
            Map<String, DynamicObject> dimNum2Items = rdss.searchSchemeByNumber(reportDataType);
            // Currency and scenario change only when the selected scheme supplies that dimension;
            // otherwise the current values stay.
            if (dimNum2Items.get(DimTypesEnum.CURRENCY.getNumber()) != null) {
                getModel().setValue("currency", dimNum2Items.get(DimTypesEnum.CURRENCY.getNumber()));
            }
            if (dimNum2Items.get(DimTypesEnum.SCENARIO.getNumber()) != null) {
                getModel().setValue("scenario", dimNum2Items.get(DimTypesEnum.SCENARIO.getNumber()));
            }
        } else if ("filterdim".equals(propertyName)) {
            String newValue = (String) e.getChangeSet()[0].getNewValue();
            if (StringUtils.isEmpty(newValue)) {
                // Only the first selected row is cleared, so at least one row must be selected
                // here.
                int selectIndexs[] = ((EntryGrid) getView().getControl("reportentry")).getSelectRows();
                getModel().beginInit();
                getModel().setValue("filterdimdata", null, selectIndexs[0]);
                getModel().endInit();
                getView().updateView("filterdimdata", selectIndexs[0]);
            }

        } else if ("createinifile".equals(propertyName)) {
            Boolean createIniFileStatus = (Boolean) getModel().getValue("createinifile");
            // Turning off INI creation also unchecks and hides merging.
            if (!createIniFileStatus) {
                getModel().setValue("mergeinifile", Boolean.FALSE);
                getView().setVisible(Boolean.FALSE, "mergeinifile");
            } else {
                getView().setVisible(Boolean.TRUE, "mergeinifile");
            }
        } else if ("scenario".equals(propertyName)) {
            // The periods are cleared on every scenario change. Entries are refreshed only when a
            // scenario is set, not when it is cleared.
            getModel().setValue("startperiod", null);
            getModel().setValue("endperiod", null);
            if (e.getChangeSet()[0].getNewValue() != null) {
                refreshEntryOnScenario(((DynamicObject) e.getChangeSet()[0].getNewValue()).getLong("id"));
            }
        }
    }


    /**
     * 按界面传入的 org 参数重新填充组织分录
     */
    private void reduction() {
        EntryGrid orgEntryGrid = getView().getControl("orgentry");
        orgEntryGrid.getModel().deleteEntryData("orgentry");
        // The "org" parameter is read as a JSON array of Long ids. An empty array leaves the org
        // entry empty.
        Long[] orgIds = ((JSONArray) getView().getFormShowParameter().getCustomParam("org")).toArray(new Long[0]);
        if (orgIds != null && orgIds.length > 0) {
            Map<Object, DynamicObject> orgMap = getBaseOrgMap(orgIds);
            orgEntryGrid.getModel().batchCreateNewEntryRow("orgentry", orgMap.size());
            initEntryModel("org_number", orgEntryGrid, orgMap.size(), orgMap, null);
            initShowFiledControl();
        }
    }
}
