package kd.hr.bree.business.service.message;

import static kd.hr.bree.business.RuleTestData.await;

import kd.bos.context.RequestContextCreator;
import kd.hr.bree.business.rule.RuleExecInitHelper;
import kd.hr.bree.business.rule.RulesExecutorFactory;
import kd.hr.bree.business.tool.KBaseSerializerTool;
import kd.hr.bree.common.tool.RuleNamesTool;

import org.drools.core.impl.InternalKnowledgeBase;
import org.junit.jupiter.api.BeforeAll;

/**
 * The broadcast jobs on RulesExecutorNoMaven2, which loads kbases serialized in
 * t_brm_drlkbase.fserializeddata: each change must also be stored there for a later start.
 */
class BroadcastSerializedModeTest extends BroadcastJobs {

    @BeforeAll
    static void start() {
        System.setProperty("serializedKbase", "true");
        seedAndStart();
        RequestContextCreator.createForPreheat(T, A);
        await(() -> RuleExecInitHelper.getSerializedDataFromDB("perf") != null);
        // loads the serialized kbase on demand, as the host's first getKieSession does
        RulesExecutorFactory.get().getKieSession("perf").dispose();
    }

    @Override
    void stored(String simpleKey, String ruleName, boolean present) {
        String packageName = RuleNamesTool.getPackageDefaultName(T, A, simpleKey);
        await(() -> {
            String data = RuleExecInitHelper.getSerializedDataFromDB(simpleKey);
            return data != null && present == (((InternalKnowledgeBase) KBaseSerializerTool.stringToObject(data))
                    .getRule(packageName, ruleName) != null);
        });
    }
}
