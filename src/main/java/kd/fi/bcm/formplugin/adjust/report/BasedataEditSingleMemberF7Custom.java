/*
 * A single-member F7 whose selection type is set to CUSTOM when it is built; all other behaviour
 * comes from BasedataEditSingleMemberF7.
 */
package kd.fi.bcm.formplugin.adjust.report;

import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;

/**
 * 单成员F7：选自定义范围的成员，F7 类型默认为 CUSTOM
 */
public class BasedataEditSingleMemberF7Custom extends BasedataEditSingleMemberF7 {

	public BasedataEditSingleMemberF7Custom() {
		setType(SingleF7TypeEnum.CUSTOM);
	}
}
