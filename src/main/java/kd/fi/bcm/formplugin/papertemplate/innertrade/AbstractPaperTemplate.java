/*
 * Base plugin for paper template editing pages. It fixes the spread control key and supplies an
 * inner-trade template model when the page has none yet. It also offers helpers that serialize
 * models, describe the current selection and push a field name into one cell through the client
 * proxy.
 */
package kd.fi.bcm.formplugin.papertemplate.innertrade;

import kd.fi.bcm.business.innertrade.model.IntrField;
import kd.fi.bcm.business.papertemplate.CommonPaperTemplateModel;
import kd.fi.bcm.business.papertemplate.InnerTradeTemplateModel;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.spread.domain.view.SpreadSelector;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;

/**
 * 底稿模板编辑页面的基类：模板模型与表格模型放在页面缓存中，表格控件为 report
 */
public abstract class AbstractPaperTemplate extends AbstractTemplateBasePlugin {

    /** 表格控件标识 */
    protected static final String SPREAD_KEY = "report";

    @Override
    public String getSpreadKey() {
        return SPREAD_KEY;
    }

    /** 当前表格模型的序列化串 */
    public String getSpreadModelSerial() {
        return toSerialSpreadModel(getSpreadModel());
    }

    /** 页面的模板模型：没有缓存的模型时为新建的内部交易模板模型 */
    @Override
    public CommonPaperTemplateModel getTemplateModel() {
        // template and KEY_TEMPLATE_MODEL come from the superclass. A new model is made only when
        // neither the field nor the page cache holds one, and the superclass result must be a
        // CommonPaperTemplateModel or the cast fails.
        if (template == null && getPageCache().get(KEY_TEMPLATE_MODEL) == null) {
            template = new InnerTradeTemplateModel();
        }
        return (CommonPaperTemplateModel) super.getTemplateModel();
    }

    /** 缓存当前模板模型 */
    public void cacheTemplateModel() {
        cacheTemplateModel(getTemplateModel());
    }

    /** 模板模型的序列化串 */
    public String toSerialTemplateModel(TemplateModel model) {
        return ObjectSerialUtil.toByteSerialized(model);
    }

    /** 当前选中区域的地址，如 B3:D5 */
    public String getSelectorRect() {
        SpreadSelector selector = getSpreadSelector();
        // The start and end corners are converted separately and joined with a colon, so a single
        // selected cell still gives a range such as B3:B3.
        return ExcelUtils.xy2Pos(selector.getStartCol(), selector.getStartRow()) + ":"
                + ExcelUtils.xy2Pos(selector.getEndCol(), selector.getEndRow());
    }

    /** 单元格（row, col）放入字段后发给前端：显示字段名称，没有字段时清空 */
    protected void invokeJsUpdateCellValues(int row, int col, IntrField field) {
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(getClientViewProxy(), getSpreadKey());
        invoker.updataValue(row, col, field == null ? null : field.getName());
        // The cell update is queued and reaches the client only when startToInvoke runs.
        invoker.startToInvoke();
    }
}
