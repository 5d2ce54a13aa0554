// Stand-in for the platform's AbstractBasePlugIn (kd.bos.base): base of base-data edit form plug-ins; a form plug-in here.
package kd.bos.base;

import kd.bos.form.plugin.AbstractFormPlugin;

public class AbstractBasePlugIn extends AbstractFormPlugin {
}
