/*
 * Checks rules the report list relies on, against seeded data loaded once for the class. It covers
 * per-org counts of templates by report status, the cancel, back and complete status checks, the
 * effect of a committed merge flow on the complete check, and whether an entity member falls in a
 * template's range. The status-change test commits the merge flow for CM01, MRpt, FY2025, M_M02
 * and C01. That commit stays in shared state, so any later check on that period sees the flow as
 * submitted.
 */
package kd.fi.bcm.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.launcher.Launcher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.mergecontrol.MergeControlService;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.serviceHelper.ReportServiceHelper;
import kd.fi.bcm.business.template.model.ReportEditStatus;
import kd.fi.bcm.business.template.model.RightVersionTemplateParams;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.TemplateRangeService;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.enums.StageOpTypeEnum;

/**
 * 报表列表依赖的规则：报表状态统计、状态流转校验、合并流程与模板适用范围
 */
class ReportListRulesTest {

    @BeforeAll
    static void start() {
        // Resets the database before Launcher.tasks(), so this class does not see rows that
        // earlier test classes changed.
        kd.bos.db.StandInDatabase.reset();
        Launcher.tasks();
    }

    /**
     * Reads one row (id, number, name) of the given member-tree entity by id; the status checks
     * below take these rows as scene, year and period.
     */
    private static DynamicObject member(String entity, long id) {
        return QueryServiceHelper.queryOne(entity, "id,number,name", new QFilter[]{new QFilter("id", "=", id)});
    }

    @Test
    void commitReportCountGroupsTemplatesByStatusAndUnwovenWithoutRecord() {
        // The period here is 4011, while the status-change test commits on 4012, so that commit is
        // on a different period from these counts.
        RightVersionTemplateParams p = new RightVersionTemplateParams(1L, 5002L, 3002L, 4011L, 6003L, true);
        // Both orgs and both templates are asked for, so each org's result shows which of the two
        // templates is in which status.
        p.setOrgIds(new HashSet<>(Arrays.asList(1003L, 1004L)));
        p.setTemplateIds(new HashSet<>(Arrays.asList(100101L, 100102L)));
        Map<Long, ReportEditStatus> status = TemplateUtil.getCommitReportCount(p);
        // Org 1003 has one template being woven and one complete; org 1004 has one committed and
        // one with no report record, which counts as unwoven.
        assertEquals(new HashSet<>(Arrays.asList(100101L)), status.get(1003L).getWeavingTemplates());
        assertEquals(new HashSet<>(Arrays.asList(100102L)), status.get(1003L).getCompleteTemplates());
        assertEquals(new HashSet<>(Arrays.asList(100101L)), status.get(1004L).getCommitTemplates());
        assertEquals(new HashSet<>(Arrays.asList(100102L)), status.get(1004L).getUnweaveTemplates());
        // An unknown status code falls back to UNWEAVE.
        assertEquals(ReportStatusEnum.UNWEAVE, ReportStatusEnum.getStatusEnumBy("x"));
    }

    @Test
    void statusChangesNeedTheRightStatusAndAnOpenMergeFlow() {
        // temp mimics a report list row, holding the entity id and the entity and template names
        // handed to the verify methods.
        Map<String, Object> temp = new HashMap<>();
        temp.put("entity.id", 1003L);
        temp.put("entity.name", "子公司一");
        temp.put("template.name", "资产负债表");
        DynamicObject scene = member("bcm_scenemembertree", 5002L);
        DynamicObject year = member("bcm_fymembertree", 3002L);
        DynamicObject period = member("bcm_periodmembertree", 4012L);
        // Cancel from status C passes, because the check returns null; cancel from B and back from
        // C are refused with a message.
        assertNull(ReportServiceHelper.verifyCancelStatus(temp, "C", 1L, "CM01", scene, year, period, null, true, null));
        assertNotNull(ReportServiceHelper.verifyCancelStatus(temp, "B", 1L, "CM01", scene, year, period, null, true, null));
        assertNotNull(ReportServiceHelper.verifyBackStatus(temp, "C", 1L, "CM01", scene, year, period, null, true, null));
        // Complete from B is refused here, before any merge flow is committed; the same check is
        // repeated after the commit below.
        assertNotNull(ReportServiceHelper.verifyCompeteStatus(temp, "B", 1L, "CM01", scene, year, period, false, null));

        // The merge-control node uses the same model, scenario, year, period and org ids as scene,
        // year, period and temp's entity above.
        FixedItem item = FixedItem.newOne(SimpleItem.newOne(1L, "CM01"), SimpleItem.newOne(5002L, "MRpt"),
                SimpleItem.newOne(3002L, "FY2025"), SimpleItem.newOne(4012L, "M_M02"), SimpleItem.newOne(1003L, "C01"));
        Map<String, Object> commit = new HashMap<>();
        commit.put("stageoptype", StageOpTypeEnum.COMMIT.getCode());
        commit.put("isEc", "EC");
        // Committing the stage marks the flow as submitted, which the next line confirms through
        // McStatus.
        assertTrue(MergeControlService.getInstance().stageOp(item, commit).isSuccess());
        assertTrue(McStatus.getMcStatus(1L, 1003L, 5002L, 3002L, 4012L).getFlow().isSubmit());
        // After the commit, the complete check's message must name the submitted state (已提交).
        String msg = ReportServiceHelper.verifyCompeteStatus(temp, "B", 1L, "CM01", scene, year, period, true, null);
        assertTrue(msg != null && msg.contains("已提交"), msg);
    }

    @Test
    void templateRangeCoversTheRangeMemberAndItsChildren() {
        // With no range set for the entity dimension, any member counts as inside.
        TemplateModel model = new TemplateModel();
        model.setModelId(1L);
        assertTrue(TemplateRangeService.isInnerRange("bcm_entitymembertree", model, 1004L));
        // A range on 1002 covers its child 1003.
        model.addRange("bcm_entitymembertree", 1002L);
        assertTrue(TemplateRangeService.isInnerRange("bcm_entitymembertree", model, 1003L));
        // The old range is cleared first; otherwise 1002 would still cover 1004.
        model.getRanges().get("bcm_entitymembertree").clear();
        model.addRange("bcm_entitymembertree", 1003L);
        // A range on 1003 alone does not cover 1004, which is not below it.
        assertTrue(!TemplateRangeService.isInnerRange("bcm_entitymembertree", model, 1004L));
    }
}
