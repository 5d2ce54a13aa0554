/*
 * Groups, per client spreadsheet call, the strings sent for it: each nested enum maps its
 * constants to a key text that k() returns unchanged. Several texts, such as "c", "r", "rc", "cc",
 * "name", "callback", "invokeMethod", "si" and "range", recur in different enums as separate
 * constants. Equality across enums must therefore be checked on k() values, not on constants. Many
 * constant names are spelled differently from their keys, so callers send k(), not name().
 */
package kd.fi.bcm.spread.domain.view.js;

/**
 * 电子表格客户端方法名与参数键(invokeControlMethod 使用)
 */
public class SpreadProperties {

    /**
     * Only the nested enums are used; the private constructor keeps the holder itself from being
     * created.
     */
    private SpreadProperties() {
    }

    /**
     * Its one constant is spelled ADDCONTENTMENUITEMS, yet k() returns "addContextMenuItems".
     */
    public enum AddContextMenuItemsMethod {
        ADDCONTENTMENUITEMS("addContextMenuItems");

        /**
         * Set once by the constructor and never changed; each enum below repeats this field.
         */
        private final String jsKey;

        AddContextMenuItemsMethod(String key) {
            this.jsKey = key;
        }

        /**
         * Returns the exact key text; every enum below repeats this accessor.
         */
        public String k() {
            return jsKey;
        }
    }

    /**
     * Two keys, one per direction; APPRNDCOL is the constant whose key is "appendCol", so a search
     * for the key text will not find the constant name.
     */
    public enum AppendMethod {
        APPENDROW("appendRow"),
        APPRNDCOL("appendCol");

        private final String jsKey;

        AppendMethod(String key) {
            this.jsKey = key;
        }

        public String k() {
            return jsKey;
        }
    }

    /**
     * Besides "autoFitColumns", C carries the one-letter key "c", the same text as C in many enums
     * below but a separate constant.
     */
    public enum AutoFitColumns {
        AUTOFITCOLUMNS("autoFitColumns"),
        C("c");

        private final String jsKey;

        AutoFitColumns(String key) {
            this.jsKey = key;
        }

        public String k() {
            return jsKey;
        }
    }

    /**
     * Only "autoFitRows", with no extra key, unlike AutoFitColumns.
     */
    public enum AutoFitRows {
        AUTOFITROWS("autoFitRows");

        private final String jsKey;

        AutoFitRows(String key) {
            this.jsKey = key;
        }

        public String k() {
            return jsKey;
        }
    }

    /**
     * Holds only "batchExportExcelFiles"; the single-file key and its "fileName" key sit in
     * ExportExcelFileMethod.
     */
    public enum BatchExportExcelFiles {
        BATCHEXPORTEXCELFILES("batchExportExcelFiles");

        private final String jsKey;

        BatchExportExcelFiles(String key) {
            this.jsKey = key;
        }

        public String k() {
            return jsKey;
        }
    }

    /**
     * Three keys, "callback", "callbackAction" and "invokeMethod"; GetLockedCells and
     * SetUpdateFrontFormula declare "callback" and "invokeMethod" again with their own constants.
     */
    public enum CallBackActionMethod {
        CALLBACK("callback"),
        CALLBACKACTION("callbackAction"),
        INVOKEMETHOD("invokeMethod");

        private final String jsKey;

        CallBackActionMethod(String key) {
            this.jsKey = key;
        }

        public String k() {
            return jsKey;
        }
    }

    /**
     * Single key "clearCellsStyle", with no other keys in this enum.
     */
    public enum ClearCellsStyleMethod {
        CLEARCELLSSTYLE("clearCellsStyle");

        private final String jsKey;

        ClearCellsStyleMethod(String key) {
            this.jsKey = key;
        }

        public String k() {
            return jsKey;
        }
    }

    /**
     * Only "closeToolBar", with a capital B, unlike "lockToolbarItems" and "controlToolbarItems".
     */
    public enum CloseToolBar {
        CLOSETOOLBAR("closeToolBar");

        private final String jsKey;

        CloseToolBar(String key) {
            this.jsKey = key;
        }

        public String k() {
            return jsKey;
        }
    }

    /**
     * Every constant name equals its key exactly, e.g. rows_insertRowsTop gives
     * "rows_insertRowsTop", so name() and k() return the same text here.
     */
    public enum ContextMenuItemNamesEnum {
        clearContents("clearContents"),
        colHeaderinsertCopiedCells("colHeaderinsertCopiedCells"),
        colHeaderinsertCutCells("colHeaderinsertCutCells"),
        copy("copy"),
        cut("cut"),
        deleteColumns("deleteColumns"),
        deleteRows("deleteRows"),
        filter("filter"),
        hideColumns("hideColumns"),
        hideRows("hideRows"),
        insertColMany("insertColMany"),
        insertColumns("insertColumns"),
        insertCopiedCells("insertCopiedCells"),
        insertCopiedCol("insertCopiedCol"),
        insertCopiedRow("insertCopiedRow"),
        insertRowMany("insertRowMany"),
        insertRowOrColumns("insertRowOrColumns"),
        insertRows("insertRows"),
        insertRowsBottom("insertRowsBottom"),
        insertRowsTop("insertRowsTop"),
        pasteAll("pasteAll"),
        pasteFormatting("pasteFormatting"),
        pasteFormula("pasteFormula"),
        pasteFormulaFormatting("pasteFormulaFormatting"),
        rowHeaderinsertCopiedCells("rowHeaderinsertCopiedCells"),
        rowHeaderinsertCutCells("rowHeaderinsertCutCells"),
        rows_insertRowsBottom("rows_insertRowsBottom"),
        rows_insertRowsTop("rows_insertRowsTop"),
        sort("sort"),
        unhideColumns("unhideColumns"),
        unhideRows("unhideRows");

        private final String jsKey;

        ContextMenuItemNamesEnum(String key) {
            this.jsKey = key;
        }

        public String k() {
            return jsKey;
        }
    }

    /**
     * The constant ControlToolbarItems shares the enum's own name and is referred to as
     * ControlToolbarItems.ControlToolbarItems; ISCTL and NAME carry "isCtl" and "name".
     */
    public enum ControlToolbarItems {
        ControlToolbarItems("controlToolbarItems"),
        ISCTL("isCtl"),
        NAME("name");

        private final String jsKey;

        ControlToolbarItems(String key) {
            this.jsKey = key;
        }

        public String k() {
            return jsKey;
        }
    }

    /**
     * Single key "copyCellsTo".
     */
    public enum CopyCellsToMethod {
        COPYCELLSTO("copyCellsTo");

        private final String jsKey;

        CopyCellsToMethod(String key) {
            this.jsKey = key;
        }

        public String k() {
            return jsKey;
        }
    }

    /**
     * DELCOL is declared before DELROW, so ordinal 0 is "delCol" and ordinal 1 is "delRow".
     */
    public enum DelMethod {
        DELCOL("delCol"),
        DELROW("delRow");

        private final String jsKey;

        DelMethod(String key) {
            this.jsKey = key;
        }

        public String k() {
            return jsKey;
        }
    }

    /**
     * EXPORTEXCELFILE gives "exportExcelFile" and FILENAME gives "fileName".
     */
    public enum ExportExcelFileMethod {
        EXPORTEXCELFILE("exportExcelFile"),
        FILENAME("fileName");

        private final String jsKey;

        ExportExcelFileMethod(String key) {
            this.jsKey = key;
        }

        public String k() {
            return jsKey;
        }
    }

    /**
     * Same column-then-row order as DelMethod, with keys "fieldDelCol" and "fieldDelRow".
     */
    public enum FieldDelMethod {
        FIELDDELCOL("fieldDelCol"),
        FIELDDELROW("fieldDelRow");

        private final String jsKey;

        FieldDelMethod(String key) {
            this.jsKey = key;
        }

        public String k() {
            return jsKey;
        }
    }

    /**
     * Besides "fieldInsertCol" and "fieldInsertRow" it carries C, CC, R and RC with keys "c",
     * "cc", "r" and "rc", texts several other enums declare again.
     */
    public enum FieldInsertMethod {
        C("c"),
        CC("cc"),
        FIELDINSERTCOL("fieldInsertCol"),
        FIELDINSERTROW("fieldInsertRow"),
        R("r"),
        RC("rc");

        private final String jsKey;

        FieldInsertMethod(String key) {
            this.jsKey = key;
        }

        public String k() {
            return jsKey;
        }
    }

    /**
     * Five keys; "compression" appears only here, while "callback", "invokeMethod" and "si" recur
     * elsewhere.
     */
    public enum GetLockedCells {
        CALLBACK("callback"),
        COMPRESSION("compression"),
        GETLOCKEDCELLS("getLockedCells"),
        INVOKEMETHOD("invokeMethod"),
        SI("si");

        private final String jsKey;

        GetLockedCells(String key) {
            this.jsKey = key;
        }

        public String k() {
            return jsKey;
        }
    }

    /**
     * The constant is GETSPREADMETHOD but its key is "getSpreadJson", matching the name pattern of
     * SetSpreadJsonMethod's "setSpreadJson".
     */
    public enum GetSpreadJsonMethod {
        GETSPREADMETHOD("getSpreadJson");

        private final String jsKey;

        GetSpreadJsonMethod(String key) {
            this.jsKey = key;
        }

        public String k() {
            return jsKey;
        }
    }

    /**
     * Single key "hideCol"; UnHideCol holds "unHideCol".
     */
    public enum HideCol {
        HIDECOL("hideCol");

        private final String jsKey;

        HideCol(String key) {
            this.jsKey = key;
        }

        public String k() {
            return jsKey;
        }
    }

    /**
     * Keys "hideContextMenuItems", "isHide", "name", "subMenu" and "workArea"; "name" is also
     * declared by ControlToolbarItems, LockToolbarItemsMethod and RegisterCustomFormulaMethod.
     */
    public enum HideContextMenuItemsMethod {
        HIDECONTEXTMENUITEMS("hideContextMenuItems"),
        ISHIDE("isHide"),
        NAME("name"),
        SUBMENU("subMenu"),
        WORKAREA("workArea");

        private final String jsKey;

        HideContextMenuItemsMethod(String key) {
            this.jsKey = key;
        }

        public String k() {
            return jsKey;
        }
    }

    /**
     * Single key "hideRow"; UnHideRow holds "unHideRow".
     */
    public enum HideRow {
        HIDEROW("hideRow");

        private final String jsKey;

        HideRow(String key) {
            this.jsKey = key;
        }

        public String k() {
            return jsKey;
        }
    }

    /**
     * Single key "hideZero".
     */
    public enum HideZeroMethod {
        HIDEZERO("hideZero");

        private final String jsKey;

        HideZeroMethod(String key) {
            this.jsKey = key;
        }

        public String k() {
            return jsKey;
        }
    }

    /**
     * INSERTCOL comes before INSERTROW, with keys "insertCol" and "insertRow".
     */
    public enum InsertMethod {
        INSERTCOL("insertCol"),
        INSERTROW("insertRow");

        private final String jsKey;

        InsertMethod(String key) {
            this.jsKey = key;
        }

        public String k() {
            return jsKey;
        }
    }

    /**
     * LOACKCELL is the constant whose key is "lockCell"; C, CC, R and RC carry the four short
     * keys.
     */
    public enum LockCellMethod {
        C("c"),
        CC("cc"),
        LOACKCELL("lockCell"),
        R("r"),
        RC("rc");

        private final String jsKey;

        LockCellMethod(String key) {
            this.jsKey = key;
        }

        public String k() {
            return jsKey;
        }
    }

    /**
     * LOACKSHEET carries "lockSheet".
     */
    public enum LockSheetMethod {
        LOACKSHEET("lockSheet");

        private final String jsKey;

        LockSheetMethod(String key) {
            this.jsKey = key;
        }

        public String k() {
            return jsKey;
        }
    }

    /**
     * Four keys, "allowSingleUnlock", "isLock", "lockToolbarItems" and "name"; "allowSingleUnlock"
     * and "isLock" occur in no other enum.
     */
    public enum LockToolbarItemsMethod {
        ALLOWSINGLEUNLOCK("allowSingleUnlock"),
        ISLOCK("isLock"),
        LOCKTOOLBARITEMS("lockToolbarItems"),
        NAME("name");

        private final String jsKey;

        LockToolbarItemsMethod(String key) {
            this.jsKey = key;
        }

        public String k() {
            return jsKey;
        }
    }

    /**
     * Eight keys; DESCRIPTIONIFNO carries "descriptionInfo" and RETURENTYPE carries "returnType",
     * while DESCRIPTION and DESCRIPTIONIFNO stay distinct keys.
     */
    public enum RegisterCustomFormulaMethod {
        ARGSNUM("argsNum"),
        DESCRIPTION("description"),
        DESCRIPTIONIFNO("descriptionInfo"),
        FORMULANAME("formulaName"),
        NAME("name"),
        PARAMETERS("parameters"),
        REGISTERCUSTOMFORMULA("registerCustomFormula"),
        RETURENTYPE("returnType");

        private final String jsKey;

        RegisterCustomFormulaMethod(String key) {
            this.jsKey = key;
        }

        public String k() {
            return jsKey;
        }
    }

    /**
     * Besides "resetCell" it has "range" and the keys "c", "cc", "r" and "rc", the same set
     * SetCellStyleMethod and SetF7TypeCellMethod declare.
     */
    public enum ResetCellMethod {
        C("c"),
        CC("cc"),
        R("r"),
        RANGE("range"),
        RC("rc"),
        RESETCELL("resetCell");

        private final String jsKey;

        ResetCellMethod(String key) {
            this.jsKey = key;
        }

        public String k() {
            return jsKey;
        }
    }

    /**
     * Eighteen keys; "setRowFilter" sits here beside "setCellStyle", and "ti" and "ww" occur in no
     * other enum.
     */
    public enum SetCellStyleMethod {
        BACKCOLOR("backColor"),
        BORDER("border"),
        BORDERCOLOR("borderColor"),
        BORDERSTYLE("borderStyle"),
        C("c"),
        CC("cc"),
        DIRECTIONALIGN("directionAlign"),
        FORECOLOR("foreColor"),
        FORMAT("format"),
        HORIZONTALALIGN("horizontalAlign"),
        R("r"),
        RANGE("range"),
        RC("rc"),
        SETCELLSTYLE("setCellStyle"),
        SETROWFILTER("setRowFilter"),
        STYLE("style"),
        TI("ti"),
        WW("ww");

        private final String jsKey;

        SetCellStyleMethod(String key) {
            this.jsKey = key;
        }

        public String k() {
            return jsKey;
        }
    }

    /**
     * Single key "setColumnsVisible"; SetRowsVisible holds "setRowsVisible".
     */
    public enum SetColumnsVisible {
        SETCOLUMNSVISIBLE("setColumnsVisible");

        private final String jsKey;

        SetColumnsVisible(String key) {
            this.jsKey = key;
        }

        public String k() {
            return jsKey;
        }
    }

    /**
     * Single key "setColumnsWidth"; SetRowsHeightMethod holds "setRowsHeight".
     */
    public enum SetColumnsWidthMethod {
        SETCOLUMNSWIDTH("setColumnsWidth");

        private final String jsKey;

        SetColumnsWidthMethod(String key) {
            this.jsKey = key;
        }

        public String k() {
            return jsKey;
        }
    }

    /**
     * Single key "setCustomFormulaCell", separate from "registerCustomFormula" in
     * RegisterCustomFormulaMethod.
     */
    public enum SetCustomFormulaCellMethod {
        SETCUSTOMFORMULACELL("setCustomFormulaCell");

        private final String jsKey;

        SetCustomFormulaCellMethod(String key) {
            this.jsKey = key;
        }

        public String k() {
            return jsKey;
        }
    }

    /**
     * The constant SETDISPALYCENTERTEXT carries "setDisplayCenterText"; k() returns the key text,
     * not the constant name.
     */
    public enum SetDisplayCenterTextMethod {
        SETDISPALYCENTERTEXT("setDisplayCenterText");

        private final String jsKey;

        SetDisplayCenterTextMethod(String key) {
            this.jsKey = key;
        }

        public String k() {
            return jsKey;
        }
    }

    /**
     * Mixed naming: fc, gr, key, s and w are named exactly as their keys, TEXT carries "text", and
     * SETDISPALYCONTENT carries "setDisplayContent".
     */
    public enum SetDisplayContentMethod {
        SETDISPALYCONTENT("setDisplayContent"),
        TEXT("text"),
        fc("fc"),
        gr("gr"),
        key("key"),
        s("s"),
        w("w");

        private final String jsKey;

        SetDisplayContentMethod(String key) {
            this.jsKey = key;
        }

        public String k() {
            return jsKey;
        }
    }

    /**
     * Ten keys: the same "c", "cc", "r", "rc" and "range" as the reset and style enums, plus
     * "cell", "displayStyle", "lockClickable", "selectType" and "setF7TypeCell".
     */
    public enum SetF7TypeCellMethod {
        C("c"),
        CC("cc"),
        CELL("cell"),
        DISPLAYSTYLE("displayStyle"),
        LOCKCLICKABLE("lockClickable"),
        R("r"),
        RANGE("range"),
        RC("rc"),
        SELECTTYPE("selectType"),
        SETF7TYPECELL("setF7TypeCell");

        private final String jsKey;

        SetF7TypeCellMethod(String key) {
            this.jsKey = key;
        }

        public String k() {
            return jsKey;
        }
    }

    /**
     * isUndo is a lowercase constant named exactly as its key; C, F and R carry "c", "f" and "r",
     * and "f" also appears in SetUpdateFrontFormula.
     */
    public enum SetFormulaMethod {
        C("c"),
        F("f"),
        R("r"),
        SETFORMULA("setFormula"),
        isUndo("isUndo");

        private final String jsKey;

        SetFormulaMethod(String key) {
            this.jsKey = key;
        }

        public String k() {
            return jsKey;
        }
    }

    /**
     * Four keys; "flc" appears only here, and "c" and "r" are again separate constants from those
     * elsewhere.
     */
    public enum SetFrozenSheetMethod {
        C("c"),
        FLC("flc"),
        FROZENSHEET("frozenSheet"),
        R("r");

        private final String jsKey;

        SetFrozenSheetMethod(String key) {
            this.jsKey = key;
        }

        public String k() {
            return jsKey;
        }
    }

    /**
     * Single key "setGroupColNode".
     */
    public enum SetGroupColNode {
        SETGROUPCOLNODE("setGroupColNode");

        private final String jsKey;

        SetGroupColNode(String key) {
            this.jsKey = key;
        }

        public String k() {
            return jsKey;
        }
    }

    /**
     * Two keys, "setColumnOutlines" and "setRowOutlines", with the column one declared first.
     */
    public enum SetOutlines {
        SETCOLUMNOUTLINES("setColumnOutlines"),
        SETROWOUTLINES("setRowOutlines");

        private final String jsKey;

        SetOutlines(String key) {
            this.jsKey = key;
        }

        public String k() {
            return jsKey;
        }
    }

    /**
     * Single key "setRowsHeight".
     */
    public enum SetRowsHeightMethod {
        SETROWSHEIGHT("setRowsHeight");

        private final String jsKey;

        SetRowsHeightMethod(String key) {
            this.jsKey = key;
        }

        public String k() {
            return jsKey;
        }
    }

    /**
     * Single key "setRowsVisible".
     */
    public enum SetRowsVisible {
        SETROWSVISIBLE("setRowsVisible");

        private final String jsKey;

        SetRowsVisible(String key) {
            this.jsKey = key;
        }

        public String k() {
            return jsKey;
        }
    }

    /**
     * "setSelections" together with the key "autoFocus", which no other enum declares.
     */
    public enum SetSelectionsMethod {
        AUTOFOCUS("autoFocus"),
        SETSELECTIONS("setSelections");

        private final String jsKey;

        SetSelectionsMethod(String key) {
            this.jsKey = key;
        }

        public String k() {
            return jsKey;
        }
    }

    /**
     * Single key "setSheetDefaults".
     */
    public enum SetSheetDefaultsMethod {
        SETSHEETDEFAULTS("setSheetDefaults");

        private final String jsKey;

        SetSheetDefaultsMethod(String key) {
            this.jsKey = key;
        }

        public String k() {
            return jsKey;
        }
    }

    /**
     * The constant name SETSHEETNAMEMETHOD ends in METHOD, but its key is just "setSheetName".
     */
    public enum SetSheetNameMethod {
        SETSHEETNAMEMETHOD("setSheetName");

        private final String jsKey;

        SetSheetNameMethod(String key) {
            this.jsKey = key;
        }

        public String k() {
            return jsKey;
        }
    }

    /**
     * Six keys; KEY here and key in SetDisplayContentMethod are separate constants that both
     * return "key".
     */
    public enum SetShortcutKey {
        ALT("alt"),
        COMMANDNAME("commandName"),
        CTRL("ctrl"),
        KEY("key"),
        SETSHORTCUTKEY("setShortcutKey"),
        SHIFT("shift");

        private final String jsKey;

        SetShortcutKey(String key) {
            this.jsKey = key;
        }

        public String k() {
            return jsKey;
        }
    }

    /**
     * Single key "setSpan".
     */
    public enum SetSpanMethod {
        SETSPAN("setSpan");

        private final String jsKey;

        SetSpanMethod(String key) {
            this.jsKey = key;
        }

        public String k() {
            return jsKey;
        }
    }

    /**
     * Single key "setSpreadJson".
     */
    public enum SetSpreadJsonMethod {
        SETSPREADJSON("setSpreadJson");

        private final String jsKey;

        SetSpreadJsonMethod(String key) {
            this.jsKey = key;
        }

        public String k() {
            return jsKey;
        }
    }

    /**
     * Eight keys, sharing "callback", "invokeMethod" and "si" with GetLockedCells and "c", "f" and
     * "r" with SetFormulaMethod; "getFormula" and "options" occur only here.
     */
    public enum SetUpdateFrontFormula {
        C("c"),
        CALLBACK("callback"),
        F("f"),
        GETFORMULA("getFormula"),
        INVOKEMETHOD("invokeMethod"),
        OPTIONS("options"),
        R("r"),
        SI("si");

        private final String jsKey;

        SetUpdateFrontFormula(String key) {
            this.jsKey = key;
        }

        public String k() {
            return jsKey;
        }
    }

    /**
     * The constant SETWORKSHEETOPTIONS carries "setWorksheetOptions", with a lowercase s in sheet,
     * unlike the enum name SetWorkSheetOptions.
     */
    public enum SetWorkSheetOptions {
        SETWORKSHEETOPTIONS("setWorksheetOptions");

        private final String jsKey;

        SetWorkSheetOptions(String key) {
            this.jsKey = key;
        }

        public String k() {
            return jsKey;
        }
    }

    /**
     * The constant SetWorkbookOptions shares the enum's name; AllowCopyPasteExcelStyle differs
     * from its key only by the capital A, and the other two constants equal their keys.
     */
    public enum SetWorkbookOptions {
        AllowCopyPasteExcelStyle("allowCopyPasteExcelStyle"),
        SetWorkbookOptions("setWorkbookOptions"),
        allowExtendPasteRange("allowExtendPasteRange"),
        defaultDragFillType("defaultDragFillType");

        private final String jsKey;

        SetWorkbookOptions(String key) {
            this.jsKey = key;
        }

        public String k() {
            return jsKey;
        }
    }

    /**
     * Each key differs from its constant name only in the case of the first letter:
     * "setZoomChangeLicenseOptions" and "setZoomChangeSetOptions".
     */
    public enum SetZoomChangeOptions {
        SetZoomChangeLicenseOptions("setZoomChangeLicenseOptions"),
        SetZoomChangeSetOptions("setZoomChangeSetOptions");

        private final String jsKey;

        SetZoomChangeOptions(String key) {
            this.jsKey = key;
        }

        public String k() {
            return jsKey;
        }
    }

    /**
     * Three keys; "showLock" and "showLockCell" are distinct texts, and "si" is also declared by
     * GetLockedCells and SetUpdateFrontFormula.
     */
    public enum ShowLockCell {
        SHOWLOCK("showLock"),
        SHOWLOCKCELL("showLockCell"),
        SI("si");

        private final String jsKey;

        ShowLockCell(String key) {
            this.jsKey = key;
        }

        public String k() {
            return jsKey;
        }
    }

    /**
     * Every constant name equals its key, each starting with a capital letter, unlike the
     * lowercase menu item keys above.
     */
    public enum ToolbarItemNamesEnum {
        CellFormat("CellFormat"),
        ClearCells("ClearCells"),
        DataValidation("DataValidation"),
        DeleteRowAndCol("DeleteRowAndCol"),
        ForeAndBackColor("ForeAndBackColor"),
        InsertRowAndCol("InsertRowAndCol"),
        LockCells("LockCells"),
        MergeCells("MergeCells"),
        Print("Print"),
        SwitchView("SwitchView"),
        UploadFile("UploadFile");

        private final String jsKey;

        ToolbarItemNamesEnum(String key) {
            this.jsKey = key;
        }

        public String k() {
            return jsKey;
        }
    }

    /**
     * Single key "unHideCol".
     */
    public enum UnHideCol {
        UNHIDECOL("unHideCol");

        private final String jsKey;

        UnHideCol(String key) {
            this.jsKey = key;
        }

        public String k() {
            return jsKey;
        }
    }

    /**
     * Single key "unHideRow".
     */
    public enum UnHideRow {
        UNHIDEROW("unHideRow");

        private final String jsKey;

        UnHideRow(String key) {
            this.jsKey = key;
        }

        public String k() {
            return jsKey;
        }
    }

    /**
     * Single constant UNLOACKSHEET, whose k() returns "unLockSheet" with a capital L.
     */
    public enum UnLockSheetMethod {
        UNLOACKSHEET("unLockSheet");

        private final String jsKey;

        UnLockSheetMethod(String key) {
            this.jsKey = key;
        }

        public String k() {
            return jsKey;
        }
    }

    /**
     * The same four short keys as LockCellMethod, plus UNLOACKCELL, whose key is "unLockCell".
     */
    public enum UnlockCellMethod {
        C("c"),
        CC("cc"),
        R("r"),
        RC("rc"),
        UNLOACKCELL("unLockCell");

        private final String jsKey;

        UnlockCellMethod(String key) {
            this.jsKey = key;
        }

        public String k() {
            return jsKey;
        }
    }

    /**
     * UPDATAVALUE and its key "updataValue" share one spelling; C, R and V carry "c", "r" and "v",
     * and "v" occurs in no other enum.
     */
    public enum UpdataValueMethod {
        C("c"),
        R("r"),
        UPDATAVALUE("updataValue"),
        V("v");

        private final String jsKey;

        UpdataValueMethod(String key) {
            this.jsKey = key;
        }

        public String k() {
            return jsKey;
        }
    }

    /**
     * One value, rowHeader, named exactly as its key.
     */
    public enum WorkAreaEnum {
        rowHeader("rowHeader");

        private final String jsKey;

        WorkAreaEnum(String key) {
            this.jsKey = key;
        }

        public String k() {
            return jsKey;
        }
    }

    /**
     * The enum name starts in lowercase; its keys are "c", "cc", "r" and "rc" plus
     * "setHyperLinkCell".
     */
    public enum setHyperLinkCellMethod {
        C("c"),
        CC("cc"),
        R("r"),
        RC("rc"),
        SETHYPERLINKCELL("setHyperLinkCell");

        private final String jsKey;

        setHyperLinkCellMethod(String key) {
            this.jsKey = key;
        }

        public String k() {
            return jsKey;
        }
    }
}
