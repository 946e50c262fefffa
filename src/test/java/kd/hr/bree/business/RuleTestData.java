package kd.hr.bree.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;
import java.util.function.BooleanSupplier;

import kd.bos.context.RequestContextCreator;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.hr.bree.business.rule.RuleExecInitHelper;
import kd.hr.bree.business.rule.RulesExecutorFactory;
import kd.hr.bree.business.tool.KBaseSerializerTool;
import kd.hr.bree.common.constants.ResultEnum;
import kd.hr.bree.common.model.SceneObject;
import kd.hr.bree.common.tool.RuleNamesTool;

/**
 * Seeds an account's t_brm_drlkbase and t_brm_drlrule rows, with rules written the way the rule
 * designer stores them: one DRL text per rule, in the key's default package.
 */
public final class RuleTestData {

    private RuleTestData() {
    }

    public static void addKey(String tenantId, String accountId, String simpleKey) {
        RequestContextCreator.createForPreheat(tenantId, accountId);
        DB.execute(new DBRoute("hr"), "insert into t_brm_drlkbase (fkbasekey) values (?)", new Object[]{simpleKey});
    }

    /**
     * A rule that fires in the "rule" pass when the condition holds, and records its result, a
     * literal string "value" for the field "grade" and its policy.
     */
    public static void addRule(String tenantId, String accountId, String simpleKey, long designId, String condition, String value) {
        String name = RuleNamesTool.getRuleDrlName(tenantId, accountId, String.valueOf(designId));
        String result = "[{\"fieldName\":\"level\",\"fieldType\":\"string\",\"valueType\":\"2\",\"value\":\"" + value + "\"}]";
        saveRule(tenantId, accountId, simpleKey, designId, rule(name, "ruleType == \"rule\", " + condition,
                matched(name, designId, result, "{\"pExt\":{\"policyId\":\"9\"},\"rExt\":{\"ruleOrder\":\"1\"},\"resultOrgNums\":[]}")));
    }

    public static void saveRule(String tenantId, String accountId, String simpleKey, long designId, String rules) {
        RequestContextCreator.createForPreheat(tenantId, accountId);
        String packageName = RuleNamesTool.getPackageDefaultName(tenantId, accountId, simpleKey);
        String drl = "package " + packageName + ";\n\nimport kd.hr.bree.common.model.SceneObject;\n\n" + rules;
        DB.execute(new DBRoute("hr"), "merge into t_brm_drlrule (fid, fkbasekey, fpackagename, frulecontent) key (fid) values (?, ?, ?, ?)",
                new Object[]{designId, simpleKey, packageName, drl});
    }

    public static String rule(String name, String constraints, String consequence) {
        return "rule \"" + name + "\"\nwhen\n    $scene : SceneObject(" + constraints + ")\nthen\n" + consequence + "end\n";
    }

    public static String matched(String name, long designId, String resultJson, String extJson) {
        return "    $scene.getMatchedResults().put(\"" + name + "\", " + quote(resultJson) + ");\n"
                + "    java.util.Map matched = new java.util.HashMap();\n"
                + "    matched.put(\"ruleDrlName\", \"" + name + "\");\n"
                + "    matched.put(\"ruleDesignId\", \"" + designId + "\");\n"
                + "    matched.put(\"policyNumber\", \"P" + designId + "\");\n"
                + "    matched.put(\"extJSONStr\", " + quote(extJson) + ");\n"
                + "    $scene.getMatchedRuleList().add(matched);\n";
    }

    public static String quote(String text) {
        return "\"" + text.replace("\"", "\\\"") + "\"";
    }

    /**
     * Fires the key's rules of the current account on a scene with that grade and gives the names
     * of the rules that matched.
     */
    public static Set<String> fired(String simpleKey, String grade) {
        SceneObject scene = scene("grade", grade);
        RulesExecutorFactory.get().executeStateFul(simpleKey, scene);
        return scene.getMatchedResults().keySet();
    }

    /**
     * Serializes the account's keys as a rule change does, and waits until their data is stored.
     */
    public static void serialize(String tenantId, String accountId, String... simpleKeys) {
        RequestContextCreator.createForPreheat(tenantId, accountId);
        KBaseSerializerTool.serialize(tenantId, accountId, Set.of(simpleKeys));
        for (String simpleKey : simpleKeys) {
            await(() -> RuleExecInitHelper.getSerializedDataFromDB(simpleKey) != null);
        }
    }

    public static SceneObject scene(String param, Object value) {
        SceneObject scene = new SceneObject();
        scene.getInputParams().put(param, value);
        return scene;
    }

    /**
     * t1:1001 and t2:1002 with the key "salary": t1's rules 101 (grade A), 102 (grade B) and 103
     * (grade X, whose consequence fails to read it as a number), t2's rule 201 (grade A).
     */
    public static void seedTwoAccounts() {
        System.setProperty("kd.accounts", "t1:1001,t2:1002");
        addKey("t1", "1001", "salary");
        addRule("t1", "1001", "salary", 101, "inputParams[\"grade\"] == \"A\"", "high");
        addRule("t1", "1001", "salary", 102, "inputParams[\"grade\"] == \"B\"", "low");
        saveRule("t1", "1001", "salary", 103, rule("rule_t1_a1001_103", "ruleType == \"rule\", inputParams[\"grade\"] == \"X\"",
                "    Integer.parseInt((String) $scene.getInputParams().get(\"grade\"));\n"));
        addKey("t2", "1002", "salary");
        addRule("t2", "1002", "salary", 201, "inputParams[\"grade\"] == \"A\"", "t2high");
    }

    /**
     * On t1's seeded accounts: a rule that throws reaches the caller and leaves no session open,
     * and a key with no kbase gives EXE_SESSION_NULL.
     */
    public static void assertFailedRunsEndClean() {
        RequestContextCreator.createForPreheat("t1", "1001");
        assertThrows(RuntimeException.class, () -> fired("salary", "X"));
        assertEquals(0, RulesExecutorFactory.get().getKBase(RuleNamesTool.getKBaseName("salary")).getKieSessions().size());
        KDBizException noKBase = assertThrows(KDBizException.class, () -> fired("nokey", "A"));
        assertEquals(ResultEnum.EXE_SESSION_NULL.getCode(), noKBase.getErrorCode().getCode());
    }

    /**
     * Waits up to twenty seconds for background work to make the condition true.
     */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * A target rule pair stored under one id: "_target" writes true to the target's result when
     * the condition holds, "_target_else" writes false when it does not; both fire only in the
     * "targetRule" pass.
     */
    public static void addTarget(String tenantId, String accountId, String simpleKey, long targetId, String condition) {
        String name = RuleNamesTool.getRuleDrlName(tenantId, accountId, String.valueOf(targetId));
        String put = "    $scene.getTargetResult().put(\"" + RuleNamesTool.getTargetMapKey(String.valueOf(targetId)) + "\", ";
        saveRule(tenantId, accountId, simpleKey, targetId,
                rule(name + "_target", "ruleType == \"targetRule\", " + condition, put + "true);\n")
                        + rule(name + "_target_else", "ruleType == \"targetRule\", !(" + condition + ")", put + "false);\n"));
    }

    public static void deleteRule(String tenantId, String accountId, long designId) {
        RequestContextCreator.createForPreheat(tenantId, accountId);
        DB.execute(new DBRoute("hr"), "delete from t_brm_drlrule where fid = ?", new Object[]{designId});
    }
}
