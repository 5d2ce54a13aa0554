/*
 * Holds the two sets of filter dimensions of a table: view-point dimensions, whose members are
 * fixed on the template, and page dimensions, whose members can be switched on the page. Lookups
 * by dimension number scan the page dimensions first and, for member numbers, fall back to the
 * view-point dimensions. The replace methods remove every dimension with the same number and
 * append the new one. getViewPointDomain converts an older stored PageDomain in place on first
 * access.
 */
package kd.fi.bcm.spread.domain.view;

import java.io.Serializable;

/**
 * 表格的维度筛选：页面维度（页面上可切换成员的维度）
 */
public class FilterView implements Serializable {

    private static final long serialVersionUID = 1L;

    private final PageDomain pageDomain = new PageDomain();

    public FilterView() {
    }

    /** 以视点维度与页面维度建筛选 */
    public FilterView(PageDomain viewPointDomain, PageDomain pageDomain) {
        // Although viewPointDomain is declared further down, its initializer runs before this
        // body, so the list already exists when the dimensions are copied in. Only the list
        // entries are copied; the IDimension objects are shared with the arguments.
        this.viewPointDomain.getDimensions().addAll(viewPointDomain.getDimensions());
        this.pageDomain.getDimensions().addAll(pageDomain.getDimensions());
    }

    public PageDomain getPageDomain() {
        return pageDomain;
    }

    /** 视点维度（模板上固定成员的维度） */
    private PageDomain viewPointDomain = new kd.fi.bcm.spread.domain.ViewPointDimDomain();

    public kd.fi.bcm.spread.domain.ViewPointDimDomain getViewPointDomain() {
        if (!(viewPointDomain instanceof kd.fi.bcm.spread.domain.ViewPointDimDomain)) {
            // 早先保存的表格模型中视点维度为 PageDomain：换成 ViewPointDimDomain（维度不变）
            kd.fi.bcm.spread.domain.ViewPointDimDomain domain = new kd.fi.bcm.spread.domain.ViewPointDimDomain();
            domain.getDimensions().addAll(viewPointDomain.getDimensions());
            // The converted domain replaces the field, so later calls skip the conversion and a
            // later serialization stores the new type.
            viewPointDomain = domain;
        }
        return (kd.fi.bcm.spread.domain.ViewPointDimDomain) viewPointDomain;
    }

    /** 视点、页面上固定的成员中有关联（重定向）存储的成员 */
    private boolean hasReactFixMember;

    public boolean isHasReactFixMember() {
        return hasReactFixMember;
    }

    public void setHasReactFixMember(boolean hasReactFixMember) {
        this.hasReactFixMember = hasReactFixMember;
    }

    /** 页面维度 dimNumber 选中成员的 id，没有时为 0 */
    public long getCommonFilterId(String dimNumber) {
        for (kd.fi.bcm.spread.model.IDimension dim : pageDomain.getDimensions()) {
            if (dim.getNumber().equals(dimNumber) && !dim.getMembers().isEmpty()) {
                // Only the first member counts as the selected one. A dimension with no members is
                // skipped, and the scan goes on to later entries with the same number.
                return dim.getMembers().get(0).getId();
            }
        }
        return 0L;
    }

    /** dimNumber 是否是选了成员的页面维度 */
    public boolean isInCommonFilter(String dimNumber) {
        return !getCommonFilterNum(dimNumber).isEmpty();
    }

    /** 以 dim（同编码）替换页面维度，原来没有时加入 */
    public void changePageDim(kd.fi.bcm.spread.model.IDimension dim) {
        // Removing every entry with the same number before adding keeps at most one per number.
        // The new dimension always ends up last in the list, even when it replaced an earlier
        // entry.
        pageDomain.getDimensions().removeIf(d -> d.getNumber().equals(dim.getNumber()));
        pageDomain.getDimensions().add(dim);
    }

    /** 以 dim 替换同编码的筛选维度（页面维度中有时换页面维度，否则换视点维度，都没有时加入视点维度） */
    public void changeFilterDim(kd.fi.bcm.spread.model.IDimension dim, SpreadManager sm) {
        // The domain is chosen once, by number: a dimension present in both domains is replaced
        // only among the page dimensions.
        PageDomain domain = pageDomain.containsDimension(dim.getNumber()) ? pageDomain : viewPointDomain;
        domain.getDimensions().removeIf(d -> d.getNumber().equals(dim.getNumber()));
        domain.getDimensions().add(dim);
    }

    /** 全部筛选维度（视点维度加页面维度） */
    public PageDomain getFilterDomain() {
        PageDomain domain = new PageDomain();
        // A fresh domain is built on each call, so adding to it does not change this filter. A
        // number present in both lists appears twice, view-point entry first.
        domain.getDimensions().addAll(viewPointDomain.getDimensions());
        domain.getDimensions().addAll(pageDomain.getDimensions());
        return domain;
    }

    /** 筛选维度（页面维度优先，再视点维度）dimNumber 的成员编码，没有时为 null */
    public String getDimMember(String dimNumber) {
        String num = getCommonFilterNum(dimNumber);
        if (!num.isEmpty()) {
            return num;
        }
        for (kd.fi.bcm.spread.model.IDimension dim : viewPointDomain.getDimensions()) {
            if (dim.getNumber().equals(dimNumber) && !dim.getMembers().isEmpty()) {
                return dim.getMembers().get(0).getNumber();
            }
        }
        return null;
    }

    /** dimNumber 是页面维度（表标志） */
    public boolean isDimInCommonFilter(String dimNumber) {
        return pageDomain.containsDimension(dimNumber);
    }

    /** 页面维度 dimNumber 选中成员的编码，没有时为空串 */
    public String getCommonFilterNum(String dimNumber) {
        for (kd.fi.bcm.spread.model.IDimension dim : pageDomain.getDimensions()) {
            if (dim.getNumber().equals(dimNumber) && !dim.getMembers().isEmpty()) {
                return dim.getMembers().get(0).getNumber();
            }
        }
        return "";
    }
}
