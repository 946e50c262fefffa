package kd.hr.bree.business.service.message;

import org.junit.jupiter.api.BeforeAll;

/**
 * The broadcast jobs on RulesExecutorNoMaven, which compiles the DRL at start.
 */
class BroadcastCompileModeTest extends BroadcastJobs {

    @BeforeAll
    static void start() {
        seedAndStart();
    }

    @Override
    void stored(String simpleKey, String ruleName, boolean present) {
    }
}
