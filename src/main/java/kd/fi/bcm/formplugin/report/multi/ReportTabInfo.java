/*
 * Holds the state of one report tab: its key, name, report and template ids, model type, selection
 * flag, filters per dimension view, synchronized common parameters, pending changes to a
 * report-list record, the selected cell and read-only and save-by-dim flags. Equality and hashing
 * use only tabKey, so two tabs with the same key count as one in sets and maps. getOrg takes the
 * organization id from the tab key, or from the entity member tree filter when the source type is
 * "adjust". The filter map can be turned into a string and restored later.
 */
package kd.fi.bcm.formplugin.report.multi;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kd.bos.util.StringUtils;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.ToStringHelper;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * 报表标签页信息，标签ID中包含组织Id
 */
public class ReportTabInfo implements Serializable{

	private static final long serialVersionUID = -8065859910169822267L;
	// 打开标签ID
	private String tabKey;
	// 标签名称
	private String tabName;
	// 报表数据Id
	private Object reportId;
	// 模板(报表模板)Id
	private Object templateId;
	// 报表模型对象类型
	private ReportModelTypeEnum modelType = ReportModelTypeEnum.TEMPLATE;
	// 激活状态标识
	private boolean isSelected = false;
	// 缓存维度成员选择器 key:bcm_entityview VALUE: {id=2,number=G12}
	private Map<String, Map<String, Object>> pageViewFilterCache = new HashMap<>();
	// 记录同步维度的汇率和维度属性
	private Map<String, Map<String,Object>> commonParams = new HashMap<String, Map<String,Object>>();

	/**
	 * Created on first call to getListRecordInfo. setReportListInfo writes into it only after it
	 * holds an "id" entry.
	 */
	private Map<String, Object> reportListRecordInfo = null;

	/**
	 * Set to true by every accepted write in setReportListInfo. Nothing in this class sets it back
	 * to false.
	 */
	private boolean isReportListRecordModified = false;

	/**
	 * Empty by default, so getOrg uses the tab-key branch unless the value "adjust" is set.
	 */
	private String sourcetype="";
	//记录用户选中的row和col
	private int selRow = -1;
	/**
	 * -1 for row and column means no cell has been selected yet.
	 */
	private int selCol = -1;
	private boolean isSaveDim = false;

	private boolean isOnlyRead = false;


	/**
	 * modelType keeps its TEMPLATE default unless the five-argument constructor is used.
	 */
	public ReportTabInfo(String tabKey, String tabName, Object reportId,Object templateId) {
		super();
		this.tabKey = tabKey;
		this.tabName = tabName;
		this.reportId = reportId;
		this.templateId = templateId;
	}

	public ReportTabInfo(String tabKey, String tabName, Object reportId,Object templateId,ReportModelTypeEnum modelType) {
		this(tabKey,tabName,reportId,templateId);
		this.modelType = modelType;
	}
	
	/**
	 * Example: tabKey "X|123" splits into two parts and returns "123", and "123" returns itself. A
	 * key with three or more parts returns its first segment. Under "adjust" the id comes from the
	 * entity member tree filter, and "0" is returned when that filter is absent.
	 */
	public String getOrg(){
		switch (sourcetype){
			case "adjust": {
				Map<String, Object> filterVal = getFilterVal("bcm_entitymembertree");
				if(filterVal != null){
					return filterVal.get("id").toString();
				}
				return "0";
			}
			default: {
				// split takes a regular expression, so the pipe has to be escaped; otherwise the
				// key would be split after every character.
				String[] split = this.getTabKey().split("\\|");
				String orgid = split[0];
				if (split.length == 2) {
					orgid = split[1];
				}
				return orgid;
			}
		}
	}
	
	public void  setSourcetype(String sourcetype){
		this.sourcetype = sourcetype;
	}

	public void putFilter(String key,Map<String,Object> value) {
		this.pageViewFilterCache.put(key, value);
	}
	public void removeFilter(String key) {
		this.pageViewFilterCache.remove(key);
	}
	public void putCommonParam(String key,Map<String,Object> value){
		this.commonParams.put(key, value);
	}
	public Map<String,Object> getCommonParamByKey(String key){
		return this.commonParams.get(key);
	}

	/**
	 * The iterator runs over the live filter map, so removing through it also removes the filter
	 * from this tab.
	 */
	public Iterator<Map.Entry<String, Map<String, Object>>> filterIterator() {
		return this.pageViewFilterCache.entrySet().iterator();
	}

	public boolean containsFilterKey(String key) {
		return this.pageViewFilterCache.containsKey(key);
	}

	public Map<String, Object> getFilterVal(String key) {
		return this.pageViewFilterCache.get(key);
	}

	public String getTabName() {
		return tabName;
	}

	public void setTabName(String tabName) {
		this.tabName = tabName;
	}

	public String getTabKey() {
		return tabKey;
	}

	public void setTabKey(String tabKey) {
		this.tabKey = tabKey;
	}

	public Object getReportId() {
		return reportId;
	}

	public void setReportId(Object reportId) {
		this.reportId = reportId;
	}

	public ReportModelTypeEnum getModelType() {
		return modelType;
	}

	public void setModelType(ReportModelTypeEnum modelType) {
		this.modelType = modelType;
	}

	public Object getTemplateId() {
		return templateId;
	}

	public void setTemplateId(Object templateId) {
		this.templateId = templateId;
	}

	public boolean isSelected() {
		return isSelected;
	}

	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}

	@Override
	public String toString() {
		return ToStringHelper.reflectionToString(this);
	}

	/**
	 * Because the hash depends only on tabKey, changing the key with setTabKey while the tab is
	 * stored in a hash set or as a map key makes it impossible to find.
	 */
	@Override
	public int hashCode() {
		return new  HashCodeBuilder().append(this.tabKey).toHashCode();
	}

	@Override
	public boolean equals(Object obj) {
		boolean isEquals = false;
		// null or any object of another type gives false; otherwise only the two tab keys are
		// compared.
		if(obj instanceof ReportTabInfo) {
			ReportTabInfo o = (ReportTabInfo) obj;
			isEquals = new EqualsBuilder().append(this.tabKey, o.getTabKey()).isEquals();
		}
		return isEquals;
	}

	public void setReportListStatus(String status) {
		setReportListInfo("reportstatus", status);
	}
	public void setReportListModifier(Long userId) {
		setReportListInfo("modifier", userId);
	}

	/**
	 * Writes the id directly, creating the map if needed, and does not mark the record as
	 * modified. Calling it first is what allows the later setReportListInfo writes to take effect.
	 */
	public void setReportListId(Long rptListId) {
		getListRecordInfo().put("id", rptListId);
	}

	public void setReportListModifytime(Date modifytime) {
		setReportListInfo("modifytime", modifytime);
	}

	public void setReportListInfo(String key,Object v) {
		// Without an "id" entry the write is dropped silently; for example, setReportListStatus
		// called before setReportListId changes nothing.
		if ( reportListRecordInfo != null && reportListRecordInfo.containsKey("id")) {
			// 表示存在文件夹上的记录
			getListRecordInfo().put(key, v);
			isReportListRecordModified = true;
		}
	}

	public void setReportListRptId(Object v) {
		setReportListInfo("report", v);
	}

	public Map<String, Object> getListRecordInfo() {
		if (reportListRecordInfo == null)
			reportListRecordInfo = new HashMap<>();
		return reportListRecordInfo;
	}

	public boolean isModifiedReportListRecord() {
		return isReportListRecordModified;
	}

	// 是否手动修改过条件
	public boolean hasPageFilterCache() {
		// An empty cache, or one holding only the entity member tree filter, counts as no change
		// to the conditions.
		if(pageViewFilterCache.isEmpty())
			return false;

		if((pageViewFilterCache.size() == 1) && pageViewFilterCache.containsKey("bcm_entitymembertree"))
			return false;

		return true;
	}

	//记录用户选中的row和col
	public void setSelectCell(int row, int col){
		this.selRow = row;
		this.selCol = col;
	}

	public int getSelRow() {
		return selRow;
	}

	public int getSelCol() {
		return selCol;
	}

	public String getPageViewFilterString(){
		// The string can be passed to revertPageViewFromString to rebuild this same map.
		return ObjectSerialUtil.toByteSerialized(pageViewFilterCache);
	}

	public void revertPageViewFromString(String cacheStr){
		// A null or empty string leaves the current filters unchanged.
		if(StringUtils.isNotEmpty(cacheStr)) {
			// The whole filter map is replaced by the deserialized one rather than merged into it.
			this.pageViewFilterCache = (Map<String, Map<String, Object>>) ObjectSerialUtil.deSerializedBytes(cacheStr);
		}
	}

	public boolean isSaveDim() {
		return isSaveDim;
	}

	public void setSaveDim(boolean saveDim) {
		isSaveDim = saveDim;
	}

	public boolean isOnlyRead() {
		return isOnlyRead;
	}

	public void setOnlyRead(boolean onlyRead) {
		isOnlyRead = onlyRead;
	}
}
