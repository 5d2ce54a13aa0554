/*
 * Holds the selected members of a multi-select member picker as a list of string maps keyed id,
 * number, name, scope, pid and, when set, cslscheme, plus the dimension they belong to. The
 * buildParam and buildMultiF7Results factories fill the list from picker rows, template members or
 * properties, or a saved member-setting string. getShowText, getMemberSettingForMDQA and getList
 * read it back. getMemberSettingForMDQA writes the same semicolon form that the string-array
 * buildMultiF7Results parses, so the two must change together.
 */
package kd.fi.bcm.business.dimension.basedata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.common.enums.RangeEnum;

/**
 * 多选成员F7（bcm_mulmemberf7base_tem）返回的已选成员：每行按列位置为 编码(2)、名称(3)、成员id(4)、范围(5)、属性id(6)
 */
public class MultiF7Results implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Entries are shared: getList wraps these same maps, and toList and of expose or adopt the
     * list without copying, so an edit made through any of them shows everywhere.
     */
    private final List<Map<String, String>> list;

    /** 成员所属的维度；未知时为 null */
    private DynamicObject dimDy;

    private MultiF7Results(List<Map<String, String>> list) {
        this.list = list;
    }

    /**
     * 返回行为null时为null
     */
    public static MultiF7Results buildParam(DynamicObjectCollection rows) {
        if (rows == null) {
            return null;
        }
        // Missing cells become empty strings, so every key is present. A row [_, _, "A", "Alpha",
        // "11", "10", null] gives number A, name Alpha, id 11, scope 10 and pid "".
        List<Map<String, String>> list = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            Map<String, String> item = new HashMap<>(8);
            item.put("number", text(row.get(2)));
            item.put("name", text(row.get(3)));
            item.put("id", text(row.get(4)));
            item.put("scope", text(row.get(5)));
            item.put("pid", text(row.get(6)));
            list.add(item);
        }
        return new MultiF7Results(list);
    }

    private static String text(Object value) {
        return value == null ? "" : value.toString();
    }

    /**
     * 各成员：id、number、name、scope、pid
     */
    public List<Map<String, String>> toList() {
        return list;
    }

    /**
     * 显示文本：名称，非"本身"范围后加"的"与范围名，逗号分隔
     */
    public String getShowText() {
        StringBuilder text = new StringBuilder();
        for (Map<String, String> item : list) {
            if (text.length() > 0) {
                text.append(',');
            }
            text.append(item.get("name"));
            String scope = item.get("scope");
            // An empty scope counts as the member itself. For name "Alpha" with scope 10 only
            // "Alpha" is written; any other scope appends the localized connector and that range's
            // name.
            RangeEnum range = scope.isEmpty() ? RangeEnum.VALUE_10 : RangeEnum.getRangeByVal(Integer.parseInt(scope));
            if (range != RangeEnum.VALUE_10) {
                text.append(ResManager.loadKDString("的", "BCMBaseFunction_5", "fi-bcm-formplugin")).append(range.getName());
            }
        }
        return text.toString();
    }

    /** 体系下的多选结果（行格式同 buildParam(rows)） */
    public static MultiF7Results buildParam(DynamicObjectCollection rows, long modelId) {
        return buildParam(rows);
    }

    /** 模板上的成员（template.model.Member）或选择行，成员范围为"本身" */
    public static MultiF7Results buildParam(List<?> items, long modelId) {
        return buildParam(items, modelId, true);
    }

    /**
     * 模板上的成员（isMember 为 true）或属性值（template.model.MembProperty，记为 pid）；选择行（DynamicObject）同 buildParam(rows)；
     * 为 null 时为 null
     */
    public static MultiF7Results buildParam(List<?> items, long modelId, boolean isMember) {
        if (items == null) {
            return null;
        }
        List<Map<String, String>> list = new ArrayList<>(items.size());
        for (Object item : items) {
            Map<String, String> map = new HashMap<>(8);
            // A picker row goes through the row-position format, so it keeps the scope from its
            // own cells rather than the forced value set below.
            if (item instanceof DynamicObject) {
                DynamicObjectCollection one = new DynamicObjectCollection();
                one.add((DynamicObject) item);
                list.addAll(buildParam(one).list);
                continue;
            } else if (item instanceof kd.fi.bcm.business.template.model.Member) {
                kd.fi.bcm.business.template.model.Member m = (kd.fi.bcm.business.template.model.Member) item;
                map.put("id", String.valueOf(m.getId()));
                map.put("pid", "");
                map.put("number", m.getNumber());
                map.put("name", m.getName());
            } else if (item instanceof kd.fi.bcm.business.template.model.MembProperty) {
                kd.fi.bcm.business.template.model.MembProperty p = (kd.fi.bcm.business.template.model.MembProperty) item;
                // For a property value, isMember decides whether its id goes into id or into pid.
                // The other key is left empty.
                map.put(isMember ? "id" : "pid", String.valueOf(p.getId()));
                map.put(isMember ? "pid" : "id", "");
                map.put("number", p.getNumber());
                map.put("name", p.getName());
            } else {
                continue;
            }
            // Template members and properties get scope 10, meaning the member itself.
            map.put("scope", String.valueOf(RangeEnum.VALUE_10.getValue()));
            list.add(map);
        }
        return new MultiF7Results(list);
    }

    /**
     * 由查询分析方案的成员设置（每项为 成员ID;范围[;isProp[;组织体系ID]]）还原多选结果，成员取编码与名称
     */
    public static MultiF7Results buildMultiF7Results(String[] memList, long modelId, String dimNumber) {
        // The member entity is resolved once from the dimension number and used for every id
        // lookup in the loop.
        String entity = kd.fi.bcm.common.enums.DimEntityNumEnum.getEntieyNumByNumber(dimNumber);
        List<Map<String, String>> list = new ArrayList<>(memList.length);
        for (String mem : memList) {
            if (mem == null || mem.trim().isEmpty()) {
                continue;
            }
            // "11;10" gives id 11, scope 10 and cslscheme 0. "55;10;isProp" gives pid 55, with
            // number and name also 55, since property values are not looked up. "11;10;;7" gives
            // cslscheme 7. Because split drops trailing empties, "11;10;;" has only two parts.
            String[] parts = mem.split(";");
            boolean isProp = parts.length >= 3 && "isProp".equals(parts[2]);
            Map<String, String> item = new HashMap<>(8);
            item.put("scope", parts.length > 1 ? parts[1] : String.valueOf(RangeEnum.VALUE_10.getValue()));
            item.put("cslscheme", parts.length == 4 ? parts[3] : "0");
            if (isProp) {
                item.put("id", "");
                item.put("pid", parts[0]);
                item.put("number", parts[0]);
                item.put("name", parts[0]);
            } else {
                // Non-property ids must be numeric, or Long.valueOf throws. An id missing from the
                // member cache still yields an entry, with empty number and name.
                kd.fi.bcm.common.cache.IDNumberTreeNode node = kd.fi.bcm.common.cache.MemberReader.findMemberById(modelId, entity,
                        Long.valueOf(parts[0]));
                item.put("id", parts[0]);
                item.put("pid", "");
                item.put("number", node == null ? "" : node.getNumber());
                item.put("name", node == null ? "" : node.getName());
            }
            list.add(item);
        }
        MultiF7Results results = new MultiF7Results(list);
        // The dimension object is queried only when a dimension number is given; otherwise
        // getDimDy stays null.
        if (dimNumber != null && !dimNumber.isEmpty()) {
            results.dimDy = kd.bos.servicehelper.QueryServiceHelper.queryOne("bcm_dimension", "id,number,name",
                    new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("model", "=", modelId).and("number", "=", dimNumber)});
        }
        return results;
    }

    /**
     * 多选 F7 返回的行（格式同 buildParam(rows)），组织成员记下组织体系
     */
    public static MultiF7Results buildMultiF7Results(DynamicObjectCollection rows, long cslSchemeId) {
        MultiF7Results results = buildParam(rows);
        if (results != null) {
            // Every item gets the same scheme id, so getMemberSettingForMDQA writes the four-part
            // form for all of them unless that id is 0.
            results.list.forEach(item -> item.put("cslscheme", String.valueOf(cslSchemeId)));
        }
        return results;
    }

    /**
     * 显示文本；withScope 为 false 时只列名称
     */
    public String getShowText(boolean withScope) {
        if (withScope) {
            return getShowText();
        }
        StringBuilder text = new StringBuilder();
        for (Map<String, String> item : list) {
            // Names only, comma-separated, with no scope suffix.
            text.append(text.length() > 0 ? "," : "").append(item.get("name"));
        }
        return text.toString();
    }

    /**
     * 查询分析方案的成员设置：成员ID;范围，属性值为 属性值ID;范围;isProp，带组织体系的组织为 成员ID;范围;;组织体系ID，逗号分隔
     */
    public String getMemberSettingForMDQA() {
        StringBuilder setting = new StringBuilder();
        for (Map<String, String> item : list) {
            // A missing or empty scope is written as 10, so every entry has a scope part.
            String scope = item.get("scope") == null || item.get("scope").isEmpty()
                    ? String.valueOf(RangeEnum.VALUE_10.getValue()) : item.get("scope");
            setting.append(setting.length() > 0 ? "," : "");
            String pid = item.get("pid");
            String csl = item.get("cslscheme");
            // A non-empty pid wins first, then a cslscheme other than empty or "0", and otherwise
            // plain id;scope. For example, property 55 gives "55;10;isProp" and member 11 with
            // scheme 7 gives "11;10;;7".
            if (pid != null && !pid.isEmpty()) {
                setting.append(pid).append(';').append(scope).append(";isProp");
            } else if (csl != null && !csl.isEmpty() && !"0".equals(csl)) {
                setting.append(item.get("id")).append(';').append(scope).append(";;").append(csl);
            } else {
                setting.append(item.get("id")).append(';').append(scope);
            }
        }
        return setting.toString();
    }

    public List<MultiF7Result> getList() {
        List<MultiF7Result> results = new ArrayList<>(list.size());
        for (Map<String, String> item : list) {
            String csl = item.get("cslscheme");
            // A new wrapper is built on every call and linked back to its map, so setNumber writes
            // through. A missing or empty cslscheme becomes 0, and non-numeric text makes
            // parseLong throw.
            results.add(new MultiF7Result(item.get("id"), item.get("number"), item.get("name"), item.get("scope"),
                    item.get("pid"), csl == null || csl.isEmpty() ? 0L : Long.parseLong(csl)).withItem(item));
        }
        return results;
    }

    public DynamicObject getDimDy() {
        return dimDy;
    }

    /** 已选成员（各项 id、number、name、scope、pid）及其维度 */
    public static MultiF7Results of(List<Map<String, String>> list, DynamicObject dimDy) {
        // The given list is adopted as is, not copied.
        MultiF7Results results = new MultiF7Results(list);
        results.dimDy = dimDy;
        return results;
    }
}
