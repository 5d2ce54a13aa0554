/*
 * Runs SQL typed into a code editor against a database route picked from a combo box, either the
 * first statement or all of them. The text is split on semicolons. Select statements go to the
 * inherited query-tab manager, which opens one result tab per query. Other statements run directly
 * only when both debug DML mode and the global isSupportDML parameter are on. Each outcome is
 * prepended to the information text area as a numbered line, and the last tab is activated after
 * the run.
 */
package kd.fi.bcm.formplugin.dataquery;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dc.api.model.DBObject;
import kd.bos.dc.mc.LoginMCService;
import kd.bos.form.container.Tab;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.DebugServiceHelper;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.UnitTestUtil;

public class SqlQueryPlugin extends MainQueryPlugin implements ClickListener {

	private static WatchLogger log = BcmLogFactory.getWatchLogInstance(MainQueryPlugin.class);

	private static final String BR = "\r\n";
	private static final String INFOMATION_TEXTAREA = "infomationtextarea";
	private static final String TEXT_DBROUTE = "dbroute";
	private static final String TEXTAREA_SQLAREA = "codeeditap";


	/**
	 * Fills the route combo with the account's database instances, showing each name and storing
	 * its number; any failure while listing is swallowed, and the value is set to "fi" either way.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		ComboEdit dbCombo = (ComboEdit) this.getView().getControl(TEXT_DBROUTE);
		try {
			List<DBObject> dbInstanceList = LoginMCService.create().getDbInstanceList(RequestContext.get().getAccountId());
			if (dbInstanceList != null) {
				List<ComboItem> list = new ArrayList<>(dbInstanceList.size());
				for (Iterator dbInstanceListIterator = dbInstanceList.iterator(); dbInstanceListIterator.hasNext(); ) {
					DBObject dbObject = (DBObject) dbInstanceListIterator.next();
					ComboItem item = new ComboItem(new LocaleString(dbObject.getName()), dbObject.getNumber());
					list.add(item);
				}
				dbCombo.setComboItems(list);
			}
		} catch (Exception ex) {
		}
		this.getModel().setValue(TEXT_DBROUTE, "fi");
	}
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners("btn_execute_first", "btn_execute_all", "btn_reset1");
	}
	
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();
		// "btn_execute_first" runs only the first non-empty statement and "btn_execute_all" runs
		// each in turn; the reset case falls through to default, which only breaks.
		switch (key) {
		case "btn_execute_first":
			execute(false);
			break;
		case "btn_execute_all":
			execute(true);
			break;
		case "btn_reset1":
			resetSqlPage();
		default:
			break;
		}
		
	}
	/**
	 * Clears the message area and the editor before the inherited reset runs.
	 */
	@Override
	protected void resetSqlPage() {
		
		this.setValue(INFOMATION_TEXTAREA, "");
		CodeEdit edit = this.getView().getControl(TEXTAREA_SQLAREA);
		edit.setText(null);
		super.resetSqlPage();
	}

	/**
	 * Overrides the inherited single-argument hook with an empty body, so messages reach the text
	 * area only through the four-argument setMsg below.
	 */
	@Override
	protected void setMsg(String string) {
	}
	
	

	private void execute(boolean colmn) {
		CodeEdit edit = this.getView().getControl(TEXTAREA_SQLAREA);
		// String.split drops trailing empty pieces, so "select 1;" yields one statement, while
		// "select 1;;select 2" keeps an empty middle piece.
		String[] sqls = String.valueOf((edit.getText())).split(";");
		
		// In a unit-test view the statements come from the sqlarea model field instead of the
		// editor.
		if (UnitTestUtil.checkUnitTestView(this.getView())){
			sqls = String.valueOf(this.getModel().getValue("sqlarea"))
					.split(";") ;
		}
		// 重置导航栏
		getQueryDataTabManger().resetSqlExecute(getView());
		// Statements are numbered from 1, and the first empty one reports a prompt and ends the
		// run; with all=true, "select 1;;select 2" runs only the first and reports statement 2 as
		// empty.
		for (int i = 0; i < sqls.length; i++) {
			String sql = replaceBlank(sqls[i].trim());
			if (StringUtils.isEmpty(sql)) {
				setMsg(i + 1, false, null, ResManager.loadKDString("请输入SQL语句。", "SqlQueryPlugin_0", "fi-bcm-formplugin", new Object[0]));
				break;
			} else {
				this.executeSql(i + 1, sql);
				if (!colmn){
					break;
				}
			}
		}
		
		cacheQueryDataTabManger();
		// 以查询数据的形式展现结果
		Tab tab = (Tab) this.getView().getControl("resulttab");
		tab.activeTab(getQueryDataTabManger().getLastTabKey());
	}

	/**
	 * Tabs, carriage returns and line feeds each become one space, so a statement written as
	 * "select" followed by a newline still matches the "select " prefix test; null yields an empty
	 * string.
	 */
	private static String replaceBlank(String str) {
		String dest = "";
		if (str != null) {
			Pattern p = Pattern.compile("\t|\r|\n");
			Matcher m = p.matcher(str);
			dest = m.replaceAll(" ");
		}
		return dest;
	}

	private void executeSql(int index, String sql) {
		// Lower-cased with a fixed locale so the keyword prefix checks don't depend on the
		// server's default locale.
		String sqlCopy = sql.toLowerCase(Locale.ENGLISH);
		// select:数据查询结果页签展现
		if (sqlCopy.startsWith("select ")) {
			// Each select gets a tab keyed by the hash of a random UUID, with the route and SQL
			// passed as parameters for that tab to run.
			this.getQueryDataTabManger()
					.addSqlQueryDataTabInfo(String.valueOf(UUID.randomUUID().hashCode()),
							String.format(ResManager.loadKDString("数据查询结果为%s。", "SqlQueryPlugin_1",
									"fi-bcm-formplugin", new Object[0]),
									index),
							new HashMap<String, Object>() {

								{
									put("dbRoute", getValue(TEXT_DBROUTE));
									put("sql", sql);
								}
							})
					.showTabView(getView());
			setMsg(index, true, sql, "Please click on the corresponding query details tab");
			return;
		}
		// 其他语句:仅在开启DML支持时执行
		if (!DebugServiceHelper.isDebugDML() || !ConfigServiceHelper.getGlobalBoolParam("isSupportDML")) {
			setMsg(index, false, sql, "only support select");
			return;
		}
		if (sqlCopy.startsWith("insert ") || sqlCopy.startsWith("delete ") || sqlCopy.startsWith("update ")
				|| sqlCopy.startsWith("alter ") || sqlCopy.startsWith("drop ") || sqlCopy.startsWith("create ")
				|| sqlCopy.startsWith("/*dialect*/")) {
			execute(index, new DBRoute((String) getValue(TEXT_DBROUTE)), sql);
		} else {
			setMsg(index, false, sql, ResManager.loadKDString("无法识别该语句。", "SqlQueryPlugin_3",
					"fi-bcm-formplugin", new Object[0]));
		}
	}

	/**
	 * Any Throwable from execution is caught and its message reported, so one failing statement
	 * does not stop the rest when all are run.
	 */
	private void execute(int index, DBRoute rout, String sql) {
		try {
			DB.execute(rout, sql);
			setMsg(index, true, sql, "");
		} catch (Throwable ex) {
			setMsg(index, false, sql, ex);
		}
	}

	/**
	 * New lines go on top, so after statements 1 and 2 the area reads "2. ..." above "1. ...". A
	 * Throwable msg becomes a failure line with its message; any other msg is cast to String.
	 */
	private void setMsg(int index, boolean isSucess, String sql, Object msg) {
		String oldValue = (String) getView().getModel().getValue(INFOMATION_TEXTAREA);
		msg = index + ". "
				+ (msg instanceof Throwable ? getErrorMessage((Throwable) msg, sql) : appendMessage(isSucess, sql, (String) msg));
		getView().getModel().setValue(INFOMATION_TEXTAREA, msg + BR + oldValue);
	}

	private String getErrorMessage(Throwable ex, String sql) {
		return appendMessage(false, sql, ex.getMessage());
	}

	/**
	 * Success yields the fixed localized text; failure fills the template with the SQL as the
	 * first argument and the reason as the second.
	 */
	private String appendMessage(boolean isSucess, String sql, String Message) {
		return isSucess
				? ResManager.loadKDString("执行成功", "SqlQueryPlugin_4",
						"fi-bcm-formplugin", new Object[0])
				: String.format(
						ResManager.loadKDString("执行失败：%1$s，错误原因：%2$s。", "SqlQueryPlugin_6",
								"fi-bcm-formplugin",
								new Object[0]),
						sql, Message);
	}

}
