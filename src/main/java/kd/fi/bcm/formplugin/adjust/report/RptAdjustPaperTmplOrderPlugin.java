/*
 * Sets a single execution order on one or more paper templates whose ids the opener passes in the
 * "ids" form parameter. afterCreateNewData prefills the field only when exactly one id is given.
 * Clicking "btnok" validates the value and writes it to every listed template by batch SQL,
 * stamping the current user and time. It then clears the distribute-map cache for the model and
 * scenario from the form parameters, logs the old and new order of each template, tells the parent
 * view and closes the form.
 */
package kd.fi.bcm.formplugin.adjust.report;

import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.form.control.Control;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.bcm.business.adjust.util.AdjustTemplateHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.computing.util.BatchProcessHelper;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;

/**
 * @desc 设置执行顺序
 *
 */
public class RptAdjustPaperTmplOrderPlugin extends AbstractBaseListPlugin {

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Without this registration click would never receive the confirm button.
		this.addClickListeners("btnok");
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		JSONArray ids = (JSONArray) this.getFormCustomParam("ids");
		// With several ids there is no single current order to show, so the field starts empty.
		if (ids != null && ids.size() == 1) {
			DynamicObject dy = QueryServiceHelper.queryOne("bcm_papertemplate", "id,executeorder", new QFilter[] {new QFilter("id", "=", ids.get(0)) });
			if (dy != null) {
				this.getModel().setValue("executeorder", dy.getBigDecimal("executeorder"));
			}
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control control = (Control) evt.getSource();
		String key = control.getKey();
		if ("btnok".equals(key)) {
			JSONArray ids = (JSONArray) this.getFormCustomParam("ids");
			BigDecimal executeorder = (BigDecimal) this.getModel().getValue("executeorder");
			// An empty field is saved as 99999, which lies outside the [1,99998] range a user may
			// type. A typed value must be in that range with scale at most 2, so 12.5 and 12.50
			// pass but 12.345, and also 5.100 (scale 3), are rejected.
			if (executeorder == null) {
				executeorder = new BigDecimal(99999);
			} else if (executeorder.compareTo(new BigDecimal("1")) < 0 || executeorder.compareTo(new BigDecimal("99998")) > 0
					|| executeorder.scale() > 2) {
				this.getView()
						.showTipNotification(ResManager.loadKDString("执行顺序只能输入范围为[1,99998]内最多2位小数的数字。", "RptAdjustPaperTmplOrderPlugin_01", //
								"fi-bcm-formplugin", new Object[0]));
				return;
			}
			// Queried before the update so recordLog still sees each template's previous
			// executeorder.
			DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bcm_papertemplate", "id,model.shownumber,scenario.number,number,name,executeorder", new QFilter[] {new QFilter("id", "in", ids) });

			if (ids != null && ids.size() > 0) {
				Long userId = LongUtil.toLong(RequestContext.getOrCreate().getUserId());
				Date now = TimeServiceHelper.now();
				String updateSql = "update t_bcm_papertemplate set fexecuteorder = ?,fmodifierid = ? ,fmodifytime =? where fid = ?";
				List<Object[]> paramsList = new ArrayList<>(10);
				// One parameter row per id, all sharing the same order, user id and timestamp.
				for (Object id : ids) {
					Object[] params = new Object[4];
					params[0] = executeorder;
					params[1] = userId;
					params[2] = now;
					params[3] = id;
					paramsList.add(params);

				}
				// Rows are changed through SQL on the BCM route, so the cache below has to be
				// cleared explicitly.
				DB.executeBatch(BCMConstant.DBROUTE, updateSql, paramsList);
				Object secneId = this.getFormCustomParam("KEY_SCENARIO_ID");
				// KEY_MODEL_ID is cast straight to Long, so the opener must pass it as a Long; the
				// scenario id goes through LongUtil.
				AdjustTemplateHelper.clearDistributeMapFromAllCache((Long) this.getFormCustomParam("KEY_MODEL_ID"), LongUtil.toLong(secneId));

				// 保存成功日志
				this.recordLog(dynamicObjects, executeorder);
				this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("保存成功。", "RptAdjustTemplateEditPlugin_41",
						"fi-bcm-formplugin", new Object[0]));
			}
			// Closes on every confirmed save, including when no ids were passed and nothing was
			// written.
			this.getView().close();// 关闭界面
		}

	}

	/**
	 * Builds one log entry per template as "scenario number name old—>new 保存成功。".
	 * stripTrailingZeros plus toPlainString shows 10.50 as 10.5 and 100 as 100 rather than 1E+2.
	 * All entries are attached to the model from KEY_MODEL_ID.
	 */
	private void recordLog(DynamicObjectCollection dynamicObjects, BigDecimal executeorder) {
		ILogService logService = ServiceFactory.getService(ILogService.class);
		List<AppLogInfo> logList = new ArrayList<>(16);
		if (dynamicObjects != null) {
			for (DynamicObject dyn : dynamicObjects) {
				StringBuilder des = new StringBuilder(16);
				// 场景 编码 名称 原顺序—>新顺序 保存成功。
				des.append(dyn.getString("scenario.number")).append(" ").append(dyn.getString("number")).append(" ").append(dyn.getString("name")).append(" ")//
						.append(dyn.getBigDecimal("executeorder").stripTrailingZeros().toPlainString()).append("—>").append(executeorder.stripTrailingZeros().toPlainString()).append(" ")//
						.append(ResManager
								.loadKDString("保存成功。", "RptAdjustTemplateEditPlugin_41", "fi-bcm-formplugin",
										new Object[0]));
				AppLogInfo logInfo = OperationLogUtil.buildLogInfo(
								ResManager.loadKDString("通用分录模版-设置执行顺序", "RptAdjustTemplateEditPlugin_51", "fi-bcm-formplugin", new Object[0]),
								des.toString(), (Long) this.getFormCustomParam("KEY_MODEL_ID"), "bcm_papertemplate");
				logList.add(logInfo);
			}
		}
		if (!CollectionUtils.isEmpty(logList)) {
			// Hands the entries to the log service in chunks of at most 1000.
			BatchProcessHelper.batchConsume(logList, 1000, logService::addBatchLog);
		}
	}
}
