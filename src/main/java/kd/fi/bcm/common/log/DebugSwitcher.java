/*
 * Serializable holder of three debug flags, saved in the shared cache by DebugServiceHelper. All
 * flags default to false.
 */
package kd.fi.bcm.common.log;

import java.io.Serializable;

/**
 * 调试开关：投资抵销调试、日志调试、SQL(DML)调试
 */
public class DebugSwitcher implements Serializable {

    /**
     * A fixed serial version lets cached instances be read back as long as the fields stay
     * compatible.
     */
    private static final long serialVersionUID = 1L;

    private boolean debug_InvElim;
    private boolean debug_Log;
    private boolean debugDML;

    public boolean isDebug_InvElim() {
        return debug_InvElim;
    }

    public void setDebug_InvElim(boolean debugInvElim) {
        this.debug_InvElim = debugInvElim;
    }

    public boolean isDebug_Log() {
        return debug_Log;
    }

    public void setDebug_Log(boolean debugLog) {
        this.debug_Log = debugLog;
    }

    public boolean isDebugDML() {
        return debugDML;
    }

    public void setDebugDML(boolean debugDML) {
        this.debugDML = debugDML;
    }
}
