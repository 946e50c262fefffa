/*
 * Scheduled broadcast task that asks the rules executor whether any account needs initializing,
 * but only when CheckTaskHelper reports that the interval and state allow it. Both execute
 * overloads behave the same, and the broadcast form ignores its BroadcastVO.
 */
package kd.hr.bree.business.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.api.BroadcastTask;
import kd.bos.schedule.api.ShardingUtil;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.bree.business.rule.CheckTaskHelper;
import kd.hr.bree.business.rule.RulesExecutorFactory;

public class AccountCheckTask extends AbstractTask implements BroadcastTask {

    /**
     * 检查account是否需要初始化
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        if (CheckTaskHelper.checkIntervalAndState()) {
            RulesExecutorFactory.get().checkAccountNeedInit();
        }
    }

    /**
     * 检查间隔与状态满足时，检查account是否需要初始化
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map, ShardingUtil.BroadcastVO broadcastVO) {
        if (CheckTaskHelper.checkIntervalAndState()) {
            RulesExecutorFactory.get().checkAccountNeedInit();
        }
    }
}
