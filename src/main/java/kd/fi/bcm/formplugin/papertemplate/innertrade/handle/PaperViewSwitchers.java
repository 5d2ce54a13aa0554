/*
 * Switches the paper template page between the style tab and the field tab and keeps the spread
 * model and template model in step. switchView records the tab and builds the spread model from
 * template data when none is cached. It fills the field row when the initField flag is set, then
 * sends the chosen JSON to the client. fillFieldArea writes one cell per field along the
 * template's area row and, for inner-trade templates, rebuilds the template's field list to match.
 */
package kd.fi.bcm.formplugin.papertemplate.innertrade.handle;

import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.business.innertrade.model.IntrField;
import kd.fi.bcm.business.papertemplate.CommonPaperTemplateModel;
import kd.fi.bcm.business.papertemplate.ExtDimHelper;
import kd.fi.bcm.business.papertemplate.InnerTradeTemplateModel;
import kd.fi.bcm.business.papertemplate.PaperTemplateFieldEntry;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.papertemplate.innertrade.AbstractPaperTemplate;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Book;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;

/**
 * 底稿模板编辑页面两个页签的切换：底稿表样（tab_style）显示模板的表样，维度及成员（tab_field）显示拓展数据区域的字段行。
 * 切换时记下当前页签，表格模型没有时按模板数据（没有时为空表）建立，再把表格发给前端
 */
public class PaperViewSwitchers {

    /** 页面缓存中当前页签的键 */
    public static final String KEY_TAB_CURRENT = "tab_current_key";
    /** 页面缓存中“区域字段待填入”的标记 */
    private static final String KEY_INIT_FIELD = "initField";
    private static final String TAB_STYLE = "tab_style";
    private static final String TAB_FIELD = "tab_field";

    /**
     * 切到页签 tabKey（为空时为底稿表样）；refresh 时表样也按表格模型重发（不用保存的前端表样）
     */
    public void switchView(String tabKey, AbstractPaperTemplate plugin, String spreadKey, boolean refresh) {
        // A null tab means the style tab; the chosen tab is stored under KEY_TAB_CURRENT before
        // any other work.
        String tab = tabKey == null ? TAB_STYLE : tabKey;
        plugin.getPageCache().put(KEY_TAB_CURRENT, tab);
        CommonPaperTemplateModel template = plugin.getTemplateModel();
        SpreadManager spread = plugin.getSpreadModel();
        if (spread == null) {
            String data = template.getData();
            // Empty template data gives an empty book named by the template number; otherwise the
            // saved bytes are deserialized. Either way the result is cached so later switches
            // reuse it.
            spread = data == null || data.isEmpty() ? new SpreadManager(template.getNumber(), new Book()) : ObjectSerialUtil.deSerializedBytes(data);
            plugin.cacheSpreadModel(spread);
        }
        // The field row is filled only once per flag. The initField flag is removed afterwards,
        // and both models are cached again because fillFieldArea changed them.
        if (TAB_FIELD.equals(tab) && plugin.getPageCache().get(KEY_INIT_FIELD) != null) {
            fillFieldArea(template, spread);
            plugin.getPageCache().remove(KEY_INIT_FIELD);
            plugin.cacheSpreadModel(spread);
            plugin.cacheTemplateModel(template);
        }
        // The template's saved client JSON is reused only for the style tab when not refreshing;
        // every other case sends JSON built from the spread model.
        String json = TAB_STYLE.equals(tab) && !refresh && template.getSpreadJson() != null ? template.getSpreadJson() : spread.getBook().toJSon();
        SpreadClientInvoker.invokeSetSpreadJsonMethod(plugin.getClientViewProxy(), spreadKey, json);
    }

    /**
     * 拓展数据区域的字段行：销售方、采购方在前，其后为合并方数据模型的字段；区域登记到表格模型，模板字段按字段行重建
     */
    private void fillFieldArea(CommonPaperTemplateModel template, SpreadManager spread) {
        String areaPoint = template.getAreaPoint();
        // Without an area the book is left as it is and the template's field list is not rebuilt.
        if (areaPoint == null || areaPoint.isEmpty()) {
            return;
        }
        // For area B3:F3, the row and start column come from B3; the second point only closes the
        // registered area.
        String[] point = areaPoint.split(":");
        int row = ExcelUtils.pos2Y(point[0]);
        int startCol = ExcelUtils.pos2X(point[0]);
        Sheet sheet = spread.getBook().getSheet(0);
        List<IntrField> fields = ExtDimHelper.getTmpFieldInludeBuySelll(template.getMergeNode());
        List<PaperTemplateFieldEntry> entries = new ArrayList<>(fields.size());
        int col = startCol;
        for (IntrField field : fields) {
            Cell cell = sheet.getCell(row, col++, true);
            // Old user objects are cleared so a reused cell keeps no earlier field data.
            cell.clearAllUserObject();
            cell.setValue(field.getName());
            cell.setUserObject("fieldId", field.getExtFieldRefId());
            cell.setUserObject("fieldType", field.getExtFieldRefType());
            cell.setUserObject("number", field.getNumber());
            cell.setUserObject("name", field.getName());
            // Only fields with a reference id, and only on inner-trade templates, get a template
            // field entry.
            if (field.getExtFieldRefId() != null && template instanceof InnerTradeTemplateModel) {
                PaperTemplateFieldEntry entry = new PaperTemplateFieldEntry(template);
                entry.setFieldId(field.getExtFieldRefType(), field.getExtFieldRefId());
                entry.setExtModelFieldNumber(field.getNumber());
                entry.setExtModelId(template.getMergeNode());
                entry.setExecuteSeq(1);
                // seq counts only the entries added, starting at 1, so fields without a reference
                // id leave no gaps.
                entry.setSeq(entries.size() + 1);
                entries.add(entry);
            }
        }
        PositionInfo area = new PositionInfo(point[0], point[1]);
        // Any registration of this area in the area manager is removed, and the area is then added
        // to the position list.
        spread.getAreaManager().removeArea(area);
        spread.getPositionInfos().add(area);
        // The whole field list is replaced, so entries from earlier fills are dropped.
        if (template instanceof InnerTradeTemplateModel) {
            ((InnerTradeTemplateModel) template).setPaperTemplateField(entries);
        }
    }
}
