/*
 * Masks cell values the current user may not see. encryptedSpreadModel builds one fixed
 * dimension-to-member map from the query's common dimensions and the spread's viewpoint and page
 * filters, then walks every cell of the first sheet. For each data-domain cell that holds a value,
 * noPerm sends its own status query limited to the no-permission status type, and a non-empty
 * answer replaces the value with ENCRYPTED. One query runs per such cell, so cost grows with the
 * number of filled cells.
 */
package kd.fi.bcm.business.bizstatus.access;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.business.bizstatus.BizStatusServer;
import kd.fi.bcm.business.bizstatus.model.BizStatusContext;
import kd.fi.bcm.business.bizstatus.model.QueryStatusCommandInfo;
import kd.fi.bcm.business.bizstatus.model.StatusResult;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;

/**
 * 无权限的数据不显示：表格中当前用户对其成员组合没有权限（无权限状态）的数据单元格，值换成加密符
 */
public class NoPermAccess {

    /** 无权限单元格显示的值 */
    public static final String ENCRYPTED = "******";

    private final BizStatusContext ctx;

    public NoPermAccess(BizStatusContext ctx) {
        this.ctx = ctx;
    }

    public void encryptedSpreadModel(SpreadManager sm) {
        QueryStatusCommandInfo info = ctx.getCommandInfo();
        Map<String, String> fix = new HashMap<>(16);
        // Common dimensions go in first; element 1 of each entry is the member number stored by
        // addCommonDims, and a viewpoint or page dimension with the same number overwrites it
        // below.
        info.getCommonDims().forEach((dim, idNum) -> fix.put(dim, String.valueOf(idNum[1])));
        // Only the first member of each filter dimension is taken; a dimension with no members
        // keeps whatever value the common dimensions gave it.
        for (IDimension dim : sm.getFilter().getViewPointDomain().getDimensions()) {
            if (!dim.getMembers().isEmpty()) {
                fix.put(dim.getNumber(), dim.getMembers().get(0).getNumber());
            }
        }
        for (IDimension dim : sm.getFilter().getPageDomain().getDimensions()) {
            if (!dim.getMembers().isEmpty()) {
                fix.put(dim.getNumber(), dim.getMembers().get(0).getNumber());
            }
        }
        sm.getBook().getSheet(0).iteratorCells(cell -> {
            // Cells outside the data domain and cells with a null value are never queried or
            // changed.
            if (cell.isMdDataDomain() && cell.getValue() != null && noPerm(fix, cell)) {
                cell.setValue(ENCRYPTED);
            }
        });
    }

    private boolean noPerm(Map<String, String> fix, Cell cell) {
        // A fresh command per cell carries only the model number and the fixed map, so the report,
        // template and other settings of the outer command are not passed on.
        QueryStatusCommandInfo one = new QueryStatusCommandInfo(ctx.getCommandInfo().getModelNumber());
        fix.forEach(one::addFixDimension);
        List<String> dims = new ArrayList<>(4);
        List<String> members = new ArrayList<>(4);
        // Members without a dimension are skipped, which keeps dims and members the same length
        // and in matching order; the whole cell becomes the single cross-member row.
        for (IDimMember m : cell.getNotNullMemberUserObject()) {
            if (m.getDimension() != null) {
                dims.add(m.getDimension().getNumber());
                members.add(m.getNumber());
            }
        }
        one.setCrossDimensions(dims);
        one.addCrossMembers(members);
        one.setBizStatusQueryTypes(Collections.singletonList(BizStatusAccessFactory.StatusCodeEnum.NoPermControl.getCode()));
        Map<String, StatusResult> status = BizStatusServer.queryStatus(new BizStatusContext(one));
        // Any returned entry, whatever its key, counts as no permission.
        return !status.isEmpty();
    }
}
