/*
 * Operation log name that pairs a multi-language caption with an operation code. genOpNameBridge
 * loads another bridge's text in the current language and stores it with null resource ID and
 * system type.
 */
package kd.fi.bcm.common.oplog;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/**
 * 操作日志的操作名称（多语言），code 为操作编码
 */
public class OpNameMultiLangEnumBridge extends MultiLangEnumBridge {

	private static final long serialVersionUID = 1L;

	private final String code;

	public OpNameMultiLangEnumBridge(String description, String resourceID, String systemType, String code) {
		super(description, resourceID, systemType);
		this.code = code;
	}

	public String getCode() {
		return code;
	}

	public static OpNameMultiLangEnumBridge genOpNameBridge(MultiLangEnumBridge bridge, String code) {
		return new OpNameMultiLangEnumBridge(bridge.loadKDString(), null, null, code);
	}
}
