/*
 * Holds StatusCodeEnum, the catalog of status types, each with a numeric code, a display name and
 * a hex color. Codes run from 1 to 22 in declaration order, which is the order
 * BizStatusServer.judge walks through values(). getByCode maps a code back to its constant.
 */
package kd.fi.bcm.business.bizstatus.access;

/**
 * 业务状态（单元格能否录入）的判定类型
 */
public class BizStatusAccessFactory {

    private BizStatusAccessFactory() {
    }

    /**
     * 状态类型：编码、提示与锁定颜色；编码小的先判定
     */
    public enum StatusCodeEnum {
        /**
         * Several types share one color, such as #D9D9D9 for codes 1, 2 and 22; codes must stay
         * unique because getByCode returns the first match.
         */
        NoPermControl(1, "无权限", "#D9D9D9"),
        PermissionControl(2, "只读权限", "#D9D9D9"),
        ValidEntityControl(3, "组织无效", "#E7E6E6"),
        RootEntity(4, "根组织", "#E7E6E6"),
        ValidCrossControl(5, "维度组合无效", "#E7E6E6"),
        MemberSelfControl(6, "非明细成员", "#DDEBF7"),
        AdjustMemberSelfControl(7, "调整非明细成员", "#DDEBF7"),
        InputMemberControl(8, "非录入成员", "#DDEBF7"),
        ValidCalAccControl(9, "计算科目", "#DDEBF7"),
        InnerLogicGenerate(10, "系统生成数据", "#DDEBF7"),
        PCControl(11, "折算币种", "#FFF2CC"),
        BLFYControl(12, "期初数", "#FFF2CC"),
        InitPeriodControl(13, "初始期间", "#FFF2CC"),
        PeriodManageControl(14, "期间已关闭", "#FCE4D6"),
        AdjustPeriodControl(15, "调整期间已关闭", "#FCE4D6"),
        DataFlowControl(16, "流程已提交", "#FCE4D6"),
        ReportStatusControl(17, "报表已提交", "#FCE4D6"),
        DataStageArchiveAccess(18, "数据已归档", "#FCE4D6"),
        DataStageStatusAccess(19, "数据阶段锁定", "#FCE4D6"),
        ICVersionControlAccess(20, "往来组织未生效", "#E7E6E6"),
        RedirectMemberAccess(21, "重定向成员", "#DDEBF7"),
        OnlyReadTemplate(22, "只读模板", "#D9D9D9");

        /**
         * code is what callers request and compare, name feeds the lock message, and color goes
         * into StatusResult.
         */
        private final int code;
        private final String name;
        private final String color;

        StatusCodeEnum(int code, String name, String color) {
            this.code = code;
            this.name = name;
            this.color = color;
        }

        public int getCode() {
            return code;
        }

        public String getName() {
            return name;
        }

        public String getColor() {
            return color;
        }

        /**
         * Linear scan over all constants; a code outside 1 to 22 returns null, which getLockMsg
         * turns into an empty message.
         */
        public static StatusCodeEnum getByCode(int code) {
            for (StatusCodeEnum e : values()) {
                if (e.code == code) {
                    return e;
                }
            }
            return null;
        }
    }
}
