// Stand-in for the platform's AdvContainer (kd.bos.form.container): a collapsible panel.
package kd.bos.form.container;

public class AdvContainer extends Container {
}
