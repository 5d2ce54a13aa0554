/*
 * Click handler for a scheduled check task. If the task has ended, it clears the task and, based
 * on the task class name, either passes the result to CheckHelper or tells the user the exported
 * file is in the browser. If the task is still running, it opens a modal progress form on the page
 * that started the task, unless that page has closed.
 */
package kd.fi.bcm.formplugin.check;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.AbstractTaskClick;
import kd.bos.schedule.form.event.ClickEventArgs;

/**
 * 核对任务中点击页面查询任务
 */
public class CheckTaskClickPlugin extends AbstractTaskClick {

	@Override
	public void click(ClickEventArgs e) {
		TaskInfo taskInfo = this.queryTask();
		IFormView parentView = this.getParentView();

		if (taskInfo.isTaskEnd()) {
			e.setClearTask(true);
			String taskClassname = getJobFormInfo().getJobInfo().getTaskClassname();
			// Task classes are compared by their full name strings, so renaming either task class
			// stops this branch from matching. An ended task of any other class is cleared with no
			// message.
			if ("kd.fi.bcm.business.check.task.ActionCheckTask".equals(taskClassname) || "kd.fi.bcm.business.check.task.BatchDiffProcessTask".equals(taskClassname)) {
				CheckHelper.handleCheckResult(this.getMainView(), taskInfo);
			} else if ("kd.fi.bcm.formplugin.check.CheckDetailExportTask".equals(taskClassname)){
				this.getMainView().showMessage(ResManager.loadKDString("任务已结束，请在浏览器中查看并下载文件。", "CheckMainPagePlugin_89", "fi-bcm-formplugin"));
			}
		} else if (parentView == null) {
			this.getMainView()
					.showMessage(ResManager.loadKDString("启动任务的页面已经关闭，不能再打开进度界面。", "CheckMainPagePlugin_90", "fi-bcm-formplugin"));
		} else {
			this.showProgressForm(parentView);
		}

	}

	private void showProgressForm(IFormView view) {
		// The progress page id stored at the end of this method keeps a second progress form from
		// opening for the same task.
		if (this.isExistProgressForm()) {
			return;
		}

		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("sch_taskprogress");
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		if (StringUtils.isNotBlank(getJobFormInfo().getCaption())) {
			showParameter.setCaption(getJobFormInfo().getCaption());
		}

		// These custom params pass the app id, the job info serialized to JSON, and the task id to
		// the progress form.
		showParameter.getCustomParams().put("ServiceAppId", getJobFormInfo().getJobInfo().getAppId()); // 任意服务AppId
		String jobInfoStr = SerializationUtils.toJsonString(getJobFormInfo());
		showParameter.getCustomParams().put("sch_clientjobinfo", jobInfoStr); // 作业及动态表单信息
		showParameter.getCustomParams().put("sch_taskid", getTaskId()); // 任务id
		// Reuses the job form's close callback for the progress form.
		showParameter.setCloseCallBack(getJobFormInfo().getCloseCallBack());

		view.showForm(showParameter);
		// 同步当前借用页面的action到动态表单页面中来
		this.getMainView().sendFormAction(view);
		// 设置进度界面页面id，用于判断是否重复打开进度界面
		this.setProgressPageId(showParameter.getPageId());
	}

}
