/*
 * Checks a start in compile mode: before start no KieSession can be had, and after it the init
 * state is COMPLETE and both executeStateFul and a direct KieSession fire the seeded rules of the
 * current account. Switching the request context to the second account gives that account's own
 * rule for the same key.
 */
package kd.hr.bree.business.rule;

import static kd.hr.bree.business.RuleTestData.assertFailedRunsEndClean;
import static kd.hr.bree.business.RuleTestData.fired;
import static kd.hr.bree.business.RuleTestData.scene;
import static kd.hr.bree.business.RuleTestData.seedTwoAccounts;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Set;

import kd.bos.context.RequestContextCreator;
import kd.bos.exception.KDBizException;
import kd.hr.bree.common.constants.InitStateEnum;
import kd.hr.bree.common.constants.ResultEnum;
import kd.hr.bree.common.model.SceneObject;
import kd.hr.bree.common.tool.RuleNamesTool;

import org.junit.jupiter.api.Test;
import org.kie.api.runtime.KieSession;

class EngineStartTest {

    @Test
    void startLoadsEveryAccountAndExecutesItsRules() {
        seedTwoAccounts();

        RequestContextCreator.createForPreheat("t1", "1001");
        // Before start, asking for a session fails with the INIT_NON_FAILURE code rather than
        // returning null.
        KDBizException notLoaded = assertThrows(KDBizException.class, () -> RulesExecutorFactory.get().getKieSession("salary"));
        assertEquals(ResultEnum.INIT_NON_FAILURE.getCode(), notLoaded.getErrorCode().getCode());

        new RulesServiceInit().start();
        assertEquals(InitStateEnum.COMPLETE, RulesExecutorFactory.get().getInitState());

        SceneObject scene = scene("grade", "A");
        RulesExecutorFactory.get().executeStateFul("salary", scene);
        // Grade A fires only rule 101 of account t1/1001.
        assertEquals(Set.of("rule_t1_a1001_101"), scene.getMatchedResults().keySet());
        assertEquals(1, scene.getMatchedRuleList().size());
        assertFailedRunsEndClean();

        KieSession session = RulesExecutorFactory.get().getKieSession("salary");
        SceneObject again = scene("grade", "B");
        // The scene is fired on the session directly rather than through executeStateFul, so its
        // rule type is set by hand here.
        again.setRuleType("rule");
        session.insert(again);
        session.fireAllRules();
        assertEquals(Set.of("rule_t1_a1001_102"), again.getMatchedResults().keySet());
        assertNotNull(RulesExecutorFactory.get().getKBase(RuleNamesTool.getKBaseName("salary")));

        // For the same key salary in the other account, only t2's rule 201 fires.
        RequestContextCreator.createForPreheat("t2", "1002");
        assertEquals(Set.of("rule_t2_a1002_201"), fired("salary", "A"));
    }
}
