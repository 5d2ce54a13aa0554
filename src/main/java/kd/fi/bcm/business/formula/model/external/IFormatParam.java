package kd.fi.bcm.business.formula.model.external;

import java.util.List;

/**
 * 能给出自身参数文本的公式（例如 v 公式的 "维度简码.成员编码"），联查时据此补全单元格的维度成员
 */
public interface IFormatParam {

    /** 公式的参数，按书写顺序，去掉两边的引号 */
    List<Object> formatParam();
}
