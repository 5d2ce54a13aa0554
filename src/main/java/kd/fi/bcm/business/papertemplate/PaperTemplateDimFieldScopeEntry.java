/*
 * Holds one scope row of an inner-trade template; InnerTradeTemplateModel fills it from
 * dimfieldscopeentry and writes each property back one to one.
 */
package kd.fi.bcm.business.papertemplate;

import kd.fi.bcm.business.template.model.DynaEntryObject;

/**
 * 内部交易模板的维度/拓展字段范围（分录 dimfieldscopeentry）：维度或拓展字段、是否固定、枚举范围（逗号分隔）
 */
public class PaperTemplateDimFieldScopeEntry extends DynaEntryObject {

    private static final long serialVersionUID = 1L;

    /**
     * A row is expected to carry a dimension id or an extension field id; either is null when the
     * stored value was 0, because loading applies zeroToNull.
     */
    private Long dimension;
    private Long extendFieldId;
    private boolean fix;
    /**
     * Stored and written back as the raw string; nothing here splits it.
     */
    private String enumScope;

    public Long getDimension() {
        return dimension;
    }

    public void setDimension(Long dimension) {
        this.dimension = dimension;
    }

    public Long getExtendFieldId() {
        return extendFieldId;
    }

    public void setExtendFieldId(Long extendFieldId) {
        this.extendFieldId = extendFieldId;
    }

    public boolean isFix() {
        return fix;
    }

    public void setFix(boolean fix) {
        this.fix = fix;
    }

    public String getEnumScope() {
        return enumScope;
    }

    public void setEnumScope(String enumScope) {
        this.enumScope = enumScope;
    }
}
