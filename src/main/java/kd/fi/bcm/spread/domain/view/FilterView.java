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

    /** 以 dim（同编码）替换页面维度，原来没有时加入 */
    public void changePageDim(kd.fi.bcm.spread.model.IDimension dim) {
        pageDomain.getDimensions().removeIf(d -> d.getNumber().equals(dim.getNumber()));
        pageDomain.getDimensions().add(dim);
    }

    /** 页面维度 dimNumber 选中成员的编码，没有时为空串 (H-p2b) */
    public String getCommonFilterNum(String dimNumber) {
        for (kd.fi.bcm.spread.model.IDimension dim : pageDomain.getDimensions()) {
            if (dim.getNumber().equals(dimNumber) && !dim.getMembers().isEmpty()) {
                return dim.getMembers().get(0).getNumber();
            }
        }
        return "";
    }
}
