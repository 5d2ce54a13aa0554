// Stand-in for the platform's ISuportClick (kd.bos.form.control.events): a control that takes click listeners.
package kd.bos.form.control.events;

public interface ISuportClick {
    void addClickListener(ClickListener listener);

    void addItemClickListener(ItemClickListener listener);
}
