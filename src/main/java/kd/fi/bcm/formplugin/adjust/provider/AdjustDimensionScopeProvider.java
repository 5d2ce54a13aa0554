/*
 * Builds the ORM filter that limits which dimension members a manual entry may offer. It always
 * restricts to the entry's model. When a dimension id is given, it adds that dimension and, if
 * asked, the current user's read-or-write member permission filter. Last, the caller's consumer
 * may add conditions to the same QFilter in place.
 */
package kd.fi.bcm.formplugin.adjust.provider;

import java.util.function.Consumer;

import kd.bos.orm.query.QFilter;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.formplugin.adjust.model.AdjustSpreadContext;

/**
 * 手工分录中维度成员的可选范围：分录所在体系、该维度的成员，按当前用户的成员权限（有读或写权限），
 * 再由调用方补充条件
 */
public class AdjustDimensionScopeProvider {

	private AdjustDimensionScopeProvider() {
	}

	/**
	 * @param isCommonDim 分录头上的公共维度（true）或分录行上的维度
	 * @param isPermFilter 是否按成员权限过滤
	 * @param dealer 补充条件，可为 null
	 */
	public static QFilter getManualDimensionScopeQFilter(AdjustSpreadContext ctx, AdjustModel adjust, Long dimId,
			boolean isCommonDim, boolean isPermFilter, Consumer<QFilter> dealer) {
		QFilter qf = new QFilter("model", "=", ctx.getModelId());
		// A null or zero dimension id skips both the dimension and the permission conditions,
		// leaving only the model condition plus whatever the dealer adds.
		if (dimId != null && dimId != 0L) {
			qf.and("dimension", "=", dimId);
			if (isPermFilter) {
				String entityNumber = MemberReader.getEntityNumberByDim(MemberReader.findModelNumberById(ctx.getModelId()),
						MemberReader.getDimensionNumById(dimId));
				QFilter perm = PermissionServiceImpl.getInstance(ctx.getModelId()).getReadOrWritePermFilter(dimId, entityNumber, "id");
				// When no permission filter comes back, no extra restriction is added.
				if (perm != null) {
					qf.and(perm);
				}
			}
		}
		if (dealer != null) {
			dealer.accept(qf);
		}
		return qf;
	}
}
