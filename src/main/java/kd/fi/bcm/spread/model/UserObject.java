/*
 * The business data attached to a cell, as a map keyed by String whose initial capacity is 8.
 */
package kd.fi.bcm.spread.model;

import java.util.HashMap;

/**
 * 单元格上挂的业务数据：按键存取
 */
public class UserObject extends HashMap<String, Object> {

    private static final long serialVersionUID = 1L;

    public UserObject() {
        super(8);
    }
}
