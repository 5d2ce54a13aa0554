/*
 * Base for entry rows that belong to a TemplateModel, carrying the row id, the sequence number and
 * a link back to the model.
 */
package kd.fi.bcm.business.template.model;

import java.io.Serializable;

/**
 * 模板模型的分录行：行 id、行号，以及所属的模板模型（不随分录序列化，由模型放入时挂上）
 */
public abstract class DynaEntryObject implements Serializable {

    private static final long serialVersionUID = 1L;

    private long id;
    private int seq;
    /**
     * Transient, so after deserialization it is null until setTemplate is called again; callers
     * must reattach the model before relying on getTemplate.
     */
    private transient TemplateModel template;

    protected DynaEntryObject() {
    }

    protected DynaEntryObject(TemplateModel template) {
        this.template = template;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public TemplateModel getTemplate() {
        return template;
    }

    public void setTemplate(TemplateModel template) {
        this.template = template;
    }
}
