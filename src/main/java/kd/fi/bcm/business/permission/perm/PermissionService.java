/*
 * Contract for checking the current user's member data permissions within one model. It covers
 * single-member tests, all-of tests, subset matches over collections, a query filter builder and a
 * tree visibility check. Every check is keyed by dimension id and answered from that dimension's
 * PermPackageList.
 */
package kd.fi.bcm.business.permission.perm;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.orm.query.QFilter;

/**
 * 当前用户在一个体系下的维度成员数据权限
 */
public interface PermissionService {

	/**
	 * 是否体系管理员（管理员对全部成员读写）
	 */
	boolean isAdmin();

	/**
	 * Returns the per-dimension permission package that every other check reads.
	 */
	PermPackageList getDimPermSet(Long dimensionId);

	boolean hasNoPerm(Long dimensionId, Long memberId);

	/**
	 * 只读
	 */
	boolean hasReadPerm(Long dimensionId, Long memberId);

	boolean hasWritePerm(Long dimensionId, Long memberId);

	boolean hasWriteOrReadPerm(Long dimensionId, Long memberId);

	boolean isAllNoPerm(Long dimensionId, String entityName, Collection<Long> memberIds);

	boolean isAllReadPerm(Long dimensionId, String entityName, Collection<Long> memberIds);

	boolean isAllWritePerm(Long dimensionId, String entityName, Collection<Long> memberIds);

	Set<Long> matchNoPermMembers(Long dimensionId, String entityName, Collection<Long> memberIds);

	Set<String> matchNoPermMembersByNum(Long dimensionId, String entityName, Collection<String> numbers);

	Set<Long> matchReadOrWritePermMembers(Long dimensionId, String entityName, Collection<Long> memberIds);

	Set<Long> matchWritePermMembers(Long dimensionId, String entityName, Collection<Long> memberIds);

	/**
	 * 可读写成员的过滤条件，idField 为成员id所在字段
	 */
	QFilter getReadOrWritePermFilter(Long dimensionId, String entityName, String idField);

	/**
	 * 成员有权限，或其下级有有权限的成员时显示（relationMap 为上级 -> 下级）
	 */
	boolean memberCanShow(Long dimensionId, Long memberId, Map<Long, List<Long>> relationMap);
}
