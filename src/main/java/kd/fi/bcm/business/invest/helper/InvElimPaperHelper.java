/*
 * Queries the investment elimination sheet entity by template. One method only tests whether any
 * sheet exists; the other streams each matching sheet's location numbers to a callback.
 */
package kd.fi.bcm.business.invest.helper;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 投资抵销底稿(bcm_invlimsheetentity)的查询
 */
public class InvElimPaperHelper {

    public static final String ENTITY = "bcm_invlimsheetentity";

    private InvElimPaperHelper() {
    }

    /**
     * 这些模板是否已生成过底稿
     */
    public static boolean isPaperGenerate(Collection<?> templateIds) {
        // Short-circuits to false on null or empty input without querying, so an empty template
        // set never counts as generated.
        return templateIds != null && !templateIds.isEmpty()
                && QueryServiceHelper.exists(ENTITY, new QFilter[]{new QFilter("template", "in", templateIds)});
    }

    /**
     * 依次给出这些模板已生成底稿的位置：情景、财年、期间、合并节点、底稿编号
     */
    public static void getElimSheetLocate(Collection<?> templateIds, SheetLocateConsumer consumer) {
        // The order-by string makes the consumer see sheets grouped by scenario, then by year,
        // period and entity number, and the consumer runs once per sheet row.
        for (DynamicObject sheet : QueryServiceHelper.query(ENTITY, "number,scenario.number,year.number,period.number,entity.number",
                new QFilter[]{new QFilter("template", "in", templateIds)}, "scenario.number,year.number,period.number,entity.number")) {
            consumer.accept(sheet.getString("scenario.number"), sheet.getString("year.number"), sheet.getString("period.number"),
                    sheet.getString("entity.number"), sheet.getString("number"));
        }
    }

    /**
     * 底稿位置的消费者
     */
    @FunctionalInterface
    public interface SheetLocateConsumer {
        void accept(String scenario, String year, String period, String org, String number);
    }
}
