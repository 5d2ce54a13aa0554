package kd.fi.bcm.spread.domain;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 表格单元格：位置、值、值是否被修改过，以及挂在单元格上的业务数据（userObject）
 */
public class Cell implements Serializable {

    private static final long serialVersionUID = 1L;

    private int row;
    private int col;
    private Object value;
    /** 值被修改且尚未保存 */
    private boolean changeVal;
    private Map<String, Object> userObject;
    private boolean mdDataDomain;
    private static final String KEY_DIM_MEMBERS = "dimmembers";

    public Cell() {
    }

    public Cell(int row, int col) {
        this.row = row;
        this.col = col;
    }

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public int getCol() {
        return col;
    }

    public void setCol(int col) {
        this.col = col;
    }

    public Object getValue() {
        return value;
    }

    /**
     * 设值即视为修改；从数据库加载的值由调用方随后 setChangeVal(false)
     */
    public void setValue(Object value) {
        this.value = value;
        this.changeVal = true;
    }

    public boolean isChangeVal() {
        return changeVal;
    }

    public void setChangeVal(boolean changeVal) {
        this.changeVal = changeVal;
    }

    public Map<String, Object> getUserObject() {
        if (userObject == null) {
            userObject = new HashMap<>(8);
        }
        return userObject;
    }

    public Object getUserObject(String key) {
        return userObject == null ? null : userObject.get(key);
    }

    public void setUserObject(String key, Object value) {
        putUserObject(key, value);
    }

    public void putUserObject(String key, Object value) {
        getUserObject().put(key, value);
    }

    /** 多维数据单元格：值按单元格上的维度成员组合存取 */
    public boolean isMdDataDomain() {
        return mdDataDomain;
    }

    public void setMdDataDomain(boolean mdDataDomain) {
        this.mdDataDomain = mdDataDomain;
    }

    /** 单元格上的维度成员（userObject "dimmembers"），没有时为空列表 */
    @SuppressWarnings("unchecked")
    public java.util.List<kd.fi.bcm.spread.model.IDimMember> getMemberFromUserObject() {
        Object members = getUserObject(KEY_DIM_MEMBERS);
        return members == null ? new java.util.ArrayList<>(0) : (java.util.List<kd.fi.bcm.spread.model.IDimMember>) members;
    }

    /** 设定单元格的维度成员，并标为多维数据单元格 */
    public void setMemberToUserObject(java.util.List<kd.fi.bcm.spread.model.IDimMember> members) {
        putUserObject(KEY_DIM_MEMBERS, new java.util.ArrayList<>(members));
        this.mdDataDomain = true;
    }

    public Object removeUserObject(String key) {
        return userObject == null ? null : userObject.remove(key);
    }

    @Override
    public String toString() {
        return "Cell(" + row + "," + col + ")=" + value;
    }

    /** The value wrapped for type tests (null, number, text). (H-p4) */
    public kd.fi.bcm.spread.common.variant.Variant getVariant() {
        return new kd.fi.bcm.spread.common.variant.Variant(getValue());
    }

    /** 扩展区域表头单元格上的扩展列编码（userObject "EXTColNumber"），没有时为空串 (H-p2b) */
    public String getEXTColNumber() {
        Object number = getUserObject("EXTColNumber");
        return number == null ? "" : number.toString();
    }

    /** 单元格上非空的维度成员 (H-p2b) */
    public java.util.List<kd.fi.bcm.spread.model.IDimMember> getNotNullMemberUserObject() {
        java.util.List<kd.fi.bcm.spread.model.IDimMember> members = new java.util.ArrayList<>(getMemberFromUserObject());
        members.removeIf(java.util.Objects::isNull);
        return members;
    }
}
