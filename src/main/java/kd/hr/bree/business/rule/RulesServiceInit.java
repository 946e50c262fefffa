/*
 * Runs at application start as an AppStarter, logging once and then initializing whichever
 * executor RulesExecutorFactory selects at that moment.
 */
package kd.hr.bree.business.rule;

import kd.bos.framework.lifecycle.appstart.AppStarter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Rules的初始化
 *
 */
public class RulesServiceInit implements AppStarter {

    private static final Log logger = LogFactory.getLog(RulesServiceInit.class);

    @Override
    public void start() {
        logger.info("=========RulesServiceInit_start_in_AppStarter=========");
        // 初始化KIESession
        RulesExecutorFactory.get().init();
    }

}
