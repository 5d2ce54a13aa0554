/*
 * Names the columns of the worksheet extension-data rows and hands out the full selection list in
 * a set order.
 */
package kd.fi.bcm.common.constant.invest.invlimsheet;

/**
 * 底稿拓展数据的存储：一个值一行，按所属组织(fentity)、合并节点(fparentorg)、投资单位(fmycompany)、被投资单位(finternalcompany)、
 * 股比类型(fchangetype)、关系分类(fdatasort)、拓展成员(faccount) 区分；数值在 numext1，文本与日期在 textext1
 */
public class InvExtDataConstant {

    public static final String ORG = "fentity";
    public static final String MERGE = "fparentorg";
    public static final String SHAREHOLD = "fmycompany";
    public static final String INVEST_ORG = "finternalcompany";
    public static final String RELATION_TYPE = "fchangetype";
    public static final String CATEGORIZED = "fdatasort";
    public static final String ACCOUNT = "faccount";
    public static final String NUM_VALUE = "numext1";
    public static final String TEXT_VALUE = "textext1";

    /**
     * Order: the seven key columns first, then the numeric and text value columns.
     */
    private static final String[] SELECT_FIELD = {ORG, MERGE, SHAREHOLD, INVEST_ORG, RELATION_TYPE, CATEGORIZED, ACCOUNT, NUM_VALUE, TEXT_VALUE};

    private InvExtDataConstant() {
    }

    /** 取数的列 */
    public static String[] getSelectField() {
        // Returns a clone, so callers that change the array cannot alter later results.
        return SELECT_FIELD.clone();
    }
}
