package kd.fi.bcm.common;

import kd.bos.db.DBRoute;

/**
 * 公共常量
 */
public class BCMConstant {

	/** 合并报表业务库 */
	public static final DBRoute DBROUTE = DBRoute.of("bcm");
}
