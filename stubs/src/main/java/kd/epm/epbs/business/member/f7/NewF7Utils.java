// Stand-in for the sibling base library's NewF7Utils (kd.epm.epbs.business.member.f7): opens the member F7 of a parameter as a
// modal child form (the parameter's F7 form id), handing it the parameter; the picked members come back to the close callback.
package kd.epm.epbs.business.member.f7;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.epm.epbs.common.member.f7.AbstractMemberF7Parameter;
import kd.epm.epbs.common.util.ObjectSerialUtil;

public class NewF7Utils {
    /** The custom parameter that carries the serialized F7 parameter. */
    public static final String F7_PARAMETER = "f7Parameter";

    private NewF7Utils() {
    }

    public static void openF7(IFormView view, AbstractMemberF7Parameter f7Parameter, CloseCallBack closeCallBack) {
        f7Parameter.check();
        f7Parameter.loadData();
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(f7Parameter.getF7FormId());
        showParameter.setCaption(f7Parameter.getDimensionName());
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam(F7_PARAMETER, ObjectSerialUtil.toByteSerialized(f7Parameter));
        showParameter.setCloseCallBack(closeCallBack);
        view.showForm(showParameter);
    }

    public static AbstractMemberF7Parameter getF7Parameter(IFormView f7View) {
        String text = f7View.getFormShowParameter().getCustomParam(F7_PARAMETER);
        return (AbstractMemberF7Parameter) ObjectSerialUtil.deSerializedBytes(text);
    }
}
