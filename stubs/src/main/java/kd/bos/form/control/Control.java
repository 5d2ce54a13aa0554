// Stand-in for the platform's Control (kd.bos.form.control): a control of a page by key; keeps its click listeners and tells the view what it shows.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ISuportClick;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.mvc.form.FormView;

public class Control implements ISuportClick {
    protected String key;
    protected IFormView view;
    protected IDataModel model;
    protected final List<ClickListener> clickListeners = new ArrayList<>();
    private final List<ItemClickListener> itemClickListeners = new ArrayList<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public IDataModel getModel() {
        return model != null ? model : view == null ? null : view.getModel();
    }

    public void setModel(IDataModel model) {
        this.model = model;
    }

    @Override
    public void addClickListener(ClickListener listener) {
        if (!clickListeners.contains(listener)) {
            clickListeners.add(listener);
        }
    }

    @Override
    public void addItemClickListener(ItemClickListener listener) {
        if (!itemClickListeners.contains(listener)) {
            itemClickListeners.add(listener);
        }
    }

    public int getItemClickListenerCount() {
        return itemClickListeners.size();
    }

    /** A user click on item itemKey (of a toolbar, menu, ...): beforeItemClick to every listener (any may cancel), then itemClick. */
    public void itemClick(String itemKey, String operationKey) {
        BeforeItemClickEvent before = new BeforeItemClickEvent(this, itemKey, operationKey);
        for (ItemClickListener l : new ArrayList<>(itemClickListeners)) {
            l.beforeItemClick(before);
        }
        if (before.isCancel()) {
            return;
        }
        ItemClickEvent evt = new ItemClickEvent(this, itemKey, operationKey);
        for (ItemClickListener l : new ArrayList<>(itemClickListeners)) {
            l.itemClick(evt);
        }
    }

    /** A user click: beforeClick to every listener (any may cancel), the operation the button is bound to, then click. */
    public void click() {
        BeforeClickEvent before = new BeforeClickEvent(this);
        for (ClickListener l : new ArrayList<>(clickListeners)) {
            l.beforeClick(before);
        }
        if (before.isCancel()) {
            return;
        }
        FormView fv = view == null ? null : view.getService(FormView.class);
        if (fv != null && fv.clickOperation(getKey()) != null) {
            fv.invokeOperation(fv.clickOperation(getKey()));
        }
        EventObject evt = new EventObject(this);
        for (ClickListener l : new ArrayList<>(clickListeners)) {
            l.click(evt);
        }
    }

    /** Tells the view's launcher log what this control now shows. */
    protected void show(String what) {
        FormView fv = view == null ? null : view.getService(FormView.class);
        if (fv != null) {
            fv.show(what);
        }
    }
}
