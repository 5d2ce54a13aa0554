/*
 * Runs as a scheduled task. It deserializes a FixedItem and the selected sheet objects from string
 * parameters and resolves the organisation number once. Then, for each sheet, it loads the
 * template's entry settings ordered by number, calls deleteEntrys for those setting ids in the
 * organisation and period, and saves one new adjustment per setting in a single batch. Sheets with
 * no template or no settings are skipped with a message, and the results go back through
 * feedbackCustomdata.
 */
package kd.fi.bcm.business.invest.taskjob;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.invest.sheet.InvElimPaperGenerateService;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.ObjectSerialUtil;

/**
 * 由所选底稿生成调整抵销分录的任务：底稿模板的每条分录设置(bcm_invsheetttplentrys)在组织当期生成一张分录
 * (bcm_rptadjust，checkrecord 为分录设置id)，先删除同一分录设置已生成的分录。分录只生成分录头，金额行不由底稿单元格推算。
 * 反馈 success（生成成功的模板id）、dealCount（生成分录数）与 message（未生成的底稿原因）。
 */
public class InvElimSpreadGenerateJobHandler extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        // Both parameters must hold serialized strings under these exact keys.
        FixedItem item = ObjectSerialUtil.deSerializedBytes((String) params.get("spreadGenerateParam"));
        List<DynamicObject> sheetList = ObjectSerialUtil.deSerializedBytes((String) params.get("sheetList"));
        long orgId = item.getOrg().getId();
        String orgNumber = MemberReader.findEntityMemberById(item.getModelId(), orgId).getNumber();
        List<Long> success = new ArrayList<>(sheetList.size());
        List<String> message = new ArrayList<>(4);
        int dealCount = 0;
        for (DynamicObject sheet : sheetList) {
            long templateId = sheet.getLong("template.id");
            // Template id 0 means the sheet has no template. A message is added and the remaining
            // sheets still run.
            if (templateId == 0L) {
                message.add(ResManager.loadKDString("底稿模板已删除，请重新生成底稿。", "InvElimSpreadGenerateJobHandler_0", "fi-bcm-business"));
                continue;
            }
            // Ordered by number, so the adjustments are built and saved in that order.
            List<DynamicObject> entrys = QueryServiceHelper.query("bcm_invsheetttplentrys", "id,number,name",
                    new QFilter[]{new QFilter("model", "=", item.getModelId()).and("sheettemplate", "=", templateId)}, "number");
            if (entrys.isEmpty()) {
                message.add(String.format(ResManager.loadKDString("模板%s没有分录设置。", "InvElimSpreadGenerateJobHandler_1", "fi-bcm-business"), sheet.getString("template.number")));
                continue;
            }
            List<Long> entryIds = new ArrayList<>(entrys.size());
            entrys.forEach(e -> entryIds.add(e.getLong("id")));
            // Called before any new adjustment is built, with this organisation, period and the
            // setting ids.
            InvElimPaperGenerateService.deleteEntrys(item.getModelId(), item.getScenarioId(), item.getFyId(), item.getPeriodId(), orgId, entryIds);
            List<DynamicObject> adjusts = new ArrayList<>(entrys.size());
            for (DynamicObject entry : entrys) {
                DynamicObject adjust = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjust");
                // Example: setting "E01" for organisation "C01" gives "E01-C01".
                adjust.set("number", entry.getString("number") + "-" + orgNumber);
                adjust.set("name", entry.getString("name"));
                adjust.set("model", item.getModelId());
                adjust.set("scenario", item.getScenarioId());
                adjust.set("year", item.getFyId());
                adjust.set("period", item.getPeriodId());
                adjust.set("entity", orgId);
                // Links the adjustment to the setting that produced it.
                adjust.set("checkrecord", entry.getLong("id"));
                adjust.set("description", sheet.getString("template.number"));
                // The creator comes from RequestContext.get(), not from the requestContext
                // parameter.
                adjust.set("creator", RequestContext.get().getCurrUserId());
                adjust.set("createtime", new Date());
                adjusts.add(adjust);
            }
            // One save per sheet. An exception here leaves execute, so later sheets are not
            // processed and no feedback is sent.
            SaveServiceHelper.save(adjusts.toArray(new DynamicObject[0]));
            // Counts adjustments, not sheets.
            dealCount += adjusts.size();
            success.add(templateId);
        }
        Map<String, Object> data = new HashMap<>(4);
        data.put("success", success);
        data.put("dealCount", dealCount);
        data.put("message", message);
        feedbackCustomdata(data);
    }
}
