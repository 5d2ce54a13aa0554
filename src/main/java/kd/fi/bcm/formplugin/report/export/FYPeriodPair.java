/*
 * An immutable value holding a key with its fiscal year and period members. The key is stored as
 * given, not rebuilt from the members, so callers must keep them consistent.
 */
package kd.fi.bcm.formplugin.report.export;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 导出的一个财年期间：键（财年编码|期间编码）、财年成员、期间成员
 */
public class FYPeriodPair implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String key;
	private final DynamicObject fy;
	private final DynamicObject period;

	public FYPeriodPair(String key, DynamicObject fy, DynamicObject period) {
		this.key = key;
		this.fy = fy;
		this.period = period;
	}

	public String getKey() {
		return key;
	}

	public DynamicObject getFy() {
		return fy;
	}

	public DynamicObject getPeriod() {
		return period;
	}
}
