/*
 * Read-only snapshot of an entry-type paper template, built by the of factory from a stored
 * template object. Besides the header values, it records whether the data field holds any
 * non-blank text. It also maps each common dimension id to its member id, in row order. No setters
 * exist, so of is the only place that fills the fields.
 */
package kd.fi.bcm.business.adjust.model;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 通用分录模板（分录类底稿模板 bcm_papertemplate）：编码、名称、业务类型、是否有分录数据、公共维度成员（维度 id -> 成员 id）
 */
public class CommonAdjustTemplateModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private long id;
    private String number;
    private String name;
    private long modelId;
    private String businessType;
    private boolean hasData;
    /**
     * LinkedHashMap keeps the row order of commembentry. A repeated dimension id keeps its first
     * position but takes the member id of its last row.
     */
    private final Map<Long, Long> commonMembers = new LinkedHashMap<>(8);

    /** 由模板（id、number、name、model、bussnesstype、data、commembentry）建模型 */
    public static CommonAdjustTemplateModel of(DynamicObject template) {
        CommonAdjustTemplateModel model = new CommonAdjustTemplateModel();
        model.id = template.getLong("id");
        model.number = template.getString("number");
        model.name = template.getString("name");
        model.modelId = template.getLong("model.id");
        model.businessType = template.getString("bussnesstype");
        String data = template.getString("data");
        // Whitespace-only data counts as no data; for example, "  " gives false, as does null.
        model.hasData = data != null && !data.trim().isEmpty();
        for (DynamicObject row : template.getDynamicObjectCollection("commembentry")) {
            DynamicObject dimension = row.getDynamicObject("comdimension");
            // Rows without a dimension or with member id 0 are left out, so the map only holds
            // common dimensions that have a member.
            if (dimension != null && row.getLong("commembid") != 0L) {
                model.commonMembers.put(dimension.getLong("id"), row.getLong("commembid"));
            }
        }
        return model;
    }

    public long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public long getModelId() {
        return modelId;
    }

    public String getBusinessType() {
        return businessType;
    }

    public boolean isHasData() {
        return hasData;
    }

    public Map<Long, Long> getCommonMembers() {
        return commonMembers;
    }
}
