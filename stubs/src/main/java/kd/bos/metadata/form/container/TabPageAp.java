// Stand-in for the platform's TabPageAp (kd.bos.metadata.form.container): one page of a tab control and the controls placed in it.
package kd.bos.metadata.form.container;

public class TabPageAp extends FlexPanelAp {
}
