/*
 * Each test opens existing model 880101 as a bill, changes one setting, and saves with btn_edit.
 * It then reads period members, cube members, measures and scenes to see what the save added. The
 * period helper finds a member of this model by number, and every test begins from reset data.
 */
package kd.fi.bcm.formplugin.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.StandInDatabase;
import kd.bos.launcher.Launcher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 体系编辑（bcm_model）：修改已有体系时，新开启的期间粒度补充预置的期间成员（含多维库成员）与该粒度的预置情景；
 * 开启数据来源标记时在多维库中增加度量。
 */
class ModelEditTest {

    /**
     * In the cube queries below, this model's cube is addressed as RM88.
     */
    private static final long MODEL = 880101L;

    @BeforeEach
    void freshData() {
        StandInDatabase.reset();
    }

    /**
     * The filter covers both model and number, so a member with the same number in another model
     * is not picked up.
     */
    private static DynamicObject period(String number) {
        return QueryServiceHelper.queryOne("bcm_periodmembertree", "id,parent,level,isleaf,dseq,longnumber",
                new QFilter[]{new QFilter("model", "=", MODEL).and("number", "=", number)});
    }

    @Test
    void enablingQuarterGranularityAddsTheQuarterTreeAndItsScenario() {
        // Both quarter flags are set before btn_edit, so a single save carries them together.
        Launcher l = Launcher.openBill("bcm_model", MODEL, null)
                .play("set:isdetailtoqrt=bool:true", "set:qrtincludeyear=bool:true", "click:btn_edit");
        // The shown log is the failure message, so a failed save reports what the form displayed.
        assertTrue(l.shown().contains("success: 保存成功。"), l.shown().toString());
        DynamicObject year = period("Q_Y");
        // Q_Y hangs under node 880121 with display sequence 13, the same parent and sequence M_M13
        // gets in the period-13 test.
        assertEquals(880121L, year.getLong("parent"));
        assertEquals(13, year.getInt("dseq"));
        DynamicObject q3 = period("Q_Q3");
        assertEquals(year.getLong("id"), q3.getLong("parent"));
        // The long number joins the dimension, the year node and the quarter with "!", which
        // places Q_Q3 directly under Q_Y.
        assertEquals("Period!Q_Y!Q_Q3", q3.getString("longnumber"));
        assertTrue(q3.getBoolean("isleaf"));
        // The quarter must also exist in the cube member table of RM88 with Q_Y as its parent, not
        // only in the member tree.
        assertEquals("Q_Y", DB.query(DBRoute.of("olap"), "select fparent from t_olap_member where fcube = ? and fdim = ? and fnumber = ?",
                new Object[]{"RM88", "Period", "Q_Q3"}, rs -> rs.next() ? rs.getString(1) : null));
        DynamicObject scene = BusinessDataServiceHelper.load("bcm_scenemembertree", "number,sceneperiod",
                new QFilter[]{new QFilter("model", "=", MODEL).and("number", "=", "QRpt")})[0];
        DynamicObjectCollection periods = scene.getDynamicObjectCollection("sceneperiod");
        // After the save, the QRpt scene must carry four scene periods.
        assertEquals(4, periods.size());
        assertTrue(QueryServiceHelper.queryOne("bcm_model", "isdetailtoqrt", new QFilter[]{new QFilter("id", "=", MODEL)})
                .getBoolean("isdetailtoqrt"));
        // month granularity was already on: no month members are added again
        List<DynamicObject> months = QueryServiceHelper.query("bcm_periodmembertree", "id",
                new QFilter[]{new QFilter("model", "=", MODEL).and("number", "=", "M_M01")});
        // A count of exactly one also shows that the existing member still matches the filter.
        assertEquals(1, months.size());
    }

    @Test
    void sourceMarkAddsTheSourceMeasureOnceConfirmed() {
        // The confirm:ok step answers the prompt raised by turning the source mark on, before
        // btn_edit saves.
        Launcher.openBill("bcm_model", MODEL, null)
                .play("set:issourcemeasure=bool:true", "confirm:ok", "click:btn_edit");
        // The callback returns rs.next(), so the result is TRUE only when cube RM88 holds a
        // FSOURCE measure row.
        assertEquals(Boolean.TRUE, DB.query(DBRoute.of("olap"), "select 1 from t_olap_measure where fcube = ? and fnumber = ?",
                new Object[]{"RM88", "FSOURCE"}, rs -> rs.next()));
    }

    @Test
    void switchingOnPeriod13AddsTheThirteenthMonthAfterDecember() {
        Launcher.openBill("bcm_model", MODEL, null).play("set:monthinclude13=bool:true", "click:btn_edit");
        // member.number reads the cube member linked to the period node, so the last assertion
        // checks both stores at once.
        DynamicObject m13 = QueryServiceHelper.queryOne("bcm_periodmembertree", "parent,dseq,longnumber,relatednumber,member.number",
                new QFilter[]{new QFilter("model", "=", MODEL).and("number", "=", "M_M13")});
        assertEquals(880121L, m13.getLong("parent"));
        assertEquals(13, m13.getInt("dseq"));
        assertEquals("Period!M_M13", m13.getString("longnumber"));
        // relatednumber points the thirteenth month back to M_M12.
        assertEquals("M_M12", m13.getString("relatednumber"));
        assertEquals("M_M13", m13.getString("member.number"));
    }
}
