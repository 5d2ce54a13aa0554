// Stand-in for the platform's AbstractBillPlugIn (kd.bos.bill): base of bill edit form plug-ins; a form plug-in here.
package kd.bos.bill;

import kd.bos.form.plugin.AbstractFormPlugin;

public class AbstractBillPlugIn extends AbstractFormPlugin {
}
