package kd.fi.bcm.business.invest.sheet.log;

import kd.fi.bcm.business.invest.extdim.model.ExtendExtUniqueKey;

/**
 * 底稿拓展数据变动的日志(bcm_invlimsheetlog)：逐个值记下变动，最后一次写入
 */
public interface IInvLimSheetLogServer {

    /** 记一个值的变动：changeType 为 add、update、delete */
    void addChange(ExtendExtUniqueKey key, String templateNumber, String dataModel, String changeType, Object value);

    /** 写入记下的变动，返回条数 */
    int save();
}
