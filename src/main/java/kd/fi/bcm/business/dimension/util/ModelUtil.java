/*
 * Two model-aware lookups: whether a fiscal-year member is the first leaf year of its model, and
 * which application a form view belongs to.
 */
package kd.fi.bcm.business.dimension.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;

/**
 * 体系工具
 */
public class ModelUtil {

    private ModelUtil() {
    }

    /** 财年是体系的第一个财年（体系中没有排序更前的财年成员） */
    public static boolean isFirstYear(long modelId, long yearId) {
        DynamicObject year = QueryServiceHelper.queryOne("bcm_fymembertree", "id,number,isleaf",
                new QFilter[]{new QFilter("id", "=", yearId)});
        // An unknown year id counts as not first.
        if (year == null) {
            return false;
        }
        // The year is first only when no leaf year of the same model has a number that sorts
        // before its own.
        QFilter earlier = new QFilter("model", "=", modelId).and("isleaf", "=", true).and("number", "<", year.getString("number"));
        return !QueryServiceHelper.exists("bcm_fymembertree", new QFilter[]{earlier});
    }

    /**
     * 页面所属应用：取界面的应用编码，没有时为合并应用
     */
    public static ApplicationTypeEnum queryApp(IFormView view) {
        // A missing view, or a null or empty app id, falls back to the consolidation application
        // CM.
        if (view == null || view.getFormShowParameter().getAppId() == null || view.getFormShowParameter().getAppId().isEmpty()) {
            return ApplicationTypeEnum.CM;
        }
        return ApplicationTypeEnum.getEnumByNumber(view.getFormShowParameter().getAppId());
    }
}
