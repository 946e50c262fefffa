package kd.hr.bree.business.task;

import static kd.hr.bree.business.RuleTestData.addKey;
import static kd.hr.bree.business.RuleTestData.await;
import static kd.hr.bree.business.RuleTestData.scene;
import static kd.hr.bree.business.RuleTestData.seedTwoAccounts;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.schedule.api.ShardingUtil;
import kd.hr.bree.business.rule.RuleExecInitHelper;
import kd.hr.bree.business.rule.RulesExecutorFactory;
import kd.hr.bree.business.rule.RulesServiceInit;
import kd.hr.bree.business.tool.KBaseSerializerTool;
import kd.hr.bree.common.constants.InitStateEnum;
import kd.hr.bree.common.model.SceneObject;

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
        System.setProperty("kd.accounts", "t1:1001");
        if (serialized) {
            System.setProperty("serializedKbase", "true");
            serialize("t2", "1002");
            serialize("t1", "1001");
        }
        RequestContextCreator.createForPreheat("t1", "1001");
        new RulesServiceInit().start();
        assertNull(RulesExecutorFactory.get().getKBase("kbase_t2_a1002_salary"));

        System.setProperty("kd.accounts", "t1:1001,t2:1002");
        new AccountCheckTask().execute(RequestContext.get(), Map.of());
        await(() -> RulesExecutorFactory.get().getInitState() == InitStateEnum.COMPLETE
                && RulesExecutorFactory.get().getKBase("kbase_t2_a1002_salary") != null);
        assertEquals(Set.of("rule_t2_a1002_201"), fire("t2", "1002"));
        assertEquals(Set.of("rule_t1_a1001_101"), fire("t1", "1001"));

        addKey("t3", "1003", "salary");
        System.setProperty("kd.accounts", "t1:1001,t2:1002,t3:1003");
        new AccountCheckTask().execute(RequestContext.get(), Map.of(), new ShardingUtil.BroadcastVO());
        assertEquals(InitStateEnum.COMPLETE, RulesExecutorFactory.get().getInitState());
        assertNull(RulesExecutorFactory.get().getKBase("kbase_t3_a1003_salary"));
    }

    private static Set<String> fire(String tenantId, String accountId) {
        RequestContextCreator.createForPreheat(tenantId, accountId);
        SceneObject scene = scene("grade", "A");
        RulesExecutorFactory.get().executeStateFul("salary", scene);
        return scene.getMatchedResults().keySet();
    }

    private static void serialize(String tenantId, String accountId) {
        RequestContextCreator.createForPreheat(tenantId, accountId);
        KBaseSerializerTool.serialize(tenantId, accountId, Set.of("salary"));
        await(() -> RuleExecInitHelper.getSerializedDataFromDB("salary") != null);
    }
}
