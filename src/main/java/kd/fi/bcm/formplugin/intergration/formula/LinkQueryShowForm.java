/*
 * Builds the parameters that open a drill-through view for a formula and shows it: a report
 * filtered by accounts, a cash-flow report, or a bos_list of bills. Each builder reads the
 * caller's params map (org, accountbookstype, account or cashflow, currency, fetchtype) and
 * resolves the account book with FormulaAnalyze.getBookObject. It writes the book's periodtype
 * into that same map before FormulaAnalyze.getCorrentPeriod is called on it, and throws
 * KDBizException when a lookup finds nothing. Account ids gather in the shared accountIds set, so
 * repeated builds on one instance keep earlier ids. getFilters turns the assist-dimension tokens
 * after the first one into report filter items or QFilters.
 */
package kd.fi.bcm.formplugin.intergration.formula;

import com.alibaba.fastjson.JSONArray;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.formula.express.FormulaAnalyze;
import kd.fi.bcm.common.util.DateUtils;
import kd.fi.bcm.common.util.QFBuilder;

public class LinkQueryShowForm {

	private final static Log log = LogFactory.getLog(LinkQueryShowForm.class);
	/**
	 * Chooses what showForm and sendFormAction open: true builds the account report, false builds
	 * the bill list.
	 */
	private boolean isOpenRpt;
	private IFormView formView;
	private String formId;
	private Map<String, Object> params;
	/**
	 * Filled by getReportShowParameter and getListShowParameter. When the caller passes a set,
	 * that same set is stored and grows, so the caller sees the added ids.
	 */
	private Set<Long> accountIds;
	/**
	 * When params' fetchtype equals one of these codes, the report filter gets showqty set to
	 * true.
	 */
	private String[] fetchTypeQTY = new String[] { "QC", "QY", "QJF", "QDF", "CY", "QJL", "QDL" };

	public LinkQueryShowForm(IFormView formView, String formId, Map<String, Object> params) {
		// Defaults to the list view and an empty account set.
		this(formView, formId, params, false, null);
	}


	public LinkQueryShowForm(IFormView formView, String formId, Map<String, Object> params, boolean isOpenRpt,
			Set<Long> accountIds) {
		super();
		this.formView = formView;
		this.formId = formId;
		this.params = params;
		this.isOpenRpt = isOpenRpt;
		// A null set is replaced so the later add calls have a set to write to.
		this.accountIds = accountIds == null ? new HashSet<Long>(16) : accountIds;
	}

	/**
	 * Opens the linked report or list in the current view.
	 */
	public void showForm() {
		formView.showForm(isOpenRpt ? getReportShowParameter() : getListShowParameter());
	}

	/**
	 * The view is opened on the parent view, and then formView sends its actions to the parent, so
	 * the parent's showForm is carried out from this view's request.
	 */
	public void sendFormAction() {
		IFormView parentView = formView.getParentView();
		parentView.showForm(isOpenRpt ? getReportShowParameter() : getListShowParameter());
		formView.sendFormAction(parentView);
	}

	/**
	 *
	 * @param flag true:  open the cash flow report in the current view
	 *             false: open it in the parent view
	 */
	public void getCashflowReportShowParameter(boolean flag) {
		// Both params must hold text that parses as a long, or NumberFormatException is thrown
		// before any query runs.
		Long orgId = Long.valueOf(String.valueOf(this.params.get("org")));
		Long accountbookstype = Long.valueOf(String.valueOf(this.params.get("accountbookstype")));
		DynamicObject bookInfo = FormulaAnalyze.getBookObject(orgId, accountbookstype);
		if (bookInfo == null) {
			throw new KDBizException(ResManager.loadKDString("\u627e\u4e0d\u5230\u4f1a\u8ba1\u8d26\u7c3f\u3002", "LinkQueryShowForm_0",
					"fi-bcm-formplugin", new Object[0]));
		}
		FilterInfo filter = new FilterInfo();
		// Element 0 of the split formula argument is the cash flow item number. The remaining
		// elements are assist type/value pairs that getFilters reads later.
		String cashflowStr = FormulaAnalyze
				.getAccountOrAsstactTypeNumbers(this.params.get("cashflow").toString())[0];
		DynamicObject queryOne = QueryServiceHelper.queryOne("gl_cashflowitem", "level",
				new QFilter[] { new QFilter("number", "=", cashflowStr) });
		if (queryOne == null) {
			throw new KDBizException(ResManager.loadKDString("\u627e\u4e0d\u5230\u73b0\u91d1\u6d41\u91cf\u9879\u76ee\u3002", "LinkQueryShowForm_1",
					"fi-bcm-formplugin", new Object[0]));
		}
		filter.addFilterItem("itemlevel", queryOne.getString("level"));
		filter.addFilterItem("org", orgId);
		filter.addFilterItem("booktype", bookInfo.getLong("bookstype.id"));
		filter.addFilterItem("periodtype", bookInfo.getLong("periodtype.id"));
		Long accountingsysId = bookInfo.getLong("accountingsys.id");
		// The org view scheme is found through the accounting system of the resolved book.
		DynamicObject one = QueryServiceHelper.queryOne("bd_accountingsysviewsch", "id",
				new QFilter("accountingsys", "=", accountingsysId).toArray());
		if (one == null) {
			throw new KDBizException(ResManager.loadKDString("\u627e\u4e0d\u5230\u6838\u7b97\u7ec4\u7ec7\u89c6\u56fe\u3002", "LinkQueryShowForm_2",
					"fi-bcm-formplugin", new Object[0]));
		}
		filter.addFilterItem("orgview", one.getLong("id"));
		filter.addFilterItem("accounttable", bookInfo.getLong("accounttable.id"));

		filter.addFilterItem("issubstractpl", Boolean.TRUE);
		// periodtype comes from the book and is put into params before getCorrentPeriod is called
		// with that map.
		this.params.put("periodtype", bookInfo.getLong("periodtype.id"));
		DynamicObject dynamicObject = FormulaAnalyze.getCorrentPeriod(this.params);
		if (dynamicObject == null) {
			throw new KDBizException(ResManager.loadKDString("\u65e0\u6cd5\u83b7\u53d6\u5230\u533a\u95f4\u3002", "LinkQueryShowForm_3", "fi-bcm-formplugin",
					new Object[0]));
		}
		// Start and end are the same period, so the report covers the single resolved period.
		filter.addFilterItem("startperiod", dynamicObject.getLong("id"));
		filter.addFilterItem("endperiod", dynamicObject.getLong("id"));
		filter.addFilterItem("datebegin", dynamicObject.getDate("begindate"));
		filter.addFilterItem("dateend", dynamicObject.getDate("enddate"));
		filter.addFilterItem("accountlevel", QueryServiceHelper.queryOne("bd_accounttable", "maxlevel",
				new QFilter("id", "=", bookInfo.getLong("accounttable.id")).toArray())
				.getString("maxlevel"));
		// An empty currency or "0" falls back to the book's base currency id, turned into a
		// string. Any other value is passed on unchanged. A non-empty value that isn't an integer
		// throws NumberFormatException here.
		if ((this.params.get("currency").toString().equals(""))
				|| (Integer.parseInt(this.params.get("currency").toString()) == 0)) {
			filter.addFilterItem("currency", String.valueOf(bookInfo.getLong("basecurrency.id")));
		} else {
			filter.addFilterItem("currency", this.params.get("currency"));
		}

		// For example, fetchtype "QC" gives showqty true, and a code not in fetchTypeQTY gives
		// false.
		filter.addFilterItem("showqty", Arrays.asList(this.fetchTypeQTY
				).contains(this.params.get("fetchtype").toString()));

		filter.addFilterItem("isquerybyperiod", Boolean.TRUE);
		String[] flexProp = FormulaAnalyze
				.getAccountOrAsstactTypeNumbers(this.params.get("cashflow").toString());
		List<FilterItemInfo> ass = getFilters(flexProp, FilterItemInfo.class);
		filter.setFlexFilterItems(ass);
		filter.addFilterItem("showassist", Boolean.TRUE);
		filter.addFilterItem("showorg", Boolean.TRUE);
		filter.addFilterItem("orgtype", "1");
		ReportQueryParam queryParam = new ReportQueryParam();
		queryParam.setFilter(filter);
		log.info("LinkQueryShowForm.getCashflowReportShowParameter:" + filter.toString());
		ReportShowParameter reportParams = new ReportShowParameter();
		reportParams.setFormId(this.formId);
		reportParams.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		reportParams.setQueryParam(queryParam);
        // flag true opens the report in this view. false opens it in the parent view and sends
        // this view's actions to the parent, as sendFormAction does.
        if(flag){
            this.formView.showForm(reportParams);
        }else{
            IFormView parentView = this.formView.getParentView();
            parentView.showForm(reportParams);
            formView.sendFormAction(parentView);
        }
	}

	/**
	 * Builds the account report for the ids in the account argument. It throws unless at least one
	 * id is parsed and bd_accountview returns rows for accountIds.
	 */
	public ReportShowParameter getReportShowParameter() {
		Long orgId = Long.valueOf(String.valueOf(this.params.get("org")));
		Long accountbookstype = Long.valueOf(String.valueOf(this.params.get("accountbookstype")));
		DynamicObject bookInfo = FormulaAnalyze.getBookObject(orgId, accountbookstype);
		if (bookInfo == null) {
			throw new KDBizException(ResManager.loadKDString("\u627e\u4e0d\u5230\u79d1\u76ee\u4f59\u989d\u8868\u3002", "LinkQueryShowForm_4",
					"fi-bcm-formplugin", new Object[0]));
		}
		this.params.put("periodtype", bookInfo.getLong("periodtype.id"));
		String accountStr = FormulaAnalyze
				.getAccountOrAsstactTypeNumbers(this.params.get("account").toString())[0];
		Long accountId = Long.valueOf(0L);
		// Only a bracketed token such as "[101, 102]" yields ids. Both are trimmed and added to
		// accountIds, and accountId ends as 102, the last one. A token without brackets leaves
		// accountId at 0 and ends in the exception at the bottom.
		if (accountStr.contains("[")) {
			accountStr = accountStr.substring(1, accountStr.length() - 1);
			if (accountStr.contains(",")) {
				String[] split = accountStr.split(",");
				for (int i = 0; i < split.length; i++) {
					accountId = Long.valueOf(Long.parseLong(split[i].trim()));
					this.accountIds.add(Long.valueOf(Long.parseLong(split[i].trim())));
				}
			} else {
				this.accountIds.add(Long.valueOf(Long.parseLong(accountStr)));
				accountId = Long.valueOf(Long.parseLong(accountStr));
			}
		}

		// level starts at "1" and rises to the deepest level found. For example, accounts at
		// levels 2 and 4 give accountlevel "4".
		String level = "1";
		if (accountId.longValue() != 0L) {
			QFBuilder qf = new QFBuilder();
			qf.add("id", "in", this.accountIds);
			// The query uses the whole accountIds set, which can include ids added by earlier
			// calls or supplied by the caller.
			DynamicObjectCollection objects = QueryServiceHelper.query("bd_accountview", "id,level",
					qf.toArray());
			if ((objects != null) && (objects.size() != 0)) {

				for (DynamicObject dyo : objects) {
					String level1 = dyo.getString("level");
					if (Integer.parseInt(level) < Integer.parseInt(level1)) {
						level = level1;
					}
				}
				FilterInfo filter = new FilterInfo();
				filter.addFilterItem("org", orgId);
				filter.addFilterItem("booktype", bookInfo.getLong("bookstype.id"));
				filter.addFilterItem("periodtype", bookInfo.getLong("periodtype.id"));
				DynamicObject dynamicObject = FormulaAnalyze.getCorrentPeriod(this.params);
				if (dynamicObject == null) {
					throw new KDBizException(ResManager.loadKDString("\u65e0\u6cd5\u83b7\u53d6\u5230\u533a\u95f4\u3002", "LinkQueryShowForm_3",
							"fi-bcm-formplugin", new Object[0]));
				}
				// A period id above zero is used for both start and end. Otherwise the book's
				// current period is used.
				Long cuPeriodId = Long.valueOf(String.valueOf(dynamicObject.getLong("id")));
				filter.addFilterItem("startperiod",
						Long.valueOf(cuPeriodId.longValue() > 0L ? cuPeriodId.longValue()
								: bookInfo.getLong("curperiod.id")));
				filter.addFilterItem("endperiod",
						Long.valueOf(cuPeriodId.longValue() > 0L ? cuPeriodId.longValue()
								: bookInfo.getLong("curperiod.id")));
				filter.addFilterItem("accounttable", bookInfo.getLong("accounttable.id"));
				filter.addFilterItem("account", this.accountIds);
				filter.addFilterItem("accountlevel", level);
				filter.addFilterItem("searchtype", "1");
				// An empty currency sends the literal "basecurrency" instead of an id. This
				// differs from the cash-flow report, which resolves the base currency id.
				if (!this.params.get("currency").toString().equals("")) {
					filter.addFilterItem("currency", this.params.get("currency"));
				} else {
					filter.addFilterItem("currency", "basecurrency");
				}
				filter.addFilterItem("showqty", Arrays.asList(this.fetchTypeQTY
						).contains(this.params.get("fetchtype").toString()));
				String[] flexProp = FormulaAnalyze
						.getAccountOrAsstactTypeNumbers(this.params.get("account").toString());
				List<FilterItemInfo> ass = getFilters(flexProp, FilterItemInfo.class);
				filter.setFlexFilterItems(ass);
				ReportQueryParam queryParam = new ReportQueryParam();
				queryParam.setFilter(filter);
				log.info("LinkQueryShowForm.getReportShowParameter:" + filter.toString());
				ReportShowParameter reportParams = new ReportShowParameter();
				reportParams.setFormId(this.formId);
				reportParams.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				reportParams.setQueryParam(queryParam);
				return reportParams;
			}
			// Ids were parsed, but none of them exists in bd_accountview.
			throw new KDBizException(ResManager.loadKDString("\u8be5\u79d1\u76ee\u4fe1\u606f\u4e0d\u5b58\u5728\uff0c\u8bf7\u5728\u603b\u8d26\u57fa\u7840\u8d44\u6599\u4e2d\u5b8c\u5584\u3002", "LinkQueryShowForm_5",
						"fi-bcm-formplugin", new Object[0]));
		}
		// Reached when no account id was parsed from the argument.
		throw new KDBizException(ResManager.loadKDString("\u8be5\u79d1\u76ee\u4fe1\u606f\u4e0d\u5b58\u5728\uff0c\u8bf7\u5728\u603b\u8d26\u57fa\u7840\u8d44\u6599\u4e2d\u5b8c\u5584\u3002", "LinkQueryShowForm_5",
					"fi-bcm-formplugin", new Object[0]));
	}

	/**
	 * Builds a bos_list that shows formId bills for the book, the resolved period and the parsed
	 * accounts, with the assist-dimension filters added.
	 */
	@SuppressWarnings("unchecked")
	public ListShowParameter getListShowParameter() {
		String orgId = String.valueOf(this.params.get("org"));
		Long accountbookstype = Long.valueOf(String.valueOf(this.params.get("accountbookstype")));
		DynamicObject bookInfo = FormulaAnalyze.getBookObject(Long.parseLong(orgId), accountbookstype);
		if (bookInfo == null) {
			throw new KDBizException(ResManager.loadKDString("\u627e\u4e0d\u5230\u79d1\u76ee\u4f59\u989d\u8868\u3002", "LinkQueryShowForm_4",
					"fi-bcm-formplugin", new Object[0]));
		}
		this.params.put("periodtype", bookInfo.getLong("periodtype.id"));
		ListShowParameter listParams = new ListShowParameter();
		listParams.setBillFormId(this.formId);
		listParams.setFormId("bos_list");
		DynamicObject dynamicObject = FormulaAnalyze.getCorrentPeriod(this.params);
		if (dynamicObject == null) {
			throw new KDBizException(ResManager.loadKDString("\u65e0\u6cd5\u83b7\u53d6\u5230\u533a\u95f4\u3002", "LinkQueryShowForm_3", "fi-bcm-formplugin",
					new Object[0]));
		}
		// The period dates are reformatted as yyyy-MM-dd. If either stored string can't be parsed
		// with that pattern, both dates fall back to the current month's first and last day.
		DateFormat format1 = new SimpleDateFormat("yyyy-MM-dd");
		JSONArray jsonArray = new JSONArray();
		try {
			String begindate = format1.format(format1.parse(dynamicObject.getString("begindate")));
			String enddate = format1.format(format1.parse(dynamicObject.getString("enddate")));
			jsonArray.add(begindate);
			jsonArray.add(enddate);
		} catch (Exception e) {
			jsonArray = new JSONArray();
			jsonArray.add(format1.format(DateUtils.getThisMonthFirstDay()));
			jsonArray.add(format1.format(DateUtils.getThisMonthEndDay()));
		}

		listParams.setCustomParam("bookeddate", jsonArray);
		listParams.setCustomParam("org", orgId);
		listParams.setCustomParam("booktype",
				String.valueOf(this.params.get("accountbookstype")));
		String[] flexProp = FormulaAnalyze
				.getAccountOrAsstactTypeNumbers(this.params.get("account").toString());

		List<QFilter> ass = getFilters(flexProp, QFilter.class);
		QFilter filter = new QFilter("org", "=", orgId);
		// Bills with billstatus "A" are excluded. The date range uses the period's begin and end
		// dates directly, even when the bookeddate custom param fell back to the current month.
		filter.and(new QFilter("billstatus", "<>", "A"));
		filter.and(new QFilter("booktype", "=", String.valueOf(accountbookstype)));
		filter.and(new QFilter("bookeddate", ">=", dynamicObject.getDate("begindate")));
		filter.and(new QFilter("bookeddate", "<=", dynamicObject.getDate("enddate")));
		// A bracketed first token adds each comma-separated id. A bare token must itself parse as
		// a long id, or NumberFormatException is thrown.
		if (flexProp[0].contains("[")) {
			String substring = flexProp[0].substring(1, flexProp[0].length() - 1);
			if (substring.contains(",")) {
				String[] split = substring.split(",");
				for (int i = 0; i < split.length; i++) {
					this.accountIds.add(Long.valueOf(Long.parseLong(split[i].trim())));
				}
			} else {
				this.accountIds.add(Long.valueOf(Long.parseLong(substring.trim())));
			}
		} else {
			this.accountIds.add(Long.valueOf(Long.parseLong(flexProp[0].trim())));
		}
		filter.and(new QFilter("entries.account.id", "in", this.accountIds));
		for (QFilter qFilter : ass) {
			filter.and(qFilter);
		}
		log.info("LinkQueryShowForm.getListShowParameter:" + filter.toString());
		// The combined filter is passed in serialized form under "filter", together with a
		// "source" marker.
		listParams.setCustomParam("filter", filter.toSerializedString());
		listParams.setCustomParam("source", "TransPLProgramsList");
		listParams.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		return listParams;
	}

	@SuppressWarnings("unchecked")
	private <T> List<T> getFilters(String[] flexProp, Class tClass) {
		List<T> ass = new ArrayList(10);
		QFBuilder qfBuilder = new QFBuilder();
		QFBuilder qfBuilder1 = new QFBuilder();
		for (int i = 1; i < flexProp.length; i++) {
			Set<Long> vals = new HashSet(16);
			DynamicObject dyFlex = QueryServiceHelper.queryOne("bd_asstacttype",
					"flexfield,valuesource", new QFilter[] { new QFilter("number", "=", flexProp[i]) });
			if (dyFlex != null) {
				// the value following an assist type number belongs to it
				int index = ++i;
				// A type number in the last position has no value, so its filter gets an empty
				// vals set.
				if (index <= flexProp.length - 1) {
					String tempStr = flexProp[index];
					// "@" selects rows with no value for this dimension, so the filter for it
					// holds only the empty value.
					if ("@".equals(tempStr)) {
						// No member query runs here because both builders are empty, so vals stays
						// {null}.
						vals.add(null);
					} else if ((tempStr.contains("[")) && (tempStr.contains("]"))) {
						tempStr = tempStr.substring(1, tempStr.length() - 1);
						// A bracketed value must be a two-part range. For example, "[1001,1009]"
						// filters member number >= 1001 and <= 1009, while "[1001]" or "[1,2,3]"
						// throws.
						if ((!tempStr.contains(",")) || (tempStr.split(",").length != 2)) {

							throw new KDBizException(
									ResManager.loadKDString("\u6838\u7b97\u7ef4\u5ea6\u586b\u5199\u9519\u8bef\uff0c\u5f53\u516c\u5f0f\u4e2d\u7684\u6838\u7b97\u7ef4\u5ea6\u4e3a\u8fde\u7eed\u7c7b\u578b\u65f6\uff0c\u683c\u5f0f\u4e3a\u201c[a,b]\u201d\u3002",
											"LinkQueryShowForm_6", "fi-bcm-formplugin",
											new Object[0]));
						}
						qfBuilder.add("number", ">=", tempStr.split(",")[0]);
						qfBuilder.and("number", "<=", tempStr.split(",")[1]);
						// qfBuilder1 holds the same condition on internal_company.number. It is
						// only used when matching by number returns nothing.
						qfBuilder1.add("internal_company.number", ">=", tempStr.split(",")[0]);
						qfBuilder1.and("internal_company.number", "<=", tempStr.split(",")[1]);
					} else if (tempStr.contains(",")) {
						qfBuilder.add("number", "in", tempStr.split(","));
						qfBuilder1.and("internal_company.number", "in", tempStr.split(","));
					} else if (StringUtils.isNotEmpty(tempStr)) {
						qfBuilder.add("number", "=", tempStr);
						qfBuilder1.and("internal_company.number", "=", tempStr);
					}
					if (qfBuilder.size() > 0) {
						DynamicObjectCollection dyMemberS = QueryServiceHelper.query(
								dyFlex.getString("valuesource"), "id", qfBuilder.toArray());
						// No member matched by number, so the query is retried on the member's
						// internal company number.
						if (dyMemberS.size() == 0) {
							dyMemberS = QueryServiceHelper.query(dyFlex.getString("valuesource"),
									"id", qfBuilder1.toArray());
						}
						for (DynamicObject dyMember : dyMemberS) {
							vals.add(Long.valueOf(dyMember.getLong("id")));
						}
					}
				}
				// Report callers get a FilterItemInfo keyed by flexfield. Other callers get a
				// QFilter on assgrp_<flexfield>.<valuesource>.name compared with the collected
				// ids.
				if (tClass == FilterItemInfo.class) {
					ass.add((T) new FilterItemInfo(dyFlex.getString("flexfield"), vals, "="));
				} else {
					ass.add((T) new QFilter(String.format("assgrp_%s.%s.name",
							new Object[] { dyFlex.getString("flexfield"),
									dyFlex.getString("valuesource") }), "=", vals));
				}
				// Both builders are cleared so the next pair starts with no conditions from this
				// one.
				qfBuilder.clear();
				qfBuilder1.clear();
			}
		}
		return ass;
	}
}
