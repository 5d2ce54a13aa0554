package kd.fi.bcm.business.integration.mapping;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;

/**
 * 维度映射类型（mappedtype）各自的设置页面行为
 */
public interface DimMappingTypeStrategy {

    /** 类型切换（或新建）后：按类型准备目标/源分录 */
    void dimTypeChanged(IFormView view, IDataModel model);

    /** 打开已有映射：由缺省值子分录填出显示的缺省值 */
    void fillData(IDataModel model, DynamicObject data);

    /** 缺省值选择返回 */
    void closeCallBack(IFormView view, IDataModel model, ClosedCallBackEvent event);

    /** 保存前检查，不通过时提示并返回 false */
    boolean validateSave(IFormView view, IDataModel model);

    /** 保存成功、页面关闭前：把保存的映射返回给父页面 */
    void closePage(IFormView view, IDataModel model);
}
