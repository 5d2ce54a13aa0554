/*
 * Returns a new ExtDataQueryService on every call; the query info is not inspected here.
 */
package kd.fi.bcm.business.extdata;

import kd.fi.bcm.business.extdata.sql.EdQueryComInfo;

/**
 * 拓展数据查询服务的入口
 */
public class ExtDataQueryFactory {

	private ExtDataQueryFactory() {
	}

	/** 查询拓展数据的服务；通用与交易分组都由 ExtDataQueryService 按分组类型取表 */
	public static ExtDataQueryService getQueryService(EdQueryComInfo info) {
		return new ExtDataQueryService();
	}
}
