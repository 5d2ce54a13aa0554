/*
 * Empty serializable type with no fields or behaviour of its own.
 */
package kd.fi.bcm.business.template.model;

import java.io.Serializable;

/**
 * 动态实体对象：按编码收集拓展模型字段（维度字段、拓展字段）时的值类型
 */
public class DynaEntityObject implements Serializable {

    private static final long serialVersionUID = 1L;
}
