/*
 * Holds an in-memory tree of preset dimension members and writes it to the dimension's member
 * entity, optionally creating the same members in the OLAP store. Nodes are wired top-down with
 * addChild, which copies model, dimension, long number, level, order and parent number from the
 * parent at the moment of adding. A parent's values must therefore be set before its children are
 * added. actionSaveTreeMemAndOlap saves each parent before its children, because each child's
 * parent id is the id of the parent's freshly saved row.
 */
package kd.fi.bcm.business.dimension.model;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.enums.AggOprtEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;

/**
 * 预置维度的成员树节点：编码、名称及下级节点；保存时写入维度的成员树实体（维度的 membermodel）并在多维库中建成员
 */
public abstract class AbstractDimensionMemTree {

    private DynamicObject model;
    private DynamicObject dimension;
    private String number;
    private String name;
    private String longnumber;
    /**
     * A value of 0 means there is no parent row. Level 1 and dseq 1 are the defaults for a node
     * that is not added under another node.
     */
    private Long parent = 0L;
    private String parentNumber;
    private int level = 1;
    private int dseq = 1;
    /**
     * The aggregation sign is saved as is. In the OLAP call it is mapped to 1 for ADD and 0 for
     * anything else.
     */
    private String aggoprt = AggOprtEnum.ADD.sign;
    private final List<AbstractDimensionMemTree> children = new ArrayList<>();

    public DynamicObject getModel() {
        return model;
    }

    /** 体系（连同全部下级节点） */
    public void setModel(DynamicObject model) {
        this.model = model;
        // The model is pushed down to existing children, so it can be set before or after the tree
        // is built.
        for (AbstractDimensionMemTree child : children) {
            child.setModel(model);
        }
    }

    public void setDimension(DynamicObject dimension) {
        this.dimension = dimension;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setLongnumber(String longnumber) {
        this.longnumber = longnumber;
    }

    public void setParent(Long parent) {
        this.parent = parent;
    }

    public void setDseq(int dseq) {
        this.dseq = dseq;
    }

    public void setAggoprt(String aggoprt) {
        this.aggoprt = aggoprt;
    }

    public List<AbstractDimensionMemTree> getChildren() {
        return children;
    }

    /** 加一个下级节点：其长编码、级次随本节点 */
    public void addChild(AbstractDimensionMemTree child) {
        child.setModel(model);
        child.dimension = dimension;
        // Example: a parent long number "Period" and a child "M_Y" give "Period!M_Y" at level 2.
        // The child's number must therefore be set before the child is added.
        child.longnumber = longnumber + "!" + child.number;
        child.level = level + 1;
        // The order is the child's 1-based position among this node's children at the time of
        // adding.
        child.dseq = children.size() + 1;
        child.parentNumber = number;
        children.add(child);
    }

    /**
     * 保存本节点为成员（上级 setParent，级次为上级级次加一），withChildren 时连同全部下级；withOlap 时在多维库中建成员
     */
    public void actionSaveTreeMemAndOlap(boolean withChildren, boolean withOlap) {
        String entity = dimension.getString("membermodel");
        // A node not added through addChild has no parent number. If such a node has a real parent
        // id, the parent row is loaded to derive the parent number, the long number and the level.
        if (parentNumber == null && parent != null && parent != 0L) {
            DynamicObject parentMember = BusinessDataServiceHelper.loadSingle(parent, entity, "number,longnumber,level");
            parentNumber = parentMember.getString("number");
            longnumber = parentMember.getString("longnumber") + "!" + number;
            level = parentMember.getInt("level") + 1;
        }
        DynamicObject member = BusinessDataServiceHelper.newDynamicObject(entity);
        member.set("model", model);
        member.set("dimension", dimension);
        member.set("number", number);
        member.set("name", name);
        member.set("parent_id", parent);
        member.set("level", level);
        // A node is a leaf exactly when it has no children in memory.
        member.set("isleaf", children.isEmpty());
        member.set("dseq", dseq);
        member.set("storagetype", StorageTypeEnum.STORAGE.index);
        member.set("aggoprt", aggoprt);
        member.set("longnumber", longnumber);
        member.set("enable", true);
        member.set("creator_id", RequestContext.get().getCurrUserId());
        member.set("createtime", TimeServiceHelper.now());
        member.set("modifier_id", RequestContext.get().getCurrUserId());
        member.set("modifytime", TimeServiceHelper.now());
        // Each node is saved on its own, so its generated id is available to its children below.
        SaveServiceHelper.save(new DynamicObject[]{member});
        if (withOlap) {
            OlapServiceHelper.createMember(model.getString("number"), dimension.getString("number"), number,
                    AggOprtEnum.ADD.sign.equals(aggoprt) ? 1 : 0, parentNumber);
        }
        if (withChildren) {
            for (AbstractDimensionMemTree child : children) {
                // Each child gets the saved row's id as its parent id just before it is saved.
                child.parent = member.getLong("id");
                child.actionSaveTreeMemAndOlap(true, withOlap);
            }
        }
    }
}
