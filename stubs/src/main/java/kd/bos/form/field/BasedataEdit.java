// Stand-in for the platform's BasedataEdit (kd.bos.form.field): a lookup (F7) field; a click opens the lookup list of its entity after beforeF7Select.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BasedataFuzzySearchListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;

public class BasedataEdit extends FieldEdit {
    private final List<BeforeF7SelectListener> beforeF7SelectListeners = new ArrayList<>();
    private final List<AfterF7SelectListener> afterF7SelectListeners = new ArrayList<>();
    private final List<BasedataFuzzySearchListener> fuzzySearchListeners = new ArrayList<>();
    private List<QFilter> qFilters = new ArrayList<>();
    private String baseEntityId;
    private String displayProp;

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        if (!beforeF7SelectListeners.contains(listener)) {
            beforeF7SelectListeners.add(listener);
        }
    }

    public void addAfterF7SelectListener(AfterF7SelectListener listener) {
        afterF7SelectListeners.add(listener);
    }

    public void addBasedataFuzzySearchListener(BasedataFuzzySearchListener listener) {
        fuzzySearchListeners.add(listener);
    }

    /** The lookup list returned pk (already set in the field): the after-select listeners hear it. */
    public void afterF7Select(Object pk) {
        AfterF7SelectEvent e = new AfterF7SelectEvent(this, pk);
        for (AfterF7SelectListener l : new ArrayList<>(afterF7SelectListeners)) {
            l.afterF7Select(e);
        }
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters == null ? new ArrayList<>() : qFilters;
    }

    public void setQFilter(QFilter qFilter) {
        qFilters = new ArrayList<>();
        if (qFilter != null) {
            qFilters.add(qFilter);
        }
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    public void setDisplayProp(String displayProp) {
        this.displayProp = displayProp;
    }

    public void setF7BatchFill(boolean batchFill) {
    }

    /** A click on the field (row -1: a head field): opens its lookup list. */
    @Override
    public void click() {
        click(-1);
    }

    /** Opens the lookup list for the field on one row: beforeF7Select to every listener (any may cancel or filter), then the list. */
    public void click(int row) {
        CLIENT_METHOD.set("click");
        try {
            doClick(row);
        } finally {
            CLIENT_METHOD.remove();
        }
    }

    /** The client call being served on this thread ("click" while a field click runs), null otherwise. */
    public static final ThreadLocal<String> CLIENT_METHOD = new ThreadLocal<>();

    private void doClick(int row) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_listf7");
        p.setBillFormId(baseEntityId);
        p.setLookUp(true);
        p.setMultiSelect(this instanceof MulBasedataEdit);
        p.getListFilterParameter().getQFilters().addAll(qFilters);
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(this, row, p);
        for (BeforeF7SelectListener l : new ArrayList<>(beforeF7SelectListeners)) {
            l.beforeF7Select(e);
        }
        if (e.isCancel()) {
            return;
        }
        p.getListFilterParameter().getQFilters().addAll(e.getCustomQFilters());
        FormView fv = view.getService(FormView.class);
        fv.showF7(e.getFormShowParameter(), getFieldKey(), row);
    }

    /** The fuzzy-search columns of the lookup on the referenced type: its number and name. Subclasses may show others. */
    protected kd.bos.entity.param.FuzzySearch buildDefLookUpSetting(kd.bos.entity.BasedataEntityType refBDType) {
        kd.bos.entity.param.FuzzySearch setting = new kd.bos.entity.param.FuzzySearch();
        kd.bos.data.ParameterHelper.addItem(setting, refBDType.getNumberProperty(), "number", 156);
        kd.bos.data.ParameterHelper.addItem(setting, refBDType.getNameProperty(), "name", 156);
        return setting;
    }
}
