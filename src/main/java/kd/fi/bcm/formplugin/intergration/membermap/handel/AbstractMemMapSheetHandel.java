/*
 * Edits the member mappings of one dimension mapping in a spreadsheet, backed by bcm_issinglemap
 * records selected by dimmapid. buildSpread blanks the client sheet, builds a new server model
 * with two header rows and one row per stored record in dseq order, pushes all values in one batch
 * and caches the model through the supplier. Edit, lookup and fill-back handlers change the cached
 * Sheet and the client together and flag changed rows on column 0. actionSave validates, then
 * inserts, updates, renumbers and deletes in one transaction, and rebuilds the sheet afterwards.
 * Subclasses change only isWildcardSource.
 */
package kd.fi.bcm.formplugin.intergration.membermap.handel;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.spread.F7ItemFillBackArgs;
import kd.bos.form.spread.LookUpDataArgs;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.integration.mapping.MemAndComVO;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.formplugin.intergration.scheme.ISDimMemberAndComSettingPlugin;
import kd.fi.bcm.formplugin.spread.SpreadBasePlugin;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.spread.SpreadUtils;
import kd.fi.bcm.formplugin.template.model.ISpreadModelSupplier;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.event.NotifyEvent;

/**
 * 集成方案维度映射的成员映射表格（bcm_issinglemap，按 dimmapid 关联）：
 * 第 0 行为“目标系统”“源系统”分组表头，第 1 行为各维度的成员编码、名称列（编码列记 entitysign），第 2 行起每行一条映射。
 * 目标维度（第一个）成员须在体系中存在，源系统成员按录入保存；多个源维度时源成员编码以“,”相连。
 */
public abstract class AbstractMemMapSheetHandel {

    /**
     * Wildcard source member; written for empty source cells when isWildcardSource is true.
     */
    protected static final String ALL = "*";

    /**
     * Rows 0 and 1 hold the headers; every handler ignores rows with a smaller index than this.
     */
    protected static final int FIRST_DATA_ROW = 2;

    protected static final String ENTITY = "bcm_issinglemap";

    /**
     * Gives the client view proxy, the form view and the model number used for member lookups.
     */
    protected final SpreadBasePlugin plugin;

    /**
     * Holds the cached spread model; each method that changes the sheet caches sm again so later
     * requests see the change.
     */
    protected final ISpreadModelSupplier supplier;

    protected final String spreadKey;

    /**
     * Dimension mapping being edited: its id filters the records, its first target node and its
     * source nodes define the columns.
     */
    protected final MemAndComVO vo;

    /**
     * Not final because buildSpread replaces it with a new model.
     */
    protected SpreadManager sm;

    public AbstractMemMapSheetHandel(ISDimMemberAndComSettingPlugin plugin, String spKey) {
        // The settings plugin is both the spread plugin and the model supplier; the VO comes from
        // its page cache at construction.
        this(plugin, plugin, spKey, plugin.getMemAndComVO());
    }

    protected AbstractMemMapSheetHandel(SpreadBasePlugin plugin, ISpreadModelSupplier supplier, String spKey, MemAndComVO vo) {
        this.plugin = plugin;
        this.supplier = supplier;
        this.spreadKey = spKey;
        this.vo = vo;
        // Starts from the cached model, so a newly created handler works on the sheet built and
        // cached earlier.
        this.sm = supplier.getSpreadModel();
    }

    /** 源成员可填“*”（任意成员），空的源成员按“*”保存 */
    protected boolean isWildcardSource() {
        // Off here, so checkBeforeSave requires every source member and srcKey keeps empty codes
        // empty.
        return false;
    }

    protected Sheet getSheet() {
        return sm.getBook().getSheet(0);
    }

    protected IFormView getView() {
        return plugin.getView();
    }

    /** 目标维度的编码列 */
    protected int getTargetCol() {
        // The target name sits in the next column.
        return 0;
    }

    /** 第 i 个源维度的编码列 */
    protected int getSrcCol(int i) {
        // The target uses columns 0 and 1, then two columns per source; e.g. source 1 has its code
        // in column 4 and its name in column 5.
        return 2 + i * 2;
    }

    private int getMaxCol() {
        // Exclusive column bound; with two source dimensions it is 6, covering columns 0 to 5.
        return 2 + vo.getSourcePro().size() * 2;
    }

    private String getEmptyJson() {
        // Blank workbook of 200 rows and getMaxCol columns, sent to the client to reset the sheet.
        return "{\"version\":\"10.0.1\",\"sheets\":{\"sheet1\":{\"name\":\"sheet1\",\"rowCount\":\"200\",\"columnCount\":\"" + getMaxCol() + "\"}}}";
    }

    /**
     * 重建表格：前端置空，表头与已保存的映射写入新的表格模型并缓存
     */
    public void buildSpread() {
        // Blank the client first so cells from a previous layout or a longer row set do not
        // remain.
        SpreadClientInvoker.invokeSetSpreadJsonMethod(plugin.getClientViewProxy(), spreadKey, getEmptyJson());
        // A new model: user objects such as id, tarId and entitysign exist only on the cells set
        // below.
        sm = new SpreadManager(ResManager.loadKDString("集成成员及组合映射", "AbstractMemMapSheetHandel_0", "fi-bcm-formplugin"), null);
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(plugin.getClientViewProxy(), spreadKey);
        // Batched updates are held until startToInvoke sends them together.
        invoker.setBatch(true);
        buildHeader(invoker);
        int row = FIRST_DATA_ROW;
        for (DynamicObject obj : loadRows()) {
            // The record id on column 0 lets actionSave match this row to its stored record.
            Cell seqCell = getSheet().getCell(row, 0);
            seqCell.setUserObject("id", obj.getLong("id"));
            setValue(invoker, row, getTargetCol(), obj.getString("targmembnumber"));
            setValue(invoker, row, getTargetCol() + 1, obj.getString("targmembname"));
            // Member id kept for saving as targmembid.
            getSheet().getCell(row, getTargetCol()).setUserObject("tarId", obj.getLong("targmembid"));
            // Source codes and names are stored joined by commas, one part per source dimension in
            // column order.
            String[] numbers = split(obj.getString("srcmembnumber"));
            String[] names = split(obj.getString("srcmembname"));
            for (int i = 0; i < vo.getSourcePro().size(); i++) {
                // Parts missing from a shorter stored string fill in as blank cells.
                setValue(invoker, row, getSrcCol(i), i < numbers.length ? numbers[i] : "");
                setValue(invoker, row, getSrcCol(i) + 1, i < names.length ? names[i] : "");
            }
            row++;
        }
        invoker.startToInvoke();
        // Cache the new model; without this, later events would edit the previous one.
        supplier.cacheSpreadModel(sm);
    }

    private static String[] split(String text) {
        // Null or empty text gives no parts; limit -1 keeps empty fields, e.g. "A,," gives three
        // parts A, blank, blank, so positions still line up with columns.
        return StringUtils.isEmpty(text) ? new String[0] : text.split(",", -1);
    }

    private void setValue(SpreadEasyInvoker invoker, int row, int col, Object value) {
        Cell cell = getSheet().getCell(row, col);
        cell.setValue(value);
        // Values written by code are not flagged as user changes.
        cell.setChangeVal(false);
        invoker.updataValue(row, col, value);
    }

    private void buildHeader(SpreadEasyInvoker invoker) {
        // Only the first target node is used as the target dimension.
        MemAndComVO.Node target = vo.getTargetPro().get(0);
        setValue(invoker, 0, getTargetCol(), ResManager.loadKDString("目标系统", "GroupMemMapSheetHandel_3", "fi-bcm-formplugin"));
        // Row 0 groups the target code and name columns under one header.
        invoker.setSpan(0, getTargetCol(), 1, 2);
        setHeaderCols(invoker, getTargetCol(), target);
        setValue(invoker, 0, getSrcCol(0), ResManager.loadKDString("源系统", "GroupMemMapSheetHandel_4", "fi-bcm-formplugin"));
        // The source group spans two columns per source dimension.
        invoker.setSpan(0, getSrcCol(0), 1, vo.getSourcePro().size() * 2);
        for (int i = 0; i < vo.getSourcePro().size(); i++) {
            setHeaderCols(invoker, getSrcCol(i), vo.getSourcePro().get(i));
        }
        // Keeps the two header rows frozen and locks the header area from editing.
        invoker.setFrozenSheet(FIRST_DATA_ROW, 0);
        invoker.lockCell(0, 0, FIRST_DATA_ROW, getMaxCol());
    }

    private void setHeaderCols(SpreadEasyInvoker invoker, int col, MemAndComVO.Node node) {
        setValue(invoker, 1, col, String.format(ResManager.loadKDString("%1$s成员编码", "DiGroupMemMapSheetHandel_1", "fi-bcm-formplugin"), node.getName()));
        // Code header cells carry entitysign as entity name, "!" and dimension number.
        getSheet().getCell(1, col).setUserObject("entitysign", node.getEntityName() + "!" + node.getNumber());
        setValue(invoker, 1, col + 1, String.format(ResManager.loadKDString("%1$s成员名称", "DiGroupMemMapSheetHandel_2", "fi-bcm-formplugin"), node.getName()));
    }

    private DynamicObject[] loadRows() {
        // Sorted by dseq so rows appear in saved order.
        return BusinessDataServiceHelper.load(ENTITY, "id,srcmembnumber,srcmembname,targmembnumber,targmembname,targmembid,dseq",
                new QFilter("dimmapid", "=", vo.getDimMapId()).toArray(), "dseq");
    }

    public void clearSpread() {
        // Only the client is blanked; the cached model keeps its cells.
        SpreadClientInvoker.invokeSetSpreadJsonMethod(plugin.getClientViewProxy(), spreadKey, getEmptyJson());
    }

    /**
     * 录入（含粘贴）的单元格：目标编码列按体系成员校验并带出名称，其他列按录入保存；整批处理后一次发给前端
     */
    public void beforeUpdateMulValue(NotifyEvent event) {
        // Cancelling the default update lets this handler write the model and client itself, so
        // target codes can be replaced by looked-up values.
        event.setCancel(true);
        SpreadPostDataInfo data = (SpreadPostDataInfo) event.getParam();
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(plugin.getClientViewProxy(), spreadKey);
        invoker.setBatch(true);
        for (LinkedHashMap<String, Object> map : data.getValues()) {
            int row = (Integer) map.get("r");
            int col = (Integer) map.get("c");
            // Header rows and columns past the last source name are ignored.
            if (row < FIRST_DATA_ROW || col >= getMaxCol()) {
                continue;
            }
            // Null input becomes an empty string; text is trimmed.
            String value = map.get("v") == null ? "" : map.get("v").toString().trim();
            Cell cell = getSheet().getCell(row, col);
            if (col == getTargetCol()) {
                setTarget(invoker, cell, value);
            } else {
                // Non-target cells are stored in the model only and are not sent back to the
                // client.
                cell.setValue(value);
            }
            // Every accepted cell, including a cleared target, marks its row changed.
            setCellChange(cell);
        }
        invoker.startToInvoke();
        supplier.cacheSpreadModel(sm);
    }

    private void setTarget(SpreadEasyInvoker invoker, Cell cell, String number) {
        MemAndComVO.Node target = vo.getTargetPro().get(0);
        // Empty input skips the lookup and counts as not found.
        IDNumberTreeNode node = StringUtils.isEmpty(number) ? IDNumberTreeNode.NotFoundTreeNode
                : MemberReader.findMemberByNumber(plugin.getModelNumber(), target.getNumber(), number);
        boolean found = !IDNumberTreeNode.NotFoundTreeNode.equals(node);
        // When no member is found, code and name are cleared and tarId becomes 0, in both model
        // and client.
        cell.setValue(found ? node.getNumber() : null);
        cell.setUserObject("tarId", found ? node.getId() : 0L);
        getSheet().getCell(cell.getRow(), cell.getCol() + 1).setValue(found ? node.getName() : null);
        invoker.updataValue(cell.getRow(), cell.getCol(), found ? node.getNumber() : null);
        invoker.updataValue(cell.getRow(), cell.getCol() + 1, found ? node.getName() : null);
        // The tip appears only for a non-empty code that has no member.
        if (!found && StringUtils.isNotEmpty(number)) {
            getView().showTipNotification(ResManager.loadKDString("录入的目标系统成员在当前体系维度中不存在，已清除。",
                    "SingleMemMapSheetHandel_21", "fi-bcm-formplugin"));
        }
    }

    public void afterUpdataValue(EventObject e) {
        Cell cell = (Cell) e.getSource();
        // Same range check as beforeUpdateMulValue, so header edits are not tracked.
        if (cell.getRow() >= FIRST_DATA_ROW && cell.getCol() < getMaxCol()) {
            setCellChange(cell);
        }
    }

    /**
     * Three flags: the cell, the row via "ischange" on column 0 that actionSave reads, and the
     * sheet-level "change".
     */
    protected void setCellChange(Cell cell) {
        cell.setChangeVal(true);
        getSheet().getCell(cell.getRow(), 0).setUserObject("ischange", true);
        getSheet().putUserObject("change", true);
    }

    /** 目标编码列按录入文字查找体系成员 */
    public void spreadF7LookUpData(LookUpDataArgs args) {
        if (args.getC() != getTargetCol() || args.getR() < FIRST_DATA_ROW) {
            return;
        }
        MemAndComVO.Node target = vo.getTargetPro().get(0);
        // Results are limited to members of the current model.
        SpreadUtils.spreadF7lookUpData(plugin.getClientViewProxy(), spreadKey, target.getEntityName(), args,
                new QFilter("model", "=", MemberReader.findModelIdByNum(plugin.getModelNumber())));
    }

    /** 选中的目标成员回填：编码、名称与成员 id */
    public void setSpreadF7Item(F7ItemFillBackArgs arg) {
        // Fill-back writes the code into the chosen cell and the name into the column to its
        // right.
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(plugin.getClientViewProxy(), spreadKey);
        Cell cell = getSheet().getCell(arg.getR(), arg.getC());
        cell.setValue(arg.getNumber());
        cell.setUserObject("tarId", arg.getId());
        getSheet().getCell(arg.getR(), arg.getC() + 1).setValue(arg.getName());
        invoker.updataValue(arg.getR(), arg.getC(), arg.getNumber());
        invoker.updataValue(arg.getR(), arg.getC() + 1, arg.getName());
        setCellChange(cell);
        invoker.startToInvoke();
        supplier.cacheSpreadModel(sm);
    }

    /**
     * Cell text as a trimmed string; null values read as empty.
     */
    private String text(int row, int col) {
        Object v = getSheet().getCell(row, col).getValue();
        return v == null ? "" : v.toString().trim();
    }

    private boolean isEmptyRow(int row) {
        // Every column up to getMaxCol is checked, so a row with only a name filled is not empty
        // and must pass validation.
        for (int col = 0; col < getMaxCol(); col++) {
            if (!text(row, col).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /** 源成员编码（多个源维度以“,”相连）；可用“*”时空的记为“*” */
    private String srcKey(int row, boolean names) {
        // Example with two source dimensions, codes A and blank: wildcard gives "A,*", otherwise
        // "A,"; names are never replaced by "*".
        List<String> parts = new ArrayList<>(vo.getSourcePro().size());
        for (int i = 0; i < vo.getSourcePro().size(); i++) {
            String v = text(row, getSrcCol(i) + (names ? 1 : 0));
            parts.add(!names && v.isEmpty() && isWildcardSource() ? ALL : v);
        }
        return String.join(",", parts);
    }

    /**
     * 保存前校验：目标成员必填；源成员必填（可用“*”的除外）；同一组源成员只能映射一个目标
     */
    protected void checkBeforeSave() {
        // Keys use srcKey with wildcards applied, so under wildcards an empty source and a typed
        // "*" count as the same.
        Set<String> sources = new HashSet<>(16);
        // Scans to the sheet's row count; blank rows between data rows are skipped, not treated as
        // the end.
        for (int row = FIRST_DATA_ROW; row < getSheet().getMaxRowCount(); row++) {
            if (isEmptyRow(row)) {
                continue;
            }
            if (text(row, getTargetCol()).isEmpty()) {
                // row + 1 is the 1-based row shown to the user; sheet row 2 is reported as row 3.
                throw new KDBizException(String.format(ResManager.loadKDString("请填写第%s行目标成员。", "DiSimpleMemMapSheetHandel_4", "fi-bcm-formplugin"), row + 1));
            }
            for (int i = 0; i < vo.getSourcePro().size(); i++) {
                if (text(row, getSrcCol(i)).isEmpty() && !isWildcardSource()) {
                    throw new KDBizException(String.format(ResManager.loadKDString("请填写第%1$s行源成员“%2$s”。", "DiGroupMemMapSheetHandel_5", "fi-bcm-formplugin"),
                            row + 1, vo.getSourcePro().get(i).getName()));
                }
            }
            // Set.add returns false on a repeated key, so the later of two matching rows is
            // reported.
            if (!sources.add(srcKey(row, false))) {
                throw new KDBizException(String.format(ResManager.loadKDString("第%s行成员设置重复。", "DiSimpleMemMapSheetHandel_8", "fi-bcm-formplugin"), row + 1));
            }
        }
    }

    /**
     * 保存（前端取回表格后调用）：校验，表格上的行按顺序新增或更新（序号即行序），表格上已没有的记录删除
     */
    public void actionSave() {
        try {
            // A validation failure shows a tip and nothing is written.
            checkBeforeSave();
        } catch (KDBizException e) {
            getView().showTipNotification(e.getMessage());
            return;
        }
        // Stored records keyed by id, to match the ids kept on column 0.
        Map<Object, DynamicObject> stored = new HashMap<>(16);
        for (DynamicObject obj : BusinessDataServiceHelper.load(ENTITY, "id,schemeid,dimmapid,srcmembnumber,srcmembname,targmembnumber,targmembname,"
                + "targmembid,scope,dseq,creator,createtime,modifier,modifytime,issinglemapentry", new QFilter("dimmapid", "=", vo.getDimMapId()).toArray())) {
            stored.put(obj.getLong("id"), obj);
        }
        long schemeId = getSchemeId();
        List<DynamicObject> saves = new ArrayList<>(16);
        List<Object> keep = new ArrayList<>(16);
        // 1-based order over non-empty rows only; e.g. data in rows 2 and 4 with row 3 blank get
        // dseq 1 and 2.
        int seq = 0;
        for (int row = FIRST_DATA_ROW; row < getSheet().getMaxRowCount(); row++) {
            Cell seqCell = getSheet().getCell(row, 0);
            if (isEmptyRow(row)) {
                // Dropping the id of an emptied row leaves its record out of keep, so the delete
                // step removes it.
                seqCell.removeUserObject("id");
                seqCell.removeUserObject("ischange");
                continue;
            }
            seq++;
            // A row without an id, or whose id is no longer stored, becomes a new record.
            DynamicObject obj = stored.get(seqCell.getUserObject("id"));
            if (obj == null) {
                obj = BusinessDataServiceHelper.newDynamicObject(ENTITY);
                obj.set("schemeid", schemeId);
                obj.set("dimmapid", vo.getDimMapId());
                obj.set("scope", "1");
                obj.set("creator", RequestContext.get().getCurrUserId());
                obj.set("createtime", TimeServiceHelper.now());
                fillRow(obj, row);
            } else if (seqCell.getUserObject("ischange") != null) {
                fillRow(obj, row);
            } else {
                // Unchanged rows are kept and saved only if their position moved.
                keep.add(obj.getPkValue());
                if (obj.getInt("dseq") == seq) {
                    continue;
                }
            }
            obj.set("dseq", seq);
            saves.add(obj);
        }
        // Save and delete share one transaction; any runtime failure marks it for rollback and is
        // rethrown.
        try (TXHandle tx = TX.required(getClass().getName())) {
            try {
                DynamicObject[] saved = SaveServiceHelper.save(saves.toArray(new DynamicObject[0]));
                // Saved records, new ones included, join keep so the delete does not remove them.
                for (DynamicObject obj : saved) {
                    keep.add(obj.getPkValue());
                }
                QFilter delete = new QFilter("dimmapid", "=", vo.getDimMapId());
                // With nothing kept, every record of this dimension mapping is deleted, as when
                // all rows were emptied.
                if (!keep.isEmpty()) {
                    delete.and(new QFilter("id", "not in", keep));
                }
                DeleteServiceHelper.delete(ENTITY, delete.toArray());
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
        getSheet().getUserObject().remove("change");
        // 保存后按库中的记录重建，新增行带上 id
        buildSpread();
        getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "AbstractMemMapSheetHandel_2", "fi-bcm-formplugin"));
    }

    private void fillRow(DynamicObject obj, int row) {
        Cell target = getSheet().getCell(row, getTargetCol());
        obj.set("targmembnumber", text(row, getTargetCol()));
        obj.set("targmembname", text(row, getTargetCol() + 1));
        // Target id defaults to 0 when no member was chosen.
        obj.set("targmembid", target.getUserObject("tarId", 0L));
        obj.set("srcmembnumber", srcKey(row, false));
        obj.set("srcmembname", srcKey(row, true));
        obj.set("modifier", RequestContext.get().getCurrUserId());
        obj.set("modifytime", TimeServiceHelper.now());
        DynamicObjectCollection entries = obj.getDynamicObjectCollection("issinglemapentry");
        // Detail entries are rebuilt from scratch, one per source dimension with its id and code.
        entries.clear();
        // Limit -1 keeps trailing empty parts, e.g. "A," gives A and blank.
        String[] numbers = srcKey(row, false).split(",", -1);
        for (int i = 0; i < vo.getSourcePro().size(); i++) {
            DynamicObject entry = entries.addNew();
            entry.set("srcdim", vo.getSourcePro().get(i).getId());
            entry.set("srcmemnumber", numbers[i]);
        }
    }

    private long getSchemeId() {
        // Scheme of this dimension mapping; 0 when the mapping record is not found.
        DynamicObject map = QueryServiceHelper.queryOne("bcm_isdimmap", "scheme", new QFilter("id", "=", vo.getDimMapId()).toArray());
        return map == null ? 0L : map.getLong("scheme");
    }

    /**
     * 重置顺序：清除自定义排序，按源成员编码重新编号
     */
    public void resetSeq() {
        // Works on stored records only, ordered by source code text and numbered from 1; the sheet
        // and cached model are not rebuilt.
        DynamicObject[] rows = BusinessDataServiceHelper.load(ENTITY, "id,srcmembnumber,dseq",
                new QFilter("dimmapid", "=", vo.getDimMapId()).toArray(), "srcmembnumber");
        int seq = 0;
        for (DynamicObject obj : rows) {
            obj.set("dseq", ++seq);
        }
        SaveServiceHelper.save(rows);
    }
}
