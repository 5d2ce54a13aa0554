/*
 * Turns a cell input into a member of one model, looking up numbers as member ids and text as
 * member numbers.
 */
package kd.fi.bcm.business.adjust.inputReader;

import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * 把分录单元格的录入解析成维度成员：成员 id，或录入的文字（“编码”或“编码 名称”）
 */
public class AdjustInputMemberReader {

	private final String modelNumber;

	public AdjustInputMemberReader(String modelNumber) {
		this.modelNumber = modelNumber;
	}

	/** 解析不到成员时为 null */
	public DimMemberNode resolveSingleDimMemInputValue(String dimNumber, Object input) {
		if (input == null) {
			return null;
		}
		IDNumberTreeNode node = null;
		if (input instanceof Number) {
			// Zero is treated as no member.
			if (((Number) input).longValue() == 0L) {
				return null;
			}
			// The member lookup by id goes through the dimension's entity, so the entity number is
			// resolved first.
			String entityNum = MemberReader.getEntityNumberByDim(modelNumber, dimNumber);
			node = MemberReader.findMemberById(modelNumber, entityNum, ((Number) input).longValue());
		} else {
			String text = input.toString().trim();
			if (text.isEmpty()) {
				return null;
			}
			int blank = text.indexOf(' ');
			// Only the text before the first space is used, so "1001 Cash" looks up number 1001,
			// matching what DimMemberNode.toString shows.
			node = MemberReader.findMemberByNumber(modelNumber, dimNumber, blank > 0 ? text.substring(0, blank) : text);
		}
		if (node == null || node == IDNumberTreeNode.NotFoundTreeNode) {
			return null;
		}
		return new DimMemberNode(dimNumber, node);
	}
}
