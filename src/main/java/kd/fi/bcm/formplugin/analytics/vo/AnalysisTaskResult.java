/*
 * Serializable value holder for the outcome of an analysis task. It carries flags saying where
 * fmoney and resourceOrg were placed, a cache id, the chosen row and column items split into
 * extended and dimension selections, a field list, and two string-to-string field mappings. It
 * does no work itself: every list and map starts empty, getters return the live collection so
 * callers can add to it, and setters replace the whole collection.
 */
package kd.fi.bcm.formplugin.analytics.vo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AnalysisTaskResult implements Serializable {
	
	/**
	 * Fixed serialization id for the Serializable contract.
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Numbers for fmoney. Starts as an empty list and is null only if a caller passes null to the
	 * setter.
	 */
	private List<String> fmoneyNums = new ArrayList<String>(16);
	
	/**
	 * fmoneyInPage and fmoneyInRow are independent booleans that default to false. Nothing here
	 * stops both from being set.
	 */
	private boolean fmoneyInPage;
	
	private boolean fmoneyInRow;
	
	/**
	 * Placement flags for resourceOrg in columns or rows, also false until set.
	 */
	private boolean resourceOrgInCol;
	
	private boolean resourceOrgInRow;
	
	/**
	 * Cache identifier, null until a caller sets it.
	 */
	private String cacheId;
	
	/**
	 * Row and column selections are kept in four separate lists, with extended and dimension
	 * selections apart for each axis.
	 */
	private List<String> rowExtSelects = new ArrayList<String>(16);
	private List<String> rowDimSelects = new ArrayList<String>(16);
	private List<String> colExtSelects = new ArrayList<String>(16);
	private List<String> colDimSelects = new ArrayList<String>(16);
	
	private List<String> fieldList = new ArrayList<String>(16);
	
	/**
	 * colsFieldMapped and dimsFieldMapped are separate lookups that start empty, one keyed by
	 * column and one keyed by dimension.
	 */
	private Map<String, String> colsFieldMapped = new HashMap<String, String>(16);
	private Map<String, String> dimsFieldMapped = new HashMap<String, String>(16);


	public List<String> getFmoneyNums() {
		return fmoneyNums;
	}

	/**
	 * Assigns the given list without copying it, so later changes the caller makes to that list
	 * show here too.
	 */
	public void setFmoneyNums(List<String> fmoneyNums) {
		this.fmoneyNums = fmoneyNums;
	}

	public boolean isFmoneyInPage() {
		return fmoneyInPage;
	}

	public void setFmoneyInPage(boolean fmoneyInPage) {
		this.fmoneyInPage = fmoneyInPage;
	}

	public boolean isFmoneyInRow() {
		return fmoneyInRow;
	}

	public void setFmoneyInRow(boolean fmoneyInRow) {
		this.fmoneyInRow = fmoneyInRow;
	}

	public boolean isResourceOrgInCol() {
		return resourceOrgInCol;
	}

	public void setResourceOrgInCol(boolean resourceOrgInCol) {
		this.resourceOrgInCol = resourceOrgInCol;
	}

	public boolean isResourceOrgInRow() {
		return resourceOrgInRow;
	}

	public void setResourceOrgInRow(boolean resourceOrgInRow) {
		this.resourceOrgInRow = resourceOrgInRow;
	}

	public String getCacheId() {
		return cacheId;
	}

	public void setCacheId(String cacheId) {
		this.cacheId = cacheId;
	}

	public List<String> getRowExtSelects() {
		return rowExtSelects;
	}

	public void setRowExtSelects(List<String> rowExtSelects) {
		this.rowExtSelects = rowExtSelects;
	}

	public List<String> getRowDimSelects() {
		return rowDimSelects;
	}

	public void setRowDimSelects(List<String> rowDimSelects) {
		this.rowDimSelects = rowDimSelects;
	}

	public List<String> getColExtSelects() {
		return colExtSelects;
	}

	public void setColExtSelects(List<String> colExtSelects) {
		this.colExtSelects = colExtSelects;
	}

	public List<String> getColDimSelects() {
		return colDimSelects;
	}

	public void setColDimSelects(List<String> colDimSelects) {
		this.colDimSelects = colDimSelects;
	}

	public List<String> getFieldList() {
		return fieldList;
	}

	public void setFieldList(List<String> fieldList) {
		this.fieldList = fieldList;
	}

	public Map<String, String> getColsFieldMapped() {
		return colsFieldMapped;
	}

	public void setColsFieldMapped(Map<String, String> colsFieldMapped) {
		this.colsFieldMapped = colsFieldMapped;
	}

	public Map<String, String> getDimsFieldMapped() {
		return dimsFieldMapped;
	}

	public void setDimsFieldMapped(Map<String, String> dimsFieldMapped) {
		this.dimsFieldMapped = dimsFieldMapped;
	}
}
