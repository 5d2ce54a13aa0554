/*
 * Holds model, scenario, year and period for building organisation nodes. genOrgNode wraps the
 * model's Entity member for an id, and extendDirectChildren refills a node's children one level
 * down. Scenario, year and period are only stored and returned.
 */
package kd.fi.bcm.business.allinone;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.allinone.model.OrgNode;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * 按体系、情景、财年、期间构造合并用的组织节点
 */
public class OrgBuilder {

	private final long modelId;
	private final long scenarioId;
	private final long fyId;
	private final long periodId;

	private OrgBuilder(long modelId, long scenarioId, long fyId, long periodId) {
		this.modelId = modelId;
		this.scenarioId = scenarioId;
		this.fyId = fyId;
		this.periodId = periodId;
	}

	/**
	 * Long arguments are unboxed into the long fields, so a null argument throws
	 * NullPointerException.
	 */
	public static OrgBuilder build(Long modelId, Long scenarioId, Long fyId, Long periodId) {
		return new OrgBuilder(modelId, scenarioId, fyId, periodId);
	}

	/** 组织不在体系中时报错 */
	public OrgNode genOrgNode(Long orgId) {
		IDNumberTreeNode member = MemberReader.findEntityMemberById(modelId, orgId);
		// Both null and the not-found marker count as missing; the message shows the id.
		if (member == null || member == IDNumberTreeNode.NotFoundTreeNode) {
			throw new KDBizException(String.format(ResManager.loadKDString("组织%s不存在。", "OrgBuilder_0", "fi-bcm-business"), orgId));
		}
		return new OrgNode(member);
	}

	/** 展开直接下级组织（共享成员取其来源组织的数据，按来源组织编码参与） */
	public void extendDirectChildren(OrgNode node) {
		// Clearing first makes a repeated call replace the children instead of adding duplicates.
		node.getChildren().clear();
		for (IDNumberTreeNode child : node.getMember().getChildren()) {
			// Only one level is built; grandchildren need a further call on each child.
			node.getChildren().add(new OrgNode(child.getBaseTreeNode()));
		}
	}

	public long getModelId() {
		return modelId;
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
}
