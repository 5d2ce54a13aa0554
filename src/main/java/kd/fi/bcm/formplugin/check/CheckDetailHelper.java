/*
 * Prepares the data behind the check detail grid. packageRowData walks a record's entries once,
 * groups them by group key into GroupData objects and records each entry's dimension combination.
 * With my/opposite pairing on, it first sorts entries into per-group side lists and then zips them
 * into Pair rows. getCellShowValue later turns a column key and one entry into a display value,
 * reading head keys from the record itself. isMySide decides an entry's side, and isChangeMyop
 * swaps both that test and the my/opposite entity columns when the grid is opened from the
 * opposite entity's page.
 */
package kd.fi.bcm.formplugin.check;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.CheckStatusEnum;
import kd.fi.bcm.common.enums.DiffMethodEnum;
import kd.fi.bcm.common.enums.DiffModeEnum;

/**
 * 对账明细表的数据：对账记录分录的分组、本方/对方配对、各列的显示值与分录的维度组合
 */
public class CheckDetailHelper {

    /** 分录上取成员的字段 -> (维度编码, 成员实体) */
    private static final Map<String, Pair<String, String>> MEMBER_FIELDS = new LinkedHashMap<>(16);

    static {
        // The LinkedHashMap keeps this order, so getDimCombine looks the members up in it; p1 is
        // the dimension number and p2 the member tree searched by the field's id.
        MEMBER_FIELDS.put("entryorg", Pair.onePair(PresetConstant.ENTITY_DIM, "bcm_entitymembertree"));
        MEMBER_FIELDS.put("entrycompany", Pair.onePair(PresetConstant.INTERCOMPANY_DIM, "bcm_icmembertree"));
        MEMBER_FIELDS.put("entrymycompany", Pair.onePair(PresetConstant.MYCOMPANY_DIM, "bcm_mycompanymembertree"));
        MEMBER_FIELDS.put("entryprocess", Pair.onePair(PresetConstant.PROCESS_DIM, "bcm_processmembertree"));
        MEMBER_FIELDS.put("entryscene", Pair.onePair(PresetConstant.SCENE_DIM, "bcm_scenemembertree"));
        MEMBER_FIELDS.put("entryyear", Pair.onePair(PresetConstant.FY_DIM, "bcm_fymembertree"));
        MEMBER_FIELDS.put("entryperiod", Pair.onePair(PresetConstant.PERIOD_DIM, "bcm_periodmembertree"));
        MEMBER_FIELDS.put("entryaudittrail", Pair.onePair(PresetConstant.AUDITTRIAL_DIM, "bcm_audittrialmembertree"));
        MEMBER_FIELDS.put("entrychangetype", Pair.onePair(PresetConstant.CHANGETYPE_DIM, "bcm_changetypemembertree"));
    }

    private CheckDetailHelper() {
    }

    /**
     * 一条对账记录的分录（已按 seq 排好）按分组键分组，组的顺序为分组键首次出现的顺序；
     * isMyOp 为 true 时组内分录按本方/对方各自排列后逐行配对（一方较少时另一方为 null）。
     * 每个分录的维度组合记在组内，供联查使用
     */
    public static List<GroupData> packageRowData(long modelId, DynamicObjectCollection entries, DynamicObject checkrecord,
            Map<Long, DynamicObject> tmplMap, Map<String, Integer> signIndexConfig, boolean isMyOp,
            DynamicObjectCollection userDefineDims, String fromPage) {
        // The model number is resolved once and reused for every member lookup below.
        String modelNumber = MemberReader.findModelNumberById(modelId);
        boolean isChangeMyop = isChangeMyop(checkrecord, fromPage);
        Map<String, GroupData> groups = new LinkedHashMap<>(4);
        Map<String, List<DynamicObject>> myEntries = new LinkedHashMap<>(4);
        Map<String, List<DynamicObject>> opEntries = new LinkedHashMap<>(4);
        for (DynamicObject entry : entries) {
            // A null group key is treated as an empty string, so all such entries share one group.
            String groupKey = entry.getString("groupkey") == null ? "" : entry.getString("groupkey");
            // Groups keep the order in which their keys first appear.
            GroupData group = groups.computeIfAbsent(groupKey, GroupData::new);
            // Keyed by entryid, so two entries with the same id keep only the later combination.
            group.getDimCombineMap().put(entry.getLong("entryid"), getDimCombine(modelNumber, entry, userDefineDims));
            if (isMyOp) {
                (isMySide(entry, checkrecord, isChangeMyop) ? myEntries : opEntries)
                        .computeIfAbsent(groupKey, k -> new ArrayList<>(4)).add(entry);
            } else {
                group.getData().add(entry);
            }
        }
        // Pairs the i-th my entry with the i-th opposite entry; a group with my entries A, B, C
        // and opposite entry X gives rows (A,X), (B,null), (C,null).
        if (isMyOp) {
            for (Map.Entry<String, GroupData> group : groups.entrySet()) {
                // A group with entries on one side only gets an empty list for the other side.
                List<DynamicObject> my = myEntries.getOrDefault(group.getKey(), new ArrayList<>(0));
                List<DynamicObject> op = opEntries.getOrDefault(group.getKey(), new ArrayList<>(0));
                for (int i = 0; i < Math.max(my.size(), op.size()); i++) {
                    group.getValue().getData().add(Pair.onePair(i < my.size() ? my.get(i) : null, i < op.size() ? op.get(i) : null));
                }
            }
        }
        return new ArrayList<>(groups.values());
    }

    /**
     * 从对方组织的页面打开（fromPage 为记录对方组织的编码）时，本方与对方对调显示
     */
    public static boolean isChangeMyop(DynamicObject checkrecord, String fromPage) {
        // Null or empty fromPage never swaps; otherwise the swap happens only when it equals the
        // record's opposite entity number.
        return fromPage != null && !fromPage.isEmpty() && fromPage.equals(checkrecord.getString("oppositeentity.number"));
    }

    /**
     * 单元格的显示值：headKeys 中的列取对账记录的值，其余取分录的值（没有分录时为 null）
     */
    public static Object getCellShowValue(long modelId, String key, DynamicObject checkrecord, DynamicObject entryData,
            List<String> headKeys, GroupData groupData, String showStyle, boolean isChangeMyop) {
        // Head keys are checked first, so a key listed there is always read from the record, never
        // from an entry.
        if (headKeys.contains(key)) {
            return getHeadValue(key, checkrecord, showStyle, isChangeMyop);
        }
        // Computed from the whole group, so it is shown even on rows whose entry is null.
        if ("ocdiffmoney".equals(key)) {
            return getOcDiffMoney(checkrecord, groupData, isChangeMyop);
        }
        // A missing side of a Pair row shows null for every entry column.
        if (entryData == null) {
            return null;
        }
        String modelNumber = MemberReader.findModelNumberById(modelId);
        // The side picks between the my and opposite fields for the amount and path columns below.
        boolean mySide = isMySide(entryData, checkrecord, isChangeMyop);
        switch (key) {
            case "entryaccount":
                // Uses the first non-zero account among the three account fields.
                return showMember(MemberReader.findMemberById(modelNumber, "bcm_accountmembertree", getAccountId(entryData)), showStyle);
            case "entryaudittrail":
            case "entrychangetype":
                // The member tree comes from MEMBER_FIELDS for these two keys.
                return showMember(MemberReader.findMemberById(modelNumber, MEMBER_FIELDS.get(key).p2, entryData.getLong(key + ".id")), showStyle);
            case "entrydim1":
            case "entrydim2":
            case "entrydim3":
            case "entrydim4":
            case "entrydim5":
            case "entrydim6":
                // All six custom dimension columns are read from the same user-defined member
                // tree.
                return showMember(MemberReader.findMemberById(modelNumber, "bcm_userdefinedmembertree", entryData.getLong(key + ".id")), showStyle);
            case "entryecmoney":
                return entryData.getBigDecimal(mySide ? "entrymyecmoney" : "entryopecmoney");
            case "entrycvtmoney":
                return entryData.getBigDecimal(mySide ? "entrymycvtmoney" : "entryopcvtmoney");
            case "entrycvtpath":
                return entryData.getString(mySide ? "entrymycvtpath" : "entryopcvtpath");
            case "entryocmoney":
            case "entrydebit":
            case "entrycredit":
            case "entrydebelimval":
            case "entrycreelimval":
                return entryData.getBigDecimal(key);
            case "entryelimmoney":
                // 抵销金额：借方与贷方抵销额之和（一条分录只在一方有值）
                return zeroIfNull(entryData.getBigDecimal("entrydebelimval")).add(zeroIfNull(entryData.getBigDecimal("entrycreelimval")));
            case "difftype":
                return entryData.getString("difftype");
            // Unknown keys show nothing.
            default:
                return null;
        }
    }

    private static Object getHeadValue(String key, DynamicObject checkrecord, String showStyle, boolean isChangeMyop) {
        switch (key) {
            case "checktmpl":
                return show(checkrecord.getString("checktmpl.number"), checkrecord.getString("checktmpl.name"), showStyle);
            case "entity":
                return showEntity(checkrecord, "entity", showStyle);
            case "myentity":
                return showEntity(checkrecord, isChangeMyop ? "oppositeentity" : "myentity", showStyle);
            case "oppositeentity":
                return showEntity(checkrecord, isChangeMyop ? "myentity" : "oppositeentity", showStyle);
            case "cvtdifmoney":
                return checkrecord.getBigDecimal("cvtdifmoney");
            case "diffmode":
                // A blank mode shows as empty text; otherwise the stored code is mapped to its
                // enum name.
                return isBlank(checkrecord.getString("diffmode")) ? "" : DiffModeEnum.getEnumName(Integer.parseInt(checkrecord.getString("diffmode")));
            case "diffmethod":
                return isBlank(checkrecord.getString("diffmethod")) ? "" : DiffMethodEnum.getEnumName(Integer.parseInt(checkrecord.getString("diffmethod")));
            case "status":
                // Matches the stored status text against each enum value; an unmatched status
                // falls back to the raw stored value.
                for (CheckStatusEnum status : CheckStatusEnum.values()) {
                    if (status.getValue().equals(checkrecord.getString("status"))) {
                        return status.getName();
                    }
                }
                return checkrecord.getString("status");
            case "isautoelim":
                // Only "1" shows yes; any other value, including null, shows no.
                return "1".equals(checkrecord.getString("isautoelim"))
                        ? ResManager.loadKDString("是", "CheckDetailHelper_0", "fi-bcm-formplugin")
                        : ResManager.loadKDString("否", "CheckDetailHelper_1", "fi-bcm-formplugin");
            case "modifier":
                return checkrecord.getString("modifier.name");
            case "modifytime":
                Date time = checkrecord.getDate("modifytime");
                // A new formatter per call; a null time shows nothing.
                return time == null ? null : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(time);
            default:
                // adjustnumber、mark
                return checkrecord.getString(key);
        }
    }

    /** 本位币差额：组内本方原币合计减对方原币合计 */
    private static BigDecimal getOcDiffMoney(DynamicObject checkrecord, GroupData groupData, boolean isChangeMyop) {
        // Example: a my entry with 100 and an opposite entry with 30 give 70; with the swap on,
        // the sides flip and the result is -70.
        BigDecimal diff = BigDecimal.ZERO;
        for (Object item : groupData.getData()) {
            List<DynamicObject> rowEntries = new ArrayList<>(2);
            if (item instanceof Pair) {
                // Both sides of a Pair are added, even a null one, and nulls are filtered below.
                rowEntries.add((DynamicObject) ((Pair<?, ?>) item).p1);
                rowEntries.add((DynamicObject) ((Pair<?, ?>) item).p2);
            } else {
                rowEntries.add((DynamicObject) item);
            }
            for (DynamicObject entry : rowEntries) {
                // Entries without an original-currency amount are left out rather than counted as
                // zero.
                if (entry != null && entry.getBigDecimal("entryocmoney") != null) {
                    BigDecimal oc = entry.getBigDecimal("entryocmoney");
                    diff = isMySide(entry, checkrecord, isChangeMyop) ? diff.add(oc) : diff.subtract(oc);
                }
            }
        }
        return diff;
    }

    /** 分录属于本方：分录组织为记录的本方组织（对调显示时反过来） */
    private static boolean isMySide(DynamicObject entry, DynamicObject checkrecord, boolean isChangeMyop) {
        // An entry whose org is not the record's my entity counts as the opposite side, even if it
        // is neither entity.
        boolean my = entry.getLong("entryorg.id") == checkrecord.getLong("myentity.id");
        // Without the swap this returns the org test; with the swap it returns its negation.
        return isChangeMyop != my;
    }

    private static long getAccountId(DynamicObject entry) {
        // The first non-zero id in this order wins; 0 when all three are empty.
        for (String field : new String[]{"entrymyaccount", "entrydebitaccout", "entrycreditaccout"}) {
            long id = entry.getLong(field + ".id");
            if (id != 0L) {
                return id;
            }
        }
        return 0L;
    }

    /** 分录的维度组合：维度编码 -> 成员（id，编码）；过程维总会给出（没有时为空） */
    private static Map<String, Set<Pair<Long, String>>> getDimCombine(String modelNumber, DynamicObject entry, DynamicObjectCollection userDefineDims) {
        Map<String, Set<Pair<Long, String>>> combine = new LinkedHashMap<>(16);
        // The process dimension key is always present, even as an empty set; other dimensions
        // appear only when a member is found.
        combine.put(PresetConstant.PROCESS_DIM, new HashSet<>(2));
        for (Map.Entry<String, Pair<String, String>> field : MEMBER_FIELDS.entrySet()) {
            addMember(combine, field.getValue().p1, MemberReader.findMemberById(modelNumber, field.getValue().p2, entry.getLong(field.getKey() + ".id")));
        }
        addMember(combine, PresetConstant.ACCOUNT_DIM, MemberReader.findMemberById(modelNumber, "bcm_accountmembertree", getAccountId(entry)));
        for (DynamicObject dim : userDefineDims) {
            // 自定义维度映射到分录的 entrydim1..entrydim6
            String fieldmapped = dim.getString("fieldmapped");
            // Only custom dimensions mapped to dim1 to dim6 have an entry field to read; any other
            // mapping is skipped.
            if (fieldmapped != null && fieldmapped.matches("dim[1-6]")) {
                addMember(combine, dim.getString("number"), MemberReader.findMemberById(modelNumber, "bcm_userdefinedmembertree",
                        entry.getLong("entry" + fieldmapped + ".id")));
            }
        }
        // The currency dimension always gets the member numbered EC, whatever the entry holds.
        addMember(combine, PresetConstant.CURRENCY_DIM, MemberReader.findMemberByNumber(modelNumber, PresetConstant.CURRENCY_DIM, "EC"));
        return combine;
    }

    private static void addMember(Map<String, Set<Pair<Long, String>>> combine, String dimNumber, IDNumberTreeNode member) {
        // Null members and nodes with id -1 are not added.
        if (member != null && member.getId() != -1L) {
            combine.computeIfAbsent(dimNumber, k -> new HashSet<>(2)).add(Pair.onePair(member.getId(), member.getNumber()));
        }
    }

    private static String showEntity(DynamicObject checkrecord, String field, String showStyle) {
        return show(checkrecord.getString(field + ".number"), checkrecord.getString(field + ".name"), showStyle);
    }

    private static String showMember(IDNumberTreeNode member, String showStyle) {
        // Unlike head values, a member that is not found shows null instead of text.
        return member == null || member.getId() == -1L ? null : show(member.getNumber(), member.getName(), showStyle);
    }

    /** 显示样式：number 编码，name 名称，其他为“编码 名称” */
    private static String show(String number, String name, String showStyle) {
        if ("number".equals(showStyle)) {
            return number;
        }
        if ("name".equals(showStyle)) {
            return name;
        }
        // String concatenation turns a null number or name into the text "null" here.
        return number + " " + name;
    }

    private static BigDecimal zeroIfNull(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
