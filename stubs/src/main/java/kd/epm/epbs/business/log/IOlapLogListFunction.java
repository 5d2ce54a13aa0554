// Stand-in for the sibling base library's IOlapLogListFunction (kd.epm.epbs.business.log): builds the log search's query.
package kd.epm.epbs.business.log;

import org.elasticsearch.index.query.BoolQueryBuilder;

import kd.epm.epbs.business.log.audit.AuditLogQueryParam;

public interface IOlapLogListFunction {
    void buildQuery(BoolQueryBuilder conditionBuilder, AuditLogQueryParam queryParam);
}
