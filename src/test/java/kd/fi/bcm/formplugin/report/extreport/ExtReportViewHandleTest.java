/*
 * Checks that lockExtSourceCols sends one lock, only for the Entity-tagged column of the area that
 * has ExtendInfo, by recording its client calls through a proxy.
 */
package kd.fi.bcm.formplugin.report.extreport;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.form.IClientViewProxy;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.extend.ExtendInfo;

class ExtReportViewHandleTest {

    @Test
    void locksEntityColumnOfExtAreasOnly() {
        List<Object[]> sent = new ArrayList<>();
        IClientViewProxy proxy = new IClientViewProxy() {
            public void addAction(String action, Object param) {
            }

            // Records the control key, the method and the first argument of each call; addAction
            // calls are dropped.
            public void invokeControlMethod(String key, String method, Object... args) {
                sent.add(new Object[]{key, method, args[0]});
            }
        };
        SpreadManager sm = new SpreadManager();
        // Covers rows 3 to 5 and columns 1 to 4, zero-based. The area at rows 8 to 9 has no
        // ExtendInfo and must get no lock.
        PositionInfo ext = new PositionInfo(3, 1, 5, 4);
        ext.setExtendInfo(new ExtendInfo());
        sm.getPositionInfos().add(ext);
        sm.getPositionInfos().add(new PositionInfo(8, 1, 9, 4));
        for (int c = 0; c <= 4; c++) {
            sm.getBook().getSheet(0).getCell(2, c);
        }
        // The tag sits in row 2, just above the extend area, at column 3. The expected lock is
        // r=3, c=3, row count 5-3+1=3 and column count 1.
        sm.getBook().getSheet(0).getCell(2, 3).setUserObject("EXTColNumber", "Entity");

        new ExtReportViewHandle(proxy, "report", null).lockExtSourceCols(sm);

        assertEquals(1, sent.size());
        assertEquals("report", sent.get(0)[0]);
        Map<?, ?> cell = (Map<?, ?>) ((List<?>) sent.get(0)[2]).get(0);
        assertEquals("3,3,3,1", cell.get("r") + "," + cell.get("c") + "," + cell.get("rc") + "," + cell.get("cc"));
    }
}
