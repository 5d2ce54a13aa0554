// Stand-in for the platform's FieldsetPanelAp (kd.bos.metadata.form.container): a field set panel and the controls placed in it.
package kd.bos.metadata.form.container;

public class FieldsetPanelAp extends FlexPanelAp {

    public void setAlignItems(String alignItems) {
        props.put("alignItems", alignItems);
    }
}
