/*
 * Catalog a template belongs to, held as id, number and name. Unlike Member, whose entity is
 * looked up through its dimension, its storage entity is a constant.
 */
package kd.fi.bcm.business.template.model;

import java.io.Serializable;

/**
 * 模板所属的目录（bcm_templatecatalog）：id、编码、名称
 */
public class TemplateCatalog implements Serializable {

    private static final long serialVersionUID = 1L;

    private long id;
    private String number;
    private String name;

    public TemplateCatalog() {
    }

    public TemplateCatalog(long id, String number, String name) {
        this.id = id;
        this.number = number;
        this.name = name;
    }

    /** 目录保存到的实体 */
    public String getDataEntityNumber() {
        // Fixed entity name whatever the field values, so every catalog reports the same entity.
        return "bcm_templatecatalog";
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
