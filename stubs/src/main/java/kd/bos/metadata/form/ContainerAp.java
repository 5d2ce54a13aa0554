// Stand-in for the platform's ContainerAp (kd.bos.metadata.form): a container control's design-time settings and the controls placed in it.
package kd.bos.metadata.form;

import java.util.List;

public abstract class ContainerAp<T> extends ControlAp<T> {

    public abstract List<ControlAp<?>> getItems();
}
