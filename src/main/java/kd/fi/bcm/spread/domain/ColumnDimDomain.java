/*
 * Exposes an area's column dimensions by returning the wrapped PageDomain's list directly. Changes
 * made through either object are seen by both.
 */
package kd.fi.bcm.spread.domain;

import java.io.Serializable;
import java.util.List;

import kd.fi.bcm.spread.domain.view.PageDomain;
import kd.fi.bcm.spread.model.IDimension;

/**
 * 区域的列维度（与区域共用同一组维度，改成员即改区域）
 */
public class ColumnDimDomain implements Serializable {

    private static final long serialVersionUID = 1L;

    private final PageDomain domain;

    public ColumnDimDomain(PageDomain domain) {
        this.domain = domain;
    }

    public List<IDimension> getDimensions() {
        return domain.getDimensions();
    }
}
