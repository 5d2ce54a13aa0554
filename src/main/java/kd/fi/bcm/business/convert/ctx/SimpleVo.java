/*
 * Holds a member's id and number for the translation context. It is immutable and Serializable, so
 * it can be carried in serialised contexts.
 */
package kd.fi.bcm.business.convert.ctx;

import java.io.Serializable;

import kd.fi.bcm.common.cache.IDNumberTreeNode;

/**
 * 折算上下文中的成员：id 与编码
 */
public class SimpleVo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long id;
    private final String number;

    private SimpleVo(Long id, String number) {
        this.id = id;
        this.number = number;
    }

    /**
     * Copies the id and number from a member tree node.
     */
    public static SimpleVo newOne(IDNumberTreeNode node) {
        return new SimpleVo(node.getId(), node.getNumber());
    }

    /**
     * Note the argument order here, number then id, which is the reverse of the private
     * constructor.
     */
    public static SimpleVo newOne(String number, Long id) {
        return new SimpleVo(id, number);
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }
}
