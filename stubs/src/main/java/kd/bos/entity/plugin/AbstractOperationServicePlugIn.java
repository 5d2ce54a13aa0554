// Stand-in for the platform's AbstractOperationServicePlugIn (kd.bos.entity.plugin): a service plug-in of an entity's operation; the stand-in's save operation calls endOperationTransaction after writing.
package kd.bos.entity.plugin;

import kd.bos.entity.plugin.args.EndOperationTransactionArgs;

public abstract class AbstractOperationServicePlugIn {

    public void endOperationTransaction(EndOperationTransactionArgs e) {
    }
}
