package kd.fi.bcm.formplugin.invest;

import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

/**
 * 投资关系报告：组织树不按年、期间、情景过滤（见 BCMBaseFunction.buildQueryOrgParam）
 */
public class InvRelationReportPlugin extends AbstractBaseFormPlugin {
}
