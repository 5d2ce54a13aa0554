/*
 * Collects the string keys used to read and write dispatch execution parameters, grouped by the
 * scheduled operation they configure, together with permission entity and item identifiers for
 * period management, data integration, merge control and rule computation. The class has only
 * static String fields and no behaviour, so callers look values up by these names instead of
 * repeating literals. Several keys, such as resulttype, yearoffset, periodoffset and
 * subpageconfig, match literals that IntelligentSchedulePlan reads directly from the plan and from
 * bcm_dspparamentity.
 */
package kd.fi.bcm.task;

public class DispatchParamKeyConstant {
    /**
     * 执行参数表单
     */
    public static final String dispatchtype = "dispatchtype";
    /**
     * The keys from model through receiver are general fields of the execution-parameter form, not
     * tied to one operation type.
     */
    public static final String model = "model";
    public static final String year = "year";
    public static final String period = "period";
    /**
     * The field is named scene but its key is scenario, so refer to the constant rather than
     * assuming the key equals the field name.
     */
    public static final String scene = "scenario";
    public static final String entity = "entity";
    public static final String mergeentity = "mergeentity";
    public static final String process = "process";
    public static final String name = "name";
    public static final String remark = "remark";
    /**
     * Stores a comma-separated list of execution statuses. IntelligentSchedulePlan splits it on
     * commas and notifies only when the log status of the finished operation is one of those
     * entries.
     */
    public static final String resulttype = "resulttype";
    public static final String sendtype = "sendtype";
    public static final String receiver ="receiver";


    /**
     * 归集
     */
    public static final String collectstatus = "collectstatus";

    /**
     * 合并流程状态更新
     */
    public static final String mergeflowstatus = "mergeflowstatus";

    /**
     * 折算
     */
    public static final String comfortablecurrency = "comfortablecurrency";

    /**
     * 计算
     */
    public static final String caltype = "caltype";
    public static final String calrange = "calrange";
    /**
     * 创建股权表
     */
    public static final String staticStock = "staticstock";
    public static final String dynamicStock = "dynamicstock";
    /**
     * 创建调整分录
     */
    public static final String createAutoAdjust = "createautoadjustap";
    /**
     * Goes with createAutoAdjust above. Note that that key's literal ends in ap, so it differs
     * from its field name.
     */
    public static final String orgScope = "orgscope";
    /**
     * 内抵
     */
    public static final String createAdjust ="createadjust";
    public static final String createElim = "createelim";
    /**
     * 生成受投底稿
     */
    public static final String commonPaperSelected="iscommonpaperselected";
    /**
     * The three is*selected keys are selection flags for the worksheet-generation operation;
     * commonPapers and investedTemplates are separate keys in the same group.
     */
    public static final String investTempSelected="isinvesttempselected";
    public static final String invSheetPaperSelected="isinvsheetpaperselected";
    public static final String commonPapers="commonpapers";
    public static final String investedTemplates="investedtemplates";
    /**
     * The plan entity also has fields named yearoffset and periodoffset, which
     * IntelligentSchedulePlan reads with getInt to build its PlanParam.
     */
    public static final String srcScenario = "srcscenario";
    public static final String yearoffset = "yearoffset";
    public static final String periodoffset = "periodoffset";
    /**
     * 期初自动调整
     */
    public static final String effectiverange = "effectiverange";
    /**
     * 复制合并数据
     */
    public static final String mergeset ="mergeset";
    public static final String mergeNode = "mergenode";
    public static final String mergeStruct = "mergestruct";

    /**
     * 复制合并结构
     */
    public static final String copyAllStruct = "copyallstruct";

    /**
     * 复制参照比例结构
     */
    public static final String investRef = "investref";

    /**
     * 生成动态股权
     */
    public static final String dynamicType = "dynamictype";

    /**
     * 生成合并参照差异报表
     */
    public static final String mergeparam = "mergeparam";
    public static final String template = "template";
    public static final String isscheme = "isscheme";


    /**
     * radiogroup
     */
    public static final String mergeradiogroup = "mergeradiogroup";
    /**
     * Each key here names a radio-group control, not a stored parameter value.
     */
    public static final String ecradiogroup = "ecradiogroup";
    public static final String pcradiogroup = "pcradiogroup";
    public static final String chkradiogroup = "chkradiogroup";
    public static final String rightoffsetgroup = "rightoffsetgroup";
    public static String commonpapergroup = "commonpapergroup";
    public static String intrgroup = "intrgroup";
    public static final String shareadjustgroup = "shareadjustgroup";

    /**
     * 共通
     */
    public static final String executeorder = "executeorder";
    /**
     * These keys are shared by all operation types rather than belonging to a single one.
     */
    public static final String reexecute = "reexecute";
    public static final String datapushscheme = "datapushscheme";
    /**
     * 独立定制
     */
    public static final String optype = "optype";
    public static final String laststatus = "laststatus";
    public static final String notexportparamflex = "notexportparamflex";
    public static final String exportparamflex = "exportparamflex";
    public static final String laststatusflex = "laststatusflex";
    public static final String mergeparamflex = "mergeparamflex";
    public static final String mergeflowstatusflex = "mergeflowstatusflex";
    public static final String copyinvestflex = "copyinvestflex";
    public static final String shareholdcalflex = "shareholdcalflex";
    /**
     * 参数模板相关
     */
    public static final String dispatchparamid = "dispatchparamid";
    /**
     * Keys that link a parameter template to its record and to a schedule plan.
     */
    public static final String planid = "planid";


    /**
     * 权限相关
     */
    // 期间管理
    public static final String PERMISSION_ENTITY_PERIOD = "bcm_periodsetting";
    // 期间管理-开启期间
    public static final String PERMISSION_ITEM_OPEN_PERIOD = "13X5X/B5GMEL";
    // 期间管理-关闭期间
    public static final String PERMISSION_ITEM_CLOSE_PERIOD = "13X5Z+VF3JD+";
    // 数据集成控制
    public static final String PERMISSION_ENTITY_DATA_INTEGRATION = "bcm_isschemecollectlist2";
    // 数据集成控制-执行归集
    public static final String PERMISSION_ITEM_EXECUTE_INTEGRATION = "1T8/1A25NK8=";
    // 合并控制
    public static final String PERMISSION_ENTITY_MERGE_CONTROL = "bcm_mergecontrol";
    // 合并控制-合并
    public static final String PERMISSION_ITEM_MERGE_CONTROL = "13X5UC=DY6XF";
    // 规则计算
    public static final String PERMISSION_ENTITY_RULE_COMPUTE = "bcm_form_list";
    // 规则计算
    public static final String PERMISSION_ITEM_RULE_COMPUTE = "4730fc9f000025ae";

    /**
     * IntelligentSchedulePlan queries this column with id from bcm_dspparamentity to prefetch each
     * entry's sub-dialog settings. Rows where it is null are dropped before mapping.
     */
    public static final String subPageConfig = "subpageconfig";
}
