/*
 * Holds a static registry of shortcut choices for report selection, each a pair of display text
 * and a combine key such as EIRpt#EntityInput. The pairs are grouped by category and by whether
 * converted currency applies. The static block fills the registry once at class load through
 * addItem. The get methods pick a category, copy its pairs into a new list and re-localize each
 * display text, and containsSelectItem searches that list by combine key. Three fixed maps give
 * display positions for member-tree forms.
 */
package kd.fi.bcm.formplugin.report;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.enums.MultiLangEnumBridge;
import kd.fi.bcm.common.util.MapInitHelper;

public class ShortcutSelectStrategy {
    private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";
    /**
     * Keys are a category name, with _Cvt appended for the converted-currency variant, for example
     * IRpt and IRpt_Cvt; values hold pairs of display text and combine key.
     */
    private static final Map<String, PairList<String, String>> shortcutItems = new HashMap();
    private static final String CVT_FLAG = "_Cvt";
    public static final String UserDefine_Combine = "ud_bp#ud_at";
    /**
     * Each map gives member-tree form keys their display positions; the NoHw map drops the entity
     * tree, and the work paper map starts with the scene tree.
     */
    public static final Map<String, Integer> displaySequence;
    public static final Map<String, Integer> displaySequenceNoHw;
    public static final Map<String, Integer> displaySequenceWorkPaper;

    public ShortcutSelectStrategy() {
    }

    /**
     * The display text is loaded once here, at class load, and stored as the pair's first value;
     * later lookups use it as the default text.
     */
    private static void addItem(String key, MultiLangEnumBridge display, String combineKey, boolean isCvt) {
        if (isCvt) {
            key = key + "_Cvt";
        }

        PairList<String, String> plist = (PairList)shortcutItems.computeIfAbsent(key, (k) -> {
            return new PairList();
        });
        plist.addPair(display.loadKDString(), combineKey);
    }

    /**
     * Returns the stored list for a key, or a new empty list when the key is absent or its list is
     * empty, so callers never receive null.
     */
    private static PairList<String, String> getTransPairList(String key) {
        PairList<String, String> pairs = (PairList)shortcutItems.get(key);
        if (ObjectUtils.isEmpty(pairs)) {
            pairs = new PairList();
        }

        return pairs;
    }

    /**
     * Combines the IRpt category with the CS category for the same currency flag. With isCvt false
     * that is three IRpt pairs followed by three CS pairs, with isCvt true five and five, and
     * combine keys may repeat.
     */
    public static PairList<String, String> getReportSelectItems(boolean isCvt) {
        PairList<String, String> pairs = getIrptSelectItem(isCvt);
        getCSSelectItem(isCvt).forEach((p) -> {
            // The CS pairs are localized a second time, with the resource id built from the
            // combine key plus false whatever isCvt is.
            String name = ResManager.loadKDString((String)p.p1, (String)p.p2 + false, "fi-bcm-formplugin", new Object[0]);
            pairs.addPair(name, p.p2);
        });
        return pairs;
    }

    private static PairList<String, String> getIrptSelectItem(boolean isCvt) {
        PairList<String, String> pairs = getTransPairList("IRpt" + (isCvt ? "_Cvt" : ""));
        PairList<String, String> transPair = new PairList();
        pairs.forEach((p) -> {
            // The resource id is the combine key followed by the flag, so EIRpt#EntityInput with
            // isCvt false is looked up as EIRpt#EntityInputfalse, with the stored text as
            // fallback.
            transPair.addPair(ResManager.loadKDString((String)p.p1, (String)p.p2 + isCvt, "fi-bcm-formplugin", new Object[0]), p.p2);
        });
        return transPair;
    }

    private static PairList<String, String> getCSSelectItem(boolean isCvt) {
        PairList<String, String> pairs = getTransPairList("CS" + (isCvt ? "_Cvt" : ""));
        PairList<String, String> transPair = new PairList();
        pairs.forEach((p) -> {
            transPair.addPair(ResManager.loadKDString((String)p.p1, (String)p.p2 + isCvt, "fi-bcm-formplugin", new Object[0]), p.p2);
        });
        return transPair;
    }

    private static PairList<String, String> getCSTESelectItem(boolean isCvt) {
        PairList<String, String> pairs = getTransPairList("CSTE" + (isCvt ? "_Cvt" : ""));
        PairList<String, String> transPair = new PairList();
        pairs.forEach((p) -> {
            transPair.addPair(ResManager.loadKDString((String)p.p1, (String)p.p2 + isCvt, "fi-bcm-formplugin", new Object[0]), p.p2);
        });
        return transPair;
    }

    private static PairList<String, String> getCSCWPSelectItem(boolean isCvt) {
        PairList<String, String> pairs = getTransPairList("CSCWP" + (isCvt ? "_Cvt" : ""));
        PairList<String, String> transPair = new PairList();
        pairs.forEach((p) -> {
            transPair.addPair(ResManager.loadKDString((String)p.p1, (String)p.p2 + isCvt, "fi-bcm-formplugin", new Object[0]), p.p2);
        });
        return transPair;
    }

    private static PairList<String, String> getIRPTCWPSelectItem(boolean isCvt) {
        PairList<String, String> pairs = getTransPairList("IRptCWP" + (isCvt ? "_Cvt" : ""));
        PairList<String, String> transPair = new PairList();
        pairs.forEach((p) -> {
            transPair.addPair(ResManager.loadKDString((String)p.p1, (String)p.p2 + isCvt, "fi-bcm-formplugin", new Object[0]), p.p2);
        });
        return transPair;
    }

    /**
     * Chooses the category by priority: isCSTE wins over everything, then isCwp picks IRptCWP for
     * a leaf and CSCWP otherwise, and with neither flag a leaf gets IRpt and a non-leaf CS. isCvt
     * then selects the _Cvt variant; for example, CSTE has no _Cvt entries, so isCSTE with isCvt
     * true returns an empty list.
     */
    public static PairList<String, String> getSelectItem(boolean isCvt, boolean isCSTE, boolean isCwp, boolean isleaf) {
        if (isCSTE) {
            return getCSTESelectItem(isCvt);
        } else if (isCwp) {
            return isleaf ? getIRPTCWPSelectItem(isCvt) : getCSCWPSelectItem(isCvt);
        } else {
            return isleaf ? getIrptSelectItem(isCvt) : getCSSelectItem(isCvt);
        }
    }

    /**
     * Scans the chosen list and returns true at the first pair whose combine key equals combine.
     * For example, a leaf with no other flags and combine ERAdj#ADJE is found in IRpt, while a
     * null combine or an empty list gives false.
     */
    public static boolean containsSelectItem(boolean isCvt, boolean isCSTE, boolean isCwp, boolean isleaf, String combine) {
        PairList<String, String> ps = getSelectItem(isCvt, isCSTE, isCwp, isleaf);
        Iterator iterator = ps.iterator();

        Pair p;
        do {
            if (!iterator.hasNext()) {
                return false;
            }

            p = (Pair)iterator.next();
        } while(!((String)p.p2).equals(combine));

        return true;
    }

    static {
        // Entries added with false go under the plain key and those with true under the _Cvt key,
        // so IRpt gets three pairs and IRpt_Cvt five.
        addItem("IRpt", new MultiLangEnumBridge("默认币报表", "ADJE#EntityInputfalse", "fi-bcm-formplugin"), "EIRpt#EntityInput", false);
        addItem("IRpt", new MultiLangEnumBridge("默认币调整", "ADJE#ADJEfalse", "fi-bcm-formplugin"), "ERAdj#ADJE", false);
        addItem("IRpt", new MultiLangEnumBridge("默认币报表(调整后)", "CS#ATTotalfalse", "fi-bcm-formplugin"), "ERpt#ATTotal", false);
        addItem("IRpt", new MultiLangEnumBridge("折算币报表(不含折算差)", "CS#EntityInputtrue", "fi-bcm-formplugin"), "EIRpt#EntityInput", true);
        addItem("IRpt", new MultiLangEnumBridge("折算币报表(含折算差)", "CS#RptDStrue", "fi-bcm-formplugin"), "EIRpt#RptDS", true);
        addItem("IRpt", new MultiLangEnumBridge("报表折算差", "CS#TraDiftrue", "fi-bcm-formplugin"), "EIRpt#TraDif", true);
        addItem("IRpt", new MultiLangEnumBridge("折算币调整", "CS#ADJEtrue", "fi-bcm-formplugin"), "ERAdj#ADJE", true);
        addItem("IRpt", new MultiLangEnumBridge("折算币报表(调整后)", "CS#ATTotaltrue", "fi-bcm-formplugin"), "ERpt#ATTotal", true);
        addItem("CS", new MultiLangEnumBridge("默认币报表", "EIRpt#EntityInputfalse", "fi-bcm-formplugin"), "EIRpt#EntityInput", false);
        addItem("CS", new MultiLangEnumBridge("默认币调整", "ERAdj#ADJEfalse", "fi-bcm-formplugin"), "ERAdj#ADJE", false);
        addItem("CS", new MultiLangEnumBridge("默认币报表(调整后)", "CS#ATTotalfalse", "fi-bcm-formplugin"), "ERpt#ATTotal", false);
        addItem("CS", new MultiLangEnumBridge("折算币报表(不含折算差)", "CS#EntityInputtrue", "fi-bcm-formplugin"), "EIRpt#EntityInput", true);
        addItem("CS", new MultiLangEnumBridge("折算币报表(含折算差)", "CS#RptDStrue", "fi-bcm-formplugin"), "EIRpt#RptDS", true);
        addItem("CS", new MultiLangEnumBridge("报表折算差", "CS#TraDiftrue", "fi-bcm-formplugin"), "EIRpt#TraDif", true);
        addItem("CS", new MultiLangEnumBridge("折算币调整", "CS#ADJEtrue", "fi-bcm-formplugin"), "ERAdj#ADJE", true);
        addItem("CS", new MultiLangEnumBridge("折算币报表(调整后)", "CS#ATTotaltrue", "fi-bcm-formplugin"), "ERpt#ATTotal", true);
        addItem("CSTE", new MultiLangEnumBridge("合并录入", "CSTE#EntityInputfalse", "fi-bcm-formplugin"), "CSTE#EntityInput", false);
        addItem("IRptCWP", new MultiLangEnumBridge("表式调整", "IRpt#CWPfalse", "fi-bcm-formplugin"), "IRpt#CWP", false);
        addItem("IRptCWP", new MultiLangEnumBridge("表式调整", "IRpt#CWPtrue", "fi-bcm-formplugin"), "IRpt#CWP", true);
        addItem("CSCWP", new MultiLangEnumBridge("表式调整", "CS#CWPfalse", "fi-bcm-formplugin"), "CS#CWP", false);
        addItem("CSCWP", new MultiLangEnumBridge("表式调整", "CS#CWPfalse", "fi-bcm-formplugin"), "CS#CWP", true);
        displaySequence = MapInitHelper.ofMap("bcm_entitymembertree", 0, "bcm_fymembertree", 1, "bcm_periodmembertree", 2, "bcm_currencymembertree", 3);
        displaySequenceNoHw = MapInitHelper.ofMap("bcm_fymembertree", 1, "bcm_periodmembertree", 2, "bcm_currencymembertree", 3);
        displaySequenceWorkPaper = MapInitHelper.ofMap("bcm_scenemembertree", 1, "bcm_fymembertree", 2, "bcm_periodmembertree", 3);
    }
}
