// Stand-in for the platform's start: opens a form by its id from the form registry and plays a user's actions on it, printing what the view shows.
package kd.bos.launcher;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.StandInDatabase;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.Listbox;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * {@code Launcher <formId> [actions...]}: see the README for the actions. The test API is
 * {@link #open(String, Map)} and the action methods; {@link #shown()} gives every line shown.
 */
public class Launcher {
    static {
        // log4j-core 2.17 on the class path does not match log4j-api 2.21 (POI logs through it): use the api's simple logger
        if (System.getProperty("log4j2.loggerContextFactory") == null) {
            System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
        }
    }

    private final FormView.Session session = new FormView.Session();
    private final Map<FormView, Map<String, String>> snapshots = new HashMap<>();
    private FormView root;
    /** The open form that on:<formId>:<action> plays its action on, while it runs. */
    private FormView target;

    public static void main(String[] args) {
        if (args.length == 0) {
            System.err.println("usage: Launcher <formId> [param:k=v | pk:<id> | click:key | item:toolbar:item | set:field=value | op:key | confirm:yes|no|ok|cancel | return:<value> | close-child | rows:key:0,1 | task:<class> ...]");
            System.exit(2);
        }
        Map<String, Object> params = new LinkedHashMap<>();
        Object pk = null;
        String parentView = null;
        List<String> actions = new ArrayList<>();
        for (String a : Arrays.asList(args).subList(1, args.length)) {
            if (a.startsWith("param:")) {
                int eq = a.indexOf('=');
                params.put(a.substring(6, eq), value(a.substring(eq + 1)));
            } else if (a.startsWith("pk:")) {
                pk = value(a.substring(3));
            } else if (a.startsWith("parent-view:")) {
                parentView = a.substring(12);
            } else if (a.startsWith("parent:")) {
                OPENER.set(a.substring(7));
            } else {
                actions.add(a);
            }
        }
        Launcher l = new Launcher();
        int printed = 0;
        if (parentView != null) {
            l = openChild(parentView, args[0], pk, params);
            printed = print(l, printed);
        } else if (!args[0].startsWith("task:") && !args[0].startsWith("api:")) {
            l.start(args[0], params, pk);
            printed = print(l, printed);
        }
        for (String a : args[0].startsWith("task:") || args[0].startsWith("api:") ? Arrays.asList(args) : actions) {
            System.out.println("> " + a);
            try {
                l.play(a);
            } catch (RuntimeException e) {
                l.session.shown.add("error!: " + e);
                e.printStackTrace();
            }
            printed = print(l, printed);
        }
        System.exit(0);
    }

    private static int print(Launcher l, int from) {
        List<String> lines = l.session.shown;
        for (int i = from; i < lines.size(); i++) {
            System.out.println(lines.get(i));
        }
        return lines.size();
    }

    /** Starts the stand-in (database) and opens a form with custom params, as the platform would. */
    public static Launcher open(String formId, Map<String, Object> params) {
        Launcher l = new Launcher();
        l.start(formId, params, null);
        return l;
    }

    /** For tests and tries behind a licence check: opens the form as open() does but without its preOpenForm. */
    public static Launcher openBehindCheck(String formId, Map<String, Object> params) {
        Launcher l = new Launcher();
        FormView.BEHIND_CHECK.set(Boolean.TRUE);
        try {
            l.start(formId, params, null);
        } finally {
            FormView.BEHIND_CHECK.remove();
        }
        return l;
    }

    /** For tests behind a licence check: opens parentFormId and formId as its child as openChild() does, both without preOpenForm. */
    public static Launcher openBehindCheck(String parentFormId, String formId, Map<String, Object> params) {
        FormView.BEHIND_CHECK.set(Boolean.TRUE);
        try {
            return openChild(parentFormId, formId, null, params);
        } finally {
            FormView.BEHIND_CHECK.remove();
        }
    }

    /** Form id of the form that opens the next form (`parent:<formId>` on the command line), as the platform sets it. */
    private static final ThreadLocal<String> OPENER = new ThreadLocal<>();

    /** Opens a form as if the form parentFormId had opened it (its FormShowParameter.getParentFormId()). */
    public static Launcher openFrom(String parentFormId, String formId, Map<String, Object> params) {
        OPENER.set(parentFormId);
        return open(formId, params);
    }

    /** Opens a bill form on a saved record. */
    public static Launcher openBill(String formId, Object pk, Map<String, Object> params) {
        Launcher l = new Launcher();
        l.start(formId, params, pk);
        return l;
    }

    /**
     * Opens parentFormId (registered or a bare page, with the same params), then formId as its child through showForm (a bill on pk when pk is
     * not null), as a page opened from another (`parent-view:<formId>` on the command line): getParentView() is that page.
     */
    public static Launcher openChild(String parentFormId, String formId, Object pk, Map<String, Object> params) {
        Launcher l = new Launcher();
        l.start(parentFormId, params == null ? new LinkedHashMap<>() : new LinkedHashMap<>(params), null);
        FormShowParameter p = pk == null ? new FormShowParameter() : new BillShowParameter();
        if (pk != null) {
            ((BillShowParameter) p).setPkId(pk);
            p.setStatus(kd.bos.bill.OperationStatus.EDIT);
        }
        p.setFormId(formId);
        if (params != null) {
            p.setCustomParams(params);
        }
        l.root.showForm(p);
        l.changes();
        return l;
    }

    /** A launcher with no form, for tasks (task:...). */
    public static Launcher tasks() {
        StandInDatabase.start();
        return new Launcher();
    }

    private void start(String formId, Map<String, Object> params, Object pk) {
        StandInDatabase.start();
        // opening the form is a request of its own too
        kd.bos.cache.ThreadCache.clear();
        com.alibaba.fastjson.JSONObject config = FormView.config(formId);
        FormShowParameter p;
        if (pk != null) {
            // a base-data form opens on its record through a BaseShowParameter, as the platform does
            String entity = config == null ? null : config.getString("entity");
            p = entity != null && kd.bos.entity.EntityMetadataCache.isDeclared(entity)
                    && kd.bos.entity.EntityMetadataCache.getDataEntityType(entity) instanceof kd.bos.entity.BasedataEntityType
                    ? new kd.bos.base.BaseShowParameter() : new BillShowParameter();
            ((BillShowParameter) p).setPkId(pk);
            p.setStatus(kd.bos.bill.OperationStatus.EDIT);
        } else if (config != null && config.getBooleanValue("list")) {
            p = new ListShowParameter();
            ((ListShowParameter) p).setBillFormId(config.getString("entity"));
        } else {
            p = new FormShowParameter();
        }
        p.setFormId(formId);
        p.setCustomParams(params);
        p.setParentFormId(OPENER.get());
        OPENER.remove();
        root = FormView.open(session, p, null);
        changes();
    }

    public FormView root() {
        return root;
    }

    /** The current view: the last form opened and not closed. */
    public FormView view() {
        return target != null ? target : session.current();
    }

    public List<String> shown() {
        return session.shown;
    }

    public List<String> messages() {
        return session.shown.stream().filter(s -> s.startsWith("tip:") || s.startsWith("error:") || s.startsWith("success:")
                || s.startsWith("message:") || s.startsWith("confirm[")).collect(Collectors.toList());
    }

    public List<FormShowParameter> opened() {
        return session.opened;
    }

    public Launcher click(String key) {
        return play("click:" + key);
    }

    public Launcher item(String toolbarKey, String itemKey) {
        return play("item:" + toolbarKey + ":" + itemKey);
    }

    public Launcher set(String field, Object value) {
        if (model().getDataEntityType().getProperty(field) == null && view().getControl(field) instanceof kd.bos.form.control.CodeEdit) {
            // set:<code box>=text types into a code / formula text box
            ((kd.bos.form.control.CodeEdit) view().getControl(field)).setText(String.valueOf(value));
            changes();
            return this;
        }
        int[] row = {-1};
        // a head field whose key has a dot ("1.1") is taken whole, not as entry.field
        String key = model().getDataEntityType().getProperty(field) != null ? field : field(field, row);
        model().setValue(key, value, row[0] >= 0 ? row[0] : rowOf(key));
        changes();
        return this;
    }

    public Launcher op(String key) {
        return play("op:" + key);
    }

    public Launcher confirm(String answer) {
        return play("confirm:" + answer);
    }

    public Launcher rows(String key, int... rows) {
        return play("rows:" + key + ":" + Arrays.stream(rows).mapToObj(String::valueOf).collect(Collectors.joining(",")));
    }

    public Launcher returnData(Object value) {
        FormView v = child();
        v.returnDataToParent(value);
        v.close();
        changes();
        return this;
    }

    public Launcher closeChild() {
        return play("close-child");
    }

    /** Plays actions as given on the command line. */
    public Launcher play(String... actions) {
        for (String a : actions) {
            act(a);
            changes();
        }
        return this;
    }

    private void act(String a) {
        // each action is a request of its own: what the last one put in the thread cache is gone
        kd.bos.cache.ThreadCache.clear();
        // and the plug-ins are created anew: what they kept in their fields is gone too
        for (FormView open : session.views) {
            open.plugins().newRequest();
        }
        int c = a.indexOf(':');
        String verb = c < 0 ? a : a.substring(0, c);
        String arg = c < 0 ? "" : a.substring(c + 1);
        String[] parts = arg.split(":");
        FormView v = view();
        switch (verb) {
            case "click":
                control(parts[0]).click();
                break;
            case "item": {
                Control ctl = control(parts[0]);
                if (ctl instanceof Listbox) {
                    ((Listbox) ctl).itemClick(parts[1]);
                } else {
                    ctl.itemClick(parts[1], parts.length > 2 ? parts[2] : parts[1]);
                }
                break;
            }
            case "set": {
                int eq = arg.indexOf('=');
                set(arg.substring(0, eq), value(arg.substring(eq + 1)));
                break;
            }
            case "newrow":
                model().createNewEntryRow(arg);
                break;
            case "op":
                v.invokeOperation(arg);
                break;
            case "confirm":
                FormView.answerConfirm(session, answer(parts[0]), parts.length > 1 ? parts[1] : null);
                break;
            case "return":
                // return:rows = a lookup list returns its selected rows (ListSelectedRowCollection)
                if (arg.startsWith("members:")) {
                    // a member picker's OK marks the request as confirmed (MultipleMemberF7BasePlugin), some openers read it
                    kd.bos.cache.ThreadCache.put("okbtn", true);
                }
                returnData("rows".equals(arg) ? ((BillList) child().getControl("billlistap")).getSelectedRows() : value(arg));
                break;
            case "close-child":
                child().close();
                break;
            case "close":
                v.close();
                break;
            case "rows":
            case "row":
            case "dblclick": {
                Control ctl = control(parts[0]);
                if (ctl instanceof BillList && "rows".equals(verb) && (parts.length < 2 || "all".equals(parts[1]))) {
                    if (parts.length < 2) {
                        ((BillList) ctl).clearSelectionByUser();
                    } else {
                        ((BillList) ctl).selectAll();
                    }
                    break;
                }
                int[] rows = Arrays.stream(parts[1].split(",")).mapToInt(Integer::parseInt).toArray();
                if (ctl instanceof BillList && "rows".equals(verb)) {
                    ((BillList) ctl).selectRows(rows);
                } else if (ctl instanceof BillList) {
                    ((BillList) ctl).rowClick(rows[0], "dblclick".equals(verb));
                } else if ("rows".equals(verb)) {
                    ((EntryGrid) ctl).selectRows(rows, rows[0]);
                } else {
                    ((EntryGrid) ctl).rowClick(rows[0]);
                }
                break;
            }
            case "link": {
                Control ctl = control(parts[0]);
                if (ctl instanceof BillList) {
                    ((BillList) ctl).hyperLinkClick(parts[1], Integer.parseInt(parts[2]));
                } else {
                    ((EntryGrid) ctl).hyperLinkClick(parts[1], Integer.parseInt(parts[2]));
                }
                break;
            }
            case "tree": {
                TreeView tree = control(parts[0]);
                TreeNode node = tree.find(parts[1]);
                tree.treeNodeClick(node == null ? null : node.getParentid(), parts[1]);
                break;
            }
            case "treedbl": {
                TreeView tree = control(parts[0]);
                TreeNode node = tree.find(parts[1]);
                tree.treeNodeDoubleClick(node == null ? null : node.getParentid(), parts[1]);
                break;
            }
            case "tab":
                this.<Tab>control(parts[0]).selectTab(parts[1]);
                break;
            case "listbox":
                this.<kd.bos.ext.form.control.Listbox>control(parts[0]).itemClick(parts[1]);
                break;
            case "search":
                if (control(parts[0]) instanceof kd.bos.report.filter.ReportFilter) {
                    // search:<report filter>: the user presses search on a report form's filter panel
                    this.<kd.bos.report.filter.ReportFilter>control(parts[0]).search();
                    break;
                }
                this.<Search>control(parts[0]).search(parts.length > 1 ? parts[1] : "");
                break;
            case "expand": {
                if (control(parts[0]) instanceof kd.bos.form.control.TreeEntryGrid) {
                    // expand:<tree entry grid>:<row> expands that row, whose children load lazily
                    kd.bos.form.control.TreeEntryGrid grid = control(parts[0]);
                    int row = Integer.parseInt(parts[1]);
                    grid.queryTreeNodeChildren(row, model().getEntryRowEntity(grid.getEntryKey(), row).get("id"));
                    break;
                }
                TreeView tree = control(parts[0]);
                TreeNode node = tree.find(parts[1]);
                tree.queryTreeNodeChildren(node == null ? null : node.getParentid(), parts[1]);
                break;
            }
            case "f7": {
                int[] row = {-1};
                String key = field(arg, row);
                this.<BasedataEdit>control(key).click(row[0]);
                break;
            }
            case "wait":
                try {
                    Thread.sleep(Long.parseLong(arg));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                break;
            case "poll":
                this.<kd.bos.form.control.ProgressBar>control(parts[0]).poll();
                break;
            case "check":
            case "uncheck": {
                TreeView tree = control(parts[0]);
                TreeNode node = tree.find(parts[1]);
                tree.treeNodeCheck(node == null ? null : node.getParentid(), parts[1], "check".equals(verb));
                break;
            }
            case "upload": {
                // upload:key:<url> | upload:key:last-download (the last file the page downloaded) | upload:key:file:<local path>
                String url = arg.substring(arg.indexOf(':') + 1);
                if ("last-download".equals(url)) {
                    for (String line : session.shown) {
                        if (line.startsWith("client: download ")) {
                            url = line.substring("client: download ".length());
                        }
                    }
                } else if (url.startsWith("file:")) {
                    java.nio.file.Path path = java.nio.file.Paths.get(url.substring(5));
                    try {
                        url = kd.bos.cache.CacheFactory.getCommonCacheFactory().getTempFileCache()
                                .saveAsUrl(path.getFileName().toString(), java.nio.file.Files.readAllBytes(path), 5000);
                    } catch (java.io.IOException e) {
                        throw new java.io.UncheckedIOException(e);
                    }
                }
                if (control(parts[0]) instanceof kd.bos.form.control.AttachmentPanel) {
                    // an attachment panel sends the file's entry: url, name, uid, type (extension), size
                    String name = arg.contains(":file:") ? java.nio.file.Paths.get(arg.substring(arg.indexOf(":file:") + 6)).getFileName().toString()
                            : url.substring(url.lastIndexOf('/') + 1);
                    LinkedHashMap<String, Object> file = new LinkedHashMap<>();
                    file.put("url", url);
                    file.put("name", name);
                    file.put("uid", "rc-upload-" + System.nanoTime());
                    file.put("type", name.contains(".") ? name.substring(name.lastIndexOf('.') + 1) : "");
                    file.put("size", 0L);
                    this.<kd.bos.form.control.AttachmentPanel>control(parts[0]).upload(new Object[] {file});
                    break;
                }
                this.<kd.bos.form.control.Image>control(parts[0]).upload(new Object[] {url});
                break;
            }
            case "cell": {
                // cell:<row>,<col>=<value>: the user types a value into a cell of the page's spreadsheet
                int eq = arg.indexOf('=');
                String[] rc = arg.substring(0, eq).split(",");
                v.getService(kd.bos.form.spread.event.ISpreadAction.class).updateValue(Integer.parseInt(rc[0].trim()),
                        Integer.parseInt(rc[1].trim()), value(arg.substring(eq + 1)));
                break;
            }
            case "cellselect":
            case "cellf7": {
                // cellselect:<row>,<col> selects a cell of the page's spreadsheet; cellf7:<row>,<col> clicks its F7 button
                String[] rc = arg.split(",");
                kd.bos.form.spread.event.ISpreadAction sa = v.getService(kd.bos.form.spread.event.ISpreadAction.class);
                int r = Integer.parseInt(rc[0].trim());
                int col = Integer.parseInt(rc[1].trim());
                if ("cellf7".equals(verb)) {
                    sa.f7Click(r, col);
                } else {
                    sa.cellSelect(r, col, r, col);
                }
                break;
            }
            case "celldblclick": {
                // celldblclick:<row>,<col>: the user double-clicks a locked cell of the page's spreadsheet
                String[] rc = arg.split(",");
                v.getService(kd.bos.form.spread.event.ISpreadAction.class).lockedCellDoubleClick(Integer.parseInt(rc[0].trim()),
                        Integer.parseInt(rc[1].trim()));
                break;
            }
            case "callback":
                // callback:<method>: the spreadsheet client answers a getSpreadJson request (callback invokeAction) by calling
                // that public method of the page's plug-in with the sheet json, which the stand-in client does not keep (null);
                // or the user clicks a context-menu item of the spreadsheet, which calls that public method without arguments
                for (kd.bos.form.plugin.IFormPlugin p : v.getService(kd.bos.form.plugin.FormViewPluginProxy.class).getPlugIns()) {
                    try {
                        p.getClass().getMethod(arg, String.class).invoke(p, (Object) null);
                    } catch (NoSuchMethodException e) {
                        // a context-menu item of the spreadsheet (addContextMenuItem) calls its public no-argument method by name
                        try {
                            p.getClass().getMethod(arg).invoke(p);
                        } catch (NoSuchMethodException e2) {
                            continue;
                        } catch (java.lang.reflect.InvocationTargetException e2) {
                            throw e2.getCause() instanceof RuntimeException ? (RuntimeException) e2.getCause() : new IllegalStateException(e2.getCause());
                        } catch (IllegalAccessException e2) {
                            throw new IllegalStateException(e2);
                        }
                    } catch (java.lang.reflect.InvocationTargetException e) {
                        throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
                break;
            case "custom": {
                // custom:<control>,<event>=<args>: a client control of the page sends a custom event (e.g. a formula text
                // control answering getText with its text)
                int comma = arg.indexOf(',');
                int eq = arg.indexOf('=', comma);
                kd.bos.form.events.CustomEventArgs ce = new kd.bos.form.events.CustomEventArgs(v.getControl(arg.substring(0, comma)),
                        arg.substring(0, comma), eq < 0 ? arg.substring(comma + 1) : arg.substring(comma + 1, eq), eq < 0 ? "" : arg.substring(eq + 1));
                for (kd.bos.form.plugin.IFormPlugin p : v.getService(kd.bos.form.plugin.FormViewPluginProxy.class).getPlugIns()) {
                    p.customEvent(ce);
                }
                break;
            }
            case "cellclick":
                // cellclick:<entry>:<field>:<row>: the user clicks a cell of an entry grid: its row is clicked, then the cell
                this.<EntryGrid>control(parts[0]).rowClick(Integer.parseInt(parts[2]));
                this.<EntryGrid>control(parts[0]).clickCell(parts[1], Integer.parseInt(parts[2]));
                break;
            case "on": {
                // on:<formId>:<action>: the action goes to that open form, e.g. the parent while a child shows in its container
                FormView on = null;
                for (FormView open : session.views) {
                    if (on == null && open.getFormShowParameter().getFormId().equals(parts[0])) {
                        on = open;
                    }
                }
                if (on == null) {
                    throw new IllegalStateException("stand-in: no open form " + parts[0]);
                }
                target = on;
                try {
                    act(arg.substring(parts[0].length() + 1));
                } finally {
                    target = null;
                }
                break;
            }
            case "task":
                runTask(arg);
                break;
            case "api":
                runApi(arg);
                break;
            default:
                throw new IllegalArgumentException("stand-in: unknown action " + a);
        }
    }

    private <T extends Control> T control(String key) {
        T ctl = view().getControl(key);
        if (ctl == null) {
            throw new IllegalArgumentException("stand-in: form " + view().getFormShowParameter().getFormId() + " has no control " + key + " (add it to the form registry)");
        }
        return ctl;
    }

    private IDataModel model() {
        return view().getModel();
    }

    private FormView child() {
        FormView v = view();
        if (v == null || v == root) {
            throw new IllegalStateException("stand-in: no child form is open");
        }
        return v;
    }

    /** "entry.field[2]" gives "field" and row 2; "field" gives "field" and row -1. */
    private static String field(String spec, int[] row) {
        String key = spec;
        int b = key.indexOf('[');
        if (b > 0) {
            row[0] = Integer.parseInt(key.substring(b + 1, key.indexOf(']')));
            key = key.substring(0, b);
        }
        return key.substring(key.lastIndexOf('.') + 1);
    }

    private int rowOf(String key) {
        IDataEntityProperty p = model().getProperty(key);
        return p == null || model().getDataEntityType().getProperty(key) != null ? -1 : model().getEntryCurrentRowIndex(p.getParent().getName());
    }

    private static MessageBoxResult answer(String s) {
        switch (s.toLowerCase()) {
            case "yes":
                return MessageBoxResult.Yes;
            case "no":
                return MessageBoxResult.No;
            case "ok":
                return MessageBoxResult.OK;
            default:
                return MessageBoxResult.Cancel;
        }
    }

    /**
     * A value from the command line: json:{..} / json:[..] (fastjson), long:5, int:5, bool:true, dec:1.5,
     * ser:<entity>:<id>,<id> (a List of the records, Java-serialized and Base64 as ObjectSerialUtil does), ser1:<entity>:<id> (one record),
     * serlist:a,b / serarr:a,b (an ArrayList<String> / a String[], serialized the same way), sertext:abc (a String, the same),
     * members:<member entity>:<id>@<scope>,... (the rows a member picker returns), null, or the text itself.
     */
    public static Object value(String s) {
        if (s.startsWith("json:")) {
            // json:<class>:{..} = the JSON built into that class, e.g. the value object a dialog returns to its opener
            String t = s.substring(5);
            int colon = t.indexOf(':');
            if (colon > 0 && !t.startsWith("{") && !t.startsWith("[") && !t.startsWith("\"")) {
                try {
                    return JSON.parseObject(t.substring(colon + 1), Class.forName(t.substring(0, colon)));
                } catch (ClassNotFoundException e) {
                    throw new IllegalArgumentException("stand-in: no class " + t.substring(0, colon), e);
                }
            }
            return JSON.parse(t);
        } else if (s.startsWith("long:")) {
            return Long.valueOf(s.substring(5));
        } else if (s.startsWith("int:")) {
            return Integer.valueOf(s.substring(4));
        } else if (s.startsWith("bool:")) {
            return Boolean.valueOf(s.substring(5));
        } else if (s.startsWith("dec:")) {
            return new BigDecimal(s.substring(4));
        } else if (s.startsWith("obj:")) {
            // obj:<entity>:<id> = the DynamicObject loaded by id, e.g. what an F7 child returns
            String[] p = s.substring(4).split(":");
            return BusinessDataServiceHelper.loadSingle(Long.valueOf(p[1]), p[0]);
        } else if (s.startsWith("ser1:")) {
            // ser1:<entity>:<id> = one record, Java-serialized and Base64, e.g. a cached solution
            String[] p = s.substring(5).split(":");
            return serialize(BusinessDataServiceHelper.loadSingle(Long.valueOf(p[1]), p[0]));
        } else if (s.startsWith("sertext:")) {
            // sertext:abc = the text itself, Java-serialized and Base64, e.g. a note a dialog returns
            return serialize(s.substring(8));
        } else if (s.startsWith("serlist:") || s.startsWith("serarr:")) {
            // serlist:a,b / serarr:a,b = an ArrayList<String> / a String[], Java-serialized and Base64
            String[] items = s.substring(s.indexOf(':') + 1).split(",");
            return serialize(s.startsWith("serarr:") ? items : new ArrayList<>(Arrays.asList(items)));
        } else if (s.startsWith("members:")) {
            // members:<member entity>:<id>@<scope>,... = the picked rows a member picker returns: rows of the tree's
            // picker's entryentity1 (id, seq, mnum1, mname1, mid1, filltypevalue1, pid1), from the members' records
            String[] p = s.substring(8).split(":");
            com.alibaba.fastjson.JSONObject c = FormView.config("bcm_mulmemberf7base_tem");
            Map<String, Map<String, Object>> entries = new LinkedHashMap<>();
            for (String k : c.getJSONObject("entries").keySet()) {
                entries.put(k, c.getJSONObject("entries").getJSONObject(k));
            }
            kd.bos.dataentity.entity.DynamicObjectCollection rows = new DynamicObject(kd.bos.entity.EntityMetadataCache.createFormType(
                    "bcm_mulmemberf7base_tem", c.getJSONObject("fields"), entries)).getDynamicObjectCollection("entryentity1");
            for (String pick : p[1].split(",")) {
                String[] idScope = pick.split("@");
                DynamicObject member = BusinessDataServiceHelper.loadSingle(Long.valueOf(idScope[0]), p[0]);
                DynamicObject row = rows.addNew();
                row.set("mnum1", member.getString("number"));
                row.set("mname1", member.getString("name"));
                row.set("mid1", idScope[0]);
                row.set("filltypevalue1", idScope[1]);
            }
            return rows;
        } else if (s.startsWith("ser:")) {
            String[] p = s.substring(4).split(":");
            ArrayList<DynamicObject> list = new ArrayList<>();
            for (String id : p[1].split(",")) {
                list.add(BusinessDataServiceHelper.loadSingle(Long.valueOf(id), p[0]));
            }
            return serialize(list);
        }
        return "null".equals(s) ? null : s;
    }

    private static String serialize(Object o) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(o);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    /** Calls a custom web API (AbstractBillWebApiPlugin) by class: doCustomService with the params after '?'; prints its result data as json. */
    private void runApi(String spec) {
        int q = spec.indexOf('?');
        Map<String, Object> params = new LinkedHashMap<>();
        if (q >= 0) {
            for (String kv : spec.substring(q + 1).split("&")) {
                int eq = kv.indexOf('=');
                params.put(kv.substring(0, eq), value(kv.substring(eq + 1)));
            }
        }
        StandInDatabase.start();
        try {
            Object api = Class.forName(q < 0 ? spec : spec.substring(0, q)).getConstructor().newInstance();
            kd.bos.entity.api.ApiResult r = ((kd.bos.bill.AbstractBillWebApiPlugin) api).doCustomService(params);
            session.shown.add("api: " + JSON.toJSONString(r.getData()));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs a background task / schedule operator by class: execute(RequestContext, Map) with the params after '?', or run(). */
    private void runTask(String spec) {
        int q = spec.indexOf('?');
        String cls = q < 0 ? spec : spec.substring(0, q);
        Map<String, Object> params = new HashMap<>();
        if (q >= 0) {
            for (String kv : spec.substring(q + 1).split("&")) {
                int eq = kv.indexOf('=');
                params.put(kv.substring(0, eq), value(kv.substring(eq + 1)));
            }
        }
        session.shown.add("== task " + cls + " " + params);
        // Through the stand-in's schedule dispatch: AbstractTask.execute or run(), in process.
        kd.bos.schedule.api.TaskInfo info = kd.bos.schedule.executor.LocalJobDispatcher.run(cls, params);
        if ("FAILED".equals(info.getStatus())) {
            session.shown.add("task: failed: " + info.getFailureReason());
        } else {
            session.shown.add("task: done" + (info.getData() == null ? "" : " data=" + info.getData()));
        }
    }

    private static Method findMethod(Class<?> c, String name, int args) {
        for (Method m : c.getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args && m.getParameterTypes()[0] == RequestContext.class) {
                return m;
            }
        }
        return null;
    }

    /** Adds to what was shown the field values and entry rows that changed in each open view since the last look. */
    private void changes() {
        snapshots.keySet().retainAll(session.views);
        List<FormView> views = new ArrayList<>(session.views);
        java.util.Collections.reverse(views);
        for (FormView v : views) {
            Map<String, String> now = snapshot(v);
            Map<String, String> before = snapshots.put(v, now);
            String prefix = views.size() > 1 ? "[" + v.getFormShowParameter().getFormId() + "] " : "";
            for (Map.Entry<String, String> e : now.entrySet()) {
                String old = before == null ? null : before.get(e.getKey());
                if (before == null ? !isEmpty(e.getValue()) : !e.getValue().equals(old)) {
                    session.shown.add(prefix + e.getKey() + " = " + e.getValue());
                }
            }
            if (before != null) {
                for (String k : before.keySet()) {
                    if (!now.containsKey(k)) {
                        session.shown.add(prefix + k + " deleted");
                    }
                }
            }
        }
    }

    private static boolean isEmpty(String v) {
        return "null".equals(v) || v.isEmpty() || "0".equals(v) || "false".equals(v) || "[]".equals(v) || "{}".equals(v);
    }

    private static Map<String, String> snapshot(FormView v) {
        Map<String, String> m = new LinkedHashMap<>();
        DynamicObject data = v.getModel().getDataEntity();
        for (IDataEntityProperty p : data.getDynamicObjectType().getProperties()) {
            if (p instanceof EntryProp) {
                int i = 0;
                for (DynamicObject row : data.getDynamicObjectCollection(p.getName())) {
                    Map<String, String> cells = new LinkedHashMap<>();
                    for (IDataEntityProperty f : row.getDynamicObjectType().getProperties()) {
                        String val = "id".equals(f.getName()) || "seq".equals(f.getName()) ? "" : FormView.display(row.get(f));
                        if (!isEmpty(val)) {
                            cells.put(f.getName(), val);
                        }
                    }
                    m.put("entry: " + p.getName() + "[" + i++ + "]", cells.toString());
                }
            } else if (!"id".equals(p.getName())) {
                m.put("field: " + p.getName(), FormView.display(data.get(p)));
            }
        }
        return m;
    }
}
