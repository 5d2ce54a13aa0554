/*
 * Works with period member numbers of the form prefix, underscore, letter code and sequence, such
 * as M_M01. getPeriodByOffset is the core: it turns a fiscal year and a period into one running
 * period count, applies the offsets, and looks the result up among the model's leaf year and
 * period members. The last-period and last-year helpers call it with an offset of -1 and report a
 * miss as a zero id, an exception or an empty Optional. calcStartAndEndDate maps a period to
 * calendar dates with the year starting in January, and the static block fills the prefix and
 * period-count tables once.
 */
package kd.fi.bcm.common.util;

import java.util.Calendar;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ScenarioMemberEnum;

/**
 * 期间编码处理
 */
public class PeriodUtils {

	/**
	 * 期间编码拆为字母前缀与数字序号，如 "M_M01" 为 ["M", "01"]，"Q_Q3" 为 ["Q", "3"]
	 */
	public static String[] splitPeriod(String number) {
		// Text up to the first underscore is dropped; with no underscore, indexOf gives -1 and the
		// whole number is used. For "Q_Q3" the tail is Q3, the letters stop at index 1, and the
		// result is ["Q", "3"].
		String tail = number.substring(number.indexOf('_') + 1);
		int i = 0;
		// A number with no digits gives an empty second part, which callers treat as period 1 or
		// as the whole year.
		while (i < tail.length() && !Character.isDigit(tail.charAt(i))) {
			i++;
		}
		return new String[] { tail.substring(0, i), tail.substring(i) };
	}

	/**
	 * 按偏移推算财年与期间：未设(0)的财年取当前年、未设的期间取当前日期所在期间（按情景的期间类型：月、季、半年、年），
	 * 再加上年偏移与期间偏移（期间偏移跨年时进位）；返回(财年id, 期间id)，找不到成员时为0
	 */
	public static Tuple<Long, Long> getPeriodByOffset(long modelId, ScenarioMemberEnum scenario,
			long yearId, long periodId, int yearOffset, int periodOffset) {
		// Without a scenario, months are assumed; only the four scenarios mapped in the static
		// block have a prefix.
		String prefix = scenario == null ? "M" : PERIOD_PREFIX.get(scenario);
		int count = PERIOD_COUNT.get(prefix);
		Calendar now = Calendar.getInstance();
		int year = now.get(Calendar.YEAR);
		if (yearId != 0) {
			// Only the digits of the year member's number are kept, so FY2025 gives 2025, and a
			// number with no digits gives year 0.
			String digits = MemberReader.findFyMemberById(modelId, yearId).getNumber().replaceAll("\\D", "");
			year = digits.isEmpty() ? 0 : Integer.parseInt(digits);
		}
		// Today's period index: for quarters (count 4) in August, Calendar month 7 / 3 + 1 = 3.
		int index = (now.get(Calendar.MONTH) / (12 / count)) + 1;
		if (periodId != 0) {
			String[] parts = splitPeriod(MemberReader.findPeriodMemberById(modelId, periodId).getNumber());
			prefix = parts[0];
			// An explicit period overrides the scenario: its own prefix and count drive the
			// arithmetic, and an unknown prefix counts as 12 periods a year.
			count = PERIOD_COUNT.getOrDefault(prefix, 12);
			index = parts[1].isEmpty() ? 1 : Integer.parseInt(parts[1]);
		}
		// Year and period become one running count so that offsets carry across years: 2025, M_M01
		// with periodOffset -1 gives 2025*12 + 0 - 1 = 24299.
		int total = year * count + (index - 1) + yearOffset * count + periodOffset;
		year = Math.floorDiv(total, count);
		// floorDiv and floorMod keep the index between 1 and count even for negative offsets:
		// 24299 gives year 2024 and index 12.
		index = Math.floorMod(total, count) + 1;
		long newYearId = 0L;
		long newPeriodId = 0L;
		// The year is matched by digits only; when several leaf year members have the same digits
		// the last one returned wins, and no match leaves 0.
		for (DynamicObject fy : QueryServiceHelper.query("bcm_fymembertree", "id,number",
				new QFilter[]{new QFilter("model", "=", modelId), new QFilter("isleaf", "=", Boolean.TRUE)})) {
			if (String.valueOf(year).equals(fy.getString("number").replaceAll("\\D", ""))) {
				newYearId = fy.getLong("id");
			}
		}
		for (DynamicObject period : QueryServiceHelper.query("bcm_periodmembertree", "id,number",
				new QFilter[]{new QFilter("model", "=", modelId), new QFilter("isleaf", "=", Boolean.TRUE)})) {
			String[] parts = splitPeriod(period.getString("number"));
			// A period matches when its prefix equals the resolved prefix and its parsed sequence
			// equals the index, so M_M01 and M_M1 both match index 1.
			if (prefix.equals(parts[0]) && !parts[1].isEmpty() && Integer.parseInt(parts[1]) == index) {
				newPeriodId = period.getLong("id");
			}
		}
		return Tuple.create(newYearId, newPeriodId);
	}

	/**
	 * 财年与期间编码对应的起止日期（起始日 0 点、截止日 0 点），如 ("FY2025", "Q_Q2") 为 2025-04-01 与 2025-06-30；
	 * 没有序号的期间（如 "Period"）为整年
	 */
	public static Date[] calcStartAndEndDate(long modelId, String yearNumber, String periodNumber) {
		String digits = yearNumber == null ? "" : yearNumber.replaceAll("\\D", "");
		// A year with no digits, or a null year, falls back to the current calendar year.
		int year = digits.isEmpty() ? Calendar.getInstance().get(Calendar.YEAR) : Integer.parseInt(digits);
		int startMonth = 0;
		int months = 12;
		// A null period, or one with no underscore, covers the whole year.
		if (periodNumber != null && periodNumber.contains("_")) {
			String[] parts = splitPeriod(periodNumber);
			int count = PERIOD_COUNT.getOrDefault(parts[0], 12);
			int index = parts[1].isEmpty() ? 1 : Integer.parseInt(parts[1]);
			// Each period spans 12/count months: Q_Q2 spans 3 months and starts at Calendar month
			// 3, which is April.
			months = 12 / count;
			startMonth = (index - 1) * months;
		}
		Calendar start = Calendar.getInstance();
		// clear() removes the current time of day, so the start is midnight on day 1.
		start.clear();
		start.set(year, startMonth, 1);
		Calendar end = (Calendar) start.clone();
		end.add(Calendar.MONTH, months);
		// The end is one span later, minus one day: for M_M02 of 2024, 2024-02-01 plus one month
		// is 2024-03-01, and one day back gives 2024-02-29.
		end.add(Calendar.DAY_OF_MONTH, -1);
		return new Date[] { start.getTime(), end.getTime() };
	}

	/**
	 * Maps each report scenario to the letter prefix of its period numbers.
	 */
	private static final Map<ScenarioMemberEnum, String> PERIOD_PREFIX = new EnumMap<>(ScenarioMemberEnum.class);
	/**
	 * Periods per year for each prefix, used as the divisor in the running-count arithmetic.
	 */
	private static final Map<String, Integer> PERIOD_COUNT = new HashMap<>(8);

	static {
		PERIOD_PREFIX.put(ScenarioMemberEnum.MRPT, "M");
		PERIOD_PREFIX.put(ScenarioMemberEnum.QRPT, "Q");
		PERIOD_PREFIX.put(ScenarioMemberEnum.SRPT, "HF");
		PERIOD_PREFIX.put(ScenarioMemberEnum.YDRPT, "Y");
		PERIOD_COUNT.put("M", 12);
		PERIOD_COUNT.put("Q", 4);
		PERIOD_COUNT.put("HF", 2);
		PERIOD_COUNT.put("Y", 1);
	}

	/**
	 * 上一期间：返回 [财年编码, 期间编码]；第一期间的上一期间在上一年(不含跨年时为 [null, null])，找不到成员时为 [null, null]
	 */
	public static String[] getLastPeriodIncludeYear(String modelNum, String yearNum, String periodNum, boolean includeYear) {
		long modelId = MemberReader.findModelIdByNum(modelNum);
		long yearId = MemberReader.findFyMemberByNum(modelNum, yearNum).getId();
		// No scenario is passed, so the prefix of the period's own number decides the period
		// count.
		Tuple<Long, Long> last = getPeriodByOffset(modelId, null, yearId,
				MemberReader.findPeriodMemberByNum(modelNum, periodNum).getId(), 0, -1);
		// A zero id means no leaf member matched; a result in another fiscal year is rejected
		// unless includeYear is set.
		if (last.item1 == 0L || last.item2 == 0L || (!includeYear && last.item1 != yearId)) {
			return new String[] { null, null };
		}
		return new String[] { MemberReader.findFyMemberById(modelId, last.item1).getNumber(),
				MemberReader.findPeriodMemberById(modelId, last.item2).getNumber() };
	}

	/**
	 * 上一期间的编码；includeYear 为 false 时不跨年，第一期间没有上一期间；没有时抛出业务异常
	 */
	public static String getLastPeriodElseThrowException(String modelNum, String periodNum, boolean includeYear) {
		long modelId = MemberReader.findModelIdByNum(modelNum);
		String[] parts = splitPeriod(periodNum);
		// The first period is detected from the number alone: no digits, or a sequence of 1 or
		// less.
		boolean first = parts[1].isEmpty() || Integer.parseInt(parts[1]) <= 1;
		// When includeYear is false, a first period goes straight to 0 without a query. Otherwise
		// yearId 0 makes the offset start from the current calendar year, and only the period id
		// of the result is used.
		long lastId = first && !includeYear ? 0L : getPeriodByOffset(modelId, null, 0L,
				MemberReader.findPeriodMemberByNum(modelNum, periodNum).getId(), 0, -1).item2;
		if (lastId == 0L) {
			throw new kd.bos.exception.KDBizException(String.format("期间%s没有上一期间。", periodNum));
		}
		return MemberReader.findPeriodMemberById(modelId, lastId).getNumber();
	}

	/**
	 * 上一财年的编码；没有时抛出业务异常
	 */
	public static String getLastYearElseThrowException(String modelNum, String yearNum) {
		long modelId = MemberReader.findModelIdByNum(modelNum);
		// Offsets by one year with periodId 0, so the period part comes from today's date and only
		// the year id is kept.
		long lastId = getPeriodByOffset(modelId, null, MemberReader.findFyMemberByNum(modelNum, yearNum).getId(), 0L, -1, 0).item1;
		if (lastId == 0L) {
			throw new kd.bos.exception.KDBizException(String.format("财年%s没有上一财年。", yearNum));
		}
		return MemberReader.findFyMemberById(modelId, lastId).getNumber();
	}

	/** 上一期间的编码；includeYear 为 false 时第一期间没有上一期间 */
	public static java.util.Optional<String> getLastPeriod(String modelNum, String periodNum, boolean includeYear) {
		try {
			// The business exception for a missing period becomes an empty Optional; other
			// exception types still propagate.
			return java.util.Optional.of(getLastPeriodElseThrowException(modelNum, periodNum, includeYear));
		} catch (kd.bos.exception.KDBizException e) {
			return java.util.Optional.empty();
		}
	}

	/** 上一财年的编码 */
	public static java.util.Optional<String> getLastYear(String modelNum, String yearNum) {
		try {
			return java.util.Optional.of(getLastYearElseThrowException(modelNum, yearNum));
		} catch (kd.bos.exception.KDBizException e) {
			return java.util.Optional.empty();
		}
	}

	/**
	 * 相对期间换成具体期间：CurrentPeriod 为 runtimePeriod 本身，LastPeriod 为其上一期间（includeYear 见 getLastPeriod）；
	 * 其它编码原样
	 */
	public static java.util.Optional<String> trans2SpecificPeriod(String modelNum, String runtimePeriod, String relPeriod, boolean includeYear) {
		// Relative codes are compared exactly and case-sensitively; a null runtime period gives an
		// empty Optional.
		if ("CurrentPeriod".equals(relPeriod)) {
			return java.util.Optional.ofNullable(runtimePeriod);
		}
		if ("LastPeriod".equals(relPeriod)) {
			return getLastPeriod(modelNum, runtimePeriod, includeYear);
		}
		return java.util.Optional.ofNullable(relPeriod);
	}

	/** 相对财年换成具体财年：CurrentYear 为 runtimeYear 本身，LastYear 为上一财年；其它编码原样 */
	public static java.util.Optional<String> trans2SpecificFy(String modelNum, String runtimeYear, String relYear) {
		if ("CurrentYear".equals(relYear)) {
			return java.util.Optional.ofNullable(runtimeYear);
		}
		if ("LastYear".equals(relYear)) {
			return getLastYear(modelNum, runtimeYear);
		}
		return java.util.Optional.ofNullable(relYear);
	}

	/** 上一财年的编码，没有时为 null */
	public static String lastYear(String modelNum, String yearNum) {
		return getLastYear(modelNum, yearNum).orElse(null);
	}

	/** 是否是财年的第一期间（如 M_M01、Q_Q1） */
	public static boolean isFirstPeriod(String modelNum, String periodNum) {
		String[] parts = splitPeriod(periodNum);
		// Same rule as in getLastPeriodElseThrowException: no sequence digits, or a sequence of 1
		// or less, as in M_M01 or Period.
		return parts[1].isEmpty() || Integer.parseInt(parts[1]) <= 1;
	}

	/**
	 * 情景适用的期间成员 id（情景的 sceneperiod）；情景未设期间时为空集
	 */
	public static Set<Long> getPeriodByScene(long modelId, long sceneId) {
		Set<Long> ids = new HashSet<>(16);
		for (DynamicObject row : QueryServiceHelper.query("bcm_scenemembertree", "sceneperiod.fbasedataid periodid",
				new QFilter[] { new QFilter("id", "=", sceneId), new QFilter("model", "=", modelId) })) {
			// Each row holds one period id; zero ids are skipped, and the set drops duplicates.
			if (row.getLong("periodid") != 0L) {
				ids.add(row.getLong("periodid"));
			}
		}
		return ids;
	}
}
