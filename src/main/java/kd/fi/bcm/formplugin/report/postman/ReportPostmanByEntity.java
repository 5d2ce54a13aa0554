/*
 * Fixed-entity postman built from separate keys. Its template key is always null, so getTemplatePK
 * with a null tab key returns the first pair's key, or null while no pairs exist.
 */
package kd.fi.bcm.formplugin.report.postman;

/**
 * 按组织打开报表：固定组织，页签为该组织的各模板
 */
public class ReportPostmanByEntity extends AbstractReportPostman {

	private static final long serialVersionUID = 1L;

	public ReportPostmanByEntity(Object entityPK, Object scenarioPK, Object yearPK, Object periodPK, Object currencyPK,
			Object modelPK) {
		super(modelPK, scenarioPK, yearPK, periodPK, currencyPK, entityPK, null);
	}

	@Override
	public boolean isSortByEntity() {
		return true;
	}
}
