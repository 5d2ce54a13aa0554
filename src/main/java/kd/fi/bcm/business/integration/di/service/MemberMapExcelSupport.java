/*
 * Writes and reads bcm_issinglemap member mappings as Excel, one sheet per dimension mapping, with
 * the columns source number, source name, target number and target name. Subclasses choose the
 * link field through keyField, and callers pass the MapSheet list for the mappings involved. write
 * fills a workbook and records exported targets that no longer exist in errors. read parses an
 * uploaded file, checks each row against the target dimension, merges rows with stored mappings by
 * source number, and saves everything in one transaction. Row failures build up in errorMsgs and
 * the saved count sits in successCount, so an instance keeps state between calls.
 */
package kd.fi.bcm.business.integration.di.service;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.integration.model.ImportFailData;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * 成员映射（bcm_issinglemap）的 Excel 导入导出：每个维度映射一个页签，列为源成员编码、源成员名称、目标成员编码、目标成员名称。
 * 集成方案的映射按 dimmapid 关联，公共映射按 pubmappingid（映射集分录）关联。
 */
public abstract class MemberMapExcelSupport {

    /**
     * The entity holds one record per mapped source member.
     */
    public static final String ENTITY = "bcm_issinglemap";

    /** 一个维度映射：页签名、目标维度与所属体系 */
    protected static class MapSheet {
        final long id;
        final String name;
        final String targDim;
        final String modelNum;
        final long schemeId;

        public MapSheet(long id, String name, String targDim, String modelNum, long schemeId) {
            this.id = id;
            // A null or empty name falls back to the id. WorkbookUtil.createSafeSheetName then
            // replaces characters Excel forbids and cuts the name to 31 characters, so two
            // mappings can end up with the same sheet name; write and read handle that with a
            // name_id suffix.
            this.name = WorkbookUtil.createSafeSheetName(name == null || name.isEmpty() ? String.valueOf(id) : name);
            this.targDim = targDim;
            this.modelNum = modelNum;
            this.schemeId = schemeId;
        }
    }

    /**
     * Export warnings, one per exported row whose target member cannot be found; the list is only
     * appended to, so it grows over calls on one instance.
     */
    private final List<String> errors = new ArrayList<>();

    /**
     * Import failures as ImportFailData entries (sheet, 1-based Excel row, message); this list is
     * also only appended to.
     */
    private final List<Object> errorMsgs = new ArrayList<>();

    /**
     * Set only after the save succeeds, replacing any earlier value with the number of rows saved.
     */
    private int successCount;

    /** 关联维度映射的字段：dimmapid 或 pubmappingid */
    protected abstract String keyField();

    /**
     * The caption order is the column order that read relies on: 0 source number, 1 source name, 2
     * target number, 3 target name.
     */
    static String[] captions() {
        return new String[]{ResManager.loadKDString("源成员编码", "MemberMapExcelSupport_0", "fi-bcm-business"),
                ResManager.loadKDString("源成员名称", "MemberMapExcelSupport_1", "fi-bcm-business"),
                ResManager.loadKDString("目标成员编码", "MemberMapExcelSupport_2", "fi-bcm-business"),
                ResManager.loadKDString("目标成员名称", "MemberMapExcelSupport_3", "fi-bcm-business")};
    }

    protected XSSFWorkbook write(List<MapSheet> maps, boolean withData) {
        XSSFWorkbook workbook = new XSSFWorkbook();
        String[] captions = captions();
        for (MapSheet map : maps) {
            // A mapping whose name is already used as a sheet gets name_id instead. For example,
            // two mappings both named Entity with ids 5 and 9 become the sheets Entity and
            // Entity_9.
            Sheet sheet = workbook.getSheet(map.name) == null ? workbook.createSheet(map.name) : workbook.createSheet(map.name + "_" + map.id);
            Row header = sheet.createRow(0);
            for (int i = 0; i < captions.length; i++) {
                header.createCell(i).setCellValue(captions[i]);
            }
            // Templates stop after the header row.
            if (!withData) {
                continue;
            }
            // Data rows start at row 1, below the header, and follow dseq order.
            int r = 1;
            for (DynamicObject mem : QueryServiceHelper.query(ENTITY, "srcmembnumber,srcmembname,targmembnumber,targmembname",
                    new QFilter(keyField(), "=", map.id).toArray(), "dseq")) {
                Row row = sheet.createRow(r++);
                String targ = mem.getString("targmembnumber");
                String[] values = {mem.getString("srcmembnumber"), mem.getString("srcmembname"), targ, mem.getString("targmembname")};
                for (int i = 0; i < values.length; i++) {
                    // Null fields are written as empty cells.
                    row.createCell(i).setCellValue(values[i] == null ? "" : values[i]);
                }
                // Each row's target number is checked against the target dimension; a missing
                // member is reported but the row is still exported.
                if (findTarget(map, targ) == null) {
                    errors.add(String.format(ResManager.loadKDString("%1$s：目标成员%2$s已不存在", "MemberMapExcelSupport_4", "fi-bcm-business"), map.name, targ));
                }
            }
        }
        return workbook;
    }

    /**
     * Returns null when the sheet has no target dimension, when the number is null or empty, or
     * when MemberReader returns the NotFoundTreeNode sentinel. Callers treat null as not found.
     */
    private static IDNumberTreeNode findTarget(MapSheet map, String number) {
        if (map.targDim == null || number == null || number.isEmpty()) {
            return null;
        }
        IDNumberTreeNode node = MemberReader.findMemberByNumber(map.modelNum, map.targDim, number);
        return node == IDNumberTreeNode.NotFoundTreeNode ? null : node;
    }

    /** 按页签名导入所选维度映射的成员映射；deleteBeforeSave 时先删除该映射下原有的成员映射，否则按源成员编码覆盖并新增 */
    protected void read(String url, List<MapSheet> maps, boolean deleteBeforeSave) {
        // Saves and deletes from all sheets are collected first and written only after the whole
        // file has been read, so a failure while reading leaves stored data unchanged.
        List<DynamicObject> saves = new ArrayList<>();
        List<Object> deletes = new ArrayList<>();
        DataFormatter formatter = new DataFormatter();
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url);
             XSSFWorkbook workbook = new XSSFWorkbook(in)) {
            for (MapSheet map : maps) {
                // The suffixed name_id sheet is tried first, to match how write names duplicates.
                // A mapping with no matching sheet is skipped, and its stored rows stay even with
                // deleteBeforeSave.
                Sheet sheet = workbook.getSheet(map.name + "_" + map.id) != null ? workbook.getSheet(map.name + "_" + map.id) : workbook.getSheet(map.name);
                if (sheet == null) {
                    continue;
                }
                QFilter mapFilter = new QFilter(keyField(), "=", map.id);
                // Stored rows of this mapping are keyed by source number. seq ends at the highest
                // existing dseq, so new rows continue after it: with stored 1 to 7, new rows get
                // 8, 9 and so on.
                Map<String, DynamicObject> exists = new HashMap<>();
                int seq = 0;
                for (DynamicObject mem : BusinessDataServiceHelper.load(ENTITY,
                        "id,srcmembnumber,dseq,srcmembname,targmembnumber,targmembname,targmembid,modifier,modifytime", mapFilter.toArray())) {
                    exists.put(mem.getString("srcmembnumber"), mem);
                    seq = Math.max(seq, mem.getInt("dseq"));
                }
                // Collects the source numbers seen in this sheet, for duplicate checks and for
                // deleteBeforeSave. A number is added before the target check, so a row that then
                // fails on its target still keeps its stored mapping from being deleted.
                Set<String> inFile = new HashSet<>();
                // Row 0 is the header. getLastRowNum is inclusive, and rows that were never
                // created come back null and are skipped.
                for (int r = 1; r <= sheet.getLastRowNum(); r++) {
                    Row row = sheet.getRow(r);
                    if (row == null) {
                        continue;
                    }
                    String[] values = new String[4];
                    for (int i = 0; i < values.length; i++) {
                        // DataFormatter returns each cell's text as displayed, and an absent cell
                        // as an empty string; the result is then trimmed.
                        values[i] = formatter.formatCellValue(row.getCell(i)).trim();
                    }
                    // Rows with all four columns blank are skipped with no error.
                    if (String.join("", values).isEmpty()) {
                        continue;
                    }
                    // The checks run in order: empty source or target number, source number
                    // repeated in the file, unknown target member. Only the first failure is
                    // recorded for the row.
                    IDNumberTreeNode target = findTarget(map, values[2]);
                    String error = null;
                    if (values[0].isEmpty() || values[2].isEmpty()) {
                        error = ResManager.loadKDString("源成员编码和目标成员编码不能为空。", "MemberMapExcelSupport_5", "fi-bcm-business");
                    } else if (!inFile.add(values[0])) {
                        error = String.format(ResManager.loadKDString("源成员“%s”在文件中重复。", "MemberMapExcelSupport_6", "fi-bcm-business"), values[0]);
                    } else if (target == null) {
                        error = String.format(ResManager.loadKDString("目标成员“%s”不存在。", "MemberMapExcelSupport_7", "fi-bcm-business"), values[2]);
                    }
                    if (error != null) {
                        // The row number is reported as Excel shows it: sheet index r 1 is Excel
                        // row 2.
                        errorMsgs.add(new ImportFailData(map.name, r + 1, error));
                        continue;
                    }
                    // An existing mapping for the source number is updated in place. Otherwise a
                    // new record gets the next seq, the scheme id, creator data and one
                    // issinglemapentry row holding the source number.
                    DynamicObject mem = exists.get(values[0]);
                    if (mem == null) {
                        mem = BusinessDataServiceHelper.newDynamicObject(ENTITY);
                        mem.set(keyField(), map.id);
                        mem.set("schemeid", map.schemeId);
                        mem.set("srcmembnumber", values[0]);
                        mem.set("dseq", ++seq);
                        mem.set("creator", RequestContext.get().getCurrUserId());
                        mem.set("createtime", new Date());
                        mem.getDynamicObjectCollection("issinglemapentry").addNew().set("srcmemnumber", values[0]);
                    }
                    // Target number, name and id come from the resolved member, not from the file,
                    // so column 3 is never read; the source name comes from column 1.
                    mem.set("srcmembname", values[1]);
                    mem.set("targmembnumber", target.getNumber());
                    mem.set("targmembname", target.getName());
                    mem.set("targmembid", target.getId());
                    mem.set("modifier", RequestContext.get().getCurrUserId());
                    mem.set("modifytime", new Date());
                    saves.add(mem);
                }
                // With deleteBeforeSave, stored rows whose source number never appeared in the
                // sheet are deleted. Rows present in the file are updated, not recreated.
                if (deleteBeforeSave) {
                    for (Map.Entry<String, DynamicObject> e : exists.entrySet()) {
                        if (!inFile.contains(e.getKey())) {
                            deletes.add(e.getValue().getPkValue());
                        }
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            // Any IO or runtime failure while opening or reading the file becomes a KDBizException
            // carrying the original message.
            throw new KDBizException(String.format(ResManager.loadKDString("读取导入文件失败：%s", "MemberMapExcelSupport_8", "fi-bcm-business"), e.getMessage()));
        }
        // The delete and save run in one required transaction; any failure marks it for rollback
        // and is rethrown.
        try (TXHandle tx = TX.required()) {
            try {
                if (!deletes.isEmpty()) {
                    DeleteServiceHelper.delete(ENTITY, new QFilter("id", "in", deletes).toArray());
                }
                SaveServiceHelper.save(saves.toArray(new DynamicObject[0]));
            } catch (Throwable e) {
                tx.markRollback();
                throw e;
            }
        }
        // Updated and new rows are counted together.
        successCount = saves.size();
    }

    /** 导出时发现的问题（目标成员已不存在等） */
    public List<String> getErrors() {
        return errors;
    }

    public List<Object> getErrorMsgs() {
        return errorMsgs;
    }

    public Integer getSuccessCount() {
        return successCount;
    }

    /**
     * Takes a Number, or anything whose string form parses as a long; any other value makes
     * Long.parseLong throw NumberFormatException.
     */
    static long toLong(Object id) {
        return id instanceof Number ? ((Number) id).longValue() : Long.parseLong(String.valueOf(id));
    }
}
