/*
 * Evaluates one report date formula against the year, period and version records it is built with.
 * getResult collects every double-quoted argument of the formula text, reads the first one as a
 * field path, and picks the record by the path's prefix. A Date value is formatted with the second
 * argument as the pattern; any other non-null value becomes its string form.
 */
package kd.fi.bcm.business.formula.rptformula;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 报表信息日期公式 rptdate("字段"[, "格式"])：取报表（版本）记录上的字段，财年、期间字段（fyear.*、period.*）取导出的财年期间；
 * 日期按格式（默认 yyyy-MM-dd）转成文本，取不到时为 null
 */
public class RptFormulaContext {

    /**
     * Matches text between two double quotes. There is no escape, so an argument can't contain a
     * quote.
     */
    private static final Pattern ARG = Pattern.compile("\"([^\"]*)\"");

    private final String formula;
    private final DynamicObject yearObj;
    private final DynamicObject periodObj;
    private final DynamicObject versionObj;

    public RptFormulaContext(String formula, DynamicObject yearObj, DynamicObject periodObj, DynamicObject versionObj) {
        this.formula = formula;
        this.yearObj = yearObj;
        this.periodObj = periodObj;
        this.versionObj = versionObj;
    }

    public Object getResult() {
        List<String> args = new ArrayList<>(2);
        Matcher m = ARG.matcher(formula);
        while (m.find()) {
            args.add(m.group(1));
        }
        // A formula with no quoted argument gives null.
        if (args.isEmpty()) {
            return null;
        }
        String field = args.get(0);
        Object value = null;
        // The prefix is removed before the lookup, so fyear.number reads number on the year
        // record. When the matching record is null, the lookup falls through to the version record
        // with the prefix kept.
        if (field.startsWith("fyear.") && yearObj != null) {
            value = get(yearObj, field.substring("fyear.".length()));
        } else if (field.startsWith("period.") && periodObj != null) {
            value = get(periodObj, field.substring("period.".length()));
        } else if (versionObj != null) {
            value = get(versionObj, field);
        }
        if (value == null) {
            return null;
        }
        if (value instanceof Date) {
            return new SimpleDateFormat(args.size() > 1 ? args.get(1) : "yyyy-MM-dd").format((Date) value);
        }
        return String.valueOf(value);
    }

    /**
     * A field the record doesn't have (IllegalArgumentException from get) reads as null, so
     * getResult returns null instead of failing.
     */
    private static Object get(DynamicObject obj, String field) {
        try {
            return obj.get(field);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
