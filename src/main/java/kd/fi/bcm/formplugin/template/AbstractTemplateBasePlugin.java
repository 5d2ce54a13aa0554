/*
 * Base for spread-based template pages. It keeps the template model in a field for the current
 * request, backed by a serialized copy in the page cache. The model is resolved lazily from the
 * cache, the show parameters, a saved template or a new empty model. Spread events from the base
 * class are routed to overridable hooks that do nothing here. The cell of the last
 * selection-button click is stored in the page cache so that a later callback can find it.
 */
package kd.fi.bcm.formplugin.template;

import kd.bos.form.spread.LookUpDataArgs;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.spread.SpreadBasePlugin;

/**
 * 模板类表格页面的插件基类：模板模型的页面缓存，表格控件操作（双击锁定单元格、单元格选择按钮、下拉搜索、公式面板、快捷键）
 * 的可覆盖处理，以及选择按钮所在单元格的缓存
 */
public abstract class AbstractTemplateBasePlugin extends SpreadBasePlugin {

    /** 页面缓存中模板模型的键 */
    public static final String KEY_TEMPLATE_MODEL = "KEY_TEMPLATE_MODEL";

    /**
     * Row and column of the last selection-button click, stored as decimal strings and parsed back
     * by the getters.
     */
    private static final String KEY_F7_SELECT_ROW = "f7_select_row";
    private static final String KEY_F7_SELECT_COL = "f7_select_col";

    /** 本次请求内的模板模型（子类置空后下次从页面缓存重读） */
    protected TemplateModel template;

    /** 模板类页面的表格控件标识（模板编辑、版本查看等共用），子类可覆盖 */
    @Override
    public String getSpreadKey() {
        return "template_spread";
    }

    /** 注册表格快捷键，由子类按需覆盖 */
    protected void registSpreadShortcutKey() {
    }

    /** 缓存当前表格模型 */
    public void cacheSpreadModel() {
        cacheSpreadModel(getSpreadModel());
    }

    public TemplateModel getTemplateModel() {
        // Lookup order is: the field, the page cache, the custom param KEY_TEMPLATE_MODEL, the
        // custom param template_model, the saved template by id, and only in add-new status an
        // empty model. If every step fails the result stays null and the next call tries again. A
        // model found here is kept only in the field; cacheTemplateModel is what writes the page
        // cache.
        if (template == null) {
            String serial = getPageCache().get(KEY_TEMPLATE_MODEL);
            if (serial == null || serial.isEmpty()) {
                // 子界面（如投资联表的维度设置）由父界面以同名参数传入模板模型
                serial = getView().getFormShowParameter().getCustomParam(KEY_TEMPLATE_MODEL);
            }
            if (serial == null || serial.isEmpty()) {
                // 模板列表以 template_model 参数打开模板编辑页面
                serial = getView().getFormShowParameter().getCustomParam("template_model");
            }
            if (serial != null && !serial.isEmpty()) {
                template = ObjectSerialUtil.deSerializedBytes(serial);
            } else if (savedTemplateId() != null) {
                // 以模板 id（或打开的模板行）打开时读取已保存的模板；页面改的是副本，不动线程缓存中的模型
                TemplateModel saved = kd.fi.bcm.business.util.TemplateUtil.getTemplateModel(Long.parseLong(savedTemplateId().toString()));
                template = saved == null ? null : ObjectSerialUtil.deepCopy(saved);
            } else if (isAddNewStatus()) {
                // 新建模板从空模型开始
                template = new TemplateModel();
            }
        }
        return template;
    }

    @Override
    public void afterCreateNewData(java.util.EventObject e) {
        // 模板页面的表格模型从模板保存的表格开始（没有保存的表格时由基类从空表格开始）
        TemplateModel saved = getSpreadModel() == null ? getTemplateModel() : null;
        if (saved != null && saved.getData() != null && !saved.getData().isEmpty()) {
            cacheSpreadModel(ObjectSerialUtil.deSerializedBytes(saved.getData()));
        }
        // The spread model is cached before super runs, so the base class finds it already
        // present.
        super.afterCreateNewData(e);
    }

    /** 参数 templateId，或单据方式打开的模板行 id；都没有时为 null */
    private Object savedTemplateId() {
        Object id = getView().getFormShowParameter().getCustomParam("templateId");
        // A bill-style opening carries the id as the primary key rather than as a custom param.
        // When both exist, templateId wins.
        if (id == null && getView().getFormShowParameter() instanceof kd.bos.bill.BillShowParameter) {
            id = ((kd.bos.bill.BillShowParameter) getView().getFormShowParameter()).getPkId();
        }
        return id;
    }

    /** 当前模板模型的序列化串（放页面缓存、传子界面） */
    public String getTemplateModelSerial() {
        return ObjectSerialUtil.toByteSerialized(getTemplateModel());
    }

    /** 是否从工作底稿打开（参数 fromWorkPaper） */
    public boolean isFromWp() {
        return getView().getFormShowParameter().getCustomParam("fromWorkPaper") != null;
    }

    /**
     * Updates the field and the page cache together, so later requests read the same model. A null
     * model removes the cache entry, and the next getTemplateModel falls back to the show
     * parameters.
     */
    public void cacheTemplateModel(TemplateModel model) {
        template = model;
        if (model == null) {
            getPageCache().remove(KEY_TEMPLATE_MODEL);
        } else {
            getPageCache().put(KEY_TEMPLATE_MODEL, ObjectSerialUtil.toByteSerialized(model));
        }
    }

    /** 当前体系的过滤条件 */
    public QFilter getQFilterByModelID() {
        return new QFilter("model", "=", getModelId());
    }

    @Override
    protected void onLockedCellDoubleClick(int row, int col) {
        doubleClickLockedCell(row, col);
    }

    @Override
    protected void onF7Click(int row, int col) {
        // The position is stored before the hook runs, so spreadF7Click overrides and later
        // callbacks can read it through getF7SelectRow and getF7SelectCol.
        getPageCache().put(KEY_F7_SELECT_ROW, String.valueOf(row));
        getPageCache().put(KEY_F7_SELECT_COL, String.valueOf(col));
        spreadF7Click(row, col);
    }

    /** 双击锁定的单元格，由子类处理 */
    public void doubleClickLockedCell(int row, int col) {
    }

    /** 点了单元格的选择按钮（行列记在缓存中，见 getF7SelectRow），由子类处理 */
    public void spreadF7Click(int row, int col) {
    }

    /** 单元格下拉搜索，由子类处理 */
    public void spreadF7LookUpData(LookUpDataArgs args) {
    }

    /** 打开单元格的公式面板，由子类处理 */
    public void showFormulaPanel(int row, int col) {
    }

    /** 最近一次点选择按钮的单元格行号，没有时为 -1 */
    public int getF7SelectRow() {
        String row = getPageCache().get(KEY_F7_SELECT_ROW);
        return row == null ? -1 : Integer.parseInt(row);
    }

    /**
     * Same as getF7SelectRow but for the column; returns -1 when nothing is stored.
     */
    public int getF7SelectCol() {
        String col = getPageCache().get(KEY_F7_SELECT_COL);
        return col == null ? -1 : Integer.parseInt(col);
    }

    /**
     * Clears both keys so that a later callback does not pick up a stale position.
     */
    public void removeF7SelectCache() {
        getPageCache().remove(KEY_F7_SELECT_ROW);
        getPageCache().remove(KEY_F7_SELECT_COL);
    }

    /**
     * Sends cell value updates (maps of {@link #packedUpdateCellMap}) to the spread control in one update
     * command.
     */
    public void mergeInvokeUpdateValueCommands(java.util.List<java.util.Map<String, Object>> cellValues) {
        // A null or empty list sends nothing to the client.
        if (cellValues != null && !cellValues.isEmpty()) {
            kd.fi.bcm.formplugin.spread.SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), getSpreadKey(), cellValues);
        }
    }
}
