/*
 * Carries the serializable state of one working-paper tab. It holds the context ids taken from the
 * postman, the template's metadata and fields, and the column layout read from the sheet. The
 * constructor loads the template, which sets areaPoint. changeRptStyle needs areaPoint to find the
 * header row, and its result backs getColIndex, getField and the start point.
 */
package kd.fi.bcm.formplugin.innertrade.report.multi;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.innertrade.model.IntrField;
import kd.fi.bcm.business.innertrade.model.IntrTplDimScope;
import kd.fi.bcm.business.innertrade.report.QueryIntrDataHelper;
import kd.fi.bcm.business.innertrade.report.IntrTemplateHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.innertrade.IntrDimDisplayModeEnum;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;

/**
 * 内部交易底稿页签信息
 */
public class IntrReportTabInfo implements Serializable {

	private static final long serialVersionUID = 1L;
	// 打开标签ID
	private String tabKey;

	// 页签名称（组织名称）
	private String tabName;
	private Long modelId;
	// 组织 id（共享成员取其来源成员）与打开的组织成员 id
	private Long entityId;
	private Long entityStorageId;
	private Long templateId;
	private Long scenarioId;
	private Long yearId;
	private Long periodId;
	private Long currencyId;
	private Long reportId;
	private String status;
	private boolean lock;
	private boolean readOnly;
	private boolean cslReport;
	// 模板编码、名称、修改时间（晚于底稿时提示重置）、字段区域（如 B3:F3，表头行）
	private String number;
	private String name;
	private Date showTipDate;
	private String areaPoint;
	/**
	 * Fields of the current template, replaced on each template reload; getFieldByNumber scans
	 * this list.
	 */
	private List<IntrField> fileds = new ArrayList<>(16);
	private Map<String, IntrTplDimScope> dimScopeMap = new HashMap<>(16);
	// 表样：字段编码 -> 列号、显示方式、数据起点（首个数据行、首列）、列数
	private Map<String, Integer> fieldIndexMap = new LinkedHashMap<>(16);
	private Map<String, String> displayModes = new HashMap<>(16);
	/**
	 * (first data row, first column), or null when no layout has been read.
	 */
	private Pair<Integer, Integer> startPoint;
	private int colSize;

	public IntrReportTabInfo(String tabKey) {
		this.tabKey = tabKey;
	}

	/**
	 * 按 postman 的第一个页签（组织）建页签，并读入模板信息
	 */
	public IntrReportTabInfo(IntrReportPostmanByTemplate postman) {
		// The tab key and the organisation come from the postman's first pair: p1 is the entity
		// member id and p2 the report id.
		this(postman.getTabKey(postman.getPairs().get(0)));
		this.modelId = LongUtil.toLong(postman.getModelPK());
		this.entityStorageId = LongUtil.toLong(postman.getPairs().get(0).p1);
		this.reportId = LongUtil.toLong(postman.getPairs().get(0).p2);
		this.scenarioId = LongUtil.toLong(postman.getScenarioPK());
		this.yearId = LongUtil.toLong(postman.getYearPK());
		this.periodId = LongUtil.toLong(postman.getPeriodPK());
		this.currencyId = LongUtil.toLong(postman.getCurrencyPK());
		this.readOnly = postman.isReadonly();
		this.cslReport = postman.isCslReport();
		IDNumberTreeNode entity = MemberReader.findEntityMemberById(modelId, entityStorageId);
		// entityId is the base tree node's id, while entityStorageId keeps the opened member's id.
		this.entityId = entity.getBaseTreeNode().getId();
		this.tabName = entity.getName();
		// A report id of 0 means no report yet and is stored as null.
		if (reportId != null && reportId == 0L) {
			reportId = null;
		}
		// Forces the first template load.
		changeTemplate(LongUtil.toLong(postman.getTemplatePK(null)), true);
	}

	/**
	 * 换成模板 tmplId（如财年期间对应的版本）；同一模板且 force 为 false 时不重读
	 */
	public void changeTemplate(Long tmplId, boolean force) {
		// Reloading is skipped only when it is not forced, the id is the same, and the number is
		// already loaded; a null number means no template has been read yet.
		if (!force && tmplId != null && tmplId.equals(templateId) && number != null) {
			return;
		}
		// templateId changes even when the template row is not found, and in that case the other
		// template fields keep their previous values.
		templateId = tmplId;
		DynamicObject tmpl = QueryServiceHelper.queryOne("bcm_papertemplate", "id,number,name,areapoint,modifytime,mergenode.id",
				new QFilter[] {new QFilter("id", "=", tmplId)});
		if (tmpl == null) {
			return;
		}
		number = tmpl.getString("number");
		name = tmpl.getString("name");
		areaPoint = tmpl.getString("areapoint");
		showTipDate = tmpl.getDate("modifytime");
		fileds = QueryIntrDataHelper.queryTemplateFields(modelId, tmplId);
		dimScopeMap = IntrTemplateHelper.getDimScope(tmplId);
	}

	/** 已有底稿：记下底稿 id 与编制状态 */
	public void changeReport(long reportId, String status) {
		this.reportId = reportId;
		this.status = status;
	}

	/**
	 * 从表格读表样：模板字段区域那一行各单元格的字段编码定列号，下一行起为数据；sm 为 null 时清掉表样
	 */
	public void changeRptStyle(SpreadManager sm) {
		// The layout is reset first, so a null sheet or an area without ":" leaves an empty map, a
		// null start point and a column count of 0.
		fieldIndexMap = new LinkedHashMap<>(16);
		displayModes = new HashMap<>(16);
		startPoint = null;
		colSize = 0;
		if (sm == null || areaPoint == null || !areaPoint.contains(":")) {
			return;
		}
		String[] area = areaPoint.split(":");
		int row = ExcelUtils.pos2Y(area[0]);
		int startCol = ExcelUtils.pos2X(area[0]);
		// The area's first cell gives the header row and the first column, and its second cell the
		// last column; for "B3:F3" colSize is 5 (B to F).
		int endCol = ExcelUtils.pos2X(area[1]);
		Sheet sheet = sm.getBook().getSheet(0);
		for (int col = startCol; col <= endCol; col++) {
			Cell cell = sheet.getCell(row, col, false);
			// Cells without a "number" user object get no map entry but still count in colSize.
			Object fieldNumber = cell == null ? null : cell.getUserObject("number");
			if (fieldNumber != null) {
				fieldIndexMap.put(fieldNumber.toString(), col);
				Object mode = cell.getUserObject("displaymode");
				if (mode != null) {
					// A display mode is stored only for cells that carry a field number.
					displayModes.put(fieldNumber.toString(), mode.toString());
				}
			}
		}
		startPoint = Pair.onePair(row + 1, startCol);
		colSize = endCol - startCol + 1;
	}

	/** 字段所在列，不在表样中时为 -1 */
	public int getColIndex(String fieldNumber) {
		Integer col = fieldIndexMap.get(fieldNumber);
		return col == null ? -1 : col;
	}

	/** 列上的字段，列上没有字段时为 null */
	public IntrField getField(int col) {
		for (Map.Entry<String, Integer> kv : fieldIndexMap.entrySet()) {
			// Scans the map in insertion order and returns the first field placed at this column.
			if (kv.getValue() == col) {
				return getFieldByNumber(kv.getKey());
			}
		}
		return null;
	}

	public IntrField getFieldByNumber(String fieldNumber) {
		for (IntrField field : fileds) {
			if (field.getNumber().equals(fieldNumber)) {
				return field;
			}
		}
		return null;
	}

	/** 维度成员的显示方式：表头单元格上设置的，没有设置时只显示名称 */
	public IntrDimDisplayModeEnum getDisplayMode(String fieldNumber) {
		return IntrDimDisplayModeEnum.getEnumByValue(displayModes.get(fieldNumber));
	}

	/** 模板限定的枚举范围，没有限定时为 null */
	public List<Object> getEnums(String fieldNumber) {
		IntrTplDimScope scope = dimScopeMap.get(fieldNumber);
		// An empty enum list is treated the same as no scope.
		return scope == null || scope.getEnumList().isEmpty() ? null : scope.getEnumList();
	}

	/** 模板限定的维度成员范围，没有限定时为 null */
	public Set<Long> getMemberIds(String fieldNumber) {
		IntrTplDimScope scope = dimScopeMap.get(fieldNumber);
		// An empty member set is treated the same as no scope.
		return scope == null || scope.getMemberIds().isEmpty() ? null : scope.getMemberIds();
	}

	/** 组织的本位币 */
	public Long getEntityCurrencyId() {
		// Queried on every call, using the organisation's base id together with the tab's year and
		// period.
		return OrgCurrencyServiceHelper.getCurrencyDynByIdThrow(entityId, yearId, periodId).getLong("id");
	}

	public String getTabName() {
		return tabName;
	}

	public Long getModelId() {
		return modelId;
	}

	public Long getEntityId() {
		return entityId;
	}

	public Long getEntityStorageId() {
		return entityStorageId;
	}

	public Long getTemplateId() {
		return templateId;
	}

	public Long getScenarioId() {
		return scenarioId;
	}

	public void setScenarioId(Long scenarioId) {
		this.scenarioId = scenarioId;
	}

	public Long getYearId() {
		return yearId;
	}

	public void setYearId(Long yearId) {
		this.yearId = yearId;
	}

	public Long getPeriodId() {
		return periodId;
	}

	public void setPeriodId(Long periodId) {
		this.periodId = periodId;
	}

	public Long getCurrencyId() {
		return currencyId;
	}

	public void setCurrencyId(Long currencyId) {
		this.currencyId = currencyId;
	}

	public Long getReportId() {
		return reportId;
	}

	public void setReportId(Long reportId) {
		this.reportId = reportId;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public boolean isLock() {
		return lock;
	}

	public void setLock(boolean lock) {
		this.lock = lock;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public boolean isCslReport() {
		return cslReport;
	}

	public String getNumber() {
		return number;
	}

	public String getName() {
		return name;
	}

	public Date getShowTipDate() {
		return showTipDate;
	}

	public List<IntrField> getFileds() {
		return fileds;
	}

	public Map<String, IntrTplDimScope> getDimScopeMap() {
		return dimScopeMap;
	}

	public Map<String, Integer> getFieldIndexMap() {
		return fieldIndexMap;
	}

	public Pair<Integer, Integer> getStartPoint() {
		return startPoint;
	}

	public int getColSize() {
		return colSize;
	}

	public String getTabKey() {
		return tabKey;
	}
}
