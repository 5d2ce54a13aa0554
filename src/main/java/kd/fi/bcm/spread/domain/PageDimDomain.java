/*
 * Page dimensions of a template; added dimensions go straight into the inherited list.
 */
package kd.fi.bcm.spread.domain;

import kd.fi.bcm.spread.domain.view.PageDomain;
import kd.fi.bcm.spread.model.IDimension;

/**
 * 模板的页面维度及各自的成员
 */
public class PageDimDomain extends PageDomain {

    private static final long serialVersionUID = 1L;

    public void addDimension(IDimension dimension) {
        getDimensions().add(dimension);
    }
}
