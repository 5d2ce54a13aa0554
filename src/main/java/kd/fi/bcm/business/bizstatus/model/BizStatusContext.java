package kd.fi.bcm.business.bizstatus.model;

/**
 * 一次业务状态查询的上下文
 */
public class BizStatusContext {

    private final QueryStatusCommandInfo commandInfo;

    public BizStatusContext(QueryStatusCommandInfo commandInfo) {
        this.commandInfo = commandInfo;
    }

    public QueryStatusCommandInfo getCommandInfo() {
        return commandInfo;
    }
}
