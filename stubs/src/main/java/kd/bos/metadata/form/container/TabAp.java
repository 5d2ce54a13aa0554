// Stand-in for the platform's TabAp (kd.bos.metadata.form.container): a tab control and its tab pages.
package kd.bos.metadata.form.container;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.metadata.form.ControlAp;

public class TabAp extends kd.bos.metadata.form.ContainerAp {
    private final List<ControlAp<?>> items = new ArrayList<>();

    @Override
    public List<ControlAp<?>> getItems() {
        return items;
    }

    public void setGrow(int grow) {
        props.put("grow", grow);
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> map = super.createControl();
        map.put("items", items.stream().map(ControlAp::createControl).collect(Collectors.toList()));
        return map;
    }
}
