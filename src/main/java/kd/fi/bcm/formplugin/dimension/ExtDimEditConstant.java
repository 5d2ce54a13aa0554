/*
 * Builds five fixed lists of localized display names once, when the class is initialized. Each
 * entry comes from ResManager.getLocaleString with three arguments: a Chinese default text, a
 * resource key of the form ExtDimEditPlugin_n, and the shared project id in BOS_BCM_FORMPLUGIN.
 * The static blocks run in textual order during class initialization, so every list is full before
 * other code can read it. There are no methods: callers read the public lists directly, and each
 * entry is identified by its position, so the insertion order in each block matters.
 * equityOffsetSims runs parallel to the last 38 entries of extMemsNames and holds shorter forms of
 * the same names in the same order.
 */
package kd.fi.bcm.formplugin.dimension;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;

/**
 * Holds only static state, so nothing here needs an instance.
 */
public class ExtDimEditConstant {

    /**
     * Project id passed as the third argument of every getLocaleString call, so all 107 lookups in
     * this class resolve against the same resource project. Changing it redirects every key at
     * once.
     */
    private static final String BOS_BCM_FORMPLUGIN = "fi-bcm-formplugin";

    /**
     * Sixty names with keys ExtDimEditPlugin_79 through _138, added in ascending key order. The
     * capacity of 64 is only an initial size and does not cap the list. The field is final but the
     * list contents are not, so an add or remove anywhere shifts the index of every later entry
     * for all readers.
     */
    public static final List<LocaleString> extMemsNames = new ArrayList<>(64);
    /**
     * Four business-type choices with keys _54 to _57. The first is the option that does not
     * distinguish a business type, followed by inventory and two fixed-asset variants.
     */
    public static final List<LocaleString> enumValueNames = new ArrayList<>(10);
    /**
     * Exactly two entries with keys _201 and _202, so index 0 is the yes text and index 1 is the
     * no text.
     */
    public static final List<LocaleString> enumImbalanceNames = new ArrayList<>(10);
    /**
     * Three area names with keys _76 to _78, in the order equity-offset area, data-fetch area,
     * entry area.
     */
    public static final List<LocaleString> initNames = new ArrayList<>(10);
    /**
     * Thirty-eight short names with keys _139 to _176. The block below adds more than the initial
     * capacity of 10, so the list grows while it runs.
     */
    public static final List<LocaleString> equityOffsetSims = new ArrayList<>(10);
    static{
        // An entry's index here equals its key number minus 79. For example, ExtDimEditPlugin_79
        // is at index 0 and ExtDimEditPlugin_101 is at index 22, so inserting a line shifts every
        // key-to-index pairing after it.
        extMemsNames.add(ResManager.getLocaleString("交易差额项", "ExtDimEditPlugin_79", BOS_BCM_FORMPLUGIN));
        extMemsNames.add(ResManager.getLocaleString("业务类型", "ExtDimEditPlugin_80", BOS_BCM_FORMPLUGIN));
        extMemsNames.add(ResManager.getLocaleString("内部采购成本", "ExtDimEditPlugin_81", BOS_BCM_FORMPLUGIN));
        extMemsNames.add(ResManager.getLocaleString("内部销售收入", "ExtDimEditPlugin_82", BOS_BCM_FORMPLUGIN));
        extMemsNames.add(ResManager.getLocaleString("内部销售成本", "ExtDimEditPlugin_83", BOS_BCM_FORMPLUGIN));
        extMemsNames.add(ResManager.getLocaleString("毛利率", "ExtDimEditPlugin_84", BOS_BCM_FORMPLUGIN));
        extMemsNames.add(ResManager.getLocaleString("交易损益_资产原值", "ExtDimEditPlugin_85", BOS_BCM_FORMPLUGIN));
        extMemsNames.add(ResManager.getLocaleString("交易损益_年初余额", "ExtDimEditPlugin_86", BOS_BCM_FORMPLUGIN));
        extMemsNames.add(ResManager.getLocaleString("交易损益_本年增加", "ExtDimEditPlugin_87", BOS_BCM_FORMPLUGIN));
        extMemsNames.add(ResManager.getLocaleString("交易损益_本年减少", "ExtDimEditPlugin_88", BOS_BCM_FORMPLUGIN));
        extMemsNames.add(ResManager.getLocaleString("交易损益_期末余额", "ExtDimEditPlugin_89", BOS_BCM_FORMPLUGIN));
        extMemsNames.add(ResManager.getLocaleString("期末留存比例", "ExtDimEditPlugin_90", BOS_BCM_FORMPLUGIN));
        extMemsNames.add(ResManager.getLocaleString("所得税税率", "ExtDimEditPlugin_91", BOS_BCM_FORMPLUGIN));
        extMemsNames.add(ResManager.getLocaleString("递延所得税资产", "ExtDimEditPlugin_92", BOS_BCM_FORMPLUGIN));
        extMemsNames.add(ResManager.getLocaleString("少数股东权益", "ExtDimEditPlugin_93", BOS_BCM_FORMPLUGIN));
        extMemsNames.add(ResManager.getLocaleString("已摊销期数", "ExtDimEditPlugin_94", BOS_BCM_FORMPLUGIN));
        extMemsNames.add(ResManager.getLocaleString("总摊销期数", "ExtDimEditPlugin_95", BOS_BCM_FORMPLUGIN));
        extMemsNames.add(ResManager.getLocaleString("资产残值率", "ExtDimEditPlugin_96", BOS_BCM_FORMPLUGIN));
        extMemsNames.add(ResManager.getLocaleString("资产采购财年", "ExtDimEditPlugin_97", BOS_BCM_FORMPLUGIN));
        extMemsNames.add(ResManager.getLocaleString("资产采购期间", "ExtDimEditPlugin_98", BOS_BCM_FORMPLUGIN));
        extMemsNames.add(ResManager.getLocaleString("资产处置财年", "ExtDimEditPlugin_99", BOS_BCM_FORMPLUGIN));
        extMemsNames.add(ResManager.getLocaleString("资产处置期间", "ExtDimEditPlugin_100", BOS_BCM_FORMPLUGIN));
        // From here to the end of the block, entry 22 + i pairs with entry i of equityOffsetSims.
        // The short form there is the text after the prefix used here: 购买日投资信息-商誉 at index 25
        // pairs with 商誉 at index 3 there. This first entry has no prefix, so both lists use the
        // same text.
        extMemsNames.add(ResManager.getLocaleString("最新股比", "ExtDimEditPlugin_101", BOS_BCM_FORMPLUGIN));
        extMemsNames.add(ResManager.getLocaleString("购买日投资信息-长期股权投资", "ExtDimEditPlugin_102", BOS_BCM_FORMPLUGIN));
        extMemsNames.add(ResManager.getLocaleString("购买日投资信息-购买日股比", "ExtDimEditPlugin_103", BOS_BCM_FORMPLUGIN));
        extMemsNames.add(ResManager.getLocaleString("购买日投资信息-商誉", "ExtDimEditPlugin_104", BOS_BCM_FORMPLUGIN));
        extMemsNames.add(ResManager.getLocaleString("购买日被投资信息-实收资本", "ExtDimEditPlugin_105", BOS_BCM_FORMPLUGIN));
        extMemsNames.add(ResManager.getLocaleString("购买日被投资信息-资本公积", "ExtDimEditPlugin_106", BOS_BCM_FORMPLUGIN));
        extMemsNames.add(ResManager.getLocaleString("购买日被投资信息-其他综合收益", "ExtDimEditPlugin_107", BOS_BCM_FORMPLUGIN));
        extMemsNames.add(ResManager.getLocaleString("购买日被投资信息-盈余公积", "ExtDimEditPlugin_108", BOS_BCM_FORMPLUGIN));
        extMemsNames.add(ResManager.getLocaleString("购买日被投资信息-未分配利润", "ExtDimEditPlugin_109", BOS_BCM_FORMPLUGIN));
        // Index 31 ends the group of purchase-date investee items and pairs with the check entry
        // at index 9 of equityOffsetSims.
        extMemsNames.add(ResManager.getLocaleString("购买日被投资信息-check", "ExtDimEditPlugin_110", BOS_BCM_FORMPLUGIN));
        // Nine report-date net-asset names at indexes 32 to 40 pair with equityOffsetSims indexes
        // 10 to 18. Their texts match the short forms there after removing the shared prefix.
        extMemsNames.add(ResManager.getLocaleString("报表日被投资单位净资产-实收资本", "ExtDimEditPlugin_111", BOS_BCM_FORMPLUGIN));
        extMemsNames.add(ResManager.getLocaleString("报表日被投资单位净资产-资本公积", "ExtDimEditPlugin_112", BOS_BCM_FORMPLUGIN));
        extMemsNames.add(ResManager.getLocaleString("报表日被投资单位净资产-其他综合收益", "ExtDimEditPlugin_113", BOS_BCM_FORMPLUGIN));
        extMemsNames.add(ResManager.getLocaleString("报表日被投资单位净资产-盈余公积", "ExtDimEditPlugin_114", BOS_BCM_FORMPLUGIN));
        extMemsNames.add(ResManager.getLocaleString("报表日被投资单位净资产-未分配利润-年初", "ExtDimEditPlugin_115", BOS_BCM_FORMPLUGIN));
        extMemsNames.add(ResManager.getLocaleString("报表日被投资单位净资产-本年净利润", "ExtDimEditPlugin_116", BOS_BCM_FORMPLUGIN));
        extMemsNames.add(ResManager.getLocaleString("报表日被投资单位净资产-提取盈余公积", "ExtDimEditPlugin_117", BOS_BCM_FORMPLUGIN));
        extMemsNames.add(ResManager.getLocaleString("报表日被投资单位净资产-股利分配", "ExtDimEditPlugin_118", BOS_BCM_FORMPLUGIN));
        extMemsNames.add(ResManager.getLocaleString("报表日被投资单位净资产-未分配利润-年末", "ExtDimEditPlugin_119", BOS_BCM_FORMPLUGIN));
        // Five names at indexes 41 to 45 pair with equityOffsetSims indexes 19 to 23.
        extMemsNames.add(ResManager.getLocaleString("转权益法-长投", "ExtDimEditPlugin_120", BOS_BCM_FORMPLUGIN));
        extMemsNames.add(ResManager.getLocaleString("转权益法-投资收益", "ExtDimEditPlugin_121", BOS_BCM_FORMPLUGIN));
        extMemsNames.add(ResManager.getLocaleString("转权益法-年初未分配利润", "ExtDimEditPlugin_122", BOS_BCM_FORMPLUGIN));
        extMemsNames.add(ResManager.getLocaleString("转权益法-资本公积", "ExtDimEditPlugin_123", BOS_BCM_FORMPLUGIN));
        extMemsNames.add(ResManager.getLocaleString("转权益法-其他综合收益", "ExtDimEditPlugin_124", BOS_BCM_FORMPLUGIN));
        // Eight names at indexes 46 to 53 pair with equityOffsetSims indexes 24 to 31, ending with
        // the minority-interest entry.
        extMemsNames.add(ResManager.getLocaleString("抵销净资产-实收资本", "ExtDimEditPlugin_125", BOS_BCM_FORMPLUGIN));
        extMemsNames.add(ResManager.getLocaleString("抵销净资产-资本公积", "ExtDimEditPlugin_126", BOS_BCM_FORMPLUGIN));
        extMemsNames.add(ResManager.getLocaleString("抵销净资产-其他综合收益", "ExtDimEditPlugin_127", BOS_BCM_FORMPLUGIN));
        extMemsNames.add(ResManager.getLocaleString("抵销净资产-盈余公积", "ExtDimEditPlugin_128", BOS_BCM_FORMPLUGIN));
        extMemsNames.add(ResManager.getLocaleString("抵销净资产-未分配利润", "ExtDimEditPlugin_129", BOS_BCM_FORMPLUGIN));
        extMemsNames.add(ResManager.getLocaleString("抵销净资产-商誉", "ExtDimEditPlugin_130", BOS_BCM_FORMPLUGIN));
        extMemsNames.add(ResManager.getLocaleString("抵销净资产-长投", "ExtDimEditPlugin_131", BOS_BCM_FORMPLUGIN));
        extMemsNames.add(ResManager.getLocaleString("抵销净资产-少数股东权益", "ExtDimEditPlugin_132", BOS_BCM_FORMPLUGIN));
        // The last six names, at indexes 54 to 59, pair with equityOffsetSims indexes 32 to 37.
        // This keeps both parallel tails at exactly 38 entries.
        extMemsNames.add(ResManager.getLocaleString("抵销损益-年初未分配利润", "ExtDimEditPlugin_133", BOS_BCM_FORMPLUGIN));
        extMemsNames.add(ResManager.getLocaleString("抵销损益-投资收益", "ExtDimEditPlugin_134", BOS_BCM_FORMPLUGIN));
        extMemsNames.add(ResManager.getLocaleString("抵销损益-少数损益", "ExtDimEditPlugin_135", BOS_BCM_FORMPLUGIN));
        extMemsNames.add(ResManager.getLocaleString("抵销损益-未分配利润", "ExtDimEditPlugin_136", BOS_BCM_FORMPLUGIN));
        extMemsNames.add(ResManager.getLocaleString("抵销损益-提取盈余公积", "ExtDimEditPlugin_137", BOS_BCM_FORMPLUGIN));
        extMemsNames.add(ResManager.getLocaleString("抵销损益-分配股利", "ExtDimEditPlugin_138", BOS_BCM_FORMPLUGIN));
    }
    static {
        // An entry's index here equals its key number minus 54, so key _57 is the last entry at
        // index 3.
        enumValueNames.add(ResManager.getLocaleString("不区分业务类型", "ExtDimEditPlugin_54", BOS_BCM_FORMPLUGIN));
        enumValueNames.add(ResManager.getLocaleString("存货", "ExtDimEditPlugin_55", BOS_BCM_FORMPLUGIN));
        enumValueNames.add(ResManager.getLocaleString("固定资产（存货交易）", "ExtDimEditPlugin_56", BOS_BCM_FORMPLUGIN));
        enumValueNames.add(ResManager.getLocaleString("固定资产（资产交易）", "ExtDimEditPlugin_57", BOS_BCM_FORMPLUGIN));
    }
    static {
        // Yes is added before no; anything that reads these by index depends on this order.
        enumImbalanceNames.add(ResManager.getLocaleString("是", "ExtDimEditPlugin_201", BOS_BCM_FORMPLUGIN));
        enumImbalanceNames.add(ResManager.getLocaleString("否", "ExtDimEditPlugin_202", BOS_BCM_FORMPLUGIN));
    }
    static {
        // An entry's index equals its key number minus 76, so the entry with key _78 is at index
        // 2.
        initNames.add( ResManager.getLocaleString("权益抵销区域", "ExtDimEditPlugin_76", BOS_BCM_FORMPLUGIN));
        initNames.add(  ResManager.getLocaleString("取数区域", "ExtDimEditPlugin_77", BOS_BCM_FORMPLUGIN));
        initNames.add(  ResManager.getLocaleString("分录区域", "ExtDimEditPlugin_78", BOS_BCM_FORMPLUGIN));
    }
    static {
        // An entry's index here equals its key number minus 139. Several default texts repeat,
        // such as 实收资本 at indexes 4, 10 and 24, so an entry can't be found by its text alone: only
        // the key or the index tells them apart.
        equityOffsetSims.add(  ResManager.getLocaleString("最新股比", "ExtDimEditPlugin_139", BOS_BCM_FORMPLUGIN));
        equityOffsetSims.add(  ResManager.getLocaleString("长期股权投资", "ExtDimEditPlugin_140", BOS_BCM_FORMPLUGIN));
        equityOffsetSims.add(  ResManager.getLocaleString("购买日股比", "ExtDimEditPlugin_141", BOS_BCM_FORMPLUGIN));
        equityOffsetSims.add(  ResManager.getLocaleString("商誉", "ExtDimEditPlugin_142", BOS_BCM_FORMPLUGIN));
        equityOffsetSims.add(  ResManager.getLocaleString("实收资本", "ExtDimEditPlugin_143", BOS_BCM_FORMPLUGIN));
        equityOffsetSims.add(  ResManager.getLocaleString("资本公积", "ExtDimEditPlugin_144", BOS_BCM_FORMPLUGIN));
        equityOffsetSims.add(  ResManager.getLocaleString("其他综合收益", "ExtDimEditPlugin_145", BOS_BCM_FORMPLUGIN));
        equityOffsetSims.add(  ResManager.getLocaleString("盈余公积", "ExtDimEditPlugin_146", BOS_BCM_FORMPLUGIN));
        equityOffsetSims.add(  ResManager.getLocaleString("未分配利润", "ExtDimEditPlugin_147", BOS_BCM_FORMPLUGIN));
        // The only non-Chinese default text in this list, at index 9. It pairs with the
        // purchase-date check name at index 31 of extMemsNames.
        equityOffsetSims.add(  ResManager.getLocaleString("check", "ExtDimEditPlugin_148", BOS_BCM_FORMPLUGIN));
        // Indexes 10 to 18 repeat capital items already present at indexes 4 to 8 but use
        // different keys. This keeps the one-to-one pairing with the report-date group of
        // extMemsNames intact.
        equityOffsetSims.add(  ResManager.getLocaleString("实收资本", "ExtDimEditPlugin_149", BOS_BCM_FORMPLUGIN));
        equityOffsetSims.add(  ResManager.getLocaleString("资本公积", "ExtDimEditPlugin_150", BOS_BCM_FORMPLUGIN));
        equityOffsetSims.add(  ResManager.getLocaleString("其他综合收益", "ExtDimEditPlugin_151", BOS_BCM_FORMPLUGIN));
        equityOffsetSims.add(  ResManager.getLocaleString("盈余公积", "ExtDimEditPlugin_152", BOS_BCM_FORMPLUGIN));
        equityOffsetSims.add(  ResManager.getLocaleString("未分配利润-年初", "ExtDimEditPlugin_153", BOS_BCM_FORMPLUGIN));
        equityOffsetSims.add(  ResManager.getLocaleString("本年净利润", "ExtDimEditPlugin_154", BOS_BCM_FORMPLUGIN));
        equityOffsetSims.add(  ResManager.getLocaleString("提取盈余公积", "ExtDimEditPlugin_155", BOS_BCM_FORMPLUGIN));
        equityOffsetSims.add(  ResManager.getLocaleString("股利分配", "ExtDimEditPlugin_156", BOS_BCM_FORMPLUGIN));
        equityOffsetSims.add(  ResManager.getLocaleString("未分配利润-年末", "ExtDimEditPlugin_157", BOS_BCM_FORMPLUGIN));
        // Indexes 19 to 23 mirror the conversion-to-equity-method group of extMemsNames.
        equityOffsetSims.add(  ResManager.getLocaleString("长投", "ExtDimEditPlugin_158", BOS_BCM_FORMPLUGIN));
        equityOffsetSims.add(  ResManager.getLocaleString("投资收益", "ExtDimEditPlugin_159", BOS_BCM_FORMPLUGIN));
        equityOffsetSims.add(  ResManager.getLocaleString("年初未分配利润", "ExtDimEditPlugin_160", BOS_BCM_FORMPLUGIN));
        equityOffsetSims.add(  ResManager.getLocaleString("资本公积", "ExtDimEditPlugin_161", BOS_BCM_FORMPLUGIN));
        equityOffsetSims.add(  ResManager.getLocaleString("其他综合收益", "ExtDimEditPlugin_162", BOS_BCM_FORMPLUGIN));
        // Indexes 24 to 31 mirror the net-asset offset group of extMemsNames.
        equityOffsetSims.add(  ResManager.getLocaleString("实收资本", "ExtDimEditPlugin_163", BOS_BCM_FORMPLUGIN));
        equityOffsetSims.add(  ResManager.getLocaleString("资本公积", "ExtDimEditPlugin_164", BOS_BCM_FORMPLUGIN));
        equityOffsetSims.add(  ResManager.getLocaleString("其他综合收益", "ExtDimEditPlugin_165", BOS_BCM_FORMPLUGIN));
        equityOffsetSims.add(  ResManager.getLocaleString("盈余公积", "ExtDimEditPlugin_166", BOS_BCM_FORMPLUGIN));
        equityOffsetSims.add(  ResManager.getLocaleString("未分配利润", "ExtDimEditPlugin_167", BOS_BCM_FORMPLUGIN));
        equityOffsetSims.add(  ResManager.getLocaleString("商誉", "ExtDimEditPlugin_168", BOS_BCM_FORMPLUGIN));
        equityOffsetSims.add(  ResManager.getLocaleString("长投", "ExtDimEditPlugin_169", BOS_BCM_FORMPLUGIN));
        equityOffsetSims.add(  ResManager.getLocaleString("少数股东权益", "ExtDimEditPlugin_170", BOS_BCM_FORMPLUGIN));
        // The final six entries, indexes 32 to 37, mirror the profit-and-loss offset group.
        // Appending anything after them would break the equal 38-entry length of the two parallel
        // tails.
        equityOffsetSims.add(  ResManager.getLocaleString("年初未分配利润", "ExtDimEditPlugin_171", BOS_BCM_FORMPLUGIN));
        equityOffsetSims.add(  ResManager.getLocaleString("投资收益", "ExtDimEditPlugin_172", BOS_BCM_FORMPLUGIN));
        equityOffsetSims.add(  ResManager.getLocaleString("少数损益", "ExtDimEditPlugin_173", BOS_BCM_FORMPLUGIN));
        equityOffsetSims.add(  ResManager.getLocaleString("未分配利润", "ExtDimEditPlugin_174", BOS_BCM_FORMPLUGIN));
        equityOffsetSims.add(  ResManager.getLocaleString("提取盈余公积", "ExtDimEditPlugin_175", BOS_BCM_FORMPLUGIN));
        equityOffsetSims.add(  ResManager.getLocaleString("分配股利", "ExtDimEditPlugin_176", BOS_BCM_FORMPLUGIN));
    }

}
