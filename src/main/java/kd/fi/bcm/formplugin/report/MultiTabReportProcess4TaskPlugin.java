package kd.fi.bcm.formplugin.report;

import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

/**
 * 任务中打开的多页签报表处理界面：体系由任务给定，打开后不按体系隐藏审计线索与变动类型字段
 */
public class MultiTabReportProcess4TaskPlugin extends AbstractBaseFormPlugin {
}
