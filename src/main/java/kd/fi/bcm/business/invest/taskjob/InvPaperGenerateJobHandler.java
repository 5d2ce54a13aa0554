/*
 * Generates equity-elimination working papers as a background task, one organisation of the
 * deserialized FixedItem at a time. For each organisation, execute picks the candidate templates
 * in one of two ways: by the selected template numbers, or by the relation types of that
 * organisation's investment relations for the item's scenario, year and period. generate then
 * creates papers only for templates that have no paper yet for the same model, scenario, year,
 * period and entity. Both lookups go through templateFilter, so only INVELIM templates of the
 * model with status "1" are considered. The outcome goes back as a success flag plus a message per
 * organisation.
 */
package kd.fi.bcm.business.invest.taskjob;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.invest.helper.InvElimPaperHelper;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.papertemplate.PaperTemplateTypeEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;

/**
 * 生成权益抵销底稿的任务：对每个组织，取体系下启用的权益抵销模板（按模板方式取所选编码的模板；按投资关系方式取
 * 组织当期持股关系的股比类型所适用的模板），为尚无底稿的模板生成底稿（编码为模板编码-组织编码，名称同模板）。
 * 反馈 success（全部组织成功）与 message（组织id -> 结果）。
 */
public class InvPaperGenerateJobHandler extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        // All three params arrive as serialized strings. The value under isGenerateEmptySheet
        // chooses the template lookup, and a null value falls to the by-number branch because
        // Boolean.TRUE.equals(null) is false.
        FixedItem fixedItem = ObjectSerialUtil.deSerializedBytes((String) params.get("paperGenerateParam"));
        Boolean investWay = ObjectSerialUtil.deSerializedBytes((String) params.get("isGenerateEmptySheet"));
        Set<String> templates = ObjectSerialUtil.deSerializedBytes((String) params.get("templates"));
        // This stays true unless some organisation finds no template at all. An organisation whose
        // templates all have papers already still counts as a success, with a count like "0
        // generated, 2 exist".
        boolean success = true;
        // Keys are organisation ids as strings, kept in the order of getOrgList.
        Map<String, String> message = new LinkedHashMap<>(16);
        for (SimpleItem org : fixedItem.getOrgList()) {
            // The by-number result does not depend on the organisation, so it is queried again for
            // each organisation and comes back the same.
            List<DynamicObject> tmpls = Boolean.TRUE.equals(investWay) ? templatesByRelation(fixedItem, org.getId())
                    : templatesByNumber(fixedItem.getModelId(), templates);
            if (tmpls.isEmpty()) {
                success = false;
                message.put(String.valueOf(org.getId()), ResManager.loadKDString("没有可生成底稿的权益抵销模板。", "InvPaperGenerateJobHandler_0", "fi-bcm-business"));
                continue;
            }
            // counts[0] is the number of papers created and counts[1] the number of templates
            // skipped because a paper exists. For example, 3 templates with 1 existing paper give
            // "2 generated, 1 exists".
            int[] counts = generate(fixedItem, org.getId(), tmpls);
            message.put(String.valueOf(org.getId()), String.format(ResManager.loadKDString("生成%1$s个底稿，%2$s个已存在。", "InvPaperGenerateJobHandler_1", "fi-bcm-business"), counts[0], counts[1]));
        }
        Map<String, Object> data = new HashMap<>(2);
        data.put("success", success);
        data.put("message", message);
        // Feedback is sent once, after every organisation has been handled, so an organisation
        // that fails does not stop the ones after it.
        feedbackCustomdata(data);
    }

    private static QFilter templateFilter(long modelId) {
        return new QFilter("model", "=", modelId).and("templatetype", "=", PaperTemplateTypeEnum.INVELIM.getType()).and("status", "=", "1");
    }

    private static List<DynamicObject> templatesByNumber(long modelId, Set<String> numbers) {
        // A null or empty selection returns an empty list, which makes execute record the
        // no-template message for every organisation.
        if (numbers == null || numbers.isEmpty()) {
            return new ArrayList<>(0);
        }
        return QueryServiceHelper.query("bcm_papertemplate", "id,number,name",
                new QFilter[]{templateFilter(modelId).and("number", "in", numbers)}, "number");
    }

    private static List<DynamicObject> templatesByRelation(FixedItem item, long orgId) {
        Set<Long> relaTypes = new HashSet<>(8);
        // Only relation rows with isdelete "0" that match the organisation and the item's model,
        // scenario, year and period contribute relation types.
        QFilter filter = new QFilter("model", "=", item.getModelId()).and("scenario", "=", item.getScenarioId())
                .and("year", "=", item.getFyId()).and("period", "=", item.getPeriodId())
                .and("orgunit", "=", orgId).and("isdelete", "=", "0");
        // The set removes duplicates when several relations share one relation type.
        QueryServiceHelper.query("bcm_invrelation", "invrelatype", new QFilter[]{filter}).forEach(r -> relaTypes.add(r.getLong("invrelatype")));
        if (relaTypes.isEmpty()) {
            return new ArrayList<>(0);
        }
        Map<Long, DynamicObject> result = new LinkedHashMap<>(8);
        // A template whose invrelationtype lists several of the types can come back once per
        // matching type. putIfAbsent keyed by id keeps its first row, so the result stays in
        // number order without duplicates.
        QueryServiceHelper.query("bcm_papertemplate", "id,number,name",
                new QFilter[]{templateFilter(item.getModelId()).and("invrelationtype.fbasedataid", "in", relaTypes)}, "number")
                .forEach(t -> result.putIfAbsent(t.getLong("id"), t));
        return new ArrayList<>(result.values());
    }

    /** 返回(生成数, 已存在数) */
    private static int[] generate(FixedItem item, long orgId, List<DynamicObject> tmpls) {
        // The organisation's number builds the paper number. For example, template IE01 and
        // organisation C001 give "IE01-C001".
        IDNumberTreeNode org = MemberReader.findEntityMemberById(item.getModelId(), orgId);
        Set<Long> exists = new HashSet<>(8);
        QFilter filter = new QFilter("model", "=", item.getModelId()).and("scenario", "=", item.getScenarioId())
                .and("year", "=", item.getFyId()).and("period", "=", item.getPeriodId()).and("entity", "=", orgId);
        // Existing papers are matched by template id only, so a template is skipped whatever
        // number its existing paper carries.
        QueryServiceHelper.query(InvElimPaperHelper.ENTITY, "template", new QFilter[]{filter}).forEach(p -> exists.add(p.getLong("template")));
        List<DynamicObject> papers = new ArrayList<>(tmpls.size());
        for (DynamicObject tmpl : tmpls) {
            if (exists.contains(tmpl.getLong("id"))) {
                continue;
            }
            DynamicObject paper = BusinessDataServiceHelper.newDynamicObject(InvElimPaperHelper.ENTITY);
            paper.set("number", tmpl.getString("number") + "-" + org.getNumber());
            paper.set("name", tmpl.getString("name"));
            paper.set("model", item.getModelId());
            paper.set("scenario", item.getScenarioId());
            paper.set("year", item.getFyId());
            paper.set("period", item.getPeriodId());
            paper.set("entity", orgId);
            paper.set("template", tmpl.getLong("id"));
            paper.set("from", "1");
            paper.set("modifier", RequestContext.get().getCurrUserId());
            paper.set("modifytime", new Date());
            papers.add(paper);
        }
        // save is called even when every template was skipped and the array is empty.
        SaveServiceHelper.save(papers.toArray(new DynamicObject[0]));
        return new int[]{papers.size(), tmpls.size() - papers.size()};
    }
}
