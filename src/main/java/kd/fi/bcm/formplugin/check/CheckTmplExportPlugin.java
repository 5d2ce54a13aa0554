/*
 * Exports reconciliation template records to an Excel workbook and returns a temporary-file URL
 * for download. export loads the records with every bcm_checktmpl field and rewrites each one in
 * place: permission class, blank difference method, check configuration mapped to dimension
 * numbers by getCheckConfig, and detail scope signs suffixed with member numbers from
 * getMemberNumber. The records are then serialized to JSON. ExportUtil produces the header and
 * column format, with the difference mode and method option lists rebuilt. Each record is written
 * as rows, and writeFile stores the workbook under a name from genFileName.
 */
package kd.fi.bcm.formplugin.check;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableMap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.FormMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.web.actions.export.ExportSheetStyle;
import kd.bos.web.actions.export.ExportWriter;
import kd.bos.web.actions.export.ExportWriterFormat;
import kd.fi.bcm.business.export.ExportUtil;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.util.dynamicobject.DynamicObjectCollectionUtil;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DiffMethodEnum;
import kd.fi.bcm.common.enums.DiffModeEnum;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public class CheckTmplExportPlugin extends AbstractBaseFormPlugin {

    /**
     * Maps check configuration codes "1" to "6" to the dimension field names dim1 to dim6 and "7"
     * to AuditTrail; getCheckConfig drops any other code.
     */
    private static final Map<String, String> checkconfigs = new ImmutableMap.Builder<String, String>()
            .put("1", "dim1").put("2", "dim2").put("3", "dim3").put("4", "dim4")
            .put("5", "dim5").put("6", "dim6").put("7", "AuditTrail")
            .build();


    /**
     * filterParams select which records of entityName are loaded; template is the import template
     * id used for the column format and file name; the result is a temporary-file URL, or null
     * when no format is produced.
     */
    public String export( String routeAppId, String formId, Long modelId, QFilter[] filterParams, Long template, String entityName) throws IOException {
        // The streaming workbook keeps at most 50000 rows in memory and flushes older ones to
        // compressed temporary files; dispose in the finally block removes them even when export
        // fails or returns early.
        SXSSFWorkbook wb = new SXSSFWorkbook(50000);
        try {
        wb.setCompressTempFiles(true);
        SXSSFSheet sheet = wb.createSheet("sheet1");
        ExportSheetStyle styles = new ExportSheetStyle(wb);

        // Each writeData call starts at rowIndex+1, so the first record starts at row index 4; the
        // returned offset advances rowIndex, so a record that spans several entry rows pushes the
        // next record down.
        int rowIndex = 3;
        DynamicObject[] arrDimMapping = BusinessDataServiceHelper.load(entityName, String.join(",", EntityMetadataCache.getDataEntityType("bcm_checktmpl").getAllFields().keySet()),filterParams);

        // realdimNumbers maps each dimension number to its memberform for getMemberNumber, while
        // dim supplies the number and fieldmapped pairs for getCheckConfig.
        String modelCude = MemberReader.findModelNumberById(modelId);
        Map<String, String> realdimNumbers = getDimensions(modelId);

        DynamicObjectCollection dim = QueryServiceHelper.query("bcm_dimension", "number,fieldmapped", new QFilter("model", "=", modelId).toArray());

        for (DynamicObject dyn : arrDimMapping) {
            DynamicObject permClass = PermClassEntityHelper.getPermissionClassEntity(dyn);
            if (permClass != null) {
                dyn.set("permclass", permClass.getDynamicObject("permclass"));
            }
            // A difference method of "0" is exported as a blank cell instead of the code.
            if ("0".equals(dyn.getString("diffmethod"))) {
                dyn.set("diffmethod"," ");
            }

            getCheckConfig(dyn, dim);

            for (DynamicObject entry : dyn.getDynamicObjectCollection("entryentity")) {
                // elim_mycompany receives a copy of mycompany before the mycompany rows are
                // removed from the detail scope below.
                entry.set("elim_mycompany", entry.get("mycompany"));
                List<DynamicObject> detailscope = DynamicObjectCollectionUtil.getDynamicObjects(entry.getDynamicObjectCollection("detailscope"));
                // 释义维度 我方主体隐藏
                detailscope.removeIf(e -> "mycompany".equals(e.getString("sign")));
                // Sorting by sign here, and by elimsign below, gives every record the same
                // ordering of scope rows.
                detailscope.sort(Comparator.comparing(d -> d.getString("sign")));
                entry.set("detailscope",detailscope);

                for (DynamicObject detail : detailscope) {
                    // Each sign becomes "sign@@number". The number is the member number if the
                    // member is found; failing that it is "propertynumber:valuenumber" from a
                    // custom property value with the same id; failing that it is empty. Sign
                    // "dim1" with member "M01" gives "dim1@@M01".
                    String number = getMemberNumber(modelCude, realdimNumbers, detail, Boolean.FALSE);

                    if (StringUtils.isEmpty(number)) {
                        DynamicObject query = QueryServiceHelper.queryOne("bcm_definedpropertyvalue", "propertyid.number,number", new QFilter("id", "=",detail.getLong("memberid")).toArray());
                        if (query != null) {
                            number = query.getString("propertyid.number") + ":" + query.getString("number");
                        }
                    }
                    number = number==null?"": number;
                    detail.set("sign",detail.getString("sign")+"@@"+ number);
                }

                List<DynamicObject> elimdetailscope = DynamicObjectCollectionUtil.getDynamicObjects(entry.getDynamicObjectCollection("elimdetailscope"));
                elimdetailscope.sort(Comparator.comparing(d -> d.getString("elimsign")));
                entry.set("elimdetailscope",elimdetailscope);

                for (DynamicObject elimdetail : elimdetailscope) {
                    // The elimination scope gets the same "@@" encoding, using elimdimension and
                    // elimmemberid.
                    String number = getMemberNumber(modelCude, realdimNumbers, elimdetail, Boolean.TRUE);

                    if (StringUtils.isEmpty(number)) {
                        DynamicObject query = QueryServiceHelper.queryOne("bcm_definedpropertyvalue", "propertyid.number,number", new QFilter("id", "=",elimdetail.getLong("elimmemberid")).toArray());
                        if (query != null) {
                            number = query.getString("propertyid.number") + ":" + query.getString("number");
                        }
                    }
                    number = number==null?"": number;
                    elimdetail.set("elimsign",elimdetail.getString("elimsign")+ "@@" + number);
                }
            }
        }

        String json = SerializationUtils.toJsonString(arrDimMapping);
        JSONArray billArr = JSONArray.parseArray(json);
        String fileName = genFileName(template, entityName, "");
        // This model parameter decides below whether the MAXMAPPING option is offered.
        boolean isCheckMaxLineReplace = ConfigServiceHelper.getBoolParam(modelId, "isCheckMaxLineReplace");
        // The callback rewrites the drop-down options of the diffmode or diffmethod column as
        // "name # value" entries. diffmode keeps only visible enum values; diffmethod keeps all
        // values, except that MAXMAPPING needs the parameter to be on. Because of the else-if, a
        // format holding both keys gets only diffmode rewritten.
        ExportWriterFormat format = ExportUtil.getExportWriterFormatAndWriteHeadAndClearCTAndAT(wb, sheet, styles, routeAppId, formId, template, entityName, arrDimMapping, writerFormat -> {
            if (writerFormat != null && writerFormat.properties.containsKey("diffmode")) {
                ((Map) writerFormat.properties.get("diffmode")).compute("InputType", (k, v) -> {
                    if (v instanceof JSONArray) {
                        ((JSONArray) v).clear();
                        for (DiffModeEnum diffModeEnum : DiffModeEnum.values()) {
                            if (diffModeEnum.isVisible()) {
                                ((JSONArray) v).add(diffModeEnum.getName() + " # " + diffModeEnum.getValue());
                            }
                        }
                    }
                    return v;
                });
            } else if( writerFormat != null && writerFormat.properties.containsKey("diffmethod")){
                ((Map) writerFormat.properties.get("diffmethod")).compute("InputType", (k, v) -> {
                    if (v instanceof JSONArray) {
                        ((JSONArray) v).clear();
                        for (DiffMethodEnum diffMethodEnum : DiffMethodEnum.values()) {
                            if (diffMethodEnum == DiffMethodEnum.MAXMAPPING){
                                if(isCheckMaxLineReplace){
                                    ((JSONArray) v).add(diffMethodEnum.getName() + " # " + diffMethodEnum.getValue());
                                }
                            }else {
                                ((JSONArray) v).add(diffMethodEnum.getName() + " # " + diffMethodEnum.getValue());
                            }
                        }
                    }
                    return v;
                });
            }
        });
        // Without a format no data is written and null is returned, while the finally block still
        // disposes the workbook.
        if(format==null) {
            return null;
        }
        // The row-writing loop runs inside the trace span "bcmexport"/"export", which
        // try-with-resources closes afterwards.
        try (TraceSpan span = Tracer.create("bcmexport","export")) {
            for(int i=0; i<billArr.size(); i++) {
                JSONObject bill = billArr.getJSONObject(i);
                int offset = ExportWriter.writeData(wb, sheet, styles, bill, rowIndex+1, format, false, fileName, false);
                rowIndex += offset;
            }
        }
        return writeFile(wb, fileName);
        } finally {
            wb.dispose();
        }
    }


    /**
     * Picks the normal or elimination dimension and member id, resolves the dimension's memberform
     * through realdimNumbers and looks the member up in the model. NotFoundTreeNode yields an
     * empty string, which makes export fall back to the custom property lookup.
     */
    private String getMemberNumber(String modelCude, Map<String, String> realdimNumbers, DynamicObject detail, boolean isElim) {
        DynamicObject dimension = null;
        Long memberid = null;
        if (isElim) {
            dimension = detail.getDynamicObject("elimdimension");
            memberid = detail.getLong("elimmemberid");
        } else {
            dimension = detail.getDynamicObject("dimension");
            memberid =detail.getLong("memberid");
        }
        IDNumberTreeNode node = MemberReader.findMemberById(modelCude, realdimNumbers.get(dimension.getString("number")), memberid);
        if (IDNumberTreeNode.NotFoundTreeNode.equals(node)) {
            return "";
        } else {
            return node.getNumber();
        }
    }


    /**
     * A dimension number that appears twice keeps the memberform of the last row.
     */
    private Map<String, String> getDimensions(long modelid) {
        QFilter qf = new QFilter("model", "=", modelid);
        QFilter[] qfs = {qf};
        DynamicObjectCollection dcs = QueryServiceHelper.query("bcm_dimension", "number, memberform", qfs);
        Map<String, String> map = new HashMap<>(16);
        dcs.forEach(p -> {
            map.put(p.getString("number"), p.getString("memberform"));
        });
        return map;
    }

    /**
     * Uses the import template's name when template is positive and a template is found; otherwise
     * it uses the display name of the form's entity type, then appends month and day. A template
     * named "Tmpl" exported on 5 March gives "Tmpl_0305.xlsx".
     */
    private String genFileName(Long template, String billFormId, String fileNamePrefix) {
        String fileName = fileNamePrefix;
        DynamicObject templateData = null;
        if(template > 0) {
            templateData = QueryServiceHelper.queryOne("bos_importtemplate", "id,name", new QFilter[]{new QFilter("id", "=", template)});
        }
        if(templateData != null) {
            fileName += templateData.get("name");
        } else {
            BillEntityType listEntityType = (BillEntityType)EntityMetadataCache.getDataEntityType(FormMetadataCache.getFormConfig(billFormId).getEntityTypeId());
            fileName += listEntityType.getDisplayName();
        }

        LocalDate now = LocalDate.now();
        fileName += String.format("_%02d%02d", now.getMonthValue(), now.getDayOfMonth());
        fileName += ".xlsx";
        return fileName;
    }


    /**
     * The whole workbook is serialized into memory and handed to the temporary file cache with
     * timeout 10000, and the URL from saveAsUrl is returned; both streams are closed in finally.
     */
    private String writeFile(SXSSFWorkbook wb, String fileName) throws IOException {
        ByteArrayOutputStream outStream = null;
        ByteArrayInputStream inStream = null;
        try {
            outStream = new ByteArrayOutputStream();
            wb.write(outStream);
            outStream.flush();
            inStream = new ByteArrayInputStream(outStream.toByteArray());
            return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, inStream, 10000);
        } finally {
            if(outStream != null) {
                outStream.close();
            }
            if(inStream != null) {
                inStream.close();
            }
        }
    }


    /**
     * 对账类型映射
     */
    private void getCheckConfig(DynamicObject dyn,DynamicObjectCollection dim) {
        // Codes are split on commas and sorted as strings. Code "7" adds AuditTrail directly,
        // while codes "1" to "6" add the numbers of all model dimensions whose fieldmapped equals
        // dim1 to dim6. For "3,1,7", with dimension A mapped to dim1 and B to dim3,
        // checkconfignumber becomes "A,B,AuditTrail".
        String[] checkconfig = dyn.getString("checkconfig").split(",");
        List<String> collect1 = Arrays.stream(checkconfig).sorted(Comparator.comparing(e -> e)).collect(Collectors.toList());
        List<String> list = new ArrayList<>(16);
        collect1.forEach(e -> {
            if (StringUtils.isNotEmpty(e) && checkconfigs.containsKey(e)){
                if(0== Integer.parseInt(e)||7== Integer.parseInt(e)||8== Integer.parseInt(e)|| 9== Integer.parseInt(e)){
                    list.add(checkconfigs.get(e));
                }else {
                    List<String> collect = dim.stream().filter(n -> StringUtils.isNotEmpty(n.getString("fieldmapped"))).filter(n -> n.getString("fieldmapped").equals(checkconfigs.get(e))).map(n -> n.getString("number")).collect(Collectors.toList());
                    list.addAll(collect);
                }
            }
        });
        // When no code yields anything, both checkconfignumber and checkconfig are cleared so
        // neither shows a value in the export.
        if(list.size()>0){
            dyn.set("checkconfignumber",Joiner.on(",").join(list));
        } else {
            dyn.set("checkconfignumber","");
            dyn.set("checkconfig","");
        }
    }
}
