/*
 * Calls three rules directly, without a form: BCMNumberRule.checkNumber on sample numbers, the
 * static cycle check on long-number paths, and the scene stage delete check on fixture data.
 */
package kd.fi.bcm.formplugin.dimension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Optional;

import org.junit.jupiter.api.Test;

import kd.bos.db.StandInDatabase;
import kd.fi.bcm.business.util.BCMNumberRule;
import kd.fi.bcm.formplugin.dimension.datalock.validator.SceneDeleteContext;

class DimensionRulesTest {

    @Test
    void numberRuleAllowsLettersDigitsAndInnerSeparatorsOnly() {
        // Letters, digits and inner dot, hyphen and underscore pass. A leading underscore, a
        // doubled dot, non-Latin text and null all fail.
        assertTrue(BCMNumberRule.checkNumber("FY2025.a-b_c"));
        assertFalse(BCMNumberRule.checkNumber("_A"));
        assertFalse(BCMNumberRule.checkNumber("A..B"));
        assertFalse(BCMNumberRule.checkNumber("编码"));
        assertFalse(BCMNumberRule.checkNumber(null));
    }

    @Test
    void cycleCheckReportsMembersWhosePathRepeatsANumber() {
        // Only A repeats within its own path, A!B!A; the single-level path and the null entry
        // report nothing, so the result is just A.
        assertEquals(Collections.singletonList("A"),
                new java.util.ArrayList<>(DimensionCircleCheckAlgorithm.staticCheckCycle(Arrays.asList("Account!A!B!A", "Account!B", null))));
    }

    @Test
    void sceneStageInUseCannotBeDeleted() {
        StandInDatabase.start();
        // Stage 600001 is referenced, so the message names STG1; stage 600003 alone passes with an
        // empty result.
        Optional<String> used = new SceneDeleteContext(1L, Arrays.asList(600001L, 600003L)).validate();
        assertEquals("情景启用阶段STG1已被分段设置引用，不能删除。", used.orElse(""));
        assertFalse(new SceneDeleteContext(1L, Collections.singletonList(600003L)).validate().isPresent());
    }
}
