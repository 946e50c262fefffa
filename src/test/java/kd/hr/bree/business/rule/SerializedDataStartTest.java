package kd.hr.bree.business.rule;

import static kd.hr.bree.business.RuleTestData.await;
import static kd.hr.bree.business.RuleTestData.scene;
import static kd.hr.bree.business.RuleTestData.seedTwoAccounts;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Set;

import kd.bos.context.RequestContextCreator;
import kd.hr.bree.business.tool.KBaseSerializerTool;
import kd.hr.bree.common.model.SceneObject;

import org.junit.jupiter.api.Test;

/**
 * A start in serialized mode where every key's serialized data is already stored.
 */
class SerializedDataStartTest {

    @Test
    void startDeserializesTheStoredKBasesOfEveryAccount() {
        seedTwoAccounts();
        System.setProperty("serializedKbase", "true");
        serialize("t2", "1002");
        serialize("t1", "1001");
        new RulesServiceInit().start();

        for (String grade : new String[]{"A", "B", "C"}) {
            SceneObject scene = scene("grade", grade);
            RulesExecutorFactory.get().executeStateFul("salary", scene);
            assertEquals(grade.equals("A") ? Set.of("rule_t1_a1001_101") : grade.equals("B") ? Set.of("rule_t1_a1001_102") : Set.of(),
                    scene.getMatchedResults().keySet());
        }
        RequestContextCreator.createForPreheat("t2", "1002");
        SceneObject other = scene("grade", "A");
        RulesExecutorFactory.get().executeStateFul("salary", other);
        assertEquals(Set.of("rule_t2_a1002_201"), other.getMatchedResults().keySet());
    }

    private static void serialize(String tenantId, String accountId) {
        RequestContextCreator.createForPreheat(tenantId, accountId);
        KBaseSerializerTool.serialize(tenantId, accountId, Set.of("salary"));
        await(() -> RuleExecInitHelper.getSerializedDataFromDB("salary") != null);
    }
}
