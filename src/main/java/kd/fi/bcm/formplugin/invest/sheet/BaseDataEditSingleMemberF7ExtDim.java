/*
 * Single-member F7 whose type is set to the extended dimension in its constructor, so callers need
 * no further setup.
 */
package kd.fi.bcm.formplugin.invest.sheet;

import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;

/**
 * 单成员F7：选扩展维成员，F7 类型默认为 EXT_DIM
 */
public class BaseDataEditSingleMemberF7ExtDim extends BasedataEditSingleMemberF7 {

	public BaseDataEditSingleMemberF7ExtDim() {
		setType(SingleF7TypeEnum.EXT_DIM);
	}
}
