// Stand-in for the platform's Container (kd.bos.form.container): a panel holding controls.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

public class Container extends Control {
    private final List<Control> items = new ArrayList<>();

    public void setCollapse(boolean collapse) {
        show("collapse: " + collapse + " " + key);
    }

    public List<Control> getItems() {
        return items;
    }
}
