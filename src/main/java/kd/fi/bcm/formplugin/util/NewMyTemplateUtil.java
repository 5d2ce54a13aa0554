/*
 * Deletes, for every user, the bcm_mytemplate rows of a model whose template is in the given id
 * list, through DeleteServiceHelper.
 */
package kd.fi.bcm.formplugin.util;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * 我的表单：用户收藏的报表模板（bcm_mytemplate：体系、模板、用户）
 */
public class NewMyTemplateUtil {

	/**
	 * 删除所有用户“我的表单”中这些模板的记录
	 */
	public static void clearAllMytemplateRecords(Long modelId, List<Object> templateIds) {
		DeleteServiceHelper.delete("bcm_mytemplate",
				new QFilter[] { new QFilter("model", "=", modelId), new QFilter("template", "in", templateIds) });
	}
}
