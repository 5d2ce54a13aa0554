/*
 * A list of dimensions, each carrying its selected members, with lookup by dimension number.
 */
package kd.fi.bcm.spread.domain.view;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.spread.model.IDimension;

/**
 * 页面维度及各自选中的成员
 */
public class PageDomain implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<IDimension> dimensions = new ArrayList<>(8);

    public List<IDimension> getDimensions() {
        return dimensions;
    }

    /** 是否有该编码的维度 */
    public boolean containsDimension(String dimNumber) {
        return dimensions.stream().anyMatch(d -> d.getNumber().equals(dimNumber));
    }

    /** 各页面维度选中的成员 */
    public List<kd.fi.bcm.spread.model.IDimMember> getAllMembers() {
        // Members are concatenated in dimension order, then member order. A dimension with no
        // members adds nothing, and duplicates across dimensions are kept.
        List<kd.fi.bcm.spread.model.IDimMember> members = new ArrayList<>(dimensions.size());
        for (IDimension dimension : dimensions) {
            members.addAll(dimension.getMembers());
        }
        return members;
    }
}
