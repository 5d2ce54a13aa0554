package kd.fi.bcm.formplugin.adjust.report;

import kd.fi.bcm.formplugin.impexport.BillResult;

/**
 * 损益结转方案引入一行的结果
 */
public class InvAnnualBillResult extends BillResult {
}
