/*
 * Lists the member ranges a workpaper template may offer. Each range wraps a RangeEnum value and
 * is flagged for the investment-elimination template, the inner-trade template, or both, and the
 * list can be filtered by template type.
 */
package kd.fi.bcm.common.enums;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;

/**
 * 底稿模板分配成员时可选的范围：投资抵销模板为“全部”或“仅本身”，往来模板为本身、本身及后代、所有明细
 */
public enum PaperTemplateMemberRangeEnum {
    ALL(RangeEnum.VALUE_300, "全部", "PaperTemplateMemberRangeEnum_0", true, false),
    ONLY_SELF(RangeEnum.VALUE_310, "仅本身", "PaperTemplateMemberRangeEnum_1", true, false),
    SELF(RangeEnum.VALUE_10, "本身", "PaperTemplateMemberRangeEnum_2", false, true),
    SELF_AND_DESCENDANTS(RangeEnum.VALUE_50, "本身及后代", "PaperTemplateMemberRangeEnum_3", false, true),
    ALL_DETAIL(RangeEnum.VALUE_90, "所有_仅明细成员", "PaperTemplateMemberRangeEnum_4", false, true);

    private final RangeEnum range;
    private final String desc;
    private final String resId;
    private final boolean forInvElim;
    private final boolean forInnerTrade;

    PaperTemplateMemberRangeEnum(RangeEnum range, String desc, String resId, boolean forInvElim, boolean forInnerTrade) {
        this.range = range;
        this.desc = desc;
        this.resId = resId;
        this.forInvElim = forInvElim;
        this.forInnerTrade = forInnerTrade;
    }

    /**
     * Returns the wrapped range's number as text, so SELF_AND_DESCENDANTS gives "50".
     */
    public String getValue() {
        return String.valueOf(range.getValue());
    }

    public String getDesc() {
        return ResManager.loadKDString(desc, resId, "fi-bcm-common");
    }

    /**
     * 模板类型可选的范围；withAll 为 true 时往来模板也可选“全部”
     */
    public static List<PaperTemplateMemberRangeEnum> getEnumByTemplateType(String templateType, boolean withAll) {
        boolean invElim = TemplateCatalogEnum.INVELIM.getTemplatetype().equals(templateType);
        List<PaperTemplateMemberRangeEnum> list = new ArrayList<>(5);
        for (PaperTemplateMemberRangeEnum item : values()) {
            // Investment-elimination type "1" keeps ALL and ONLY_SELF. Any other type, null
            // included, keeps SELF, SELF_AND_DESCENDANTS and ALL_DETAIL. When withAll is true, ALL
            // is added first, since results follow declaration order.
            if (invElim ? item.forInvElim : (item.forInnerTrade || (withAll && item == ALL))) {
                list.add(item);
            }
        }
        return list;
    }
}
