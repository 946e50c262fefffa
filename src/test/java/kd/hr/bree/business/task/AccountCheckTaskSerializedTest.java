package kd.hr.bree.business.task;

import org.junit.jupiter.api.Test;

/**
 * The same job in serialized mode, where the added account's kbases are stored serialized.
 */
class AccountCheckTaskSerializedTest {

    @Test
    void accountAddedAfterStartIsLoadedOncePerInterval() {
        AccountCheckTaskTest.accountAddedAfterStartIsLoadedOncePerInterval(true);
    }
}
