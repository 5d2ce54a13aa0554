/*
 * Wraps one status query command so it can be passed to the status server, with an optional base
 * point that stays null until setPointInfo is called.
 */
package kd.fi.bcm.business.bizstatus.model;

/**
 * 一次业务状态查询的上下文
 */
public class BizStatusContext {

    /**
     * Fixed at construction; both getters hand out this live command, not a copy.
     */
    private final QueryStatusCommandInfo commandInfo;

    public BizStatusContext(QueryStatusCommandInfo commandInfo) {
        this.commandInfo = commandInfo;
    }

    public QueryStatusCommandInfo getCommandInfo() {
        return commandInfo;
    }

    /** 同 getCommandInfo */
    public QueryStatusCommandInfo getQueryCommandInfo() {
        return commandInfo;
    }

    /** 按浮动基点查区域状态时的基点 */
    private kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo pointInfo;

    public kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo getPointInfo() {
        return pointInfo;
    }

    public void setPointInfo(kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo pointInfo) {
        this.pointInfo = pointInfo;
    }
}
