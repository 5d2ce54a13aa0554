package kd.fi.bcm.business.innertrade.report;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.innertrade.model.IntrTplDimScope;
import kd.fi.bcm.fel.common.StringUtils;

/**
 * 内部交易模板帮助类
 */
public class IntrTemplateHelper {

    private IntrTemplateHelper() {
    }

    /**
     * 模板的维度范围设置(分录 dimfieldscopeentry)：键为维度编码或拓展字段编码
     */
    public static Map<String, IntrTplDimScope> getDimScope(Long templateId) {
        Map<String, IntrTplDimScope> scopes = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query("bcm_papertemplate",
                "dimfieldscopeentry.dimension.number as dimnum,dimfieldscopeentry.extendfield.number as fieldnum,"
                        + "dimfieldscopeentry.isfix as isfix,dimfieldscopeentry.enumscope as enumscope",
                new QFilter[]{new QFilter("id", "=", templateId)})) {
            String key = StringUtils.isNotEmpty(row.getString("fieldnum")) ? row.getString("fieldnum") : row.getString("dimnum");
            if (StringUtils.isEmpty(key)) {
                continue;
            }
            IntrTplDimScope scope = new IntrTplDimScope();
            scope.setFix(row.getBoolean("isfix"));
            String enumScope = row.getString("enumscope");
            if (StringUtils.isNotEmpty(enumScope)) {
                for (String value : enumScope.split(",")) {
                    if (!value.trim().isEmpty()) {
                        scope.getEnumList().add(value.trim());
                    }
                }
            }
            scopes.put(key, scope);
        }
        return scopes;
    }
}
