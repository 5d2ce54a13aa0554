/*
 * Fills blank member ids on a common-template object with the root member of each row's dimension.
 * The common-dimension and spread-dimension entry collections both go through the same private
 * routine. That routine finds the row's dimension by id among the model's dimensions, then finds
 * the member whose number equals the dimension number.
 */
package kd.fi.bcm.formplugin.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * 常用分录（调整分录模板）对象的工具
 */
public class AdjustTemplateModelUtil {

	private AdjustTemplateModelUtil() {
	}

	/** 公共维度与表格维度中未填成员的行取该维度的根成员（编码同维度编码） */
	public static void setDefaultCommonAndSpreadDim(DynamicObject template, long modelId) {
		setDefault(template, "commembentry", "comdimension", "commembid", modelId);
		setDefault(template, "spreadmembentry", "spreaddimension", "spreadmembid", modelId);
	}

	private static void setDefault(DynamicObject template, String entry, String dimKey, String memberKey, long modelId) {
		String modelNumber = MemberReader.findModelNumberById(modelId);
		for (DynamicObject row : template.getDynamicObjectCollection(entry)) {
			// Rows that already have a member are kept; only an id of 0 counts as unfilled.
			if (row.getLong(memberKey) != 0L) {
				continue;
			}
			DynamicObject dim = MemberReader.getDimDyoByModelId(modelId).values().stream()
					.filter(d -> d.getLong("id") == row.getLong(dimKey)).findFirst().orElse(null);
			if (dim != null) {
				// Looking up the dimension's own number inside that dimension yields its root.
				// When either lookup fails, the row keeps 0.
				IDNumberTreeNode root = MemberReader.findMemberByNumber(modelNumber, dim.getString("number"), dim.getString("number"));
				if (root != null) {
					row.set(memberKey, root.getId());
				}
			}
		}
	}
}
