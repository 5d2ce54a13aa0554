/*
 * A single-member F7 whose selection type is set to NOLEAF when it is built; all other behaviour
 * comes from BasedataEditSingleMemberF7.
 */
package kd.fi.bcm.formplugin.adjust.report;

import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;

/**
 * 单成员F7：选非末级成员，F7 类型默认为 NOLEAF
 */
public class BasedataEditSingleMemberF74NoLeaf extends BasedataEditSingleMemberF7 {

	public BasedataEditSingleMemberF74NoLeaf() {
		setType(SingleF7TypeEnum.NOLEAF);
	}
}
