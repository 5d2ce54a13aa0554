/*
 * Drives a modal dialog that imports a scheme's special conversion rules from an uploaded file, or
 * downloads a blank template. The opener supplies the scheme id, scheme name and title as custom
 * parameters of the form show parameter. upload stores the file URL in the model. importData then
 * hands that URL, the scheme id and the import type to DIDeriveRuleImportImp, and openTipsPage
 * shows the result in the di_membmapimporttip form. The template is built by DIDeriveRuleExportImp
 * and written out through ImportAndExportUtil.
 */
package kd.fi.bcm.formplugin.intergration.di;

import java.io.IOException;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.ImportStartData;
import kd.bos.form.plugin.ImportStartPlugin;
import kd.fi.bcm.business.integration.di.service.IDIExportService;
import kd.fi.bcm.business.integration.di.service.IDIImportService;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.formplugin.BCMBaseFunction;
import kd.fi.bcm.formplugin.intergration.di.importexport.DIDeriveRuleExportImp;
import kd.fi.bcm.formplugin.intergration.di.importexport.DIDeriveRuleImportImp;
import kd.fi.bcm.formplugin.util.ImportAndExportUtil;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class DIDeriveRuleStartPlugin extends ImportStartPlugin implements BCMBaseFunction {
	protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(DIDeriveRuleStartPlugin.class);

	@Override
	public void initialize() {
		// The upload button is an Image control, so it gets an upload listener rather than a click
		// listener.
		this.addClickListeners(new String[] { "btnok", "btndownload", "btnresetfile", "btnimgzipdelete" });
		Image label = (Image) this.getControl("btnupload");
		label.addUploadListener(this);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// The file panel stays hidden until a file is uploaded. The "title" parameter is read with
		// toString, so the opener must supply it.
		this.getView().setVisible(false, new String[] { "filepanel" });
		FormShowParameter showParam = this.getView().getFormShowParameter();
		String titleName = showParam.getCustomParam("title").toString();
		Label title = (Label) this.getControl("title");
		title.setText(titleName);
		// Overwrite-with-new is the default import type.
		this.getModel().setValue("importtype", ImportStartData.ImportStartTypeEnum.OVERRIDENEW.getType());
	}

	@Override
	public void click(EventObject evt) {
		String key = ((Control) evt.getSource()).getKey();
		switch (key) {
		// Clearing filename and filepath and swapping the panels back returns the dialog to its
		// pre-upload state, so btnok will then report that no file was uploaded.
		case "btnresetfile":
			this.getModel().setValue("filename", "");
			this.getModel().setValue("filepath", "");
			this.getView().setVisible(false, new String[] { "filepanel" });
			this.getView().setVisible(true, new String[] { "uploadpanel" });
			break;
		case "btnok":
			importData();
			break;
		// 模板下载
		case "btndownload":
			FormShowParameter parameter = this.getView().getFormShowParameter();
			Long schemeId = (Long) parameter.getCustomParam("schemeId");
			String schemeName = (String) parameter.getCustomParam("schemeName");
			// 特殊规则导出
			IDIExportService exportService = new DIDeriveRuleExportImp();
			// schemeId and schemeName come from the opener; the name is used only in the download
			// file name.
			XSSFWorkbook workbook = exportService.exportTemplate(schemeId);
			try {
				// 写入文件流，并生成下载链接
				String url = ImportAndExportUtil.writeFile(workbook, String.format(
						ResManager.loadKDString("%1$s_特殊转换规则导出模板", "DIDeriveRuleStartPlugin_2", "fi-bcm-formplugin"),
						schemeName));
				downloadFile(url, null, null);
			} catch (IOException e) {
				logger.error(e.getMessage());
				throw new KDBizException(
						ResManager.loadKDString("导出模板失败", "DIDeriveRuleStartPlugin_1", "fi-bcm-formplugin"));
			}
			break;
		default:
			break;
		}
	}

	/**
	 * The import type is passed on as its string value. schemeId is unboxed, so the opener must
	 * pass the scheme id.
	 */
	private void importData() {
		String url = (String) this.getModel().getValue("filepath");
		FormShowParameter parameter = this.getView().getFormShowParameter();
		Long schemeId = (Long) parameter.getCustomParam("schemeId");
		if (StringUtils.isBlank(url)) {
			this.getView().showErrorNotification(ResManager.loadKDString("请上传数据文件后操作。",
					"DIDeriveRuleStartPlugin_3", "fi-bcm-formplugin"));
		} else {
			IDIImportService importService = new DIDeriveRuleImportImp();
			String importModel = this.getModel().getValue("importtype").toString();
			importService.importData(url, schemeId.longValue(), importModel);
			openTipsPage(importService.getErrorMsgs(), importService.getSuccessCount());
		}
	}

	/**
	 * The title says whether any rows failed, and the detail is every error message joined with no
	 * separator. With more than 2000 errors only the first 1999 are shown: 2500 errors give 1999
	 * entries, while exactly 2000 are all shown.
	 */
	private void openTipsPage(List<Object> errorMsgs, Integer successCount) {
		String titleInfo;
		if (errorMsgs.size() > 0) {
			titleInfo = String.format(ResManager.loadKDString("导入成功%1$s行，展开详情查看失败数据",
					"DIDeriveRuleStartPlugin_5", "fi-bcm-formplugin"), successCount);
		} else {
			titleInfo = String.format(ResManager.loadKDString("成功导入%1$s行。", "DIDeriveRuleStartPlugin_4",
					"fi-bcm-formplugin"), successCount);
		}
		String detailInfo = "";
		if (errorMsgs.size() > 2000) {
			detailInfo = errorMsgs.subList(0, 1999).stream().map(Object::toString).collect(Collectors.joining(""));
		} else {
			detailInfo = errorMsgs.stream().map(Object::toString).collect(Collectors.joining(""));
		}
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("di_membmapimporttip");
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setCustomParam("title", titleInfo);
		// isAllSuccess is true only when the error list is empty.
		showParameter.setCustomParam("isAllSuccess", errorMsgs.size() == 0);
		showParameter.setCustomParam("detail", detailInfo);
		this.getView().showForm(showParameter);
	}

	@Override
	public AbstractFormPlugin getPlugin() {
		return this;
	}

	@Override
	public void upload(UploadEvent evt) {
		// Only the first uploaded URL is used. The file name is the text after the last '/', so
		// .../tmp/rules.xlsx shows as rules.xlsx, and a URL with no slash is shown whole.
		Object[] urls = evt.getUrls();
		if (urls.length > 0) {
			String url = (String) urls[0];
			IFormView view = this.getView();
			view.setVisible(true, new String[] { "filepanel" });
			view.setVisible(false, new String[] { "uploadpanel" });
			IDataModel model = this.getModel();
			model.setValue("filename", url.substring(url.lastIndexOf("/") + 1));
			model.setValue("filepath", url);

		}
	}

	/**
	 * This empty override has no super call, so the parent's before-close handling does not run
	 * for this dialog.
	 */
	@Override
	public void beforeClosed(BeforeClosedEvent e) {
	}
}
