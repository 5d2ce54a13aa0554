/*
 * Adds an exclusion of exchange-rate members to a member-tree query filter.
 */
package kd.fi.bcm.business.exchangeRate;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

/**
 * 汇率方案
 */
public class ExchageRateServiceHelper {

	/**
	 * 成员树有汇率成员标记（isexchangerate）时，去掉汇率方案的成员
	 */
	public static void delExchangeRatePlanFilter(QFilter filter, String entityName) {
		// A null entity name, or an entity without an isexchangerate field, leaves the filter
		// unchanged. Otherwise the condition is added to the caller's filter object.
		if (entityName != null && EntityMetadataCache.getDataEntityType(entityName).getProperties().containsKey("isexchangerate")) {
			filter.and(new QFilter("isexchangerate", "=", false));
		}
	}
}
