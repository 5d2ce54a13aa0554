/*
 * Operation log description whose multi-language text is a format string. loadKDString loads the
 * text for the current language and fills in the stored arguments with String.format. The static
 * gen methods build instances either from another bridge's already loaded text, with null resource
 * ID and system type, or from text that is not translated.
 */
package kd.fi.bcm.common.oplog;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/**
 * 操作日志的操作描述（多语言），描述为格式串，参数在取值时填入
 */
public class OPDescMultiLangEnumBridge extends MultiLangEnumBridge {

	private static final long serialVersionUID = 1L;

	private final Object[] args;

	public OPDescMultiLangEnumBridge(String description, String resourceID, String systemType) {
		this(description, resourceID, systemType, new Object[0]);
	}

	public OPDescMultiLangEnumBridge(String description, String resourceID, String systemType, Object... args) {
		super(description, resourceID, systemType);
		this.args = args;
	}

	/** 以另一个多语言文本为格式串 */
	public OPDescMultiLangEnumBridge(MultiLangEnumBridge bridge, Object... args) {
		// The other bridge's text is loaded now, in the current language, and becomes this
		// description.
		this(bridge.loadKDString(), null, null, args);
	}

	/**
	 * 按当前语言加载描述并填入参数
	 */
	@Override
	public String loadKDString() {
		String text = super.loadKDString();
		// With no arguments the text is returned as is, so a literal % is not read as a format
		// token. With arguments, "Deleted %s" and ["R01"] give "Deleted R01".
		return args == null || args.length == 0 ? text : String.format(text, args);
	}

	public Object[] getArgs() {
		return args;
	}

	/** 当前语言的描述 */
	public kd.bos.dataentity.entity.LocaleString getLocaleString() {
		return new kd.bos.dataentity.entity.LocaleString(getDescription());
	}

	public static String[] genBridgeArgs(String... args) {
		return args;
	}

	public static Object[] genObjectBridgeArgs(Object... args) {
		return args;
	}

	public static OPDescMultiLangEnumBridge genOpDescBridge(MultiLangEnumBridge bridge) {
		return genOpDescBridge(bridge, null);
	}

	public static OPDescMultiLangEnumBridge genOpDescBridge(MultiLangEnumBridge bridge, Object[] args) {
		return new OPDescMultiLangEnumBridge(bridge.loadKDString(), null, null, args);
	}

	/**
	 * 不需翻译的描述，原样记录
	 */
	public static OPDescMultiLangEnumBridge genUnTransBridge(String text) {
		// The null passed as the varargs array makes args null, so loadKDString skips formatting
		// and returns the text unchanged.
		return new OPDescMultiLangEnumBridge(text, null, null, null);
	}
}
