// Stand-in for the platform's FormView (kd.bos.mvc.form): a page built from the form registry (forms/<formId>.json): model, controls, plug-ins, page cache, parent; it records what it shows.
package kd.bos.mvc.form;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Deque;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.operate.Delete;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxLink;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.operate.Copy;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.Modify;
import kd.bos.form.operate.New;
import kd.bos.form.operate.formop.DeleteEntry;
import kd.bos.form.operate.formop.NewEntry;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.cache.PageCache;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class FormView extends kd.bos.mvc.base.BaseView implements IFormView {
    /** What a launcher session saw: the lines shown, the forms asked to open, the open views and the pending confirm. */
    public static class Session {
        public final List<String> shown = new ArrayList<>();
        public final List<FormShowParameter> opened = new ArrayList<>();
        public final Deque<FormView> views = new ArrayDeque<>();
        FormView confirmView;
        ConfirmCallBackListener confirmListener;
        String confirmCustomValue;

        public FormView current() {
            return views.peek();
        }
    }

    private static final Map<String, FormView> PAGES = new ConcurrentHashMap<>();
    private static final AtomicInteger SEQ = new AtomicInteger();
    // kd.bos.ext.form.control first: its Listbox is the one the code imports (kd.bos.form.control.Listbox has no caller)
    private static final String[] CONTROL_PACKAGES = {"kd.bos.ext.form.control.", "kd.bos.form.control.", "kd.bos.form.container.", "kd.bos.form.field.", "kd.bos.list.", "kd.bos.filter.", "kd.bos.report.", "kd.bos.report.filter."};

    protected final Session session;
    protected final JSONObject config;
    protected final FormShowParameter parameter;
    protected final FormView parent;
    protected final String pageId;
    protected AbstractFormDataModel model;
    protected final Map<String, Control> controls = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final Map<Class<?>, Object> services = new HashMap<>();
    private final Map<String, Object[]> f7Fields = new HashMap<>();
    /** Controls the plug-ins made in onGetControl, by key: the view hands out the same one each time. */
    private final Map<String, Control> pluginControls = new HashMap<>();
    private OperationStatus status;
    private Object returnData;
    private boolean closed;

    protected FormView(Session session, JSONObject config, FormShowParameter parameter, FormView parent) {
        this.session = session;
        this.config = config;
        this.parameter = parameter;
        this.parent = parent;
        this.pageId = parameter.getPageId() != null ? parameter.getPageId() : parameter.getFormId() + "-" + SEQ.incrementAndGet();
        parameter.setPageId(pageId);
        this.status = parameter.getStatus();
    }

    /** The registry entry of a form id (src/main/resources/forms/<formId>.json), or null if not registered. */
    public static JSONObject config(String formId) {
        try (InputStream in = FormView.class.getClassLoader().getResourceAsStream("forms/" + formId + ".json")) {
            if (in == null) {
                return null;
            }
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0;) {
                out.write(buf, 0, n);
            }
            return JSON.parseObject(new String(out.toByteArray(), StandardCharsets.UTF_8), Feature.OrderedField);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Opens a form as the platform does: registry -> view and model -> plug-ins (setView) -> initialize,
     * registerListener, preOpenForm (a cancel shows its message and gives null), afterCreateNewData (or
     * afterLoadData for a bill opened on a record), beforeBindData, afterBindData.
     * A form id that is not registered opens as a bare page (no plug-ins, no fields) and says so.
     */
    /** Set by Launcher.openBehindCheck for tests: the root form opens without preOpenForm (e.g. behind a licence check). */
    public static final ThreadLocal<Boolean> BEHIND_CHECK = new ThreadLocal<>();

    public static FormView open(Session session, FormShowParameter parameter, FormView parent) {
        JSONObject config = config(parameter.getFormId());
        if (config == null && parameter instanceof ListShowParameter && ((ListShowParameter) parameter).getBillFormId() != null) {
            // a list opened by its bill form id alone: the registry's list entry of that id, where there is one
            JSONObject listOf = config(((ListShowParameter) parameter).getBillFormId());
            config = listOf != null && listOf.getBooleanValue("list") ? listOf : null;
        }
        boolean registered = config != null;
        if (config == null) {
            config = new JSONObject();
        }
        if (!registered && parameter instanceof ListShowParameter && ((ListShowParameter) parameter).getBillFormId() != null) {
            config.put("list", true);
        } else if (!registered && parameter instanceof BillShowParameter && EntityMetadataCache.isDeclared(parameter.getFormId())) {
            config.put("entity", parameter.getFormId());
        }
        if (parameter.getAppId() == null && config.getString("app") != null) {
            // registry "app": the application the form belongs to (the platform sets it from the menu that opens the form)
            parameter.setAppId(config.getString("app"));
        }
        FormView view = config.getBooleanValue("list") ? new ListView(session, config, parameter, parent) : new FormView(session, config, parameter, parent);
        if (parent != null) {
            parameter.setParentPageId(parent.pageId);
            parameter.setParentFormId(parent.parameter.getFormId());
        }
        List<IFormPlugin> plugins = new ArrayList<>();
        for (String cls : config.getJSONArray("plugins") == null ? new ArrayList<String>() : config.getJSONArray("plugins").toJavaList(String.class)) {
            try {
                plugins.add((IFormPlugin) Class.forName(cls).newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("stand-in: form " + parameter.getFormId() + ": cannot create plug-in " + cls, e);
            }
        }
        session.shown.add("== open " + parameter.getFormId() + (registered ? "" : " (not registered)")
                + (plugins.isEmpty() ? "" : " " + plugins.stream().map(p -> p.getClass().getSimpleName()).reduce((a, b) -> a + "," + b).get()));
        FormViewPluginProxy proxy = new FormViewPluginProxy();
        proxy.registerPlugins(plugins);
        view.services.put(FormView.class, view);
        view.services.put(FormViewPluginProxy.class, proxy);
        view.services.put(IPageCache.class, new PageCache(view.pageId));
        view.services.put(IClientViewProxy.class, new ClientViewProxy(view));
        view.services.put(kd.bos.form.IFormUserConfig.class, new FormUserConfig());
        // plug-ins know their view before getEntityType (dynamic pages read their page from the page cache there)
        for (IFormPlugin p : plugins) {
            p.setView(view);
        }
        view.createModel(plugins);
        view.createControls();
        PAGES.put(view.pageId, view);
        session.views.push(view);
        view.plugins().fireInitialize();
        view.plugins().fireRegisterListener(new EventObject(view));
        if (view.config.getBooleanValue("newplugins")) {
            // registry "newplugins": true = the plug-ins' own fields last one request, as on the platform, which creates the
            // plug-ins anew for each request (not yet for every form: some keep in fields what the platform writes back
            // to the page cache at the end of a request, which the stand-in does not do)
            view.plugins().keepRequestState();
        }
        if (view.config.getBooleanValue("registereach")) {
            // registry "registereach": true = registerListener runs again at each request, as on the platform, for plug-ins
            // that hang listeners on what the page cache holds by then (e.g. the fields of a page built after open)
            view.plugins().registerEachRequest(new EventObject(view));
        }
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(parameter);
        if (!Boolean.TRUE.equals(BEHIND_CHECK.get())) {
            view.plugins().fire(p -> p.preOpenForm(pre));
        }
        if (pre.isCancel()) {
            view.show("cancel: " + (pre.getCancelMessage() == null ? "" : pre.getCancelMessage()));
            view.release();
            return null;
        }
        view.bindData();
        return view;
    }

    private void createModel(List<IFormPlugin> plugins) {
        String entity = config.getString("entity");
        MainEntityType type;
        if (entity != null && !config.getBooleanValue("list")) {
            type = EntityMetadataCache.getDataEntityType(entity);
        } else {
            Map<String, Map<String, Object>> entries = new java.util.LinkedHashMap<>();
            JSONObject e = config.getJSONObject("entries");
            if (e != null) {
                for (String k : e.keySet()) {
                    entries.put(k, e.getJSONObject(k));
                }
            }
            type = EntityMetadataCache.createFormType(parameter.getFormId(), config.getJSONObject("fields"), entries);
        }
        GetEntityTypeEventArgs args = new GetEntityTypeEventArgs(type);
        for (IFormPlugin p : plugins) {
            p.getEntityType(args);
        }
        model = new AbstractFormDataModel(args.getNewEntityType() != null ? args.getNewEntityType() : type);
        model.setPlugins(e -> plugins().fire(e));
    }

    protected void createControls() {
        JSONObject fields = config.getJSONObject("fields");
        if (fields != null) {
            for (String k : fields.keySet()) {
                Object spec = fields.get(k);
                String t = spec instanceof JSONObject ? ((JSONObject) spec).getString("type") : String.valueOf(spec);
                FieldEdit f = t.startsWith("mulbasedata:") ? new MulBasedataEdit() : t.startsWith("basedata:") ? new BasedataEdit()
                        : t.startsWith("combo") ? new ComboEdit() : new FieldEdit();
                if (f instanceof BasedataEdit) {
                    ((BasedataEdit) f).setBaseEntityId(t.substring(t.indexOf(':') + 1));
                }
                addControl(k, f);
            }
        }
        JSONObject entries = config.getJSONObject("entries");
        if (entries != null) {
            for (String k : entries.keySet()) {
                addControl(k, new EntryGrid());
                // entry fields get their edit controls too (getControl of an entry field key, EntryGrid.getFieldEdits)
                JSONObject entryFields = entries.getJSONObject(k);
                for (String fk : entryFields.keySet()) {
                    Object spec = entryFields.get(fk);
                    String t = spec instanceof JSONObject ? ((JSONObject) spec).getString("type") : String.valueOf(spec);
                    FieldEdit f = t.startsWith("mulbasedata:") ? new MulBasedataEdit() : t.startsWith("basedata:") ? new BasedataEdit()
                            : t.startsWith("combo") ? new ComboEdit() : new FieldEdit();
                    if (f instanceof BasedataEdit) {
                        ((BasedataEdit) f).setBaseEntityId(t.substring(t.indexOf(':') + 1));
                    }
                    addControl(fk, f);
                }
            }
        }
        JSONObject cs = config.getJSONObject("controls");
        if (cs != null) {
            for (String k : cs.keySet()) {
                String spec = cs.getString(k);
                int colon = spec.indexOf(':');
                Control c = newControl(colon > 0 ? spec.substring(0, colon) : spec);
                if (colon > 0 && c instanceof kd.bos.form.container.Tab) {
                    ((kd.bos.form.container.Tab) c).initCurrentTab(spec.substring(colon + 1));
                }
                if (colon > 0 && c instanceof kd.bos.report.ReportList) {
                    // "ReportList:<class>": the list data plug-in that gives the report list its rows
                    ((kd.bos.report.ReportList) c).setListDataPlugin(spec.substring(colon + 1));
                }
                if (colon > 0 && c instanceof kd.bos.list.BillList) {
                    // "BillList:<entity>": a list control placed on a plain form lists that entity
                    ((kd.bos.list.BillList) c).setBillFormId(spec.substring(colon + 1));
                }
                addControl(k, c);
            }
        }
    }

    private static Control newControl(String type) {
        for (String pkg : CONTROL_PACKAGES) {
            try {
                return (Control) Class.forName(pkg + type).newInstance();
            } catch (ClassNotFoundException e) {
                continue;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException("stand-in: no control type " + type);
    }

    protected void addControl(String key, Control c) {
        c.setKey(key);
        c.setView(this);
        controls.put(key, c);
    }

    /** Binds the data: a bill opened on a record loads it (afterLoadData), otherwise new data (afterCreateNewData); then beforeBindData, afterBindData. */
    protected void bindData() {
        Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        EventObject e = new EventObject(this);
        if (pk != null && config.getString("entity") != null) {
            model.setDataEntity(BusinessDataServiceHelper.loadSingle(pk, config.getString("entity")));
            plugins().fire(p -> p.afterLoadData(e));
        } else {
            // registry "newrows": {"entryKey": n} = the entry rows a new form starts with (the designer's default rows)
            JSONObject newRows = config.getJSONObject("newrows");
            if (newRows != null) {
                newRows.keySet().forEach(k -> model.batchCreateNewEntryRow(k, newRows.getIntValue(k)));
            }
            // registry "initnewdata": true = values given in afterCreateNewData fire no property change (the model is in init)
            boolean init = config.getBooleanValue("initnewdata");
            if (init) {
                model.beginInit();
            }
            try {
                plugins().fire(p -> p.afterCreateNewData(e));
            } finally {
                if (init) {
                    model.endInit();
                }
            }
        }
        model.setDataChanged(false);
        plugins().fire(p -> p.beforeBindData(e));
        bindEntryGrids(null);
        plugins().fire(p -> p.afterBindData(e));
    }

    /** The entry grids (or the one of key) bind their rows, as the client is sent the data. */
    private void bindEntryGrids(String key) {
        for (Control c : new ArrayList<>(controls.values())) {
            if (c instanceof kd.bos.form.control.EntryGrid && (key == null || key.equalsIgnoreCase(c.getKey()))
                    && model.getDataEntityType().getProperties().containsKey(c.getKey())) {
                ((kd.bos.form.control.EntryGrid) c).bindData();
            }
        }
    }

    public FormViewPluginProxy plugins() {
        return (FormViewPluginProxy) services.get(FormViewPluginProxy.class);
    }

    public Session getSession() {
        return session;
    }

    /** Records one line of what the page shows. */
    public void show(String line) {
        session.shown.add(line);
    }

    public boolean isClosed() {
        return closed;
    }

    public String getFormId() {
        return parameter.getFormId();
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public String getEntityId() {
        String entity = config.getString("entity");
        return entity != null ? entity : parameter.getFormId();
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return getService(IPageCache.class);
    }

    /** The control of a key (registry controls, fields, entries), after the plug-ins' onGetControl; null if none. */
    @SuppressWarnings("unchecked")
    @Override
    public <T extends Control> T getControl(String key) {
        if (pluginControls.containsKey(key)) {
            return (T) pluginControls.get(key);
        }
        OnGetControlArgs args = new OnGetControlArgs(this, key, controls.get(key));
        plugins().fire(p -> p.onGetControl(args));
        if (args.getControl() != null && args.getControl() != controls.get(key)) {
            // the view keeps the control a plug-in made for a key, so listeners added to it hear later events
            pluginControls.put(key, args.getControl());
        }
        return (T) args.getControl();
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public IFormView getMainView() {
        return parent == null ? this : parent.getMainView();
    }

    @Override
    public IFormView getView(String pageId) {
        return pageId == null ? null : PAGES.get(pageId);
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return getView(pageId);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getService(Class<T> type) {
        return (T) services.get(type);
    }

    @Override
    public void addService(Class<?> type, Object service) {
        services.put(type, service);
    }

    @Override
    public void showTipNotification(String msg) {
        show("tip: " + msg);
    }

    @Override
    public void showTipNotification(String msg, Integer delay) {
        showTipNotification(msg);
    }

    @Override
    public void showErrorNotification(String msg) {
        show("error: " + msg);
    }

    @Override
    public void showSuccessNotification(String msg) {
        show("success: " + msg);
    }

    @Override
    public void showSuccessNotification(String msg, Integer delay) {
        showSuccessNotification(msg);
    }

    @Override
    public void showMessage(String msg) {
        show("message: " + msg);
    }

    @Override
    public void showMessage(String msg, String detail, MessageTypes type) {
        show("message: " + msg + (detail == null || detail.isEmpty() ? "" : " | " + detail));
    }

    @Override
    public void showMessage(String msg, String detail, MessageTypes type, MessageBoxOptions options, ConfirmCallBackListener listener) {
        if (listener == null) {
            showMessage(msg, detail, type);
        } else {
            showConfirm(msg, detail, options, ConfirmTypes.Default, listener);
        }
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options) {
        showConfirm(msg, (String) null, options, ConfirmTypes.Default, null);
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(msg, (String) null, options, ConfirmTypes.Default, listener);
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener, Map<Integer, String> btnNames) {
        showConfirm(msg, (String) null, options, type, listener);
    }

    @Override
    public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener, Map<Integer, String> btnNames, String customValue) {
        showConfirm(msg, detail, options, type, listener);
        // the client sends the custom value back with the answer
        session.confirmCustomValue = customValue;
    }

    @Override
    public void showConfirm(String msg, List<MessageBoxLink> links, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        StringBuilder text = new StringBuilder(msg);
        for (int i = 0; i < links.size(); i++) {
            int at = text.indexOf("#{" + i + "}");
            if (at >= 0) {
                text.replace(at, at + 3 + String.valueOf(i).length(), links.get(i).getText());
            }
        }
        showConfirm(text.toString(), (String) null, options, type, listener);
    }

    /** Shows a confirm box; it stays pending until answered (launcher `confirm:yes|no|ok|cancel`). */
    @Override
    public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        show("confirm[" + (listener == null ? "" : listener.getCallBackId()) + "]: " + msg + (detail == null || detail.isEmpty() ? "" : " | " + detail) + " (" + options + ")");
        session.confirmView = this;
        session.confirmListener = listener;
        session.confirmCustomValue = null;
    }

    /** The user answers the pending confirm: the plug-ins hear confirmCallBack(MessageBoxClosedEvent) as the platform sends it. */
    public static void answerConfirm(Session session, MessageBoxResult result, String customValue) {
        FormView view = session.confirmView;
        ConfirmCallBackListener listener = session.confirmListener;
        if (view == null) {
            throw new IllegalStateException("stand-in: no confirm is pending");
        }
        session.confirmView = null;
        session.confirmListener = null;
        if (listener == null) {
            return;
        }
        MessageBoxClosedEvent e = new MessageBoxClosedEvent(view, listener.getCallBackId(), result);
        e.setCustomVaule(customValue == null ? session.confirmCustomValue : customValue);
        Object plugin = listener.getPlugin();
        view.plugins().fireConfirmedCallBack(plugin == null ? null : plugin.getClass().getName(), e);
    }

    @Override
    public void showLoading(LocaleString text) {
    }

    @Override
    public void showProgressLoading(LocaleString text, int percent) {
    }

    @Override
    public void hideLoading() {
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        show("visible: " + visible + " " + String.join(",", keys));
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        show("enable: " + enable + " " + String.join(",", keys));
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        show("enable: " + enable + " " + String.join(",", keys) + "[" + row + "]");
    }

    /** Opens a child form through the registry; it becomes the session's current view. */
    @Override
    public void showForm(FormShowParameter p) {
        Map<String, Object> params = new TreeMap<>();
        p.getCustomParams().forEach((k, v) -> params.put(k, display(v)));
        show("open: " + p.getFormId() + " " + params + (p.getCaption() == null ? "" : " \"" + p.getCaption() + "\""));
        session.opened.add(p);
        p.getCustomParams().replaceAll((k, v) -> sent(v));
        open(session, p, this);
    }

    /**
     * A custom parameter as the opened page reads it back: the platform sends the parameters to the page as JSON, so a value
     * object of the application's own (such as a Pair) arrives as a JSONObject of its fields, a list or an array as a JSONArray;
     * other values are kept as they are.
     */
    private static Object sent(Object v) {
        if (v instanceof Map) {
            Map<Object, Object> m = new java.util.LinkedHashMap<>();
            boolean changed = false;
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                Object s = sent(e.getValue());
                changed |= s != e.getValue();
                m.put(e.getKey(), s);
            }
            return changed ? m : v;
        }
        if (v != null && !(v instanceof Enum) && v.getClass().getName().startsWith("kd.fi.bcm.") && !(v instanceof Collection)) {
            return JSON.toJSON(v);
        }
        if (v instanceof Object[] || v != null && v.getClass().isArray() && v.getClass().getComponentType().isPrimitive()) {
            return JSON.toJSON(v);
        }
        if (v instanceof List && ((List<?>) v).stream().allMatch(o -> o == null || o instanceof Number || o instanceof String
                || o instanceof Boolean || sent(o) != o)) {
            // a list of plain values (or of the application's value objects) arrives as a JSONArray (its items sent as above);
            // other lists (of platform objects the stand-in cannot write as JSON) are kept as they are
            com.alibaba.fastjson.JSONArray a = new com.alibaba.fastjson.JSONArray();
            ((List<?>) v).forEach(o -> a.add(sent(o)));
            return a;
        }
        return v;
    }

    /** Opens the lookup list of a basedata field; what the list returns fills the field. */
    public void showF7(FormShowParameter p, String fieldKey, int row) {
        showForm(p);
        FormView child = session.current();
        if (child != null && child != this) {
            f7Fields.put(child.pageId, new Object[] {fieldKey, row});
        }
    }

    /** Binds the page's data again, as the platform does: beforeBindData, the entry grids, afterBindData. */
    @Override
    public void updateView() {
        EventObject e = new EventObject(this);
        plugins().fire(p -> p.beforeBindData(e));
        bindEntryGrids(null);
        plugins().fire(p -> p.afterBindData(e));
    }

    @Override
    public void updateView(String key) {
        bindEntryGrids(key);
    }

    /**
     * Does nothing here, while the platform's view sends that one entry row to the client again.
     * No entry grid binds, and no line is shown.
     */
    @Override
    public void updateView(String key, int row) {
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        show("metadata: " + key + " " + JSON.toJSONString(metadata));
    }

    @Override
    public void addCustomControls(String... keys) {
        for (String k : keys) {
            if (!controls.containsKey(k)) {
                addControl(k, new Control());
            }
        }
    }

    /** Closes the page: beforeClosed (a plug-in may cancel), then the parent hears closedCallBack with the returned data. */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        BeforeClosedEvent before = new BeforeClosedEvent(this);
        plugins().fire(p -> p.beforeClosed(before));
        if (before.isCancel()) {
            return;
        }
        show("close: " + parameter.getFormId());
        release();
        plugins().fire(p -> p.pageRelease(new EventObject(this)));
        if (parent != null) {
            parent.childClosed(this);
        }
    }

    private void release() {
        closed = true;
        session.views.remove(this);
        PAGES.remove(pageId);
    }

    private void childClosed(FormView child) {
        Object[] f7 = f7Fields.remove(child.pageId);
        if (f7 != null && child.returnData != null) {
            Object v = child.returnData;
            if (v instanceof ListSelectedRowCollection) {
                Object[] pks = ((ListSelectedRowCollection) v).getPrimaryKeyValues();
                v = pks.length == 1 && !(model.getProperty((String) f7[0]) instanceof kd.bos.entity.property.MulBasedataProp) ? pks[0] : pks;
            }
            model.setValue((String) f7[0], v, (Integer) f7[1]);
            Control field = getControl((String) f7[0]);
            if (field instanceof BasedataEdit) {
                ((BasedataEdit) field).afterF7Select(v);
            }
        }
        CloseCallBack cb = child.parameter.getCloseCallBack();
        if (cb != null) {
            plugins().fireClosedCallBack(cb.getClassName(), new ClosedCallBackEvent(this, cb.getActionId(), child.returnData));
        }
    }

    @Override
    public void activate() {
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
        show("returned: " + display(data));
    }

    @Override
    public void setReturnData(Object data) {
        returnData = data;
    }

    @Override
    public Object getReturnData() {
        return returnData;
    }

    @Override
    public void sendFormAction(IFormView view) {
    }

    @Override
    public void cacheFormShowParameter() {
    }

    /**
     * Runs an operation as the platform does: beforeDoOperation (a plug-in may cancel), the operation
     * (save / delete of the form's entity go to SaveServiceHelper / DeleteServiceHelper; newentry /
     * deleteentry change the first entry; others have no work of their own), afterDoOperation.
     */
    @Override
    public OperationResult invokeOperation(String operateKey) {
        FormOperate op = newOperate(operationType(operateKey));
        op.setOperateKey(operateKey);
        op.setView(this);
        op.setListSelectedData(selectedRows());
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op);
        plugins().fire(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            OperationResult result = new OperationResult();
            result.setSuccess(false);
            result.setMessage(before.getCancelMessage());
            show("op: " + operateKey + " cancelled" + (before.getCancelMessage() == null ? "" : ": " + before.getCancelMessage()));
            return result;
        }
        OperationResult result = runOperation(op);
        show("op: " + operateKey + (result.isSuccess() ? " done" : " failed: " + result.getMessage()));
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(op, result);
        plugins().fire(p -> p.afterDoOperation(after));
        return result;
    }

    private static FormOperate newOperate(String key) {
        switch (key.toLowerCase()) {
            case "save":
                return new Save();
            case "delete":
                return new Delete();
            case "modify":
                return new Modify();
            case "new":
                return new New();
            case "newentry":
                return new NewEntry();
            case "copy":
                return new Copy();
            case "deleteentry":
                return new DeleteEntry();
            default:
                return new FormOperate();
        }
    }

    /**
     * An operation's type: its key, or the type the registry's "operations" gives the key ("<type>" or "<type>:<target>", the
     * target being the entry an entry operation works on or the status field of enable / disable).
     */
    protected String operationType(String key) {
        String spec = config.getJSONObject("operations") == null ? null : config.getJSONObject("operations").getString(key);
        return spec == null ? key : spec.split(":")[0];
    }

    /** The operation the registry's "clickops" binds to a button: the platform runs it between the button's beforeClick and click. */
    public String clickOperation(String key) {
        return config.getJSONObject("clickops") == null ? null : config.getJSONObject("clickops").getString(key);
    }

    private String operationTarget(String key) {
        String spec = config.getJSONObject("operations") == null ? null : config.getJSONObject("operations").getString(key);
        return spec == null || !spec.contains(":") ? null : spec.substring(spec.indexOf(':') + 1);
    }

    /** The rows an operation works on: on a form, the selected rows of its entries are not list rows, so none. */
    protected ListSelectedRowCollection selectedRows() {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        if (config.getString("entity") != null && model.getDataEntity().getPkValue() != null) {
            rows.add(new ListSelectedRow(model.getDataEntity().getPkValue()));
        }
        return rows;
    }

    protected OperationResult runOperation(FormOperate op) {
        String entity = config.getString("entity");
        String firstEntry = config.getJSONObject("entries") == null ? null : config.getJSONObject("entries").keySet().stream().findFirst().orElse(null);
        String type = operationType(op.getOperateKey()).toLowerCase();
        String target = operationTarget(op.getOperateKey());
        if (target != null && config.getJSONObject("entries") != null && config.getJSONObject("entries").containsKey(target)) {
            firstEntry = target;
        }
        if (op instanceof Save && entity != null) {
            OperationResult result = SaveServiceHelper.saveOperate(entity, new DynamicObject[] {model.getDataEntity()});
            if (result.isSuccess()) {
                model.setDataChanged(false);
                status = OperationStatus.EDIT;
            }
            return result;
        } else if (op instanceof Copy && entity != null && !config.getBooleanValue("list")) {
            // the copy is a new record: the same values with no keys (head, entry and sub-entry rows), so its save adds one
            model.setDataEntity((DynamicObject) kd.bos.dataentity.utils.OrmUtils.clone(model.getDataEntity(), false, true));
            status = OperationStatus.ADDNEW;
        } else if (op instanceof Delete && entity != null) {
            return DeleteServiceHelper.deleteOperate(entity, op.getListSelectedData().getPrimaryKeyValues());
        } else if (op instanceof NewEntry && firstEntry != null) {
            model.createNewEntryRow(firstEntry);
        } else if (op instanceof DeleteEntry && firstEntry != null) {
            EntryGrid grid = getControl(firstEntry);
            model.deleteEntryRows(firstEntry, grid.getSelectRows());
        } else if (("moveentryup".equals(type) || "moveentrydown".equals(type)) && firstEntry != null) {
            moveEntryRows(firstEntry, "moveentryup".equals(type));
        } else if (("enable".equals(type) || "disable".equals(type)) && (config.getString("entity") != null || config.getBooleanValue("list"))) {
            return enableRows(op, target == null ? "enable" : target, "enable".equals(type));
        }
        OperationResult result = new OperationResult();
        result.setSuccess(true);
        return result;
    }

    /** moveentryup / moveentrydown: each selected row changes places with the row above / below it; the selection moves along. */
    private void moveEntryRows(String entry, boolean up) {
        EntryGrid grid = getControl(entry);
        List<DynamicObject> rows = model.getEntryEntity(entry);
        int[] moved = grid.getSelectRows();
        Arrays.sort(moved);
        for (int k = 0; k < moved.length; k++) {
            int i = up ? k : moved.length - 1 - k;
            int to = up ? moved[i] - 1 : moved[i] + 1;
            boolean taken = up ? i > 0 && moved[i - 1] == to : i < moved.length - 1 && moved[i + 1] == to;
            if (moved[i] >= 0 && moved[i] < rows.size() && to >= 0 && to < rows.size() && !taken) {
                java.util.Collections.swap(rows, moved[i], to);
                moved[i] = to;
            }
        }
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).getDynamicObjectType().getProperty("seq") != null) {
                rows.get(i).set("seq", i + 1);
            }
        }
        model.setDataChanged(true);
        grid.selectRows(moved, moved.length == 0 ? 0 : moved[0]);
        bindEntryGrids(entry);
    }

    /** enable / disable: the status field of the rows the operation works on becomes "1" / "0" (true / false) in the database. */
    private OperationResult enableRows(FormOperate op, String field, boolean enable) {
        Object[] pks = op.getListSelectedData().getPrimaryKeyValues();
        DynamicObject[] objs = BusinessDataServiceHelper.load(pks, EntityMetadataCache.getDataEntityType(getEntityId()));
        OperationResult result = new OperationResult();
        for (DynamicObject o : objs) {
            Class<?> t = o.getDynamicObjectType().getProperty(field).getPropertyType();
            o.set(field, t == Boolean.class || t == boolean.class ? (Object) enable : enable ? "1" : "0");
            result.addSuccessPkId(o.getPkValue());
        }
        SaveServiceHelper.save(objs);
        if (objs.length > 0 && config.getString("entity") != null && !config.getBooleanValue("list")) {
            // the form shows the record: it reads the new status
            model.setDataEntity(BusinessDataServiceHelper.loadSingle(model.getDataEntity().getPkValue(), config.getString("entity")));
        }
        result.setSuccess(true);
        return result;
    }

    @Override
    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    @Override
    public OperationStatus getStatus() {
        return status;
    }

    @Override
    public void executeClientCommand(String command, Object... args) {
        show("client: " + command + " " + Arrays.deepToString(args));
    }

    @Override
    public void download(String url) {
        show("client: download " + url);
    }

    @Override
    public void openUrl(String url) {
        show("client: openUrl " + url);
    }

    /** A value as the launcher prints it: a data entity as number name (id), dates as yyyy-MM-dd, long text cut. */
    public static String display(Object v) {
        if (v == null) {
            return "null";
        }
        if (v instanceof DynamicObject) {
            DynamicObject o = (DynamicObject) v;
            StringBuilder sb = new StringBuilder();
            for (String k : new String[] {"number", "name"}) {
                if (o.getDynamicObjectType().getProperty(k) != null && o.get(k) != null) {
                    sb.append(o.get(k)).append(' ');
                }
            }
            return sb.append('(').append(o.getPkValue()).append(')').toString();
        }
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd").format((Date) v);
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).stripTrailingZeros().toPlainString();
        }
        if (v instanceof Collection) {
            List<String> items = new ArrayList<>();
            for (Object o : (Collection<?>) v) {
                items.add(display(o));
            }
            return items.toString();
        }
        if (v instanceof Object[]) {
            return display(Arrays.asList((Object[]) v));
        }
        String s = v.toString();
        return s.length() > 120 ? s.substring(0, 117) + "..." : s;
    }

    /** Keys of the registry controls of a type, in key order (e.g. the pages of a tab). */
    public java.util.List<String> controlKeys(Class<? extends Control> type) {
        java.util.List<String> keys = new java.util.ArrayList<>();
        controls.forEach((k, c) -> {
            if (type.isInstance(c)) {
                keys.add(k);
            }
        });
        return keys;
    }
}
