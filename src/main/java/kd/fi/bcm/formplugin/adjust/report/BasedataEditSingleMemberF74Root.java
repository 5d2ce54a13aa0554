/*
 * A single-member F7 whose selection type is set to ROOT when it is built; all other behaviour
 * comes from BasedataEditSingleMemberF7.
 */
package kd.fi.bcm.formplugin.adjust.report;

import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;

/**
 * 单成员F7：选非一级成员，F7 类型默认为 ROOT
 */
public class BasedataEditSingleMemberF74Root extends BasedataEditSingleMemberF7 {

	public BasedataEditSingleMemberF74Root() {
		setType(SingleF7TypeEnum.ROOT);
	}
}
