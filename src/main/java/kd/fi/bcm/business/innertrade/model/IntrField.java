/*
 * Mutable, serializable description of one field, or column, of an internal-trade template: its
 * identity, data type, display type, dimension binding, the detail-table column that stores it,
 * and flags for uniqueness and join keys. Values come from setters or the four-argument
 * constructor. IntrTable holds a list of these as its header, and IntrMergeContext indexes them by
 * number and collects the numbers of those marked unique. Any property left unset stays null or
 * false.
 */
package kd.fi.bcm.business.innertrade.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.common.Tuple;

/**
 * 内部交易模板字段(拓展维模型的字段)
 */
public class IntrField implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private String name;
    /** 数据类型，取值同拓展字段的 datatype */
    private String dataType;
    /** 显示方式：F7(维度成员)、TEXT、NUMBER ... */
    private String showType;
    /** 维度信息：维度 id、维度编码、成员实体 */
    private Tuple<Long, String, String> dimInfo;
    /** 明细数据表中保存该字段的列 */
    private String boundField;
    /**
     * When true, IntrMergeContext adds this field's number to its buyer unique-key list, in the
     * order the fields were queried.
     */
    private boolean unique;
    /**
     * Join-key flag, false unless set; it is only stored and read through its accessors here.
     */
    private boolean joinKey;
    /** 引用类型：dim(维度)、field(拓展字段) */
    private String extFieldRefType;
    /**
     * Id of the dimension or extension field that this field refers to, read together with
     * extFieldRefType.
     */
    private Long extFieldRefId;
    /**
     * Starts as an empty list so callers can add values without a null check; setEunmList replaces
     * the list itself, so passing null makes getEunmList return null.
     */
    private List<Object> eunmList = new ArrayList<>(4);

    public IntrField() {
    }

    /**
     * Leaves showType, dimInfo, boundField and both reference properties null, and every boolean
     * false, until their setters are called.
     */
    public IntrField(Long id, String number, String name, String dataType) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.dataType = dataType;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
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

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public String getShowType() {
        return showType;
    }

    public void setShowType(String showType) {
        this.showType = showType;
    }

    public Tuple<Long, String, String> getDimInfo() {
        return dimInfo;
    }

    public void setDimInfo(Tuple<Long, String, String> dimInfo) {
        this.dimInfo = dimInfo;
    }

    public String getBoundField() {
        return boundField;
    }

    public void setBoundField(String boundField) {
        this.boundField = boundField;
    }

    public boolean isUnique() {
        return unique;
    }

    public void setUnique(boolean unique) {
        this.unique = unique;
    }

    public boolean isJoinKey() {
        return joinKey;
    }

    public void setJoinKey(boolean joinKey) {
        this.joinKey = joinKey;
    }

    public String getExtFieldRefType() {
        return extFieldRefType;
    }

    public void setExtFieldRefType(String extFieldRefType) {
        this.extFieldRefType = extFieldRefType;
    }

    public Long getExtFieldRefId() {
        return extFieldRefId;
    }

    public void setExtFieldRefId(Long extFieldRefId) {
        this.extFieldRefId = extFieldRefId;
    }

    /**
     * Returns the live list rather than a copy, so a caller's additions change this field.
     */
    public List<Object> getEunmList() {
        return eunmList;
    }

    public void setEunmList(List<Object> eunmList) {
        this.eunmList = eunmList;
    }

    /** 拓展字段关联了维度（按维度成员取值） */
    private boolean linkDim;

    public boolean isLinkDim() {
        return linkDim;
    }

    public void setLinkDim(boolean linkDim) {
        this.linkDim = linkDim;
    }
}
