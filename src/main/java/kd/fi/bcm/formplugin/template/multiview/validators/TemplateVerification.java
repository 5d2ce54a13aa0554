package kd.fi.bcm.formplugin.template.multiview.validators;

import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.spread.domain.view.Sheet;

/** Checks of the layout of a multi-dimensional template sheet. */
public final class TemplateVerification {

    private TemplateVerification() {
    }

    /**
     * The header areas around a data area: the column header (the rows above the data area, over its columns)
     * and the row header (the columns left of the data area, over its rows). Empty areas are left out.
     */
    public static List<RangeModel> getHeaderRangeModel(Sheet sheet, RangeModel dataRange) {
        List<RangeModel> ranges = new ArrayList<>(2);
        // A null data area gives an empty list.
        if (dataRange == null) {
            return ranges;
        }
        // Example: data over columns 2–5 and rows 3–9 gives a column header of columns 2–5, rows
        // 0–2, and a row header of columns 0–1, rows 3–9. An area starting at row 0 or column 0
        // has no header on that side.
        if (dataRange.getY_start() > 0) {
            ranges.add(new RangeModel(dataRange.getX_start(), dataRange.getX_end(), 0, dataRange.getY_start() - 1));
        }
        if (dataRange.getX_start() > 0) {
            ranges.add(new RangeModel(0, dataRange.getX_start() - 1, dataRange.getY_start(), dataRange.getY_end()));
        }
        return ranges;
    }
}
