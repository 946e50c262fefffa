/*
 * Stores the serialized salary kbase of both seeded accounts before a start in serialized mode,
 * then checks that the deserialized kbases fire the same rules as compiled ones. For t1/1001,
 * grade A gives 101, B gives 102 and C gives nothing, while t2/1002 gives 201.
 */
package kd.hr.bree.business.rule;

import static kd.hr.bree.business.RuleTestData.assertFailedRunsEndClean;
import static kd.hr.bree.business.RuleTestData.fired;
import static kd.hr.bree.business.RuleTestData.seedTwoAccounts;
import static kd.hr.bree.business.RuleTestData.serialize;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Set;

import kd.bos.context.RequestContextCreator;

import org.junit.jupiter.api.Test;

/**
 * A start in serialized mode where every key's serialized data is already stored.
 */
class SerializedDataStartTest {

    @Test
    void startDeserializesTheStoredKBasesOfEveryAccount() {
        seedTwoAccounts();
        System.setProperty("serializedKbase", "true");
        serialize("t2", "1002", "salary");
        serialize("t1", "1001", "salary");
        new RulesServiceInit().start();

        assertEquals(Set.of("rule_t1_a1001_101"), fired("salary", "A"));
        assertEquals(Set.of("rule_t1_a1001_102"), fired("salary", "B"));
        assertEquals(Set.of(), fired("salary", "C"));
        assertFailedRunsEndClean();
        RequestContextCreator.createForPreheat("t2", "1002");
        assertEquals(Set.of("rule_t2_a1002_201"), fired("salary", "A"));
    }

}
