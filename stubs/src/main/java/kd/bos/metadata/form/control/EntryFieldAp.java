// Stand-in for the platform's EntryFieldAp (kd.bos.metadata.form.control): a field editor placed on a form or entry.
package kd.bos.metadata.form.control;

public class EntryFieldAp extends FieldAp {

    public void setQuickAddNew(boolean quickAddNew) {
        props.put("quickAddNew", quickAddNew);
    }

    public void setCtlTips(kd.bos.entity.Tips tips) {
        props.put("ctlTips", tips);
    }

    public void setHidden(boolean hidden) {
        props.put("hidden", hidden);
    }
}
