package kd.fi.bcm.formplugin.intergration.formula;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.StandInDatabase;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.exception.KDBizException;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;

/** book GL-C01 of company 1003 (book type 360011), periods 2025/1 and 2025/2, accounts 1001 (level 1) and 1001.01 (level 2) */
class LinkQueryShowFormTest {

    @AfterEach
    void reset() {
        StandInDatabase.reset();
    }

    /**
     * ACCT parameters for company 1003 on book type 360011, with fetch type QC and empty currency.
     * Period is an Object so tests can pass a string or an int.
     */
    private static Map<String, Object> params(String account, Object period) {
        Map<String, Object> params = new HashMap<>();
        params.put("org", 1003L);
        params.put("accountbookstype", 360011L);
        params.put("account", account);
        params.put("year", "2025");
        params.put("period", period);
        params.put("currency", "");
        params.put("fetchtype", "QC");
        return params;
    }

    /** the balance report of an ACCT formula: the book's period of the formula, the deepest account level, base currency */
    @Test
    void reportLinkQueriesTheFormulaPeriodAndAccounts() {
        Set<Long> accountIds = new HashSet<>();
        // The last argument collects the ids parsed from the bracketed account list; both 360071
        // and 360072 must end up in it.
        ReportShowParameter report = new LinkQueryShowForm(null, "gl_rpt_accountbalance",
                params("[360071,360072]", "2"), true, accountIds).getReportShowParameter();

        Map<String, Object> items = report.getQueryParam().getFilter().getFilterItems().stream()
                .collect(Collectors.toMap(FilterItemInfo::getPropName, FilterItemInfo::getValue));
        assertEquals("gl_rpt_accountbalance", report.getFormId());
        assertEquals(360062L, items.get("startperiod"));
        assertEquals(360041L, items.get("accounttable"));
        // "2" is the deeper of the two accounts' levels.
        assertEquals("2", items.get("accountlevel"));
        // An empty currency in the parameters becomes the base currency.
        assertEquals("basecurrency", items.get("currency"));
        assertEquals(Boolean.TRUE, items.get("showqty"));
        assertEquals(new HashSet<>(java.util.Arrays.asList(360071L, 360072L)), accountIds);
    }

    /** the voucher list: vouchers booked within the period (its booked-date range shown) and on the plain account token read as an account id */
    @Test
    void voucherListFiltersByPeriodDatesAndAccount() {
        // Period passed as the int 1, which must work the same way as the string form.
        ListShowParameter list = new LinkQueryShowForm(null, "gl_voucher", params("360071", 1)).getListShowParameter();

        assertEquals("gl_voucher", list.getBillFormId());
        // The range covers the whole first period of the book.
        assertEquals("[\"2025-01-01\",\"2025-01-31\"]", list.getCustomParam("bookeddate").toString());
        assertEquals("1003", list.getCustomParam("org"));
        QFilter filter = QFilter.fromSerializedString(list.getCustomParam("filter").toString());
        assertTrue(filter.toString().contains("billstatus <> A"), filter.toString());
        // The plain token "360071", without brackets, is read as a single account id.
        assertTrue(filter.toString().contains("entries.account.id in [360071]"), filter.toString());
    }

    /** a company without a book of that type, or a period outside the book's calendar, stops the link */
    @Test
    void missingBookOrPeriodIsReported() {
        Map<String, Object> noBook = params("360071", "2");
        // Type 1 has no book for company 1003.
        noBook.put("accountbookstype", 1L);
        assertThrows(KDBizException.class, () -> new LinkQueryShowForm(null, "gl_voucher", noBook).getListShowParameter());
        KDBizException noPeriod = assertThrows(KDBizException.class,
                () -> new LinkQueryShowForm(null, "gl_voucher", params("360071", "13")).getListShowParameter());
        assertTrue(noPeriod.getMessage().contains("无法获取到区间"));
    }
}
