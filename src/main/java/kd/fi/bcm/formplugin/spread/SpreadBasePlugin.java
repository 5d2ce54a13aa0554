package kd.fi.bcm.formplugin.spread;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.SpreadSelector;

/**
 * 表格控件表单插件基类：表格模型按页面缓存（大对象，序列化），选区由前端选中事件记入页面缓存。
 */
public abstract class SpreadBasePlugin extends AbstractBaseFormPlugin {

    /** 页面缓存中表格模型的键 */
    public static final String KEY_SPREAD_MODEL = "KEY_SPREAD_MODEL";
    /** 页面缓存中当前选区的键 */
    public static final String KEY_SPREAD_SELECTOR = "spread_selector";

    /** 本次请求内的表格模型 */
    private SpreadManager spreadModel;

    /** 表格控件标识 */
    public abstract String getSpreadKey();

    public SpreadManager getSpreadModel() {
        if (spreadModel == null) {
            String serial = getPageCache().getBigObject(KEY_SPREAD_MODEL);
            if (StringUtils.isNotEmpty(serial)) {
                spreadModel = (SpreadManager) ObjectSerialUtil.deSerializedBytes(serial);
            }
        }
        return spreadModel;
    }

    public void cacheSpreadModel(SpreadManager sm) {
        spreadModel = sm;
        if (sm == null) {
            getPageCache().removeBigObject(KEY_SPREAD_MODEL);
        } else {
            getPageCache().putBigObject(KEY_SPREAD_MODEL, ObjectSerialUtil.toByteSerialized(sm));
        }
    }

    /** 当前操作的表格页：工作簿第一页 */
    public Sheet getEffectiveSheet() {
        SpreadManager sm = getSpreadModel();
        return sm == null ? null : sm.getBook().getSheet(0);
    }

    /**
     * 当前选区；未选中任何单元格时抛出 KDBizException。
     */
    public SpreadSelector getSpreadSelector() {
        String serial = getPageCache().get(KEY_SPREAD_SELECTOR);
        if (StringUtils.isEmpty(serial)) {
            throw new KDBizException(ResManager.loadKDString("请选择单元格。", "SpreadBasePlugin_0", "fi-bcm-formplugin"));
        }
        return (SpreadSelector) ObjectSerialUtil.deSerializedBytes(serial);
    }

    /** 记录选区（前端选中单元格后调用） */
    public void cacheSpreadSelector(SpreadSelector selector) {
        getPageCache().put(KEY_SPREAD_SELECTOR, ObjectSerialUtil.toByteSerialized(selector));
    }
}
