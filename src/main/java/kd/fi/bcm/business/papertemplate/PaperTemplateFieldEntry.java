/*
 * Holds one template field row; InnerTradeTemplateModel loads and writes each property one to one,
 * turning zero ids into null on load.
 */
package kd.fi.bcm.business.papertemplate;

import kd.fi.bcm.business.template.model.DynaEntryObject;
import kd.fi.bcm.business.template.model.TemplateModel;

/**
 * 内部交易模板的字段（分录 papertemplatefield）：引用的拓展维模型字段行（维度字段或拓展字段）、字段编码、取数公式、是否合并、执行顺序
 */
public class PaperTemplateFieldEntry extends DynaEntryObject {

    private static final long serialVersionUID = 1L;

    /** 维度字段：拓展维模型字段行 id */
    private Long dimModelField;
    /** 拓展字段：拓展维模型字段行 id */
    private Long extModelField;
    /**
     * Field number; the seller and buyer numbers from IntrConstant mark the two fixed fields that
     * removeSellerAndBueyerField drops.
     */
    private String extModelFieldNumber;
    private Long extModelId;
    private String formula;
    private boolean merge;
    private int executeSeq;

    /**
     * Leaves the owning template unset; setPaperTemplateField links it later.
     */
    public PaperTemplateFieldEntry() {
    }

    /**
     * Used when loading, so the entry knows its owning template from the start.
     */
    public PaperTemplateFieldEntry(TemplateModel template) {
        super(template);
    }

    /** 按引用类型（ExtDimHelper.REF_DIM / REF_EXT）放入字段行 id */
    public void setFieldId(String refType, Long fieldId) {
        // Keeps exactly one of the two ids set: REF_DIM fills dimModelField and clears
        // extModelField, while any other type, null included, fills extModelField and clears
        // dimModelField, so setFieldId("ext", 5L) leaves dimModelField null.
        if (ExtDimHelper.REF_DIM.equals(refType)) {
            this.dimModelField = fieldId;
            this.extModelField = null;
        } else {
            this.extModelField = fieldId;
            this.dimModelField = null;
        }
    }

    public Long getDimModelField() {
        return dimModelField;
    }

    public void setDimModelField(Long dimModelField) {
        this.dimModelField = dimModelField;
    }

    public Long getExtModelField() {
        return extModelField;
    }

    public void setExtModelField(Long extModelField) {
        this.extModelField = extModelField;
    }

    public String getExtModelFieldNumber() {
        return extModelFieldNumber;
    }

    public void setExtModelFieldNumber(String extModelFieldNumber) {
        this.extModelFieldNumber = extModelFieldNumber;
    }

    public Long getExtModelId() {
        return extModelId;
    }

    public void setExtModelId(Long extModelId) {
        this.extModelId = extModelId;
    }

    public String getFormula() {
        return formula;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }

    public boolean isMerge() {
        return merge;
    }

    public void setMerge(boolean merge) {
        this.merge = merge;
    }

    public int getExecuteSeq() {
        return executeSeq;
    }

    public void setExecuteSeq(int executeSeq) {
        this.executeSeq = executeSeq;
    }
}
