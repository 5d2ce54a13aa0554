// Stand-in for the platform's TabPage (kd.bos.form.container): a page of a tab control.
package kd.bos.form.container;

import kd.bos.dataentity.entity.LocaleString;

public class TabPage extends Container {
    public void setText(LocaleString text) {
        show("text: " + key + " = " + text);
    }
}
