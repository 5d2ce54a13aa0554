/*
 * Holds one member-mapping page, which is serialized into the page cache. A constructor fixes the
 * mapping type and creates empty source and target dimension lists. Callers then append columns in
 * order with addSource and addTarget, and the owning mapping id is set afterwards.
 */
package kd.fi.bcm.business.integration.mapping;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 一个维度映射的成员映射页面：映射类型、所属维度映射（或公共映射分录）id，以及源、目标各维度（列）。
 * 页面缓存中序列化保存。
 */
public class MemAndComVO implements Serializable {

    private static final long serialVersionUID = 1L;

    /** M 单维成员映射；C1 组合映射；C2 特殊映射；C3 公式组合映射 */
    public enum VOEnum {
        /**
         * Each constant stands for one mapping form. The type can be changed later through
         * setType.
         */
        M, C1, C2, C3
    }

    /** 映射的一个维度：编码、名称、成员实体、维度 id */
    public static class Node implements Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * All four values are set once in the constructor, so a Node never changes after it is
         * built.
         */
        private final String number;
        private final String name;
        private final String entityName;
        private final Long id;

        public Node(String number, String name, String entityName, Long id) {
            this.number = number;
            this.name = name;
            this.entityName = entityName;
            this.id = id;
        }

        public String getNumber() {
            return number;
        }

        public String getName() {
            return name;
        }

        public String getEntityName() {
            return entityName;
        }

        public Long getId() {
            return id;
        }
    }

    private VOEnum type;

    /**
     * This stays null until setDimMapId is called, because the constructor does not take it.
     */
    private Long dimMapId;

    /**
     * Both lists are final and are created empty. They keep the order in which addSource and
     * addTarget were called, and the getters return these same lists rather than copies.
     */
    private final List<Node> sourcePro;

    private final List<Node> targetPro;

    /**
     * sourceSize and targetSize only set the starting capacity of each list. They do not cap how
     * many columns can be added.
     */
    public MemAndComVO(int sourceSize, int targetSize, VOEnum type) {
        this.sourcePro = new ArrayList<>(sourceSize);
        this.targetPro = new ArrayList<>(targetSize);
        this.type = type;
    }

    public void addSource(String number, String name, String entityName, Long id) {
        sourcePro.add(new Node(number, name, entityName, id));
    }

    public void addTarget(String number, String name, String entityName, Long id) {
        targetPro.add(new Node(number, name, entityName, id));
    }

    public List<Node> getSourcePro() {
        return sourcePro;
    }

    public List<Node> getTargetPro() {
        return targetPro;
    }

    public VOEnum getType() {
        return type;
    }

    public void setType(VOEnum type) {
        this.type = type;
    }

    public Long getDimMapId() {
        return dimMapId;
    }

    public void setDimMapId(Long dimMapId) {
        this.dimMapId = dimMapId;
    }
}
