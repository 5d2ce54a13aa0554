/*
 * Answers per-account dimension mapping lookups, which in this model always come back empty. Both
 * methods ignore their arguments and return a new empty map on each call, so callers see no
 * dimension restricted by any account and may modify the result freely.
 */
package kd.fi.bcm.business.dimension.util;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 科目的维度映射：科目限定同一行上某些维度（变动类型、审计线索、自定义维度）可选的成员。
 * 本体系的科目成员（bcm_accountmembertree）没有维度映射的设置，科目不限定其他维度的成员。
 */
public class AccountMemberUtil {

	/** 可以按科目映射限定成员的维度成员实体 */
	public static final List<String> dimMapEntityIds = Arrays.asList("bcm_changetypemembertree",
			"bcm_audittrialmembertree", "bcm_userdefinedmembertree");

	private AccountMemberUtil() {
	}

	/**
	 * 科目的维度映射：维度编码 -> 可选成员 id；没有映射的维度不在其中。dimNumbers 不为空时只取这些维度
	 */
	public static Map<String, Set<Long>> getAccountDimValMapWithCache(Long accountId, long modelId, Set<String> dimNumbers) {
		return new HashMap<>(0);
	}

	/**
	 * 科目的维度映射中的明细成员编码：维度编码 -> 成员编码
	 */
	public static Map<String, Set<String>> getNoParentAccountDimValNumberMapWithGlobalCache(Long accountId, long modelId) {
		return new HashMap<>(0);
	}
}
