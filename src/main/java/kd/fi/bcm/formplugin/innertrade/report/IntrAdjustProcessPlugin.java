/*
 * Shows a dialog with one checkbox per adjustment process of the model and returns the chosen
 * process ids to the opening form. The list holds CCADJ, then EJE itself if it is a leaf or else
 * its children, then ADJ and CADJ. The boxes are built as a dynamic page area, and all boxes start
 * ticked. On OK the area is read back from the view, and each ticked box's id is collected. An
 * empty selection is refused with an error notice.
 */
package kd.fi.bcm.formplugin.innertrade.report;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.fi.bcm.business.page.model.Area;
import kd.fi.bcm.business.page.model.CheckBox;
import kd.fi.bcm.business.page.model.Element;
import kd.fi.bcm.business.page.model.Page;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;

import org.apache.commons.collections4.CollectionUtils;

public class IntrAdjustProcessPlugin extends AbstractBaseFormPlugin implements DynamicPage {
	
	public static final String PROCESSPANEL = "processpanel";
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners("btnok");
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// Copies the model passed by the caller into the form before the process list is built.
		getModel().setValue("model", getFormCustomParam("model"));
		initProcessList();
	}

	private void initProcessList() {
		String modelNumber = MemberReader.findModelNumberById(getModelId());
		List<IDNumberTreeNode> processList = new ArrayList<>(10);
		processList.add(MemberReader.findProcessMemberByNum(modelNumber, "CCADJ"));
		IDNumberTreeNode ejeNode = MemberReader.findProcessMemberByNum(modelNumber, "EJE");
		// A non-leaf EJE node is replaced by its direct children, so only those children become
		// boxes.
		if (ejeNode.isLeaf()) {
			processList.add(ejeNode);
		}else {
			processList.addAll(ejeNode.getChildren());
		}
		processList.add(MemberReader.findProcessMemberByNum(modelNumber, "ADJ"));
		processList.add(MemberReader.findProcessMemberByNum(modelNumber, "CADJ"));
		Page page = new Page();
		Area area = new Area(PROCESSPANEL);
		area.setWidth(new LocaleString("300px"));
		for (IDNumberTreeNode process : processList) {
			// The process number is the box's sign and so the model field key read on OK; its id,
			// as text, is stored as the box number and parsed back into the returned Long.
			CheckBox box = new CheckBox(String.format("%s - %s", process.getNumber(), process.getName()), process.getNumber());
			box.setNumber(process.getId().toString());
			box.setHeight(new LocaleString("35px"));
			box.setCustomStyle(fieldAp -> fieldAp.setStyle(getItemStyle()));
			area.addElement(box);
		}
		page.addArea(area);
		// The page must be stored on the view first, because click looks the area up again through
		// getPage.
		setPage(getView(), page);
		page.updatePage(getView());

		// 默认全部选中
		for (IDNumberTreeNode process : processList) {
			getModel().setValue(process.getNumber(), true);
		}
	}

	/**
	 * Indents each box 15px from the left with no other margin.
	 */
	private Style getItemStyle() {
		Style style = new Style();
		Margin margin = new Margin();
		margin.setLeft("15px");
		margin.setRight("0px");
		margin.setTop("0px");
		margin.setBottom("0px");
		style.setMargin(margin);
		return style;
	}
	
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String btnKey = ((Control) evt.getSource()).getKey();
		if ("btnok".equals(btnKey)) {
			Area area = getPage(getView()).findAreaBySign(PROCESSPANEL);
			List<Long> processIds = new ArrayList<>(16);
			for (Element element : area.getElementListList()) {
				if(element instanceof CheckBox) {
					CheckBox box = (CheckBox) element;
					// The field value is stringified and parsed, so only a value whose text is
					// "true" (any case) counts as ticked.
					if (Boolean.parseBoolean(getModel().getValue(box.getSign()).toString())) {
						processIds.add(Long.valueOf(box.getNumber()));
					}
				}
			}
			if(CollectionUtils.isEmpty(processIds)){
				getView().showErrorNotification(ResManager.loadKDString("分录过程不能为空。", "IntrAdjustProcessPlugin_1", "fi-bcm-formplugin"));
				return;
			}
			// Hands the ids both to the parent callback and as the view's return data, then closes
			// the dialog.
			getView().returnDataToParent(processIds);
			getView().setReturnData(processIds);
			getView().close();
		}
	}

}
