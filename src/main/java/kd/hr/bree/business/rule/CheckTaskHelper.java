/*
 * Gates periodic container-reload checks: it passes only when over 599 seconds have elapsed since
 * the executor's last recorded check and initialization is not RUNNING.
 */
package kd.hr.bree.business.rule;

import kd.hr.bree.common.constants.InitStateEnum;

/**
 * 重新加载规则容器 条件任务帮助类
 */
public class CheckTaskHelper {

    private static final long TIME_INTERVAL = 599 * 1000L;

    public static synchronized boolean checkIntervalAndState() {
        // 检查上次时间
        long curTime = System.currentTimeMillis();
        if (curTime - RulesExecutorFactory.get().getLastCheckInitTime() > TIME_INTERVAL) {
            if (InitStateEnum.RUNNING != RulesExecutorFactory.get().getInitState()) {
                // Stamping the time inside this synchronized method keeps a concurrent caller from
                // also passing.
                RulesExecutorFactory.get().setLastCheckInitTime(curTime);
                return true;
            }
        }
        return false;
    }
}
