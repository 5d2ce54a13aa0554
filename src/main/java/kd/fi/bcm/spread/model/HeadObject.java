/*
 * Keeps, for one header row or column, a map from dimension number to a loosely typed member map,
 * plus a separate bag of other properties. Lookups go through getSingleDimMember, which yields an
 * empty map for an unknown dimension, so the getters return null instead of failing. The combine
 * methods read members in the order of the dimension list the caller passes, not the order they
 * were added. Labels are built from number and memName, and on a query-analysis sheet the fold
 * mark is kept under msv inside the member map itself.
 */
package kd.fi.bcm.spread.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.common.Pair;

/**
 * 表头上的一行（或一列）：各维度的成员（维度编码 -> 成员信息，含 number、memName、id 等），
 * 以及这一行（列）的其他属性；index 为它在表格中的行（列）号
 */
public class HeadObject implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * LinkedHashMap keeps dimensions in the order they were added, which toString and
     * getAllMemberMap expose; the inner maps are stored as given, not copied.
     */
    private final Map<String, Map<String, Object>> members = new LinkedHashMap<>(8);
    private final Map<String, Object> properties = new HashMap<>(4);
    private int index;

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void addMember(String dimNum, Map<String, Object> member) {
        // A second call for the same dimension replaces its earlier member map.
        members.put(dimNum, member);
    }

    /**
     * 维度的成员信息，没有该维度时为空字典
     */
    public Map<String, Object> getSingleDimMember(String dimNum) {
        Map<String, Object> member = members.get(dimNum);
        // The empty map for a missing dimension is new on each call and not stored, so writes to
        // it are lost.
        return member == null ? new HashMap<>(4) : member;
    }

    public Map<String, Map<String, Object>> getAllMemberMap() {
        // The live map: changes made through it change this header.
        return members;
    }

    /** 成员个数（维度数） */
    public int size() {
        return members.size();
    }

    public String getMemberNum(String dimNum) {
        Object number = getSingleDimMember(dimNum).get("number");
        return number == null ? null : number.toString();
    }

    public Long getMemberId(String dimNum) {
        Object id = getSingleDimMember(dimNum).get("id");
        // The id is parsed from its text form, so both Long and String values work; a non-numeric
        // value throws NumberFormatException.
        return id == null ? null : Long.valueOf(id.toString());
    }

    /**
     * 按维度顺序的成员编码
     */
    public List<String> getCombineList(List<String> dimNums) {
        // One entry per given dimension, with null where the header has no number for it, so the
        // list size equals dimNums.size().
        List<String> list = new ArrayList<>(dimNums.size());
        for (String dimNum : dimNums) {
            list.add(getMemberNum(dimNum));
        }
        return list;
    }

    /**
     * 维度编码 -> 成员编码（按维度顺序）
     */
    public Map<String, String> getCombineMap(List<String> dimNums) {
        // Duplicate dimension numbers in dimNums collapse to one key.
        Map<String, String> map = new LinkedHashMap<>(dimNums.size());
        for (String dimNum : dimNums) {
            map.put(dimNum, getMemberNum(dimNum));
        }
        return map;
    }

    /**
     * 维度编码 -> (成员编码, 成员名称)
     */
    public Map<String, Pair<String, String>> getNumberNameMap(List<String> dimNums) {
        Map<String, Pair<String, String>> map = new LinkedHashMap<>(dimNums.size());
        for (String dimNum : dimNums) {
            Object name = getSingleDimMember(dimNum).get("memName");
            // A missing number or name is passed as null rather than skipping the dimension.
            map.put(dimNum, Pair.onePair(getMemberNum(dimNum), name == null ? null : name.toString()));
        }
        return map;
    }

    public void put(String key, Object value) {
        properties.put(key, value);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(String key) {
        // Unchecked cast: a wrong target type fails with ClassCastException where the caller uses
        // the result, not here.
        return (T) properties.get(key);
    }

    @Override
    public String toString() {
        // Index, a colon, then the text of the dimension map.
        return index + ":" + members;
    }

    /**
     * The text a header cell shows for the member of a dimension: its number, name or "number|name". On a
     * query-analysis sheet (isMDQA) the text keeps the expand mark of the cell ("+  " folded, "-  " unfolded,
     * four spaces for a leaf). With cache the text is kept as the member's "msv".
     */
    public String getShowValue(kd.fi.bcm.common.enums.workpaper.DimensionMemberDisplayTypeEnum typeEnum, String dimNum,
            boolean isMDQA, boolean cache) {
        Map<String, Object> member = members.get(dimNum);
        // No member, or an empty member map, gives an empty label without touching msv.
        if (member == null || member.isEmpty()) {
            return "";
        }
        String prefix = "";
        // An msv that already starts with a fold mark keeps it, so an unfolded row stays '-  '
        // when the display type changes; otherwise the mark comes from isleaf, and with neither
        // the label has no prefix.
        if (isMDQA) {
            String old = member.get("msv") == null ? "" : member.get("msv").toString();
            if (old.startsWith("+  ") || old.startsWith("-  ")) {
                prefix = old.substring(0, 3);
            } else if (member.get("isleaf") != null) {
                // Only Boolean.TRUE counts as a leaf here: it gives four spaces, while any other
                // non-null value gives the folded mark '+  '.
                prefix = Boolean.TRUE.equals(member.get("isleaf")) ? "    " : "+  ";
            }
        }
        // Absent keys give empty text, so NAME on a member without memName yields an empty name
        // after any prefix.
        Object number = member.getOrDefault("number", "");
        Object name = member.getOrDefault("memName", "");
        String text;
        if (typeEnum == kd.fi.bcm.common.enums.workpaper.DimensionMemberDisplayTypeEnum.NUMBER) {
            text = String.valueOf(number);
        } else if (typeEnum == kd.fi.bcm.common.enums.workpaper.DimensionMemberDisplayTypeEnum.NAME) {
            text = String.valueOf(name);
        } else {
            text = number + "|" + name;
        }
        text = prefix + text;
        // Trace: isMDQA, no msv, isleaf false, NUMBER, number 1001 gives '+  1001'; with cache
        // this is saved as msv, so the next call takes '+  ' from it.
        if (cache) {
            member.put("msv", text);
        }
        return text;
    }

    /** {@link #getShowValue(kd.fi.bcm.common.enums.workpaper.DimensionMemberDisplayTypeEnum, String, boolean, boolean)} of a toolbar item key, on a query-analysis sheet. */
    public String getShowValue(String showType, String dimNum) {
        // Always uses the query-analysis marks and writes msv back into the member map.
        return getShowValue(kd.fi.bcm.common.enums.workpaper.DimensionMemberDisplayTypeEnum.getEnumByItemKey(showType), dimNum, true, true);
    }

    /** Whether the member of the dimension is a leaf (true when unknown). */
    public boolean isLeaf(String dimNum) {
        Object leaf = getSingleDimMember(dimNum).get("isleaf");
        // An absent isleaf counts as a leaf; otherwise a value is a leaf only if its text is true
        // ignoring case, so both a Boolean and the string true work.
        return leaf == null || Boolean.parseBoolean(leaf.toString());
    }
}
