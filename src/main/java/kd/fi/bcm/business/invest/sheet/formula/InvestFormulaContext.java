/*
 * Fixes the model, scenario, year and period ids when it is built. The merge node, executing
 * organisation, consolidation scheme, spreadsheet and float direction are set afterwards.
 * InvestSpreadFormulaHandler reads the sheet and the float flag from it and resolves the model,
 * scenario, year and period members through it.
 */
package kd.fi.bcm.business.invest.sheet.formula;

import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.spread.domain.view.SpreadManager;

/**
 * 底稿公式的上下文：体系、情景、财年、期间，合并节点(所属组织)、执行组织、合并方案，底稿表格与浮动方式
 */
public class InvestFormulaContext {

    private final long modelId;
    private final long scenarioId;
    private final long fyId;
    private final long periodId;
    /**
     * The boxed organisation ids start as null until set; cslschemeId starts at 0.
     */
    private Long mergeOrgId;
    private Long executeOrgId;
    private long cslschemeId;
    private SpreadManager sheet;
    /**
     * True when relations run down rows. floatSheetFormula overwrites this flag from its spread
     * type argument.
     */
    private boolean flowRow;

    public InvestFormulaContext(long modelId, long scenarioId, long fyId, long periodId) {
        this.modelId = modelId;
        this.scenarioId = scenarioId;
        this.fyId = fyId;
        this.periodId = periodId;
    }

    public long getModelId() {
        return modelId;
    }

    public String getModelNumber() {
        // The model number is looked up on every call and is not cached.
        return MemberReader.findModelNumberById(modelId);
    }

    public long getScenarioId() {
        return scenarioId;
    }

    public long getFyId() {
        return fyId;
    }

    public long getPeriodId() {
        return periodId;
    }

    public Long getMergeOrgId() {
        return mergeOrgId;
    }

    public void setMergeOrgId(Long mergeOrgId) {
        this.mergeOrgId = mergeOrgId;
    }

    public Long getExecuteOrgId() {
        return executeOrgId;
    }

    public void setExecuteOrgId(Long executeOrgId) {
        this.executeOrgId = executeOrgId;
    }

    public long getCslschemeId() {
        return cslschemeId;
    }

    public void setCslschemeId(long cslschemeId) {
        this.cslschemeId = cslschemeId;
    }

    public SpreadManager getSheet() {
        return sheet;
    }

    public void setSheet(SpreadManager sheet) {
        this.sheet = sheet;
    }

    public boolean isFlowRow() {
        return flowRow;
    }

    public void setFlowRow(boolean flowRow) {
        this.flowRow = flowRow;
    }

    /** 合并节点成员（不存在时为 NotFoundTreeNode） */
    public IDNumberTreeNode queryMergeOrg() {
        // Passes mergeOrgId as it stands, so the lookup gets null when the id was never set.
        return MemberReader.findEntityMemberById(getModelNumber(), mergeOrgId);
    }
}
