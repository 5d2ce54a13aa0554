/*
 * A confirmation dialog for deleting members, which shows a caller-supplied title and the affected
 * members as "number name" lines. It shows at most five members inline; with more, a panel is
 * shown and the "more" button opens a modal list built from the same serialized member data. OK
 * and Cancel send Yes or Cancel back to the parent form and close the dialog.
 */
package kd.fi.bcm.formplugin.dimension;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Html;
import kd.bos.form.control.Label;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

import org.apache.commons.lang.StringEscapeUtils;

public class DimensionDelTipPlugin extends AbstractBaseFormPlugin {
    private static final String BTN_MORE = "btn_more";
    private static final String BTN_OK = "btn_ok";
    private static final String BTN_CANCEL = "btn_cancel";
    private static final String BCM_DIMENSION_DEL_MORE = "bcm_dimensiondelmore";

    @Override
    public void initialize() {
        super.initialize();
        addClickListeners(BTN_MORE, BTN_OK, BTN_CANCEL);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter parameter = getView().getFormShowParameter();
        Map<String, Object> customParams = parameter.getCustomParams();
        Label label = this.getControl("ftitle");
        label.setText((String) customParams.get("title"));
        Html content = this.getControl("fcontent");
        // The caller passes the member list serialized under "msg". It is deserialized into
        // DynamicObjects, each read for "number" and "name".
        List<DynamicObject> msg = (List<DynamicObject>) deSerializedBytes(customParams.get("msg").toString());
        String conent;
        // More than five members shows the first five and reveals flexpanelap4. For example, seven
        // members give five lines joined by HTML breaks. Names are HTML-escaped because the text
        // is rendered as HTML; numbers are inserted as they are.
        if (msg.size() > 5) {
            getView().setVisible(true, "flexpanelap4");
            conent = msg.stream().limit(5)
                    .map(dy -> dy.getString("number")+" "+ StringEscapeUtils.escapeHtml(dy.getString("name"))).collect(Collectors.joining("</br>"));
        } else {
            conent = msg.stream().map(dy -> dy.getString("number")+" "+StringEscapeUtils.escapeHtml(dy.getString("name"))).collect(Collectors.joining("</br>"));
            getView().setVisible(false, "flexpanelap4");
        }
        content.setConent(conent);
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        IFormView view = this.getView();
        switch (key) {
            case BTN_MORE:
                FormShowParameter parameter = new FormShowParameter();
                parameter.setFormId(BCM_DIMENSION_DEL_MORE);
                parameter.setCaption(ResManager.loadKDString("组织成员列表", "DimensionDelTipPlugin_0", "fi-bcm-formplugin", new Object[0]));
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                // The original serialized "msg" is passed on unchanged, so the modal list sees
                // every member, not just the five shown.
                parameter.setCustomParam("msg", this.getView().getFormShowParameter().getCustomParam("msg"));
                getView().showForm(parameter);
                break;
            case BTN_OK:
                // The result is returned before closing so the parent's close callback receives
                // the user's choice.
                view.returnDataToParent(MessageBoxResult.Yes);
                view.close();
                break;
            case BTN_CANCEL:
                view.returnDataToParent(MessageBoxResult.Cancel);
                view.close();
                break;
        }
    }

}
