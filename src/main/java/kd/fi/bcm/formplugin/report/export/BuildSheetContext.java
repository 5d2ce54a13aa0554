/*
 * Carries the inputs for building one export sheet. Every field is final and set once in the
 * constructor.
 */
package kd.fi.bcm.formplugin.report.export;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 生成一个页签所用的信息：所在文件、编码（模板编码或组织 id）、模板、财年期间、组织
 */
public class BuildSheetContext {

	private final FileInfo fileInfo;
	private final String number;
	private final DynamicObject temp;
	private final FYPeriodPair currenctfp;
	private final DynamicObject currentOrg;

	/**
	 * Nothing is checked, so null template or organization objects are stored as given.
	 */
	public BuildSheetContext(FileInfo fileInfo, String number, DynamicObject temp, FYPeriodPair currenctfp,
			DynamicObject currentOrg) {
		this.fileInfo = fileInfo;
		this.number = number;
		this.temp = temp;
		this.currenctfp = currenctfp;
		this.currentOrg = currentOrg;
	}


	public String getNumber() {
		return number;
	}

	public DynamicObject getTemp() {
		return temp;
	}

	public FYPeriodPair getCurrenctfp() {
		return currenctfp;
	}

	public DynamicObject getCurrentOrg() {
		return currentOrg;
	}
}
