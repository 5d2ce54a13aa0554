/*
 * Models one sheet cell: its position, value, formula, and a string-keyed user object that holds
 * business data such as dimension members, dimensions, extension-row keys and lock or permission
 * markers. Any setValue marks the value as changed; callers loading stored values clear the flag
 * afterwards. The user object is created lazily. Key-based reads never create it, while writes go
 * through getUserObject() and create it on first use. Member and dimension lists are replaced by
 * new lists when changed. The lists returned by the getters are the stored ones whenever a value
 * exists.
 */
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
    /**
     * Stays null until the first write; getUserObject(key) and removeUserObject check for null
     * instead of creating it.
     */
    private kd.fi.bcm.spread.model.UserObject userObject;
    /**
     * Set by setMdDataDomain or setMemberToUserObject; addDim2UserObject and
     * clearMembersOfUserObject do not change it.
     */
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

    /** 单元格地址，如 B3 */
    public String getExcelAxis() {
        // xy2Pos takes the column first, then the row.
        return kd.fi.bcm.common.util.ExcelUtils.xy2Pos(col, row);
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
        // Even writing the same value again sets the flag.
        this.value = value;
        this.changeVal = true;
    }

    /** 单元格的数据 */
    public CellData getCellData() {
        // Builds a new wrapper each call, so it always reflects the current value.
        return new CellData(value);
    }

    public boolean isChangeVal() {
        return changeVal;
    }

    public void setChangeVal(boolean changeVal) {
        this.changeVal = changeVal;
    }

    public kd.fi.bcm.spread.model.UserObject getUserObject() {
        if (userObject == null) {
            userObject = new kd.fi.bcm.spread.model.UserObject();
        }
        return userObject;
    }

    /** 没有值或值为空白文字 */
    public boolean isNullValue() {
        // Uses toString, so any value whose text is blank, such as " ", counts as empty.
        return value == null || value.toString().trim().isEmpty();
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
        // When present, the stored list itself is returned, so changing it changes the cell; the
        // empty list in the other case is not stored.
        return members == null ? new java.util.ArrayList<>(0) : (java.util.List<kd.fi.bcm.spread.model.IDimMember>) members;
    }

    /** 设定单元格的维度成员，并标为多维数据单元格 */
    public void setMemberToUserObject(java.util.List<kd.fi.bcm.spread.model.IDimMember> members) {
        // The members are copied, so later changes to the caller's list do not reach the cell.
        // Setting members also marks the cell as multidimensional data.
        putUserObject(KEY_DIM_MEMBERS, new java.util.ArrayList<>(members));
        this.mdDataDomain = true;
    }

    /** 加一个维度成员到单元格上，替换同维度原有的成员 */
    public void addDim2UserObject(kd.fi.bcm.spread.model.IDimMember member) {
        java.util.List<kd.fi.bcm.spread.model.IDimMember> members = new java.util.ArrayList<>(getMemberFromUserObject());
        // Matches by dimension number. Null entries and members without a dimension are kept; a
        // new member without a dimension removes nothing. Example: [Entity E1, Account A1] plus
        // Entity E2 becomes [Account A1, Entity E2].
        members.removeIf(m -> m != null && m.getDimension() != null && member.getDimension() != null
                && m.getDimension().getNumber().equals(member.getDimension().getNumber()));
        // Appended last, so displayDimMsg shows the member added most recently.
        members.add(member);
        putUserObject(KEY_DIM_MEMBERS, members);
    }

    /** 去掉单元格上的维度成员 */
    public void clearMembersOfUserObject() {
        // Only the members key is removed; mdDataDomain stays as it was.
        removeUserObject(KEY_DIM_MEMBERS);
    }

    /** 去掉单元格上的全部业务数据 */
    public void clearAllUserObject() {
        // Drops every key at once; the next write creates a fresh map.
        userObject = null;
    }

    private String formula;
    /** 单元格上有关联（重定向）存储的成员 */
    private boolean hasReactMember;

    public boolean hasReactMember() {
        return hasReactMember;
    }

    public void setHasReactMember(boolean hasReactMember) {
        this.hasReactMember = hasReactMember;
    }

    /** 业务数据 key 的值，没有时为 defaultValue */
    @SuppressWarnings("unchecked")
    public <T> T getUserObject(String key, T defaultValue) {
        Object v = getUserObject(key);
        // The cast is unchecked, so a stored value of another type fails only where the caller
        // uses it.
        return v == null ? defaultValue : (T) v;
    }

    /** 模板上设为锁定的单元格（userObject "locked"） */
    public boolean isLock() {
        // A missing key gives false through the default.
        return getUserObject("locked", false);
    }

    /** 单元格公式（不带 "="），没有时为 null */
    /**
     * 单元格上最后加的成员按显示方式的文本：0 名称、1 编码、2 编码与名称、3 简称（没有简称时为名称）；没有成员时为 null
     */
    public String displayDimMsg(int displayIndex) {
        java.util.List<kd.fi.bcm.spread.model.IDimMember> members = getMemberFromUserObject();
        if (members.isEmpty()) {
            return null;
        }
        // Only the last member is shown, even when the cell holds several.
        kd.fi.bcm.spread.model.IDimMember m = members.get(members.size() - 1);
        switch (displayIndex) {
            case 1:
                return m.getNumber();
            case 2:
                // Example: number E01 and name Head gives "E01 Head".
                return m.getNumber() + " " + m.getName();
            case 3:
                // Only DimMember carries a simple name; other members always fall back to the
                // name.
                String simple = m instanceof kd.fi.bcm.spread.model.DimMember ? ((kd.fi.bcm.spread.model.DimMember) m).getSimpleName() : null;
                return simple == null || simple.isEmpty() ? m.getName() : simple;
            default:
                // Covers 0 and any unlisted index.
                return m.getName();
        }
    }

    public String getFormula() {
        return formula;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }

    public boolean hasFormula() {
        // An empty string counts as no formula.
        return formula != null && !formula.isEmpty();
    }

    public Object removeUserObject(String key) {
        return userObject == null ? null : userObject.remove(key);
    }

    @Override
    public String toString() {
        return "Cell(" + row + "," + col + ")=" + value;
    }

    /** The value wrapped for type tests (null, number, text). */
    public kd.fi.bcm.spread.common.variant.Variant getVariant() {
        return new kd.fi.bcm.spread.common.variant.Variant(getValue());
    }

    /** 扩展区域数据行的行主键（userObject "extrowpkid"，新录入的行为 0），不在扩展行上时为 null */
    public Long getEXTROWPKID() {
        Object pk = getUserObject("extrowpkid");
        // Numbers are narrowed with longValue; other values are parsed as text, and non-numeric
        // text throws NumberFormatException.
        return pk == null ? null : pk instanceof Number ? ((Number) pk).longValue() : Long.valueOf(pk.toString());
    }

    /** 扩展区域表头单元格上的扩展列编码（userObject "EXTColNumber"），没有时为空串 */
    public String getEXTColNumber() {
        Object number = getUserObject("EXTColNumber");
        return number == null ? "" : number.toString();
    }

    /** 表头单元格上的维度（userObject "dimensions"），没有时为空列表 */
    @SuppressWarnings("unchecked")
    public java.util.List<kd.fi.bcm.spread.model.IDimension> getDimensions() {
        Object dims = getUserObject("dimensions");
        // Like getMemberFromUserObject, returns the stored list when present.
        return dims == null ? new java.util.ArrayList<>(0) : (java.util.List<kd.fi.bcm.spread.model.IDimension>) dims;
    }

    public void addDimension(kd.fi.bcm.spread.model.IDimension dimension) {
        // Copies and appends without any duplicate check, then stores the new list.
        java.util.List<kd.fi.bcm.spread.model.IDimension> dims = new java.util.ArrayList<>(getDimensions());
        dims.add(dimension);
        setUserObject("dimensions", dims);
    }

    /** 单元格上非空的维度成员 */
    public java.util.List<kd.fi.bcm.spread.model.IDimMember> getNotNullMemberUserObject() {
        java.util.List<kd.fi.bcm.spread.model.IDimMember> members = new java.util.ArrayList<>(getMemberFromUserObject());
        // Works on a copy, so the stored list keeps its null entries.
        members.removeIf(java.util.Objects::isNull);
        return members;
    }
}
