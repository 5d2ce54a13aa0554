/*
 * True only when the view's custom parameter isUnitTest is Boolean.TRUE; a string "true" does not
 * match.
 */
package kd.fi.bcm.common.util;

import kd.bos.form.IFormView;

/**
 * 单元测试打开的页面：自定义参数 isUnitTest 为 true（页面控件内容取自模型字段）
 */
public class UnitTestUtil {

	public static final String UNIT_TEST_PARAM = "isUnitTest";

	public static boolean checkUnitTestView(IFormView view) {
		return view != null && Boolean.TRUE.equals(view.getFormShowParameter().getCustomParam(UNIT_TEST_PARAM));
	}
}
