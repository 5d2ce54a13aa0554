/*
 * Tests CellMappingHandle. batchSheetCellMapping matches a stored template against an uploaded
 * Excel attachment, and getCouple pairs cells between two sides. The first test builds template
 * layout BS39 in a SpreadManager and writes its JSON into t_bcm_template. It then uploads a
 * workbook with sheet BS and reads back the mapping status and JSON saved for sheet mapping
 * 390021. points builds the value map getCouple reads, and reset runs after each test because the
 * first test writes records.
 */
package kd.fi.bcm.formplugin.intergration.scheme.handle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.StandInDatabase;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.intergration.vo.CellPointModel;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;

class CellMappingHandleTest {

    @AfterEach
    void reset() {
        StandInDatabase.reset();
    }

    /** template BS39: one area A1:C4 whose third row floats; the scheme's attachment holds sheet BS only */
    @Test
    void sheetCellsAreMappedInGroupsAroundTheFloatingRowAndMissingSheetsReported() throws Exception {
        SpreadManager sm = new SpreadManager("BS39", null);
        sm.getBook().getSheet(0).getCell(3, 2);
        // Zero-based rows 0 to 3 and columns 0 to 2 give the area A1:C4.
        PositionInfo area = new PositionInfo(0, 0, 3, 2);
        // The base point A3:B3 marks the third row as floating; the saved floatArea reports it
        // across the area's width as A3:C3.
        area.getBasePoints().add(new BasePointInfo("A3:B3"));
        sm.getPositionInfos().add(area);
        // The serialized SpreadManager replaces frptdata of template 390011, so the mapping runs
        // against this layout.
        DB.execute(DBRoute.base, "UPDATE t_bcm_template SET frptdata = ? WHERE fid = ?", new Object[]{JsonSerializerUtil.toJson(sm), 390011L});
        try (XSSFWorkbook book = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = book.createSheet("BS");
            String[][] rows = {{"项目", "期末"}, {"货币资金", "100"}, {"应收账款", "30"}, {"合计", "130"}};
            for (int r = 0; r < rows.length; r++) {
                Row row = sheet.createRow(r);
                row.createCell(0).setCellValue(rows[r][0]);
                // Only the header row keeps text in column B; the other rows hold numbers, which
                // the mapping JSON later shows as 100.0.
                if (r > 0) {
                    row.createCell(1).setCellValue(Double.parseDouble(rows[r][1]));
                } else {
                    row.createCell(1).setCellValue(rows[r][1]);
                }
            }
            book.write(out);
            // Uploaded under a path containing 390001, the same id that is passed as the first
            // argument below.
            FileServiceFactory.getAttachmentFileService().upload(new FileItem("jq.xlsx", "bcm/is/390001/jq.xlsx", new ByteArrayInputStream(out.toByteArray())));
        }

        // Two sheet mappings are requested; the result is "CF;" since the attachment holds only
        // sheet BS.
        assertEquals("CF;", CellMappingHandle.batchSheetCellMapping(390001L, Arrays.asList(390021L, 390022L)));

        assertEquals(1, QueryServiceHelper.queryOne("bcm_issheetmapping", "mappingstatus", new QFilter("id", "=", 390021L).toArray()).getInt("mappingstatus"));
        JSONObject json = JSONObject.parseObject(QueryServiceHelper.queryOne("bcm_iscellmappingdata", "mappingjson",
                new QFilter("sheetmappingid", "=", 390021L).toArray()).getString("mappingjson"));
        assertEquals(Collections.singletonList("A3:C3"), json.getJSONArray("floatArea"));
        JSONArray data = json.getJSONArray("data");
        // Groups follow the floating row: g_1 before it, f_1 for it and g_2 after it.
        assertEquals(Arrays.asList("g_1", "f_1", "g_2"), Arrays.asList(firstKey(data, 0), firstKey(data, 1), firstKey(data, 2)));
        assertEquals(4, data.getJSONObject(0).getJSONArray("g_1").size());
        // Keys read as zero-based row#column: 1#1 is Excel B2, holding 100.0, and 2#0 below is A3,
        // holding 应收账款.
        assertEquals(Arrays.asList("1#1", "[-1,100.0]"), data.getJSONObject(0).getJSONArray("g_1").getJSONObject(3).getJSONArray("1#1"));
        assertEquals(Arrays.asList("2#0", "[-1,应收账款]"), data.getJSONObject(1).getJSONArray("f_1").getJSONObject(0).getJSONArray("2#0"));
    }

    private static String firstKey(JSONArray data, int i) {
        // Each object in data holds a single group key, so the first key is that group's name.
        return data.getJSONObject(i).keySet().iterator().next();
    }

    /** a pair is made only where both sides name each other; a chain follows the other side's choice */
    @Test
    void cellsPairOnlyWhenBothSidesNameEachOther() {
        Map<String, Map<String, Object>> left = new LinkedHashMap<>();
        left.put("L1", points("R1"));
        left.put("L2", points("R1"));
        left.put("L3", points("R3"));
        Map<String, Map<String, Object>> right = new LinkedHashMap<>();
        right.put("R1", points("L2"));
        right.put("R3", points("L9"));
        Map<String, String> res = new HashMap<>();
        new CellMappingHandle().getCouple(left, null, right, res, new HashSet<>(), 0);
        // L1 and L2 both name R1, but R1 names L2, so only L2 pairs; L3 names R3, whose choice L9
        // is not on the left, so no pair forms.
        assertEquals(Collections.singletonMap("L2", "R1"), res);
        assertTrue(left.isEmpty());
        // Every left entry is consumed and R1 leaves the right side once paired, while the
        // unpaired R3 stays.
        assertEquals(Collections.singleton("R3"), right.keySet());
    }

    /** many cells without a counterpart are each dropped in turn, however many there are */
    @Test
    void manyUnmatchedCellsFinish() {
        Map<String, Map<String, Object>> left = new LinkedHashMap<>();
        // Each of the 100000 left cells names an absent right cell, and the right side is empty.
        for (int i = 0; i < 100000; i++) {
            left.put("L" + i, points("R" + i));
        }
        new CellMappingHandle().getCouple(left, null, new HashMap<>(), new HashMap<>(), new HashSet<>(), 0);
        assertTrue(left.isEmpty());
    }

    private static Map<String, Object> points(String... coordinates) {
        Map<String, Object> value = new HashMap<>();
        // Each coordinate string becomes one CellPointModel, stored as a list under the
        // CellPointModelList key.
        value.put("CellPointModelList", Arrays.stream(coordinates).map(CellPointModel::new).collect(java.util.stream.Collectors.toList()));
        return value;
    }
}
