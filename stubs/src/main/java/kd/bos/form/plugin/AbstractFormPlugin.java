// Stand-in for the platform's AbstractFormPlugin (kd.bos.form.plugin): base of form plug-ins; reaches the view, model, cache and controls.
package kd.bos.form.plugin;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.ISuportClick;

public class AbstractFormPlugin implements IFormPlugin, ClickListener, ItemClickListener {
    private IFormView view;

    @Override
    public void setView(IFormView view) {
        this.view = view;
    }

    @Override
    public IFormView getView() {
        return view;
    }

    public IDataModel getModel() {
        return view.getModel();
    }

    public IPageCache getPageCache() {
        return view.getService(IPageCache.class);
    }

    public <T extends Control> T getControl(String key) {
        return view.getControl(key);
    }

    /** Adds this plug-in as click listener of each control key (keys without a control are skipped). */
    public void addClickListeners(String... keys) {
        for (String key : keys) {
            Control control = getControl(key);
            if (control instanceof ISuportClick) {
                ((ISuportClick) control).addClickListener(this);
            }
        }
    }

    /** Adds this plug-in as item click listener of each toolbar / menu key (keys without a control are skipped). */
    public void addItemClickListeners(String... keys) {
        for (String key : keys) {
            Control control = getControl(key);
            if (control instanceof ISuportClick) {
                ((ISuportClick) control).addItemClickListener(this);
            }
        }
    }
}
