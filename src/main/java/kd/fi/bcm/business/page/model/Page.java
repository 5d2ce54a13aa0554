/*
 * Holds the areas of a dynamic page, entry areas included, and pushes them onto a live form.
 * updatePage first hands every element's control to the plugin, then adds missing model
 * properties: basedata for BaseEditElements with an entity, text for other head elements, and text
 * columns for entry rows. Finally it refreshes each area. Lookups by sign check areas before
 * elements and return the first match in list order.
 */
package kd.fi.bcm.business.page.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

/**
 * 动态界面：由区域与元素组成，元素的控件与取值由插件按标识代管
 */
public class Page implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final String MAIN_PROP_KEY = "bcm_page_mainprop";

	private final List<Area> areaList = new ArrayList<>();

	/** 界面元素会随选择变化 */
	private boolean changeable;

	/** 界面元素未固定，取值需从缓存还原到数据包 */
	private boolean unStable;

	public List<Area> getAreaList() {
		return areaList;
	}

	public void addArea(Area area) {
		areaList.add(area);
	}

	/** 加一个单据体，它的列在 updatePage 时成为单据体行的字段 */
	public void addEntry(kd.fi.bcm.business.page.model.entry.DynamicEntry entry) {
		// An entry is stored as an area, so sign lookups and control mapping also treat its
		// columns as elements.
		areaList.add(entry);
	}

	public boolean isChangeable() {
		return changeable;
	}

	public void setChangeable(boolean changeable) {
		this.changeable = changeable;
	}

	public boolean isUnStable() {
		return unStable;
	}

	public void setUnStable(boolean unStable) {
		this.unStable = unStable;
	}

	public Area findAreaBySign(String sign) {
		for (Area area : areaList) {
			if (area.getSign().equals(sign)) {
				return area;
			}
		}
		return null;
	}

	/**
	 * 把界面元素放到界面上：元素的控件交给插件代管，各区域刷新
	 */
	public void updatePage(IFormView view) {
		// Runs first, so the element signs are already custom controls when the areas are
		// refreshed below.
		bindCtrlMapping(view);
		registerHeadFields(view);
		registerEntryFields(view);
		for (Area area : areaList) {
			view.updateView(area.getSign());
		}
	}

	/**
	 * 区域（非单据体）的元素加到界面数据模型的表头上（文本字段），已有的字段不重复加
	 */
	private void registerHeadFields(IFormView view) {
		kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type = view.getModel().getDataEntityType();
		for (Area area : areaList) {
			if (area instanceof kd.fi.bcm.business.page.model.entry.DynamicEntry) {
				continue;
			}
			for (Element element : area.getElementListList()) {
				// A BaseEditElement without an entity number falls through to the text branch
				// below.
				if (type.getProperty(element.getSign()) == null && element instanceof BaseEditElement
						&& ((BaseEditElement) element).getEntityNumber() != null) {
					// 基础资料元素（如页面维成员 F7）是引用其成员实体的字段
					kd.bos.entity.property.BasedataProp prop = new kd.bos.entity.property.BasedataProp();
					prop.setName(element.getSign());
					prop.setBaseEntityId(((BaseEditElement) element).getEntityNumber());
					type.addProperty(prop);
				} else if (type.getProperty(element.getSign()) == null) {
					kd.bos.entity.property.TextProp prop = new kd.bos.entity.property.TextProp();
					prop.setName(element.getSign());
					type.addProperty(prop);
				}
			}
		}
	}

	/**
	 * 单据体的列加到界面数据模型中该单据体的行上（文本字段），已有的字段不重复加
	 */
	private void registerEntryFields(IFormView view) {
		for (Area area : areaList) {
			if (!(area instanceof kd.fi.bcm.business.page.model.entry.DynamicEntry)) {
				continue;
			}
			kd.bos.dataentity.metadata.IDataEntityProperty entry = view.getModel().getDataEntityType().getProperty(area.getSign());
			// An entry whose sign is not an entry property of the model is skipped, so its columns
			// get no fields.
			if (!(entry instanceof kd.bos.entity.property.EntryProp)) {
				continue;
			}
			kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType rowType = ((kd.bos.entity.property.EntryProp) entry).getItemType();
			for (Element element : area.getElementListList()) {
				if (rowType.getProperty(element.getSign()) == null) {
					kd.bos.entity.property.TextProp prop = new kd.bos.entity.property.TextProp();
					prop.setName(element.getSign());
					rowType.addProperty(prop);
				}
			}
		}
	}

	/**
	 * 按标识找区域或元素，没有时为 null
	 */
	public PageBasicInfo seaechSign(String sign) {
		Area area = findAreaBySign(sign);
		// When an area and an element share a sign, the area is returned.
		return area != null ? area : findElementBySign(sign);
	}

	public Element findElementBySign(String sign) {
		for (Area area : areaList) {
			for (Element element : area.getElementListList()) {
				if (element.getSign().equals(sign)) {
					return element;
				}
			}
		}
		return null;
	}

	/**
	 * 元素的控件改由插件提供（onGetControl 时按标识取元素控件）
	 */
	public void bindCtrlMapping(IFormView view) {
		List<String> signs = new ArrayList<>();
		// Collects signs from every area, entry columns included, into one list for the view.
		areaList.forEach(a -> a.getElementListList().forEach(e -> signs.add(e.getSign())));
		// The signs reach the view as an array; a sign used in more than one area is passed once
		// per occurrence.
		view.addCustomControls(signs.toArray(new String[0]));
	}

	/**
	 * 记下主实体中已有、且为界面元素的属性
	 */
	public void cacheMainProp(IPageCache pageCache, DataEntityPropertyCollection properties) {
		StringBuilder sb = new StringBuilder();
		areaList.forEach(a -> a.getElementListList().forEach(e -> {
			if (properties.containsKey(e.getSign())) {
				// Builds a comma list with no leading comma: matched signs a and b give "a,b", and
				// no match stores an empty value.
				sb.append(sb.length() == 0 ? "" : ",").append(e.getSign());
			}
		}));
		pageCache.put(MAIN_PROP_KEY, sb.toString());
	}

	/**
	 * 清空界面元素在数据包中的取值（换界面前调用，旧元素的值不带到新界面）
	 */
	public void clearOldValue(kd.bos.form.plugin.AbstractFormPlugin plugin) {
		kd.bos.entity.datamodel.IDataModel model = plugin.getView().getModel();
		for (Area area : areaList) {
			for (Element element : area.getElementListList()) {
				String sign = element.getSign();
				// Only signs that have a model property are reset; the other elements are skipped.
				if (sign != null && model.getProperty(sign) != null) {
					model.setValue(sign, null);
				}
			}
		}
	}
}
