/*
 * Collects organization filters for a set of base-data F7 fields on a form and installs them as
 * listeners that run before each selection dialog opens. The add methods only queue suppliers and
 * return this for chaining; registerFilters must be called afterwards. Each supplier runs every
 * time an F7 opens, so it reads the form's current model value at that moment. Filters added after
 * registerFilters still apply, because the listeners iterate the shared list.
 */
package kd.fi.bcm.business.invest.componet;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;

/**
 * 组织 F7 组件：给一组组织 F7 字段统一挂上体系、权限、汇率组织、独立组织过滤
 */
public class OrgF7Com {

    private final IFormView view;
    private final List<String> f7Keys;
    /**
     * Holds suppliers rather than built filters, so the model id is read when the dialog opens,
     * not when the filter is added.
     */
    private final List<Supplier<QFilter>> filters = new ArrayList<>(4);

    public OrgF7Com(IFormView view, List<String> f7Keys) {
        this.view = view;
        this.f7Keys = f7Keys;
    }

    /**
     * 只显示字段 modelKey 所选体系下的组织
     */
    public OrgF7Com addModelFilter(String modelKey) {
        filters.add(() -> new QFilter("model", "=", getModelId(modelKey)));
        return this;
    }

    /**
     * 只显示当前用户有读或写权限的组织
     */
    public OrgF7Com addPermFilter(String modelKey) {
        filters.add(() -> {
            Long modelId = getModelId(modelKey);
            Long dimensionId = MemberReader.getDimensionIdByNum(modelId, DimTypesEnum.ENTITY.getNumber());
            // The permission filter is built against the id field of bcm_entitymembertree.
            return PermissionServiceImpl.getInstance(modelId).getReadOrWritePermFilter(dimensionId, "bcm_entitymembertree", "id");
        });
        return this;
    }

    /**
     * 排除汇率组织
     */
    public OrgF7Com addExchangeRateFilter() {
        filters.add(() -> new QFilter("isexchangerate", "=", "0"));
        return this;
    }

    /**
     * 只显示明细组织或独立组织
     */
    public OrgF7Com addIndependentFilter() {
        filters.add(() -> new QFilter("isleaf", "=", "1").or(new QFilter("isindependentorg", "=", "1")));
        return this;
    }

    public void registerFilters() {
        for (String key : f7Keys) {
            BasedataEdit edit = view.getControl(key);
            // Keys with no control on the view are skipped silently.
            if (edit == null) {
                continue;
            }
            edit.addBeforeF7SelectListener(event -> {
                for (Supplier<QFilter> filter : filters) {
                    QFilter qf = filter.get();
                    // Null results are skipped. Of the shown suppliers, only the permission one
                    // depends on a call whose return is not built here.
                    if (qf != null) {
                        event.addCustomQFilter(qf);
                    }
                }
            });
        }
    }

    /**
     * Reads the model field value, which may be a base-data object or a number. Failing both, it
     * falls back to the form's custom show parameter of the same key, then to 0 when that is
     * absent. For example, a custom param "123" gives 123; a non-numeric param makes Long.valueOf
     * throw.
     */
    private Long getModelId(String modelKey) {
        Object model = view.getModel().getValue(modelKey);
        if (model instanceof DynamicObject) {
            return ((DynamicObject) model).getLong("id");
        }
        if (model instanceof Number) {
            return ((Number) model).longValue();
        }
        Object param = view.getFormShowParameter().getCustomParam(modelKey);
        return param == null ? 0L : Long.valueOf(param.toString());
    }
}
