/*
 * Exercises the broadcast consumers and removeRules against one started engine, shared by all
 * tests of a subclass whose @BeforeAll calls seedAndStart. Each test changes rule rows through
 * RuleTestData and then sends the message; the late-rows test does it the other way round. Effects
 * are polled with await where the consumer may apply them after returning. Each change is then
 * passed to stored, which the serialized subclass checks in the stored kbase and the compile
 * subclass ignores. Key perf is shared and changed by the update test, and the other tests use
 * other keys or an id perf never had.
 */
package kd.hr.bree.business.service.message;

import static kd.hr.bree.business.RuleTestData.addKey;
import static kd.hr.bree.business.RuleTestData.addRule;
import static kd.hr.bree.business.RuleTestData.addTarget;
import static kd.hr.bree.business.RuleTestData.await;
import static kd.hr.bree.business.RuleTestData.deleteRule;
import static kd.hr.bree.business.RuleTestData.fired;
import static kd.hr.bree.business.RuleTestData.scene;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContextCreator;
import kd.hr.bree.business.rule.RulesExecutorFactory;
import kd.hr.bree.business.rule.RulesServiceInit;
import kd.hr.bree.common.model.SceneObject;
import kd.hr.bree.common.tool.RuleNamesTool;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The broadcast jobs as the host delivers them, run against whichever executor the subclass's
 * start picked: key "perf" (rule 400, grade A) is loaded at start, other keys arrive later.
 */
abstract class BroadcastJobs {

    static final String T = "t1";

    static final String A = "1001";

    /**
     * Lists only T:A as an account and seeds key perf with rule 400 for grade A before the start,
     * so perf is loaded by the start itself.
     */
    static void seedAndStart() {
        System.setProperty("kd.accounts", T + ":" + A);
        addKey(T, A, "perf");
        addRule(T, A, "perf", 400, "inputParams[\"grade\"] == \"A\"", "a");
        new RulesServiceInit().start();
    }

    /** Waits until the key's stored kbase holds (or lacks) the rule; compile mode stores none. */
    abstract void stored(String simpleKey, String ruleName, boolean present);

    /**
     * Executions run under the current thread's request context, so each test selects T/A before
     * it starts.
     */
    @BeforeEach
    void account() {
        RequestContextCreator.createForPreheat(T, A);
    }

    @Test
    void addedKBaseRunsAndTakesRules() {
        addKey(T, A, "bonus");
        BroadcastKBaseConsumer.addKBase(T, A, "bonus");
        // Keys added by message start empty: bonus and bonus3 exist but fire nothing for grade A.
        BroadcastKBaseConsumer.addKBaseBatch(T, A, List.of("bonus2", "bonus3"));
        assertEquals(Set.of(), fired("bonus", "A"));
        assertEquals(Set.of(), fired("bonus3", "A"));

        addRule(T, A, "bonus", 301, "inputParams[\"grade\"] == \"A\"", "x");
        BroadcastRuleConsumer.updateRules(T, A, "bonus", List.of(301L));
        // This is polled, since the update may be applied after updateRules returns.
        await(() -> fired("bonus", "A").equals(Set.of(name(301))));
        stored("bonus", name(301), true);
    }

    @Test
    void updatesAndRemovesRulesAndTargets() {
        // Rule 400 is rewritten for grade C and 401 is added for B, and one updateRules call
        // carries both ids.
        addRule(T, A, "perf", 400, "inputParams[\"grade\"] == \"C\"", "c");
        addRule(T, A, "perf", 401, "inputParams[\"grade\"] == \"B\"", "b");
        BroadcastRuleConsumer.updateRules(T, A, "perf", List.of(400L, 401L));
        await(() -> fired("perf", "B").equals(Set.of(name(401))));
        assertEquals(Set.of(), fired("perf", "A"));
        // After the update, A fires nothing and C fires 400, so the old condition of 400 is
        // replaced rather than kept beside the new one.
        assertEquals(Set.of(name(400)), fired("perf", "C"));
        stored("perf", name(401), true);

        addTarget(T, A, "perf", 601, "inputParams[\"grade\"] == \"A\"");
        BroadcastRuleConsumer.updateTargets(T, A, Map.of("perf", List.of(601L)));
        // The target result is true for a grade that meets target 601's condition and false for
        // one that does not, as grade B shows.
        await(() -> Map.of("target_601", true).equals(target("A")));
        assertEquals(Map.of("target_601", false), target("B"));
        stored("perf", name(601) + "_target", true);

        deleteRule(T, A, 400);
        BroadcastRuleConsumer.removeRules(T, A, Map.of("perf", List.of(400L)));
        // Removal is checked without await: the test expects it to be done by the time removeRules
        // returns.
        assertEquals(Set.of(), fired("perf", "C"));
        assertEquals(Set.of(name(401)), fired("perf", "B"));
        stored("perf", name(400), false);
        // Removing rule 400 leaves the stored target rule of 601 in place.
        stored("perf", name(601) + "_target", true);

        deleteRule(T, A, 601);
        BroadcastRuleConsumer.removeTargets(T, A, Map.of("perf", List.of(601L)));
        assertEquals(Map.of(), target("A"));
        // Removing the target leaves no entry at all in targetResult, not a false one, and no
        // _target_else rule in the stored kbase.
        stored("perf", name(601) + "_target_else", false);
    }

    @Test
    void changesWhoseRowsLandAfterTheMessageAreAppliedAndStored() throws InterruptedException {
        addKey(T, A, "late");
        BroadcastKBaseConsumer.addKBase(T, A, "late");
        BroadcastRuleConsumer.updateRules(T, A, "late", List.of(302L));
        // The message for rule 302 goes out before its row exists; the 300 ms sleep makes the row
        // land later, and the await expects the rule to be applied anyway.
        Thread.sleep(300);
        addRule(T, A, "late", 302, "inputParams[\"grade\"] == \"A\"", "x");
        await(() -> fired("late", "A").equals(Set.of(name(302))));
        stored("late", name(302), true);

        BroadcastRuleConsumer.updateTargets(T, A, Map.of("late", List.of(602L)));
        Thread.sleep(300);
        addTarget(T, A, "late", 602, "inputParams[\"grade\"] == \"A\"");
        stored("late", name(602) + "_target", true);
    }

    @Test
    void removeRulesReturnsTheIdsItCouldNotRemove() {
        // Design id 999 was never added to perf, so removeRules returns it as not removed.
        assertEquals(List.of(999L), RulesExecutorFactory.get().removeRules(T, A, false, Map.of("perf", List.of(999L))));
    }

    /**
     * Builds the drl rule name for T/A, the same form that fired() returns and that the stored
     * kbase is searched for.
     */
    static String name(long designId) {
        return RuleNamesTool.getRuleDrlName(T, A, String.valueOf(designId));
    }

    /**
     * Asks for target 601 only and returns the scene's target results after a stateful run on
     * perf.
     */
    static Map<String, Object> target(String grade) {
        SceneObject scene = scene("grade", grade);
        scene.getToMatchTargetRule().add("601");
        RulesExecutorFactory.get().executeStateFul("perf", scene);
        return scene.getTargetResult();
    }
}
