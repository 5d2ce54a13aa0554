/*
 * Singleton of TraceOpLogService that directs the inherited trace operation logging to entity
 * bcm_traceoplog.
 */
package kd.fi.bcm.formplugin.logmanage;

import kd.epm.epbs.business.log.trace.TraceOpLogService;

/**
 * 合并的追溯操作日志（bcm_traceoplog）
 */
public class BcmTraceOpLogService extends TraceOpLogService {

    /**
     * Created eagerly; the private constructor leaves getInstance as the only way to get one.
     */
    private static final BcmTraceOpLogService INSTANCE = new BcmTraceOpLogService();

    private BcmTraceOpLogService() {
    }

    public static BcmTraceOpLogService getInstance() {
        return INSTANCE;
    }

    @Override
    protected String getOpLogEntity() {
        return "bcm_traceoplog";
    }
}
