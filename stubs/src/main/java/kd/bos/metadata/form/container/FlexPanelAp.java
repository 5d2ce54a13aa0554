// Stand-in for the platform's FlexPanelAp (kd.bos.metadata.form.container): a panel and the controls placed in it.
package kd.bos.metadata.form.container;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.metadata.form.ControlAp;

public class FlexPanelAp extends kd.bos.metadata.form.ContainerAp {
    private final List<ControlAp<?>> items = new ArrayList<>();

    public List<ControlAp<?>> getItems() {
        return items;
    }

    public void setGrow(int grow) {
        props.put("grow", grow);
    }

    public void setOverflow(String overflow) {
        props.put("overflow", overflow);
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> map = super.createControl();
        map.put("items", items.stream().map(ControlAp::createControl).collect(Collectors.toList()));
        return map;
    }
}
