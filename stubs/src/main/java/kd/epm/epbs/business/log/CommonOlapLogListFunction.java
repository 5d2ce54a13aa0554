// Stand-in for the sibling base library's CommonOlapLogListFunction (kd.epm.epbs.business.log): the OLAP log search's query:
// the cube, the chosen members of each dimension, the operation types, the date range (optime, epoch millis).
package kd.epm.epbs.business.log;

import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.RangeQueryBuilder;

import kd.epm.epbs.business.log.audit.AuditLogQueryParam;

public class CommonOlapLogListFunction implements IOlapLogListFunction {

    @Override
    public void buildQuery(BoolQueryBuilder conditionBuilder, AuditLogQueryParam queryParam) {
        conditionBuilder.filter(QueryBuilders.termQuery("cube", queryParam.getCubeNumber()));
        queryParam.getMemberMap().forEach((dim, members) -> conditionBuilder.filter(QueryBuilders.termsQuery(dim, members)));
        buildOperateType(conditionBuilder, queryParam);
        if (queryParam.getStartTime() != null || queryParam.getEndTime() != null) {
            RangeQueryBuilder range = QueryBuilders.rangeQuery("optime");
            if (queryParam.getStartTime() != null) {
                range.gte(queryParam.getStartTime().getTime());
            }
            if (queryParam.getEndTime() != null) {
                range.lte(queryParam.getEndTime().getTime());
            }
            conditionBuilder.filter(range);
        }
    }

    public void buildOperateType(BoolQueryBuilder conditionBuilder, AuditLogQueryParam queryParam) {
        if (!queryParam.getOpTypes().isEmpty()) {
            conditionBuilder.filter(QueryBuilders.termsQuery("optype", queryParam.getOpTypes()));
        }
    }
}
