/*
 * Checks that AccountCheckTask loads an account that appears in kd.accounts after start. It does
 * so in compile mode, or, through the flag that AccountCheckTaskSerializedTest passes, in
 * serialized mode with both accounts' salary data stored beforehand. Start sees only t1/1001; once
 * t2/1002 is listed, a task run loads its kbase and both accounts fire their own rules. A second
 * run straight after, with t3/1003 newly listed, is expected to load nothing.
 */
package kd.hr.bree.business.task;

import static kd.hr.bree.business.RuleTestData.addKey;
import static kd.hr.bree.business.RuleTestData.await;
import static kd.hr.bree.business.RuleTestData.fired;
import static kd.hr.bree.business.RuleTestData.serialize;
import static kd.hr.bree.business.RuleTestData.seedTwoAccounts;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.schedule.api.ShardingUtil;
import kd.hr.bree.business.rule.RulesExecutorFactory;
import kd.hr.bree.business.rule.RulesServiceInit;
import kd.hr.bree.common.constants.InitStateEnum;

import org.junit.jupiter.api.Test;

/**
 * An account added to the environment after start is loaded by the scheduled check (compile mode).
 */
class AccountCheckTaskTest {

    @Test
    void accountAddedAfterStartIsLoadedOncePerInterval() {
        accountAddedAfterStartIsLoadedOncePerInterval(false);
    }

    static void accountAddedAfterStartIsLoadedOncePerInterval(boolean serialized) {
        seedTwoAccounts();
        // Both accounts are seeded but only t1 is listed, so start leaves t2's kbase,
        // kbase_t2_a1002_salary, unloaded.
        System.setProperty("kd.accounts", "t1:1001");
        if (serialized) {
            System.setProperty("serializedKbase", "true");
            serialize("t2", "1002", "salary");
            serialize("t1", "1001", "salary");
        }
        RequestContextCreator.createForPreheat("t1", "1001");
        new RulesServiceInit().start();
        assertNull(RulesExecutorFactory.get().getKBase("kbase_t2_a1002_salary"));

        System.setProperty("kd.accounts", "t1:1001,t2:1002");
        // Once t2 is listed, the run is expected to load it in the background, so the test polls
        // until the init state is COMPLETE and the kbase exists.
        new AccountCheckTask().execute(RequestContext.get(), Map.of());
        await(() -> RulesExecutorFactory.get().getInitState() == InitStateEnum.COMPLETE
                && RulesExecutorFactory.get().getKBase("kbase_t2_a1002_salary") != null);
        RequestContextCreator.createForPreheat("t2", "1002");
        assertEquals(Set.of("rule_t2_a1002_201"), fired("salary", "A"));
        RequestContextCreator.createForPreheat("t1", "1001");
        // Loading t2 leaves t1's rule working as before.
        assertEquals(Set.of("rule_t1_a1001_101"), fired("salary", "A"));

        addKey("t3", "1003", "salary");
        System.setProperty("kd.accounts", "t1:1001,t2:1002,t3:1003");
        // This run uses the overload with a broadcast argument and comes straight after the
        // previous run.
        new AccountCheckTask().execute(RequestContext.get(), Map.of(), new ShardingUtil.BroadcastVO());
        assertEquals(InitStateEnum.COMPLETE, RulesExecutorFactory.get().getInitState());
        // t3 stays unloaded and the state stays COMPLETE, so this second run within the interval
        // did no load.
        assertNull(RulesExecutorFactory.get().getKBase("kbase_t3_a1003_salary"));
    }

}
