/*
 * Loads every dimension of a model from bcm_dimension once, in dseq order, into a list of
 * immutable DimensionMsg entries. Sequence and name lookups by dimension number are then answered
 * from that snapshot, so later changes to the dimension table do not reach an existing instance.
 */
package kd.fi.bcm.business.dimension.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 体系的维度信息(按维度顺序)
 */
public class DimensionMsgCache implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Filled only in the constructor, in the dseq order of the query.
     */
    private final List<DimensionMsg> dimensions = new ArrayList<>(16);

    public DimensionMsgCache(long modelId) {
        for (DynamicObject dim : QueryServiceHelper.query("bcm_dimension", "id,number,name,shortnumber,membermodel,dseq",
                new QFilter[]{new QFilter("model", "=", modelId)}, "dseq")) {
            dimensions.add(new DimensionMsg(dim.getLong("id"), dim.getString("number"), dim.getString("name"),
                    dim.getString("shortnumber"), dim.getString("membermodel"), dim.getInt("dseq")));
        }
    }

    /**
     * Returns the internal list itself, so callers share it with this cache.
     */
    public List<DimensionMsg> getAllDimensionMsg() {
        return dimensions;
    }

    /**
     * 维度的顺序号；不存在时为 -1
     */
    public int getSeq(String number) {
        // Linear scan by number where the first match wins. The result is the stored dseq value,
        // not the position in the list.
        for (DimensionMsg dim : dimensions) {
            if (dim.getNumber().equals(number)) {
                return dim.getSeq();
            }
        }
        return -1;
    }

    /**
     * 维度名称；不存在时为 null
     */
    public String getName(String number) {
        // Same scan as getSeq, returning the name of the first dimension with that number.
        for (DimensionMsg dim : dimensions) {
            if (dim.getNumber().equals(number)) {
                return dim.getName();
            }
        }
        return null;
    }

    /**
     * 一个维度
     */
    public static class DimensionMsg implements Serializable {
        private static final long serialVersionUID = 1L;
        private final long id;
        private final String number;
        private final String name;
        private final String shortNumber;
        /**
         * Filled from the membermodel column, the entity that holds this dimension's members.
         */
        private final String memberEntity;
        private final int seq;

        public DimensionMsg(long id, String number, String name, String shortNumber, String memberEntity, int seq) {
            this.id = id;
            this.number = number;
            this.name = name;
            this.shortNumber = shortNumber;
            this.memberEntity = memberEntity;
            this.seq = seq;
        }

        public long getId() {
            return id;
        }

        public String getNumber() {
            return number;
        }

        public String getName() {
            return name;
        }

        public String getShortNumber() {
            return shortNumber;
        }

        public String getMemberEntity() {
            return memberEntity;
        }

        public int getSeq() {
            return seq;
        }
    }
}
