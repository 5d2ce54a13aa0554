/*
 * Upgrade step for one model. Check templates whose diff mode is 1, 2, 9 or 10 but whose diff
 * method is null, blank or "0" get the diff-item method. A layout row with user 0 is created if
 * none exists. Running it again changes nothing, since no templates qualify and the layout already
 * exists.
 */
package kd.fi.bcm.business.upgrade;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.check.CheckUtil;
import kd.fi.bcm.common.enums.CheckLayoutEnum;
import kd.fi.bcm.common.enums.DiffMethodEnum;

/**
 * 对账模板差异类型升级：差异方式需要处理办法(1、2、9、10)而未设置的模板补为"差异项"；体系缺少公共对账布局时补建默认布局
 */
public class CheckTmplDiffTypeUpgradeService {

    private CheckTmplDiffTypeUpgradeService() {
    }

    public static void updateCheckTmplDiffTypeAndLayout(Long modelId) {
        DynamicObject[] tmpls = BusinessDataServiceHelper.load("bcm_checktmpl", "id,diffmode,diffmethod",
                new QFilter[]{new QFilter("model", "=", modelId)});
        List<DynamicObject> changed = new ArrayList<>(tmpls.length);
        for (DynamicObject tmpl : tmpls) {
            int mode = tmpl.getInt("diffmode");
            boolean needMethod = mode == 1 || mode == 2 || mode == 9 || mode == 10;
            String method = tmpl.getString("diffmethod");
            // A whitespace-only value or "0" counts as unset, the same as null.
            if (needMethod && (method == null || method.trim().isEmpty() || "0".equals(method.trim()))) {
                tmpl.set("diffmethod", String.valueOf(DiffMethodEnum.DIFFITEM.getValue()));
                changed.add(tmpl);
            }
        }
        // Only changed templates are saved, and no save call is made when none qualify.
        if (!changed.isEmpty()) {
            SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        }
        // The check uses only the model and user 0, so any existing layout row for that pair
        // prevents a second one.
        boolean hasLayout = QueryServiceHelper.exists("bcm_checktmpllayout",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("user", "=", 0L)});
        if (!hasLayout) {
            DynamicObject layout = BusinessDataServiceHelper.newDynamicObject("bcm_checktmpllayout");
            layout.set("model", modelId);
            // user 0 is what the existence check above looks for, so a later run finds this row.
            layout.set("user", 0L);
            layout.set("iscompany", CheckLayoutEnum.USING.value);
            layout.set("diffsetting", CheckUtil.DEFEULTDIFFSETTING);
            SaveServiceHelper.save(new DynamicObject[]{layout});
        }
    }
}
