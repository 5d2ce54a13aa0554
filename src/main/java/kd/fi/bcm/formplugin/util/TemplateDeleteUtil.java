/*
 * Deletes a set of templates of one model together with the records in other entities and tables
 * that point at them, all under one transaction handle. deleteTemplates is the entry point. It
 * reads the templates' id, number and group, then calls the private helpers in a fixed order, each
 * removing or detaching one kind of dependent data by model and template id. Around those calls it
 * deletes the template rows and clears template caches. Check formulas are handled differently: a
 * formula is disabled, not deleted, and only when every template it references lies in a group
 * whose templates are all being deleted. A failure rolls back and is reported through the given
 * OperationResult instead of being thrown.
 */
package kd.fi.bcm.formplugin.util;

import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.serviceHelper.TemplateServiceHelper;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.db.SQLBuilder4RDB;
import kd.fi.bcm.common.enums.chkcheck.CHKFormulaStatusEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.report.floatreport.AutoFloatUtil;

/**
 * 模板相关删除逻辑封装在此类中
 */
public class TemplateDeleteUtil {
    /**
     * Field names shared by most filters below; nearly every dependent entity stores the owning
     * model and the template under these names.
     */
    private static final String TEMPLATE = "template";
    private static final String MODEL = "model";
    /**
     * Resource project name passed to ResManager when loading the localized error text.
     */
    private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";

    /**
     * templateIds holds template primary keys and is used as given by every helper, so it must not
     * be empty; the in-list built for the SQL update in deleteAdjustLinkTemplateData would
     * otherwise be empty.
     */
    public static void deleteTemplates(Long modelId, List<Object> templateIds, List<String> successNums, OperationResult operationResult){

        // Every helper runs inside this handle, so a failure in any step can undo the database
        // work of the steps before it.
        try (TXHandle tx = TX.required()) {
            try {
                QFilter filter1 = new QFilter(MODEL, QCP.equals, modelId);
                // The in-filter together with the model filter drops any id that belongs to
                // another model from this query; the result feeds only the check-formula step,
                // which needs each template's group.
                QFilter filter2 = new QFilter("id", QCP.in, templateIds.toArray());
                QFilter[] filters = {filter1, filter2};
                // Read before any deletion so the number and group of each template are still
                // available.
                DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper
                        .query("bcm_templateentity", "id,number,group", filters);


                //删除关联数据收集指引
                deleteDataCollectOrder(modelId, templateIds);
                //删除关联业务规则
                deleteBizRuleByTemplate(templateIds);
                //删除我的表单中的模板
                NewMyTemplateUtil.clearAllMytemplateRecords(modelId, templateIds);
                //删除模板分配记录
                deleteDistributionAboutTemplate(modelId, templateIds);
                //删除 模板自定义公式
                deleteUserDefCvtFormulaByTemplate(modelId, templateIds);

                //处理模板所关联的校验公式
                deleteChkReportByTemplate(modelId, templateIds, dynamicObjectCollection);
                //删除多维翻页选择
                deletePageSelectByTemplate(templateIds);
                //删除拓展模型引用
                deleteExtendModelRef(modelId, templateIds);

                //删除模板停用周期表
                deleteTemplateDisCt(modelId, templateIds);
                //删除模板
                deleteTemplate(templateIds);

                //清除当前体系下模板缓存
                TemplateServiceHelper.removeTemplateModelCacheByIds(modelId, templateIds.toArray());

                // 清空联动分录中引用的模板
                deleteAdjustLinkTemplateData(modelId,templateIds);

                //删除报表数据自定义设置
                deleteTemplateRptDataSet("bcm_reportdata_custseting", new QFilter[]{new QFilter("template.id", QCP.in, templateIds)});
                //删除期初维度
                deleteTemplateBeginPeriods("bcm_beginperioddims", new QFilter[]{new QFilter("template.id", QCP.in, templateIds)});
                //删除模板起始期间
                QFilter clearTimeFilter = new QFilter(MODEL, QCP.equals, modelId).and(TEMPLATE, QCP.in, templateIds);
                // Start periods are matched by both model and template; the two deletes just above
                // filter on template.id only.
                DeleteServiceHelper.delete("bcm_temp_startperiod", new QFilter[]{clearTimeFilter});
                //删除附件
                deleteAttachFiles(modelId,templateIds);
                //清空备选浮动缓存
                AutoFloatUtil.clearTemplateAlternateFloatCache(modelId, templateIds.toArray());
            }
            catch (Throwable e) {
                // The exception is swallowed after the rollback is marked: the caller learns of
                // the failure only through the error added to operationResult, whose message
                // embeds e.getMessage() in the %s slot.
                tx.markRollback();
                OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                operateErrorInfo.setLevel(ErrorLevel.Error);
                operateErrorInfo.setMessage(
                        ResManager.loadKDString("删除失败:%s。", "TemplateListPlugin_58", FI_BCM_FORMPLUGIN,
                                e.getMessage()));
                operationResult.addErrorInfo(operateErrorInfo);
                return;
            }
        }
    }

    /**
     * 删除附件
     */
    private static void deleteAttachFiles(Long modelId, List<Object> templateIds) {
        // Only note records of this model and these templates whose attachmenttype equals "2" are
        // selected.
        QFBuilder qfBuilder=new QFBuilder(TemplateDeleteUtil.MODEL,QCP.equals,modelId);
        qfBuilder.add(TemplateDeleteUtil.TEMPLATE, QCP.in,templateIds);
        qfBuilder.add("attachmenttype",QCP.equals,"2");
        List<Long> ids= QueryServiceHelper.query("bcm_chknoteinfo",
                        "id",qfBuilder.toArray())
                .stream()
                .map(dyn->dyn.getLong("id"))
                .collect(Collectors.toList());
        // Skips both deletes when no note matched, so no empty in-filter is issued.
        if(!ids.isEmpty()){
            DeleteServiceHelper.delete("bcm_chknoteinfo",new QFilter("id",QCP.in,ids).toArray());
            // Attachments are found through the note ids collected before the notes were removed,
            // so the order of these two deletes does not affect which attachments go.
            DeleteServiceHelper.delete("bcm_chkattachment",new QFilter("noteinfo",QCP.in,ids).toArray());
        }
    }

    /**
     * 清空联动分录中引用的模板
     */
    private static void deleteAdjustLinkTemplateData(Long modelId, List<Object> templateIds) {
        // Ids are stringified and de-duplicated before joining, for example [101, 102, 101]
        // becomes "in (101,102)"; matching rows keep their entry but point at template 0.
        String sql = String.format("update t_bcm_linkageentry set ftemplateid = 0 where ftemplateid in (%s)",
                String.join(",", templateIds.stream().map(Object::toString).distinct().toArray(String[]::new)));
        DB.execute(BCMConstant.DBROUTE, sql);
        // The update bypasses the entity layer, so cached linkage mapping objects are cleared to
        // stop them showing the old template id.
        SaveServiceHelper.clearDataEntityCache("bcm_linkagemapping");

    }

    /**
     * Thin wrapper; the caller supplies both the entity name and the filter, which here matches on
     * template.id without a model condition.
     */
    private static void deleteTemplateRptDataSet(String bcmReportdataCustom, QFilter[] qFilters) {
        DeleteServiceHelper.delete(bcmReportdataCustom, qFilters);
    }

    private static void deleteTemplateBeginPeriods(String bcmReportdataCustom, QFilter[] qFilters) {
        DeleteServiceHelper.delete(bcmReportdataCustom, qFilters);
    }

    /**
     * Removes disabled-cycle rows that match both the model and one of the templates.
     */
    private static void deleteTemplateDisCt(Long modelId, List<Object> templateIds) {
        QFilter qFilter = new QFilter(MODEL, QCP.equals, modelId);
        qFilter.and(TEMPLATE, QCP.in, templateIds);
        DeleteServiceHelper.delete("bcm_tempdiscycletable", qFilter.toArray());
    }

    private static void deleteExtendModelRef(Long modelId, List<Object> templateIds) {
        QFilter qFilter = new QFilter(MODEL, QCP.equals, modelId);
        qFilter.and(TEMPLATE, QCP.in, templateIds);
        DeleteServiceHelper.delete("bcm_extmodelref", qFilter.toArray());
    }


    private static void deleteChkReportSettingByTemplate(Long modelId, List<Object> templateIds,
                                                         DynamicObjectCollection dynamicObjectCollection) {
        List<Long> idList = new ArrayList<>(12);
        List<String> numberList = new ArrayList<>(12);
        QFilter filter1 = new QFilter(MODEL, QCP.equals, modelId);
        for (DynamicObject object : dynamicObjectCollection) {
            String number = object.getString("number");
            QFilter filter2 = new QFilter("rformulatemp", QCP.like,
                    "%\"@TMP." + number + "\"%").or(new QFilter("lformulatemp", QCP.like,
                    "%\"@TMP." + number + "\"%"));
            QFilter[] filters = {filter1, filter2};
            DynamicObjectCollection ids = QueryServiceHelper.query("bcm_chkformulasetting", "id,number",
                    filters);
            for (DynamicObject id : ids) {
                idList.add(id.getLong("id"));
            }
            numberList.add(number);
        }

        DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("bcm_chkformulasetting"),
                idList.toArray());

        //删除校验表相关
        QFilter filter2 = new QFilter("chkformula", QCP.in, idList.toArray());
        QFilter[] filters = {filter1, filter2};
        DeleteServiceHelper.delete("bcm_chkreport", filters);

        //收集同编码首版本模板
        QFilter filter3 = new QFilter("number", QCP.in, numberList.toArray());
        QFilter filter4 = new QFilter("versionnumber", QCP.equals, 1.0);
        QFilter[] filter = {filter1, filter3, filter4};
        DynamicObjectCollection templateIdList = QueryServiceHelper.query("bcm_templateentity", "id,number",
                filter);
        templateIdList.forEach(dy -> templateIds.add(dy.getLong("id")));

        SQLBuilder4RDB sql = new SQLBuilder4RDB();
        sql.append("DELETE FROM t_bcm_chkformulaentry where fbasedataid in (")
                .append(Joiner.on(",").join(templateIds)).append(")");
        kd.bos.db.DBRoute BCM_DB_Router = kd.bos.db.DBRoute.of("bcm");
        DB.execute(BCM_DB_Router, sql.toString());
    }

    /**
     * 删除模板的多维翻页选择
     */
    private static void deletePageSelectByTemplate(List<Object> templateIds) {
        // Ids are converted to Long before filtering on the template field, with no model
        // condition.
        QFilter filter = new QFilter(TEMPLATE, QCP.in,
                ConvertUtil.convertObjsToLongs(templateIds));
        BusinessDataWriter.delete("bcm_pageselect",
                new QFilter[]{filter});
    }

    /**
     * Works per template group. A group takes part only if none of its templates survives the
     * deletion. Check formulas referencing templates in those groups lose those template entries,
     * and a formula is disabled and its check-report rows removed only when all its template
     * entries fall in such groups.
     */
    private static void deleteChkReportByTemplate(Long modelId, List<Object> templateIds,
                                                  DynamicObjectCollection dynamicObjectCollection) {
        QFilter filter1 = new QFilter(MODEL, QCP.equals, modelId);

        Set<Long> groupList = new HashSet<>(12);

        for (DynamicObject object : dynamicObjectCollection) {

            // Collects the distinct groups of the templates being deleted, taken from the rows
            // read in deleteTemplates.
            groupList.add(object.getLong("group"));
        }

        QFilter filter2 = new QFilter("group", QCP.in,
                groupList.toArray());

        DynamicObjectCollection templateCollection = QueryServiceHelper.query("bcm_templateentity",
                "id,versionnumber,group,number,effectivedate,expiringdate", new QFilter[]{filter1, filter2});
        // 分组中仍有未删除的模板时不处理该分组
        for (DynamicObject template : templateCollection) {
            // Drops a group that still holds a template not being deleted. For example, if group 9
            // has templates 1, 2 and 3 and only 1 and 2 are deleted, template 3 keeps group 9 out
            // of the set.
            if(!templateIds.contains(template.get("id"))){
                groupList.remove(template.getLong("group"));
            }
        }

        // Selects formulas having at least one multitemplate entry whose template lies in a
        // remaining group; the query returns one row per such entry.
        QFilter filter3 = new QFilter("multitemplate.fbasedataid.group", QCP.in,
                groupList.toArray());

        QFilter[] filter = {filter1, filter3};

        DynamicObjectCollection doc = QueryServiceHelper
                .query("bcm_chkformulasetting", "id,multitemplate,multitemplate.fbasedataid,multitemplate.pkid",
                        filter);

        Set<Long> ids = new HashSet<>(doc.size());
        Set<Long> pkIds = new HashSet<>(doc.size());
        Set<Long> needDeleteChkFormulaSettingId = new HashSet<>(doc.size());
        // Maps each formula id to the template ids of its matching entries, built from the
        // group-filtered rows.
        Map<Long, List<Long>> chkFormulaSettingMap = new HashMap<>(doc.size());
        doc.forEach(dy1 -> {
            Long id = dy1.getLong("id");

            ids.add(id);
            pkIds.add(dy1.getLong("multitemplate.pkid"));
            List<Long> idList = new ArrayList<>(12);
            // Both branches end with the entry's template id appended to the formula's list; the
            // branch only decides whether a new list is created.
            if (chkFormulaSettingMap.containsKey(id)) {
                idList = chkFormulaSettingMap.get(id);
                idList.add(dy1.getLong("multitemplate.fbasedataid"));
                chkFormulaSettingMap.put(dy1.getLong("id"), idList);
            } else {
                idList.add(dy1.getLong("multitemplate.fbasedataid"));
                chkFormulaSettingMap.put(dy1.getLong("id"), idList);
            }

        });

        if (!ids.isEmpty()) {
            QFilter filter4 = new QFilter("id", QCP.in,
                    ids.toArray());

            QFilter[] filters = {filter1, filter4};

            // Re-reads the same formulas without the group filter, so every template entry of each
            // formula is seen, not only the matching ones.
            DynamicObjectCollection docC = QueryServiceHelper.query("bcm_chkformulasetting",
                    "id,multitemplate.fbasedataid,multitemplate.pkid", filters);

            needDeleteChkFormulaSettingId.addAll(ids);
            docC.forEach(dy1 -> {
                Long id = dy1.getLong("id");
                Long baseDataId = dy1.getLong("multitemplate.fbasedataid");
                List<Long> baseDataIdList = chkFormulaSettingMap.get(id);
                // Any entry whose template is missing from the matching list keeps the formula
                // enabled. For example, formula 7 references templates 1 and 5, and only template
                // 1 is in a deleted group: 5 is not in its list, so formula 7 is removed from the
                // disable set.
                if (!baseDataIdList.contains(baseDataId)) {

                    needDeleteChkFormulaSettingId.remove(id);
                }
            });
        }

        if (!pkIds.isEmpty()) {
            SQLBuilder4RDB sql = new SQLBuilder4RDB();
            // Entries are removed by their row key, so only entries pointing at templates of the
            // selected groups go, including entries of formulas that stay enabled.
            sql.append("DELETE FROM t_bcm_chkformulaentry where fpkid in (")
                    .append(Joiner.on(",").join(pkIds)).append(")");
            kd.bos.db.DBRoute BCM_DB_Router = kd.bos.db.DBRoute.of("bcm");
            DB.execute(BCM_DB_Router, sql.toString());
        }

        if (!needDeleteChkFormulaSettingId.isEmpty()) {

            QFBuilder qfBuilder = new QFBuilder();
            qfBuilder.add("id", "in", needDeleteChkFormulaSettingId);

            // The objects are loaded so that status and modifier can be changed and saved through
            // the entity layer.
            DynamicObject[] dos = BusinessDataServiceHelper.load("bcm_chkformulasetting", "status,modifier",
                    qfBuilder.toArray());

            for(DynamicObject dy:dos){

                dy.set("status", CHKFormulaStatusEnum.disable.getIndex());
                // The current user id from the request context is parsed as a long and recorded as
                // the modifier.
                dy.set("modifier", Long.parseLong(RequestContext.get().getUserId()));

            }
            SaveServiceHelper.save(dos);

            //删除校验表相关
            QFilter filter5 = new QFilter("chkformula", QCP.in,
                    needDeleteChkFormulaSettingId.toArray());
            QFilter[] qf = {filter1, filter5};
            // Check-report rows are removed only for the formulas disabled above and only within
            // this model.
            DeleteServiceHelper.delete("bcm_chkreport", qf);

        }
    }

    //删除关联数据收集指引
    private static void deleteDataCollectOrder(Long modelId, List<Object> templateIds){
        QFilter filter = new QFilter(TEMPLATE, QCP.in,
                ConvertUtil.convertObjsToLongs(templateIds));
        // Data collect orders are filtered by model as well; the business-rule delete below
        // matches on template alone.
        filter.and(new QFilter(TemplateDeleteUtil.MODEL, QCP.equals, modelId));

        BusinessDataWriter.delete("bcm_datacollectorder", new QFilter[]{filter});
    }

    private static void deleteBizRuleByTemplate(List<Object> templateIds) {
        QFilter filter = new QFilter(TEMPLATE, QCP.in,
                ConvertUtil.convertObjsToLongs(templateIds));
        BusinessDataWriter.delete("bcm_brallocateentity",
                new QFilter[]{filter});
    }

    private static void deleteTemplate(List<Object> templateIds) {
        // Deletes the template rows by primary key through the entity's metadata.
        DeleteServiceHelper.delete(
                EntityMetadataCache.getDataEntityType("bcm_templateentity"),
                templateIds.toArray());
    }

    /**
     * 删除模板的分配记录
     */
    private static void deleteDistributionAboutTemplate(Long modelId,
                                                        List<Object> templateIds) {
        QFilter filter1 = new QFilter(TemplateDeleteUtil.MODEL, QCP.equals, modelId);
        QFilter filter2 = new QFilter(TEMPLATE, QCP.in,
                templateIds.toArray());
        QFilter[] filters = {filter1, filter2};

        List<String> recordIds = new ArrayList<>();
        DynamicObjectCollection collection = QueryServiceHelper.query("bcm_distributionentity", "id", filters);
        // Record ids are collected as strings; when nothing matches, an empty array is passed to
        // the delete.
        if (collection != null && !collection.isEmpty()) {
            for (DynamicObject obj : collection) {
                recordIds.add(obj.get("id").toString());
            }
        }
        DeleteServiceHelper.delete(
                EntityMetadataCache.getDataEntityType("bcm_distributionentity"),
                recordIds.toArray());

    }

    /**
     * 删除 模板自定义公式
     */
    private static void deleteUserDefCvtFormulaByTemplate(Long modelId,
                                                          List<Object> templateIds) {
        QFilter filter1 = new QFilter(TemplateDeleteUtil.MODEL, QCP.equals, modelId);

        QFilter filter2 = new QFilter(TEMPLATE, QCP.in,
                templateIds.toArray());

        QFilter[] filters = {filter1, filter2};
        // Removes the model's user-defined conversion formulas that reference any of the
        // templates.
        DeleteServiceHelper.delete("bcm_userdefcvtformula", filters);
    }
}
