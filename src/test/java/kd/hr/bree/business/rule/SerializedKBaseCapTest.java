/*
 * Sets kbaseSize to 1 with two stored keys and checks that the start deserializes exactly one of
 * them. The other stays absent until a getKieSession for it loads it.
 */
package kd.hr.bree.business.rule;

import static kd.hr.bree.business.RuleTestData.addKey;
import static kd.hr.bree.business.RuleTestData.addRule;
import static kd.hr.bree.business.RuleTestData.serialize;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.List;
import java.util.stream.Stream;

import kd.hr.bree.common.tool.RuleNamesTool;

import org.junit.jupiter.api.Test;

/**
 * With -DkbaseSize=1 a start deserializes one stored kbase; the others come in on demand.
 */
class SerializedKBaseCapTest {

    @Test
    void kbasesPastTheCapAreLoadedOnDemand() {
        System.setProperty("kd.accounts", "t1:1001");
        System.setProperty("serializedKbase", "true");
        System.setProperty("kbaseSize", "1");
        for (String key : new String[]{"salary", "bonus"}) {
            addKey("t1", "1001", key);
            // The design id is the key's length, so salary gets rule 6 and bonus gets rule 5, one
            // distinct id per key.
            addRule("t1", "1001", key, key.length(), "inputParams[\"grade\"] == \"A\"", key);
        }
        serialize("t1", "1001", "salary", "bonus");

        new RulesServiceInit().start();
        List<String> unloaded = Stream.of("salary", "bonus")
                .filter(key -> RulesExecutorFactory.get().getKBase(RuleNamesTool.getKBaseName(key)) == null).toList();
        // Which key is left out is not fixed; the test only needs exactly one of them.
        assertEquals(1, unloaded.size());

        // The session is disposed at once; only its side effect of loading the kbase matters here.
        RulesExecutorFactory.get().getKieSession(unloaded.get(0)).dispose();
        assertNotNull(RulesExecutorFactory.get().getKBase(RuleNamesTool.getKBaseName(unloaded.get(0))));
    }
}
