/*
 * Runs a first start in serialized mode with no stored data, expecting the start to serialize
 * every account's keys in the background, which the test polls for. After the stored salary data
 * is cleared, getKieSession reports INIT_ING until the data is stored again. It then gives a
 * session that fires t1's rule for grade B.
 */
package kd.hr.bree.business.rule;

import static kd.hr.bree.business.RuleTestData.await;
import static kd.hr.bree.business.RuleTestData.scene;
import static kd.hr.bree.business.RuleTestData.seedTwoAccounts;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Set;

import kd.bos.context.RequestContextCreator;
import kd.bos.exception.KDBizException;
import kd.hr.bree.common.constants.ResultEnum;
import kd.hr.bree.common.model.SceneObject;

import org.junit.jupiter.api.Test;
import org.kie.api.runtime.KieSession;

/**
 * First start in serialized mode: no key has serialized data yet.
 */
class SerializedStartTest {

    @Test
    void firstStartSerializesEveryKeyAndLoadsThemOnDemand() {
        seedTwoAccounts();
        System.setProperty("serializedKbase", "true");
        RequestContextCreator.createForPreheat("t1", "1001");
        new RulesServiceInit().start();

        await(() -> serialized("t2", "1002") && serialized("t1", "1001"));

        // Clearing the stored data puts salary back into the not-yet-serialized state, so the next
        // getKieSession fails with INIT_ING.
        RuleExecInitHelper.setSerializedDataNull(Set.of("salary"));
        KDBizException notYet = assertThrows(KDBizException.class, () -> RulesExecutorFactory.get().getKieSession("salary"));
        assertEquals(ResultEnum.INIT_ING.getCode(), notYet.getErrorCode().getCode());
        // The data for t1 is expected to be stored again without any further call from the test.
        await(() -> serialized("t1", "1001"));

        KieSession session = RulesExecutorFactory.get().getKieSession("salary");
        SceneObject scene = scene("grade", "B");
        scene.setRuleType("rule");
        session.insert(scene);
        session.fireAllRules();
        session.dispose();
        assertEquals(Set.of("rule_t1_a1001_102"), scene.getMatchedResults().keySet());
    }

    /**
     * Reads under the given account's context, then always restores t1/1001, the account that the
     * rest of the test and await's other checks run under.
     */
    private static boolean serialized(String tenantId, String accountId) {
        RequestContextCreator.createForPreheat(tenantId, accountId);
        boolean done = RuleExecInitHelper.getSerializedDataFromDB("salary") != null;
        RequestContextCreator.createForPreheat("t1", "1001");
        return done;
    }
}
