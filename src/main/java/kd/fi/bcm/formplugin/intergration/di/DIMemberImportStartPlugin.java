/*
 * Drives a modal dialog that imports a scheme's member mappings from an uploaded file, or
 * downloads a blank mapping template. The opener passes the scheme id, scheme name, model number
 * and title as custom parameters. The user may pick dimension mappings through a multi-select F7:
 * their ids go into the page cache under dimMappingIds and their names into txttardimmapping.
 * importData reads that cache back and falls back to every mapping of the scheme when nothing was
 * picked. Import runs through DIMemberMapImportImp and export through DIMemberMapExportImp, and
 * results appear in the di_membmapimporttip form.
 */
package kd.fi.bcm.formplugin.intergration.di;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.ImportStartData;
import kd.bos.form.plugin.ImportStartPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.integration.di.service.DIMemberMapExportImp;
import kd.fi.bcm.business.integration.di.service.DIMemberMapImportImp;
import kd.fi.bcm.business.integration.di.service.IDIExportService;
import kd.fi.bcm.business.integration.di.service.IDIImportService;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.BCMBaseFunction;
import kd.fi.bcm.formplugin.util.ImportAndExportUtil;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class DIMemberImportStartPlugin extends ImportStartPlugin implements BCMBaseFunction {
	protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(DIMemberImportStartPlugin.class);
	/**
	 * Page-cache key for the JSON list of dimension mapping ids picked in the F7. closedCallBack
	 * writes it and importData reads it.
	 */
	private static final String DIMMAPPINGIDS = "dimMappingIds";

	@Override
	public void initialize() {
		// txttardimmapping is registered for clicks so that clicking the text field opens the
		// dimension mapping F7.
		this.addClickListeners(new String[] { "btnok", "btndownload", "btnresetfile", "btnimgzipdelete",
				"txttardimmapping" });
		Image label = (Image) this.getControl("btnupload");
		label.addUploadListener(this);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		this.getView().setVisible(false, new String[] { "filepanel" });
		FormShowParameter showParam = this.getView().getFormShowParameter();
		String titleName = showParam.getCustomParam("title").toString();
		Label title = (Label) this.getControl("title");
		title.setText(titleName);
		// Overwrite-with-new is the default, and importData treats every other type as
		// delete-before-save.
		this.getModel().setValue("importtype", ImportStartData.ImportStartTypeEnum.OVERRIDENEW.getType());
	}

	@Override
	public void click(EventObject evt) {
		String key = ((Control) evt.getSource()).getKey();
		switch (key) {
		case "btnresetfile":
			this.getModel().setValue("filename", "");
			this.getModel().setValue("filepath", "");
			this.getView().setVisible(false, new String[] { "filepanel" });
			this.getView().setVisible(true, new String[] { "uploadpanel" });
			break;
		case "btnok":
			// The file is checked here, before importData, so an empty upload never reaches the
			// import service.
			String filePath = (String) this.getModel().getValue("filepath");
			if (StringUtils.isBlank(filePath)) {
				this.getView().showErrorNotification(ResManager.loadKDString("请上传数据文件后操作。",
						"DIMemberImportStartPlugin3", "fi-bcm-formplugin"));
				return;
			}
			importData();
			break;
		// 模板下载
		case "btndownload":
			FormShowParameter parameter = this.getView().getFormShowParameter();
			// schemeId and schemeName come from the opener; the name is used only in the download
			// file name.
			Long schemeId = (Long) parameter.getCustomParam("schemeId");
			String schemeName = (String) parameter.getCustomParam("schemeName");
			// 导出成员模板
			IDIExportService exportService = new DIMemberMapExportImp();
			XSSFWorkbook workbook = exportService.exportTemplate(schemeId);
			try {
				// 写入文件流，并生成下载链接
				String url = ImportAndExportUtil.writeFile(workbook, String.format(
						ResManager.loadKDString("%1$s_成员映射导出模板", "DIMemberImportStartPlugin1", "fi-bcm-formplugin"),
						schemeName));
				downloadFile(url, null, null);
			} catch (IOException e) {
				// A write failure is logged and rethrown as a business exception with a localised
				// message.
				logger.error(e.getMessage());
				throw new KDBizException(
						ResManager.loadKDString("导出模板失败", "DIMemberImportStartPlugin2", "fi-bcm-formplugin"));
			}
			break;
		case "txttardimmapping":
			showDimMappingF7();
			break;
		default:
			break;
		}
	}

	/**
	 * Opens a modal 960x580 multi-select lookup list over di_dimmappingf7 and passes the scheme id
	 * as a custom parameter. The choice comes back in closedCallBack under the action id
	 * dimMapCallBack.
	 */
	private void showDimMappingF7() {
		Long schemeId = (Long) this.getView().getFormShowParameter().getCustomParam("schemeId");
		ListShowParameter showParameter = new ListShowParameter();
		showParameter.setBillFormId("di_dimmappingf7");
		showParameter.setMultiSelect(true);
		showParameter.setFormId("bos_listf7");
		showParameter.setLookUp(true);
		showParameter.setCustomParam("schemeId", schemeId);
		showParameter.setShowFilter(false);
		showParameter.setShowQuickFilter(false);
		OpenStyle openStyle = showParameter.getOpenStyle();
		openStyle.setShowType(ShowType.Modal);
		StyleCss css = new StyleCss();
		css.setWidth("960");
		css.setHeight("580");
		openStyle.setInlineStyleCss(css);
		showParameter.setShowTitle(false);

		showParameter.setCloseCallBack(new CloseCallBack(this, "dimMapCallBack"));
		this.getView().showForm(showParameter);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		// Only the dimMapCallBack action is handled. A null return leaves the earlier selection
		// and cache untouched.
		String actionId = closedCallBackEvent.getActionId();
		if (actionId.equals("dimMapCallBack")) {
			ListSelectedRowCollection dimMaps = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
			if (null == dimMaps) {
				return;
			}
			// Ids and names come from the same selected rows: the ids go into the page cache as
			// Longs, and the names are joined by ';' for display, so rows named A and B show as
			// A;B.
			List<Long> dimMapIds = Arrays.stream(dimMaps.getPrimaryKeyValues()).map(x -> LongUtil.toLong(x))
					.collect(Collectors.toList());
			List<String> names = dimMaps.stream().map(x -> x.getName()).collect(Collectors.toList());
			String dimMappingNames = String.join(";", names);
			this.getModel().setValue("txttardimmapping", dimMappingNames);
			this.getPageCache().put(DIMMAPPINGIDS, JSONObject.toJSONString(dimMapIds));

		}

	}

	private void importData() {
		String url = (String) this.getModel().getValue("filepath");
		FormShowParameter parameter = this.getView().getFormShowParameter();
		Long schemeId = (Long) parameter.getCustomParam("schemeId");
		String modelNumber = (String) parameter.getCustomParam("modelNumber");
		DIMemberMapImportImp imp = new DIMemberMapImportImp();
		String impType = this.getModel().getValue("importtype").toString();
		// deleteBeforeSave is false only for overwrite-with-new; any other import type passes
		// true.
		boolean deleteBeforeSave = !ImportStartData.ImportStartTypeEnum.OVERRIDENEW.getType().equals(impType);
		List<Long> selectedDimMappingIds;
		// 用户点F7选择了维表，如果未选择则把所有维表都处理一遍
		if (StringUtils.isEmpty(getPageCache().get(DIMMAPPINGIDS))
				|| StringUtils.isEmpty(this.getModel().getValue("txttardimmapping").toString())) {
			// Nothing is cached from the F7, or the name field has been emptied, so the choice
			// counts as none and every mapping of the scheme is used.
			selectedDimMappingIds = getDimMapIds(schemeId);
		} else {
			// The cached JSON is parsed back as a plain List holding the ids that closedCallBack
			// stored.
			selectedDimMappingIds = JSONObject.parseObject(getPageCache().get(DIMMAPPINGIDS), List.class);
		}
		((IDIImportService) imp).importData(url, schemeId.longValue(), modelNumber, selectedDimMappingIds,
				deleteBeforeSave);
		// The error list and success count are read from the importer after importData returns.
		openTipsPage(((IDIImportService) imp).getErrorMsgs(), ((IDIImportService) imp).getSuccessCount());
	}

	/**
	 * Returns the ids of bcm_isdimmap rows for the scheme, filtered on isdimmapsrcentry.id !=
	 * null. It is used when no mapping was picked in the F7.
	 */
	protected List<Long> getDimMapIds(Long schemeId) {
		QFilter qFilter = new QFilter("scheme.id", "=", LongUtil.toLong(schemeId));
		qFilter.and(new QFilter("isdimmapsrcentry.id", "!=", null));
		List<Long> ids = QueryServiceHelper.query("bcm_isdimmap", "id", qFilter.toArray()).stream()
				.map(x -> x.getLong("id")).collect(Collectors.toList());
		return ids;

	}

	/**
	 * Builds the same result dialog as the rule import and reuses its resource keys. More than
	 * 2000 errors are cut to the first 1999, so 3000 errors show 1999, and the messages are joined
	 * with no separator.
	 */
	private void openTipsPage(List<Object> errorMsgs, Integer successCount) {
		String titleInfo;
		if (errorMsgs.size() > 0) {
			titleInfo = String.format(ResManager.loadKDString("导入成功%1$s行，展开详情查看失败数据",
					"DIDeriveRuleStartPlugin_5", "fi-bcm-formplugin"), successCount);
		} else {
			titleInfo = String.format(
					ResManager.loadKDString("成功导入%1$s行。", "DIDeriveRuleStartPlugin_4", "fi-bcm-formplugin"),
					successCount);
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
		// Only the first uploaded URL is used, and the shown file name is the text after its last
		// '/'. Uploading also swaps the upload panel for the file panel.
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
