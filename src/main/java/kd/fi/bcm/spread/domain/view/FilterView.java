package kd.fi.bcm.spread.domain.view;

import java.io.Serializable;

/**
 * 表格的维度筛选：页面维度（页面上可切换成员的维度）
 */
public class FilterView implements Serializable {

    private static final long serialVersionUID = 1L;

    private final PageDomain pageDomain = new PageDomain();

    public PageDomain getPageDomain() {
        return pageDomain;
    }

    /** 视点维度（模板上固定成员的维度） */
    private final PageDomain viewPointDomain = new PageDomain();

    public PageDomain getViewPointDomain() {
        return viewPointDomain;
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
        pageDomain.getDimensions().removeIf(d -> d.getNumber().equals(dim.getNumber()));
        pageDomain.getDimensions().add(dim);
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
