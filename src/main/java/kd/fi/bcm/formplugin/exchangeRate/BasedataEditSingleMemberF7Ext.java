/*
 * Single-member F7 whose constructor presets the F7 type to LEAF, so every instance starts in leaf
 * mode.
 */
package kd.fi.bcm.formplugin.exchangeRate;

import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;

/**
 * 单成员F7：选末级成员，F7 类型默认为 LEAF
 */
public class BasedataEditSingleMemberF7Ext extends BasedataEditSingleMemberF7 {

	public BasedataEditSingleMemberF7Ext() {
		setType(SingleF7TypeEnum.LEAF);
	}
}
