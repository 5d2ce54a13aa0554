// Stand-in for the platform's BaseView (kd.bos.mvc.base): the base of the form and list views (FormView).
package kd.bos.mvc.base;

import kd.bos.form.IFormView;

public abstract class BaseView implements IFormView {
}
