/*
 * Maps each dispatch type value to a display name, a configuration form id and a factory for the
 * operator that runs that kind of scheduled task. The OperatorConfig enum lists each kind, and a
 * static block copies every constant into DISPATCH_TYPE_TO_OPERATOR, keyed by its dispatch type
 * value. All public lookups read only that map. getStrategyNew builds a fresh operator on each
 * call, isUpdated tells whether a type has an entry, getOperatorName falls back to
 * DispatchTypeEnum, and getConfigFormId returns the form id. For types with no entry,
 * getStrategyNew and getConfigFormId return null.
 */
package kd.fi.bcm.task.common;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import kd.fi.bcm.common.enums.DispatchTypeEnum;
import kd.fi.bcm.common.enums.MultiLangEnumBridge;
import kd.fi.bcm.task.adjust.RptContinueEntryOperator;
import kd.fi.bcm.task.adjust.RptCreateAutoEntryOperator;
import kd.fi.bcm.task.basedata.BaseDataOperator;
import kd.fi.bcm.task.carryperiod.CarryPeriodOperator;
import kd.fi.bcm.task.checkupchk.CheckUpChkNewOperator;
import kd.fi.bcm.task.dimension.DataExtractOperator;
import kd.fi.bcm.task.formulacollect.FormulaCollectOperator;
import kd.fi.bcm.task.integration.DataIntegrationOperator;
import kd.fi.bcm.task.invest.CopyInvestOperator;
import kd.fi.bcm.task.invest.ShareHoldingCalcOperator;
import kd.fi.bcm.task.mergecontrol.MergeControlOperator;
import kd.fi.bcm.task.mergeflow.MergeFlowNewOperator;
import kd.fi.bcm.task.periodmanage.PeriodOperator;
import kd.fi.bcm.task.rulecalculate.RuleCalculateOperator;

import org.apache.commons.lang3.tuple.Triple;

public class IntelligentScheduleConfigHelper {

    /**
     * Each constant binds a dispatch type value, its name bridge, a configuration form id and an
     * operator supplier. Values must be distinct, because the static block puts them in
     * declaration order and a later constant with the same value would overwrite an earlier one.
     */
    enum OperatorConfig {
        MERGEFLOW(DispatchTypeEnum.MERGEFLOW.getValue(), DispatchTypeEnum.MERGEFLOW.getNameBridge(), "bcm_dispatchmergeflow", MergeFlowNewOperator::new),
        CONTINUE_ENTRY(DispatchTypeEnum.CONTINUE_ENTRY.getValue(), DispatchTypeEnum.CONTINUE_ENTRY.getNameBridge(), "bcm_continueentryparam", RptContinueEntryOperator::new),
        COPYINVEST(DispatchTypeEnum.COPYINVEST.getValue(), DispatchTypeEnum.COPYINVEST.getNameBridge(), "bcm_copyinvestparam", CopyInvestOperator::new),
        SHAREHOLDINGCALC(DispatchTypeEnum.SHAREHOLDINGCALC.getValue(), DispatchTypeEnum.SHAREHOLDINGCALC.getNameBridge(), "bcm_shareholdingcalc", ShareHoldingCalcOperator::new),
        CREATE_AUTO_ADJUST(DispatchTypeEnum.CREATE_AUTO_ADJUST.getValue(), DispatchTypeEnum.CREATE_AUTO_ADJUST.getNameBridge(), "bcm_createautoadjustparam", RptCreateAutoEntryOperator::new),

        /**
         * These two suppliers create an instance of an anonymous subclass on each call rather than
         * an instance of the named class itself.
         */
        INTEGRATION(DispatchTypeEnum.INTEGRATION.getValue(), DispatchTypeEnum.INTEGRATION.getNameBridge(), "bcm_scheduleintegration", () -> new DataIntegrationOperator() {}),
        DATA_EXTRACTION(DispatchTypeEnum.DATA_EXTRACTION.getValue(), DispatchTypeEnum.DATA_EXTRACTION.getNameBridge(), "bcm_sche_dataextract", () -> new DataExtractOperator() {}),
        MERGE(DispatchTypeEnum.MERGE.getValue(), DispatchTypeEnum.MERGE.getNameBridge(), "bcm_dispatchmergeconfig", MergeControlOperator::new),
        PERIODMANAGE(DispatchTypeEnum.PERIODMANAGE.getValue(), DispatchTypeEnum.PERIODMANAGE.getNameBridge(), "bcm_dispatchperiod", PeriodOperator::new),
        /**
         * The constant name need not match the dispatch type: this one is keyed by the CALCULATE
         * value, FORMULA_COLLECT by FOMULAR, CARRY_PERIOD by BEGIN_YEAR_CARRY and CHECK_UP_CHK by
         * MERGETASK.
         */
        RULE_CALCULATE(DispatchTypeEnum.CALCULATE.getValue(), DispatchTypeEnum.CALCULATE.getNameBridge(), "bcm_dispatchcalculate", RuleCalculateOperator::new),
        // 增加新的引擎计算处理类时，在这里添加枚举项
        FORMULA_COLLECT(DispatchTypeEnum.FOMULAR.getValue(), DispatchTypeEnum.FOMULAR.getNameBridge(), "bcm_formulacollect", FormulaCollectOperator::new),
        CARRY_PERIOD(DispatchTypeEnum.BEGIN_YEAR_CARRY.getValue(), DispatchTypeEnum.BEGIN_YEAR_CARRY.getNameBridge(), "bcm_carryperiod", CarryPeriodOperator::new),
        /**
         * The empty form id means getConfigFormId returns an empty string for this type, not null.
         */
        BASEDATA(DispatchTypeEnum.BASEDATA.getValue(), DispatchTypeEnum.BASEDATA.getNameBridge(), "", BaseDataOperator::new),
        CHECK_UP_CHK(DispatchTypeEnum.MERGETASK.getValue(), DispatchTypeEnum.MERGETASK.getNameBridge(), "bcm_dispatchcheckupchk", CheckUpChkNewOperator::new)
        ;

        private final String number;
        private final MultiLangEnumBridge name;
        private final String fromId;
        /**
         * Invoked on every getStrategyNew call, so no operator instance is shared between lookups.
         */
        private final Supplier<ISchedulePlanOperator> operatorSupplier;

        OperatorConfig(String number, MultiLangEnumBridge name, String fromId, Supplier<ISchedulePlanOperator> operatorSupplier) {
            this.number = number;
            this.name = name;
            this.fromId = fromId;
            this.operatorSupplier = operatorSupplier;
        }
    }

    /**
     * Left holds the resolved name, middle the form id and right the operator supplier. The map is
     * filled only by the static block below.
     */
    private static final Map<String, Triple<String, String, Supplier<ISchedulePlanOperator>>> DISPATCH_TYPE_TO_OPERATOR = new HashMap<>(16);

    static {
        for (OperatorConfig operatorConfig : OperatorConfig.values()) {
            // The name text is resolved once, while the class initialises, and the stored string
            // is returned by every later call.
            DISPATCH_TYPE_TO_OPERATOR.put(
                    operatorConfig.number,
                    Triple.of(operatorConfig.name.loadKDString(), operatorConfig.fromId, operatorConfig.operatorSupplier));
        }
    }

    public static ISchedulePlanOperator getStrategyNew(String operatorType) {
        Triple<String, String, Supplier<ISchedulePlanOperator>> triple = DISPATCH_TYPE_TO_OPERATOR.get(operatorType);
        // Because each call gets a new operator, per-instance state such as
        // CheckUpChkNewOperator's message set starts empty for every operator obtained here.
        return triple == null ? null : triple.getRight().get();
    }

    public static boolean isUpdated(String operatorType) {
        // True only for dispatch types listed in OperatorConfig; every other type yields false.
        return DISPATCH_TYPE_TO_OPERATOR.containsKey(operatorType);
    }

    public static String getOperatorName(String operatorType) {
        Triple<String, String, Supplier<ISchedulePlanOperator>> triple = DISPATCH_TYPE_TO_OPERATOR.get(operatorType);
        // For types without an entry, the name comes from DispatchTypeEnum.getDispatchTypeEnum,
        // and an empty string is returned when that lookup yields null.
        return triple != null ? triple.getLeft() : Optional.ofNullable(DispatchTypeEnum.getDispatchTypeEnum(operatorType)).map(DispatchTypeEnum::getName).orElseGet(() -> "");
    }

    public static String getConfigFormId(String operatorType) {
        Triple<String, String, Supplier<ISchedulePlanOperator>> triple = DISPATCH_TYPE_TO_OPERATOR.get(operatorType);
        // Returns null for unknown types, and the empty string for BASEDATA.
        return triple == null ? null : triple.getMiddle();
    }
}
