/*
 * Works as a Consumer over [caption, value] pairs: each call appends one combo item to the list
 * given at construction, so the caller's list fills up as pairs are fed in.
 */
package kd.fi.bcm.common.util;

import java.util.List;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;

/**
 * 把 [显示文本, 值] 依次加为下拉项
 */
public class DynamicEnum implements Consumer<String[]> {

	private final List<ComboItem> items;

	public DynamicEnum(List<ComboItem> items) {
		this.items = items;
	}

	@Override
	public void accept(String[] captionAndValue) {
		// Each array needs at least two elements; the caption becomes a LocaleString.
		items.add(new ComboItem(new LocaleString(captionAndValue[0]), captionAndValue[1]));
	}
}
