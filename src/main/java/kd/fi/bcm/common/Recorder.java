/*
 * Mutable single-value box that lets a lambda read and replace a value captured from its enclosing
 * method, which Java requires to be effectively final.
 */
package kd.fi.bcm.common;

import java.io.Serializable;

/**
 * 可变的值容器，供 lambda 内读写外部变量
 */
public class Recorder<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private T record;

    public Recorder(T record) {
        this.record = record;
    }

    public T getRecord() {
        return record;
    }

    public void setRecord(T record) {
        this.record = record;
    }
}
