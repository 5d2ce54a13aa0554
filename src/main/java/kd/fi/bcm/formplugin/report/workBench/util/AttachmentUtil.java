/*
 * Reads and writes report attachments held in two entities. The first is a note record
 * (bcm_chknoteinfo), either per whole report, keyed by template and the report's dimension
 * members, or per cell, keyed by a dimension combination string. The second is attachment records
 * (bcm_chkattachment) that point at a note. getCHKNoteInfo finds or creates the note.
 * saveAttachmentDataForReport then stores each uploaded file both as an attachment of that note
 * and as a bos_attachment row on the note's attachment panel. The query helpers load attachments
 * with their note fields and turn them into list rows.
 */
package kd.fi.bcm.formplugin.report.workBench.util;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.chkcheck.model.DimensionCombination;
import kd.fi.bcm.common.enums.report.AttachmentTypeEnum;

/**
 * 报表附件：附件说明 bcm_chknoteinfo（整表附件按报表维度，单元格附件按维度组合串）及其附件 bcm_chkattachment
 */
public class AttachmentUtil {

    private static final String NOTEINFO = "bcm_chknoteinfo";
    /**
     * Each pair gives the key in the caller's recordFilter map first, then the note field that is
     * filtered on and set.
     */
    private static final String[][] RECORD_FIELDS = {{"bcm_entitymembertree", "entity"}, {"bcm_scenemembertree", "scene"},
            {"bcm_fymembertree", "year"}, {"bcm_periodmembertree", "period"}, {"bcm_currencymembertree", "currency"}};

    private AttachmentUtil() {
    }

    /**
     * 整表附件的过滤：报表维度（成员实体 -> 成员 id）与模板；withNoteInfoPrefix 为 true 时用于查询附件（字段前加 noteinfo.）
     */
    public static QFilter getAttachmentReportFilter(Map<String, Long> recordFilter, long templateId, boolean withNoteInfoPrefix) {
        // The noteinfo. prefix lets the same filter run against bcm_chkattachment through its
        // noteinfo reference.
        String p = withNoteInfoPrefix ? "noteinfo." : "";
        QFilter filter = new QFilter(p + "attachmenttype", "=", AttachmentTypeEnum.REPORT.getNumber()).and(p + "template", "=", templateId);
        for (String[] f : RECORD_FIELDS) {
            Long id = recordFilter.get(f[0]);
            // Dimensions missing from recordFilter add no condition. For example, a map with only
            // entity and period matches notes for any scenario, year or currency.
            if (id != null) {
                filter = filter.and(p + f[1], "=", id);
            }
        }
        return filter;
    }

    /**
     * 报表（isReport）或单元格（维度组合 dc）的附件说明，没有时建立并保存
     */
    public static DynamicObject getCHKNoteInfo(long modelId, long templateId, Map<String, Long> recordFilter, DimensionCombination dc,
            boolean isReport) {
        // Cell notes match only on type and dimension string, and recordFilter is not used. In
        // this branch dc must be non-null.
        QFilter filter = isReport ? getAttachmentReportFilter(recordFilter, templateId, false)
                : new QFilter("attachmenttype", "=", AttachmentTypeEnum.CELL.getNumber()).and("dimensionstr", "=", dc.getDimensionCombineStr());
        // The model condition is added in both cases.
        filter = filter.and("model", "=", modelId);
        // Only id is loaded, so an existing note comes back with just its key, while a newly
        // created note carries every field set below.
        DynamicObject note = BusinessDataServiceHelper.loadSingle(NOTEINFO, "id", new QFilter[]{filter});
        if (note != null) {
            return note;
        }
        note = BusinessDataServiceHelper.newDynamicObject(NOTEINFO);
        note.set("model_id", modelId);
        note.set("attachmenttype", isReport ? AttachmentTypeEnum.REPORT.getNumber() : AttachmentTypeEnum.CELL.getNumber());
        if (isReport) {
            note.set("template_id", templateId);
            for (String[] f : RECORD_FIELDS) {
                if (recordFilter.get(f[0]) != null) {
                    // Reference fields are set by id through the _id suffix.
                    note.set(f[1] + "_id", recordFilter.get(f[0]));
                }
            }
        } else {
            note.set("dimensionstr", dc.getDimensionCombineStr());
        }
        // Saving here gives a new note its primary key, which saveAttachmentDataForReport then
        // writes into each attachment.
        SaveServiceHelper.save(new DynamicObject[]{note});
        return note;
    }

    /**
     * 上传的文件（name, url, uid, size, type, description）记为附件说明的附件，并登记为其附件面板的附件
     */
    public static void saveAttachmentDataForReport(List<Map<String, Object>> urls, DynamicObject noteInfo) {
        // The request context's user id must parse as a long.
        long userId = Long.parseLong(RequestContext.get().getUserId());
        Date now = new Date();
        for (Map<String, Object> url : urls) {
            DynamicObject att = BusinessDataServiceHelper.newDynamicObject("bcm_chkattachment");
            att.set("noteinfo_id", noteInfo.getPkValue());
            att.set("name", str(url.get("name")));
            att.set("url", str(url.get("url")));
            att.set("uid", str(url.get("uid")));
            att.set("description", str(url.get("description")));
            att.set("modifier_id", userId);
            att.set("modifydate", now);
            DynamicObject bos = BusinessDataServiceHelper.newDynamicObject("bos_attachment");
            bos.set("fbilltype", NOTEINFO);
            bos.set("finterid", String.valueOf(noteInfo.getPkValue()));
            bos.set("fattachmentpanel", "attachmentpanelap");
            bos.set("fnumber", str(url.get("uid")));
            bos.set("fattachmentname", str(url.get("name")));
            bos.set("fextname", str(url.get("type")));
            // size may arrive as a number or as text. A missing size becomes 0, and text that is
            // not numeric throws a NumberFormatException.
            bos.set("fattachmentsize", url.get("size") == null ? 0L : Long.parseLong(url.get("size").toString()));
            bos.set("url", str(url.get("url")));
            bos.set("fcreatetime", now);
            // The two records are saved in separate calls, so if the second save fails, the first
            // stays saved.
            SaveServiceHelper.save(new DynamicObject[]{att});
            SaveServiceHelper.save(new DynamicObject[]{bos});
        }
    }

    /** 附件（bcm_chkattachment）及其附件说明的类型、维度组合串 */
    public static kd.bos.dataentity.entity.DynamicObjectCollection getAttachmentDynamicObjects(QFilter filter) {
        return kd.bos.servicehelper.QueryServiceHelper.query("bcm_chkattachment",
                "id,uid,name,url,description,modifier,modifydate,noteinfo.id,noteinfo.attachmenttype,noteinfo.dimensionstr",
                new QFilter[]{filter});
    }

    /** 附件的地址 */
    public static List<String> getAttUrls(QFilter filter) {
        // One entry per attachment, in query order, including null urls.
        List<String> urls = new java.util.ArrayList<>();
        for (DynamicObject att : getAttachmentDynamicObjects(filter)) {
            urls.add(att.getString("url"));
        }
        return urls;
    }

    /**
     * 附件列表的一行：uid、附件名称 attname、说明 attdesc、修改人 attmodifier、修改时间 attmodifydate、类型 atttype（报表/单元格）、
     * 单元格附件所在的单元格 cellatt（单元格地址的列表，整表附件为空列表）
     */
    public static Map<String, Object> getAttachmentRow(DynamicObject att, String cellPos, String attType) {
        Map<String, Object> row = new java.util.HashMap<>(8);
        row.put("uid", att.getString("uid"));
        row.put("attname", att.getString("name"));
        row.put("attdesc", att.getString("description"));
        row.put("attmodifier", att.get("modifier"));
        row.put("attmodifydate", att.get("modifydate"));
        row.put("atttype", attType);
        List<String> cells = new java.util.ArrayList<>(2);
        // A null or empty cellPos leaves cellatt as an empty list, which is how whole report
        // attachments appear.
        if (cellPos != null && !cellPos.isEmpty()) {
            cells.add(cellPos);
        }
        row.put("cellatt", cells);
        return row;
    }

    private static String str(Object o) {
        // Missing upload fields are stored as empty strings.
        return o == null ? "" : o.toString();
    }
}
