package kd.fi.bcm.formplugin.report;

import kd.fi.bcm.formplugin.spread.SpreadBasePlugin;

/**
 * 报表表格插件基类：报表类表单（填报、查询分析）共用的表格模型、表格控件标识、体系和客户端代理，
 * 供只需要报表插件这些能力的工具类（如枚举样式处理）使用。
 */
public abstract class AbstractReportBasePlugin extends SpreadBasePlugin {
}
