package kd.fi.bcm.business.formula.express;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 总账取数公式（ACCT、ACCTCF）的参数分析：账簿、期间、科目与核算维度
 */
public class FormulaAnalyze {

    private static final String BOOK_FIELDS = "id,org.id,bookstype.id,periodtype.id,accountingsys.id,accounttable.id,basecurrency.id,curperiod.id";

    private FormulaAnalyze() {
    }

    /**
     * 组织在该账簿类型下的会计账簿；没有时为 null
     */
    public static DynamicObject getBookObject(Long orgId, Long bookstypeId) {
        return QueryServiceHelper.queryOne("gl_accountbook", BOOK_FIELDS,
                new QFilter("org", "=", orgId).and(new QFilter("bookstype", "=", bookstypeId)).toArray());
    }

    /**
     * 科目（或现金流量项目）参数拆开：第 0 项是科目编码或"[id,id]"，其后成对是核算维度类型编码与其值，
     * 值可为"a,b"、"[a,b]"（连续范围）或"@"（无值）。各项以"|"分隔，方括号内的"|"不分隔。
     */
    public static String[] getAccountOrAsstactTypeNumbers(String param) {
        List<String> parts = new ArrayList<>(8);
        StringBuilder part = new StringBuilder();
        int depth = 0;
        for (char c : param.toCharArray()) {
            if (c == '[') {
                depth++;
            } else if (c == ']') {
                depth--;
            }
            if (c == '|' && depth == 0) {
                parts.add(part.toString().trim());
                part.setLength(0);
            } else {
                part.append(c);
            }
        }
        parts.add(part.toString().trim());
        return parts.toArray(new String[0]);
    }

    /**
     * 公式参数的年度（year）与期间（period）在期间类型（periodtype）下对应的会计期间；找不到时为 null
     */
    public static DynamicObject getCorrentPeriod(Map<String, Object> params) {
        Object year = params.get("year");
        Object period = params.get("period");
        if (year == null || period == null || params.get("periodtype") == null) {
            return null;
        }
        QFilter filter = new QFilter("periodtype", "=", Long.valueOf(String.valueOf(params.get("periodtype"))))
                .and(new QFilter("periodyear", "=", Integer.valueOf(String.valueOf(year).trim())))
                .and(new QFilter("periodnumber", "=", Integer.valueOf(String.valueOf(period).trim())));
        return QueryServiceHelper.queryOne("bd_period", "id,number,begindate,enddate", filter.toArray());
    }
}
