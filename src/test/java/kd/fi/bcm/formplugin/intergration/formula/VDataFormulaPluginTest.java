package kd.fi.bcm.formplugin.intergration.formula;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.db.StandInDatabase;

import kd.bos.launcher.Launcher;

class VDataFormulaPluginTest {

    /**
     * Picks member 1003 for the Entity row: open the dimension from the tree, select row 0, open
     * the condition picker, pick, add and confirm. Each step acts on what the previous one opened,
     * so the order is fixed.
     */
    private static final String[] ENTITY_C01 = {"treedbl:treeviewap:Entity|dim", "rows:entryentity:0", "click:condition",
            "tree:membertreeap:1003", "click:addoneb", "click:btnok"};
    /**
     * Same steps for Account on row 1; nodes 2001 and 2002 are expanded first so that 2003 is
     * loaded in the tree before it is picked.
     */
    private static final String[] ACCOUNT_1001 = {"treedbl:treeviewap:Account|dim", "rows:entryentity:1", "click:condition",
            "expand:membertreeap:2001", "expand:membertreeap:2002", "tree:membertreeap:2003", "click:addoneb", "click:btnok"};

    /** the previews sum the demo cube: start from the demo data, not from cells other tests wrote */
    @BeforeAll
    static void demoData() {
        StandInDatabase.reset();
    }

    private static Launcher open(Map<String, Object> more) {
        // Copied so the caller's map is left unchanged; model 1 is always set on top of whatever
        // the caller passed.
        Map<String, Object> params = new HashMap<>(more);
        params.put("KEY_MODEL_ID", 1L);
        return Launcher.open("bcm_vdataformula", params);
    }

    private static boolean shows(Launcher l, String line) {
        return l.shown().contains(line);
    }

    /** members picked for Entity and Account: the preview sums the cube, OK returns the formula text */
    @Test
    void pickedMembersArePreviewedAndReturnedAsFormula() {
        // In the demo data, Entity C01 with Account 1001 sums to 3300.
        Launcher l = open(new HashMap<>()).play(ENTITY_C01).play(ACCOUNT_1001).play("click:btn_preview");
        assertTrue(shows(l, "[bcm_formulapreview] entry: entryentity[0] = {FMONEY=3300}"), l.shown().toString());
        // The preview child is closed before OK is clicked on this form.
        l.play("close-child", "click:btn_ok");
        assertTrue(shows(l, "returned: V_DATA(\"CM\",\"CM01\",\"\",\"FMONEY\",\"None\",\"0\",\"D:Entity=C01\",\"D:Account=1001\")"),
                l.shown().toString());
    }

    /** the current-member variable asks for a member (bcm_formulaselect) before the preview */
    @Test
    void currentMemberIsAskedForBeforePreview() {
        // Choosing the variable instead of a member leaves Entity unresolved, so the preview first
        // opens bcm_formulaselect to ask for one.
        Launcher l = open(new HashMap<>()).play("treedbl:treeviewap:Entity|dim", "rows:entryentity:0", "click:condition",
                "set:radio=40", "tree:membertreeap:-10", "click:addoneb", "click:btnok").play(ACCOUNT_1001).play("click:btn_preview");
        assertEquals("bcm_formulaselect", l.view().getFormShowParameter().getFormId());
        // Choosing 1003 here gives the same 3300 as picking C01 directly.
        l.play("set:entity=1003", "click:btn_ok");
        assertTrue(shows(l, "[bcm_formulapreview] entry: entryentity[0] = {FMONEY=3300}"), l.shown().toString());
    }

    /** an existing formula rebuilds the condition rows with their member text */
    @Test
    void existingFormulaIsRestored() {
        Map<String, Object> params = new HashMap<>();
        params.put("formula", "V_DATA(\"CM\",\"CM01\",\"\",\"FMONEY\",\"None\",\"0\",\"D:Entity=C01\",\"D:Account=BS#30\")");
        Launcher l = open(params);
        // BS#30 is shown as its member text, and OK writes the number back unchanged.
        assertTrue(shows(l, "entry: entryentity[1] = {field=科目, type=dim, condition=资产负债表的本身及子代, fieldvalue=Account|dim, dim=Account}"),
                l.shown().toString());
        l.play("click:btn_ok");
        assertTrue(shows(l, "returned: V_DATA(\"CM\",\"CM01\",\"\",\"FMONEY\",\"None\",\"0\",\"D:Entity=C01\",\"D:Account=BS#30\")"),
                l.shown().toString());
    }

    /** deleting a dimension row deletes its number row too; a dimension row without condition is refused */
    @Test
    void deleteAndRequiredCondition() {
        // A number-type pick adds two rows, the dimension row and its number row; deleting row 0
        // removes both of them.
        Launcher l = open(new HashMap<>()).play("treedbl:treeviewap:Account|number");
        assertEquals(2, l.view().getModel().getEntryEntity("entryentity").size());
        l.play("rows:entryentity:0", "click:btn_del");
        assertEquals(0, l.view().getModel().getEntryEntity("entryentity").size());
        // A new dimension row without a condition is refused, and the message counts rows from 1.
        l.play("treedbl:treeviewap:Entity|dim", "click:btn_preview");
        assertTrue(l.messages().contains("tip: 请输入第1行的条件。"), l.shown().toString());
    }

    /** a floating row is written as "@dimension" and previewed with the members of FLOAT_INFO */
    @Test
    void floatingRowUsesFloatMembers() {
        Map<String, Object> params = new HashMap<>();
        params.put("FLOAT_INFO", com.alibaba.fastjson.JSON.parseObject("{\"Entity\":[\"C01\",\"C02\"]}"));
        // The Entity row is flagged floating, so the preview sums over C01 and C02 from FLOAT_INFO
        // and gives 4100 instead of C01's 3300.
        Launcher l = open(params).play("treedbl:treeviewap:Entity|dim", "rows:entryentity:0", "set:entryentity.isfloat[0]=true",
                "set:entryentity.mapping[0]=11").play(ACCOUNT_1001).play("click:btn_preview");
        assertTrue(shows(l, "[bcm_formulapreview] entry: entryentity[0] = {FMONEY=4100}"), l.shown().toString());
        l.play("close-child", "click:btn_ok");
        assertTrue(shows(l, "returned: V_DATA(\"CM\",\"CM01\",\"\",\"FMONEY\",\"None\",\"0\",\"D:Entity=@Entity\",\"D:Account=1001\")"),
                l.shown().toString());
    }

    /** an integration object: its properties make the tree, the measure is summed over the rows passing the condition */
    @Test
    void integrationObjectIsFetchedFromItsTable() {
        // Source 4 with a TABLE object builds the tree from the object's properties; the condition
        // 360071 on faccountid filters the rows summed into fendbalance.
        Launcher l = open(new HashMap<>()).play("set:source=4", "set:metadatatype=TABLE", "set:iscmetadata=300121",
                "treedbl:treeviewap:faccountid|integrate", "set:entryentity.condition[0]=360071", "set:returnvalue=fendbalance",
                "click:btn_preview");
        assertTrue(shows(l, "[bcm_formulapreview] entry: entryentity[0] = {fendbalance=620}"), l.shown().toString());
    }
}
