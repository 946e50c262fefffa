/*
 * Receives broadcast messages that announce new knowledge bases and passes them straight to the
 * shared rules executor from RulesExecutorFactory, after logging the tenant, account and scene
 * keys. Both methods are static and run on the caller's thread, and the batch form passes the key
 * list through unchanged.
 */
package kd.hr.bree.business.service.message;

import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.bree.business.rule.RulesExecutorFactory;

/**
 * KBase新增消费者
 */
public class BroadcastKBaseConsumer {

    private static final Log LOGGER = LogFactory.getLog(BroadcastKBaseConsumer.class);

    private BroadcastKBaseConsumer() {
    }

    public static void addKBase(String tenantId, String accountId, String simpleKey) {
        LOGGER.info("0_addKBase message received, tenantId: {}, accountId: {},simpleKey: {} ", tenantId, accountId,simpleKey);
        RulesExecutorFactory.get().addKBase(tenantId, accountId, simpleKey);
    }

    public static void addKBaseBatch(String tenantId, String accountId, List<String> simpleKeys) {
        LOGGER.info("0_addKBaseBatch message received, tenantId: {}, accountId: {},simpleKeys: {} ", tenantId, accountId,simpleKeys);
        RulesExecutorFactory.get().addKBaseBatch(tenantId, accountId, simpleKeys);
    }

}
