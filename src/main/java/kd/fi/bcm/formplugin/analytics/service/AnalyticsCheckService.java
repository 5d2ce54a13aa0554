package kd.fi.bcm.formplugin.analytics.service;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.spread.SpreadBasePlugin;
import kd.fi.bcm.spread.domain.view.Header;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.model.HeadObject;

/** Checks of the multi-dimensional query analysis sheet before it is rebuilt, queried or saved. */
public final class AnalyticsCheckService {
    /** Page cache key: the header lines ("R:row" / "C:col") missing a member of some dimension. */
    public static final String KEY_INCOMPLETE = "incompleteDimMem";

    private static final AnalyticsCheckService INSTANCE = new AnalyticsCheckService();

    private AnalyticsCheckService() {
    }

    public static AnalyticsCheckService getCheckService() {
        return INSTANCE;
    }

    /**
     * Whether the dimension design changed the layout of the solution: other page dimensions, other row or
     * column dimensions (or order), or other row or column members. Page members alone do not count.
     *
     * @param solutionSerial the designed solution (serialised bcm_analyticssoluentry object)
     */
    public boolean checkSolutionIsChange(String solutionSerial, DynamicObject oldSolution) {
        // A missing old solution counts as changed, and so does an unreadable serial further down.
        if (oldSolution == null) {
            return true;
        }
        DynamicObject newSolution = ObjectSerialUtil.deSerializedBytes(solutionSerial);
        if (newSolution == null) {
            return true;
        }
        // Page dimensions are compared as sets, so reordering or repeating them is not a change.
        // Row and column entries are compared as ordered lists of "dimId=memberSetting", so
        // reordering them or changing a member is a change.
        return !new HashSet<>(dims(newSolution, "pagedim", "dimid", null)).equals(new HashSet<>(dims(oldSolution, "pagedim", "dimid", null)))
                || !dims(newSolution, "rowdim", "rowdimid", "rowmenberid").equals(dims(oldSolution, "rowdim", "rowdimid", "rowmenberid"))
                || !dims(newSolution, "coldim", "columndimid", "columnmenberid").equals(dims(oldSolution, "coldim", "columndimid", "columnmenberid"));
    }

    /**
     * Returns one string per entry row, in entry order. A row without a dimension gives "". A null
     * member gives an empty suffix. Example: dimension pk 12 with member "5;10" gives "12=5;10".
     */
    private static List<String> dims(DynamicObject solution, String entry, String dimProp, String memberProp) {
        List<String> list = new ArrayList<>();
        for (DynamicObject row : solution.getDynamicObjectCollection(entry)) {
            DynamicObject dim = row.getDynamicObject(dimProp);
            String id = dim == null ? "" : String.valueOf(dim.getPkValue());
            list.add(memberProp == null ? id : id + "=" + Objects.toString(row.get(memberProp), ""));
        }
        return list;
    }

    /**
     * Records whether the header line of cell (r, c) — its row in the row header when isRow, its column in
     * the column header otherwise — now has a member for every dimension of the header.
     */
    public void checkCompleteDimMem(IPageCache pageCache, Sheet sheet, boolean isRow, int r, int c) {
        Header header = sheet.getHeader(isRow);
        int index = isRow ? r : c;
        // A header line with no object counts as incomplete.
        HeadObject head = header.get(index, false);
        boolean complete = head != null;
        if (complete) {
            for (String dim : header.getDimNums()) {
                if (head.getMemberNum(dim) == null) {
                    complete = false;
                    break;
                }
            }
        }
        Set<String> incomplete = getIncomplete(pageCache);
        // Row 3 gives "R:3" and column 3 gives "C:3", so rows and columns never share a key.
        String key = (isRow ? "R:" : "C:") + index;
        // The cache is rewritten only when the add or remove changed the set, so repeating the
        // same check does not reserialise.
        boolean changed = complete ? incomplete.remove(key) : incomplete.add(key);
        if (changed) {
            pageCache.put(KEY_INCOMPLETE, ObjectSerialUtil.toByteSerialized(incomplete));
        }
    }

    /** False (with a tip) while some header line is missing a member. */
    public boolean checkDimCompleteBeforeSaveData(IFormView view, IPageCache pageCache) {
        if (getIncomplete(pageCache).isEmpty()) {
            return true;
        }
        view.showTipNotification(ResManager.loadKDString("本行或本列有部分维度没有设置成员，请先给所有维度设置成员。",
                "AnalyticsCheckService_1", "fi-bcm-formplugin"));
        return false;
    }

    /** False (with a tip) when the sheet has no row or no column members yet. */
    public boolean checkRowColDimHasMember(IFormView view, IPageCache pageCache, long modelId) {
        String serial = pageCache.getBigObject(SpreadBasePlugin.KEY_SPREAD_MODEL);
        SpreadManager sm = serial == null ? null : ObjectSerialUtil.deSerializedBytes(serial);
        Sheet sheet = sm == null || sm.getBook() == null ? null : sm.getBook().getSheet(0);
        // The check passes only when both headers have objects. No cached model, no book or no
        // first sheet all end in the tip.
        if (sheet != null && !sheet.getRowHeader().getObjects().isEmpty() && !sheet.getColHeader().getObjects().isEmpty()) {
            return true;
        }
        view.showTipNotification(ResManager.loadKDString("请先设置行列维度成员。", "AnalyticsCheckService_2", "fi-bcm-formplugin"));
        return false;
    }

    /**
     * A missing or unreadable entry gives a new empty set, so having no record means every line is
     * complete.
     */
    private static Set<String> getIncomplete(IPageCache pageCache) {
        String serial = pageCache.get(KEY_INCOMPLETE);
        Set<String> set = serial == null ? null : ObjectSerialUtil.deSerializedBytes(serial);
        return set == null ? new LinkedHashSet<>() : set;
    }
}
