/*
 * Handles broadcast messages that change rules or targets. Each change is applied to the rules
 * executor, and when serialization is enabled for the environment, the knowledge bases of the
 * affected scene keys are serialized again. Updates run in a background task under a new preheat
 * request context for the message's tenant and account, while removals run on the caller's thread.
 * For updates, the background task requests serialization once the executor has applied the
 * change.
 */
package kd.hr.bree.business.service.message;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPools;
import kd.hr.bree.business.rule.RulesExecutorFactory;
import kd.hr.bree.business.tool.KBaseSerializerTool;

public class BroadcastRuleConsumer {

    private static final Log logger = LogFactory.getLog(BroadcastRuleConsumer.class);

    private static final int DELAY_MILLIS = 150;

    private BroadcastRuleConsumer() {
    }

    /**
     * @param tenantId       租户ID
     * @param accountId      环境ID
     * @param simpleKey      场景
     * @param ruleDesignIdList 规则ID
     */
    public static void updateRules(String tenantId, String accountId,
                                   String simpleKey, List<Long> ruleDesignIdList) {
        logger.info("0_updateRules message received, tenantId: {}, accountId: {},simpleKey: {},ruleDesignIdList: {}", tenantId, accountId, simpleKey, ruleDesignIdList);
        // Logs the current request context's tenant and account next to the message values, since
        // the two can differ; the background task below builds its own context from the message
        // values.
        logger.info("RequestContext, tenantId: {}, accountId: {}", RequestContext.get().getTenantId(), RequestContext.get().getAccountId());
        // The task name is keyed by the current trace id. The lambda captures only the message
        // arguments, not the caller's context.
        ThreadPools.executeOnce("updateRules_" + RequestContext.get().getTraceId(),
                () -> {
                    // Runs before the executor call so that the worker thread already has a
                    // request context for this tenant and account.
                    RequestContextCreator.createForPreheat(tenantId, accountId);
                    RulesExecutorFactory.get().updateRules(tenantId, accountId, simpleKey, ruleDesignIdList);
                    //为true同时也要序列化
                    if(KBaseSerializerTool.isSerializedKBase()) {
                        // The single scene key is wrapped in a set because serialize only accepts a
                        // set of keys.
                        Set<String> simpleKeys = new HashSet<>();
                        simpleKeys.add(simpleKey);
                        KBaseSerializerTool.serialize(tenantId, accountId, simpleKeys);
                    }
                }
        );
    }

    public static void updateTargets(String tenantId, String accountId, Map<String, List<Long>> ruleMap) {
        logger.info("0_updateTargets message received, tenantId: {}, accountId: {}, ruleMap: {} ", tenantId, accountId, ruleMap);
        logger.info("RequestContext, tenantId: {}, accountId: {}", RequestContext.get().getTenantId(), RequestContext.get().getAccountId());
        ThreadPools.executeOnce("updateTargets_" + RequestContext.get().getTraceId(),
                () -> {
                    RequestContextCreator.createForPreheat(tenantId, accountId);
                    RulesExecutorFactory.get().updateTargets(tenantId, accountId, ruleMap);
                    if (KBaseSerializerTool.isSerializedKBase()) {
                        // Every scene key in ruleMap is serialized again, even if its list of rule
                        // ids is empty.
                        KBaseSerializerTool.serialize(tenantId, accountId, ruleMap.keySet());
                    }
                }
        );
    }

    /**
     * 删除规则，更新规则执行器 以及 序列化知识库
     *
     * @param tenantId      租户ID
     * @param accountId     环境ID
     * @param ruleDesignIdMap 规则ID Map | key:simpleKey value：规则ID
     */
    public static void removeRules(String tenantId, String accountId, Map<String, List<Long>> ruleDesignIdMap) {
        logger.info("0_removeRules message received, tenantId: {}, accountId: {}, ruleDesignIdList: {} ", tenantId, accountId, ruleDesignIdMap);
        // The false flag selects rule removal, and removeTargets passes true with the same map
        // shape. This call is synchronous, so serialization is only requested after removal
        // returns.
        RulesExecutorFactory.get().removeRules(tenantId, accountId, false, ruleDesignIdMap);
        if (KBaseSerializerTool.isSerializedKBase()) {
            KBaseSerializerTool.serialize(tenantId, accountId, ruleDesignIdMap.keySet());
        }
    }

    /**
     * 删除目标，更新规则执行器 以及 序列化知识库
     *
     * @param tenantId     租户ID
     * @param accountId    环境ID
     * @param targetIdMap TargetId
     */
    public static void removeTargets(String tenantId, String accountId, Map<String, List<Long>> targetIdMap) {
        logger.info("0_removeTargets message received, tenantId: {}, accountId: {}, targetIdMap: {} ", tenantId, accountId, targetIdMap);
        // Same flow as removeRules, with the flag set to true so that the map's ids are treated as
        // targets.
        RulesExecutorFactory.get().removeRules(tenantId, accountId, true, targetIdMap);
        if (KBaseSerializerTool.isSerializedKBase()) {
            KBaseSerializerTool.serialize(tenantId, accountId, targetIdMap.keySet());
        }
    }

}
