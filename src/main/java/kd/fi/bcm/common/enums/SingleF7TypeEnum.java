/*
 * Holds no codes; callers switch on the constants themselves.
 */
package kd.fi.bcm.common.enums;

/**
 * 单成员F7可选成员的类型：全部、末级、非末级、非一级、自定义、扩展维、智能会计(已移除)
 */
public enum SingleF7TypeEnum {
	COMMON, LEAF, NOLEAF, ROOT, CUSTOM, EXT_DIM, DM
}
