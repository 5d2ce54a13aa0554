/*
 * Serializable snapshot of the work bench's dimension selection. It holds member ids for model,
 * scenario, fiscal year, period, selected organisation and currency, plus mutable extras: the
 * process member, report tab, consolidation scheme, template catalog, status list, report ids and
 * tabs. The ids are fixed at construction, with null stored as 0. The number and tree-node getters
 * resolve ids through MemberReader on every call, looking up the model number from the model id
 * first.
 */
package kd.fi.bcm.formplugin.report.workBench;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.formplugin.report.multi.ReportTabInfo;

/**
 * 报表工作台当前的维度上下文：体系、情景、财年、期间、组织、币种，以及操作涉及的报表、页签
 */
public class WorkBenchContext implements Serializable {

	private static final long serialVersionUID = 1L;

	private final long modelId;
	private final long scenarioId;
	private final long fyId;
	private final long periodId;
	// 选中的组织（树节点）
	private final long selectOrg;
	private final long currencyId;
	// 过程成员编码（报表页内取自维度过滤）
	private String process;
	private ReportTabInfo tabInfo;
	private Long cslschemeId;
	private Long templateCatalogId;
	/**
	 * These collections start empty. The setters store the caller's collection as given, and the
	 * getters return that same object.
	 */
	private List<String> status = new ArrayList<>();
	private Set<Long> reports = new HashSet<>();
	private List<ReportTabInfo> tabs = new ArrayList<>();

	public WorkBenchContext(Long modelId, Long scenarioId, Long fyId, Long periodId, Long selectOrg, Long currencyId) {
		// Null ids become 0, so callers should test for 0 rather than null.
		this.modelId = toLong(modelId);
		this.scenarioId = toLong(scenarioId);
		this.fyId = toLong(fyId);
		this.periodId = toLong(periodId);
		this.selectOrg = toLong(selectOrg);
		this.currencyId = toLong(currencyId);
	}

	public WorkBenchContext(Long modelId, Long scenarioId, Long fyId, Long periodId, Long selectOrg, Long currencyId,
			String process, ReportTabInfo tabInfo) {
		this(modelId, scenarioId, fyId, periodId, selectOrg, currencyId);
		this.process = process;
		this.tabInfo = tabInfo;
	}

	private static long toLong(Long v) {
		return v == null ? 0L : v;
	}

	public long getModelId() {
		return modelId;
	}

	/**
	 * This is looked up on every call. Every number and tree-node getter calls it first, so each
	 * of them makes at least two lookups.
	 */
	public String getModelNum() {
		return MemberReader.findModelNumberById(modelId);
	}

	public long getScenarioId() {
		return scenarioId;
	}

	public String getScenariodNum() {
		// getNumber is called directly on the lookup result.
		return MemberReader.findScenaMemberById(getModelNum(), scenarioId).getNumber();
	}

	public long getFyId() {
		return fyId;
	}

	public String getFyNum() {
		return MemberReader.findFyMemberById(getModelNum(), fyId).getNumber();
	}

	public long getPeriodId() {
		return periodId;
	}

	public String getPeriodNum() {
		return MemberReader.findPeriodMemberById(getModelNum(), periodId).getNumber();
	}

	public long getSelectOrg() {
		return selectOrg;
	}

	public IDNumberTreeNode getSelectOrgTreeNode() {
		return MemberReader.findEntityMemberById(getModelNum(), selectOrg);
	}

	/** 选中组织为共享成员时取其来源组织，报表数据都记在来源组织上 */
	public long getBaseOrg() {
		IDNumberTreeNode node = getSelectOrgTreeNode();
		// When the organisation is not found in the member tree, the selected id itself is
		// returned.
		return node == IDNumberTreeNode.NotFoundTreeNode ? selectOrg : node.getBaseNodeId();
	}

	public long getCurrencyId() {
		return currencyId;
	}

	public IDNumberTreeNode getCurrencyTreeNode() {
		return MemberReader.findCurrencyMemberById(getModelNum(), currencyId);
	}

	public boolean isDC() {
		// True only when the selected currency member's number is DC.
		return "DC".equals(getCurrencyTreeNode().getNumber());
	}

	/** 币种为 DC/EC 时取组织的本位币，其余为所选币种 */
	public long getRealCurrencyId() {
		String cyNum = getCurrencyTreeNode().getNumber();
		// For DC and EC, the organisation's own currency number is resolved to a currency member
		// and that member's id is returned.
		if ("DC".equals(cyNum) || "EC".equals(cyNum)) {
			IDNumberTreeNode org = getSelectOrgTreeNode();
			if (org.getCurrency() != null) {
				IDNumberTreeNode cy = MemberReader.findCurrencyMemberByNum(getModelNum(), org.getCurrency());
				if (cy != null && cy != IDNumberTreeNode.NotFoundTreeNode) {
					return cy.getId();
				}
			}
		}
		// Any other currency returns the chosen id, as does an organisation without a currency or
		// a currency number that cannot be resolved.
		return currencyId;
	}

	public String getProcess() {
		return process;
	}

	public ReportTabInfo getTabInfo() {
		return tabInfo;
	}

	public Long getCslschemeId() {
		return cslschemeId;
	}

	public void setCslschemeId(Long cslschemeId) {
		this.cslschemeId = cslschemeId;
	}

	public Long getTemplateCatalogId() {
		return templateCatalogId;
	}

	public void setTemplateCatalogId(Long templateCatalogId) {
		this.templateCatalogId = templateCatalogId;
	}

	public List<String> getStatus() {
		return status;
	}

	public void setStatus(List<String> status) {
		this.status = status;
	}

	public Set<Long> getReports() {
		return reports;
	}

	public void setReports(Set<Long> reports) {
		this.reports = reports;
	}

	public List<ReportTabInfo> getTabs() {
		return tabs;
	}

	public void setTabs(List<ReportTabInfo> tabs) {
		this.tabs = tabs;
	}
}
