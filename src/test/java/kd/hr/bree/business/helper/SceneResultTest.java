/*
 * Checks how RuleServiceHelper.getSceneResultJson turns a SceneObject's matched rules into one
 * result map per PolicyCache: rule results with their fields and values, roster results, default
 * results, and the minFirst org filter. Only the first test fires a real rule through
 * RulesServiceInit. The others fill the scene by hand with match(), which records what a fired
 * rule's consequence would: its result JSON in matchedResults and its entry in matchedRuleList.
 * Results come back as a list, and byId keys them by policyId so each policy can be checked on its
 * own.
 */
package kd.hr.bree.business.helper;

import static kd.hr.bree.business.RuleTestData.addKey;
import static kd.hr.bree.business.RuleTestData.addRule;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static java.util.Map.entry;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContextCreator;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.hr.bree.business.RuleTestData;
import kd.hr.bree.business.rule.RulesExecutorFactory;
import kd.hr.bree.business.rule.RulesServiceInit;
import kd.hr.bree.common.model.PolicyCache;
import kd.hr.bree.common.model.SceneObject;

import org.junit.jupiter.api.Test;

class SceneResultTest {

    @Test
    void firedRulesComeOutPerPolicy() {
        // Only account t6:1006 is listed for the start to load, and the preheat context created
        // afterwards selects that account for the execution.
        System.setProperty("kd.accounts", "t6:1006");
        addKey("t6", "1006", "bonus");
        addRule("t6", "1006", "bonus", 601, "inputParams[\"grade\"] == \"A\"", "high");
        new RulesServiceInit().start();
        RequestContextCreator.createForPreheat("t6", "1006");
        SceneObject scene = RuleTestData.scene("grade", "A");
        RulesExecutorFactory.get().executeStateFul("bonus", scene);

        // The PolicyCache passed in has id 9, so policy(9, ...) sets the number "P9", yet the
        // assertions expect "P601"; the policy number is therefore expected from the fired rule,
        // not from the PolicyCache.
        List<Map<String, Object>> results = RuleServiceHelper.getSceneResultJson(scene, Set.of(policy(9, "FullMatch")));
        assertEquals(1, results.size());
        Map<String, Object> policy = results.get(0);
        assertEquals("9", policy.get("policyId"));
        assertEquals("P601", policy.get("policyNumber"));
        assertEquals("FullMatch", policy.get("policyMode"));
        Map<String, Object> rule = ruleResults(policy).get(0);
        // Design id and rule order both come back as strings, here 601 and 1.
        assertEquals(List.of("601", "1"), List.of(rule.get("ruleDesignId"), rule.get("ruleOrder")));
        Map<String, Object> field = ((List<Map<String, Object>>) rule.get("matchResults")).get(0);
        assertEquals(List.of("level", "high"), List.of(field.get("field"), field.get("value")));
    }

    @Test
    void ruleResultValuesByValueType() {
        SceneObject scene = new SceneObject();
        DynamicObject org = entity(11L);
        MulBasedataDynamicObjectCollection orgs = new MulBasedataDynamicObjectCollection();
        // Each entry of a multi-basedata collection holds its basedata under fbasedataid, so the
        // path emp.orgs.id yields both ids, joined as "21,22".
        for (long id : new long[]{21L, 22L}) {
            DynamicObject entry = new DynamicObject("entry");
            entry.set("fbasedataid", entity(id));
            orgs.add(entry);
        }
        DynamicObject emp = entity(1L);
        emp.set("name", "Li");
        emp.set("org", org);
        emp.set("orgs", orgs);
        scene.getInputParams().put("emp", emp);
        scene.getInputParams().put("grade", "A");
        // Item j's value rule_t1_a1_77 resolves through its trailing design id 77 to the key
        // target_77, giving "3.5"; item i's t_x is used as a key directly, giving "direct".
        scene.getTargetResult().put("target_77", 3.5);
        scene.getTargetResult().put("t_x", "direct");
        // Judging by the expected values, value type 1 reads a path in inputParams, 2 takes the
        // literal and 3 reads targetResult; this is rule 1, order 1, on policy 5, with no org
        // numbers.
        match(scene, "1", "5", "1", "[]", "[" + String.join(",",
                item("a", "string", "1", "grade", null),
                item("b", "string", "1", "emp.name", null),
                item("c", "basedata", "1", "emp.org.id", null),
                item("d", "basedata", "1", "emp.orgs.id", null),
                item("e", "string", "2", "x", null),
                item("f", "number", "2", "2.50", null),
                item("g", "boolean", "2", "TRUE", null),
                item("h", "date", "2", "2024/03/05", "yyyy/MM/dd"),
                item("i", "number", "3", "t_x", null),
                item("j", "number", "3", "rule_t1_a1_77", null),
                item("org", "dynamicObject", "2", "11", null)) + "]");

        Map<String, Object> policy = byId(RuleServiceHelper.getSceneResultJson(scene, Set.of(policy(5, "FullMatch")))).get("5");
        Map<String, Object> values = new HashMap<>();
        ((List<Map<String, Object>>) ruleResults(policy).get(0).get("matchResults")).forEach(m -> values.put((String) m.get("field"), m.get("value")));
        // Literals are normalised by type (number 2.50 gives 2.5, boolean TRUE gives true), a date
        // keeps its own dateFormat, and the dynamicObject item org is reported as field org.id
        // with the literal 11.
        assertEquals(Map.ofEntries(entry("a", "A"), entry("b", "Li"), entry("c", "11"), entry("d", "21,22"), entry("e", "x"),
                entry("f", "2.5"), entry("g", "true"), entry("h", "2024/03/05"), entry("i", "direct"), entry("j", "3.5"),
                entry("org.id", "11")), values);
    }

    @Test
    void rosterReplacesRuleResultsAndDefaultFillsUnmatchedPolicy() {
        SceneObject scene = new SceneObject();
        scene.getInputParams().put("grade", "B");
        // Rules 1 and 3 match policies 1 and 3; policy 2 gets no rule at all.
        match(scene, "1", "1", "1", "[]", "[" + item("a", "string", "2", "rule", null) + "]");
        match(scene, "3", "3", "1", "[]", "[" + item("a", "string", "2", "rule3", null) + "]");
        PolicyCache rostered = policy(1, "FullMatch");
        // Policy 1 is put on the scene's roster, so its roster list is expected in place of the
        // rule results that rule 1 would give it.
        rostered.setRosterResult(resultList(param("emp.hrpi_person.name", "string", "2", "roster"),
                param("grade", "string", "1", "grade"), param("org.id", "string", "2", "11")));
        scene.getMatchRoster().add(rostered);
        PolicyCache withDefault = policy(2, "FullMatch");
        withDefault.setReturnDefault(true);
        withDefault.setResults(resultList(param("d", "date", "2", "05.03.2024", "dd.MM.yyyy")));
        PolicyCache matchedDefault = policy(3, "FullMatch");
        matchedDefault.setReturnDefault(true);
        matchedDefault.setResults(resultList(param("d", "string", "2", "default")));

        Map<String, Map<String, Object>> results = byId(RuleServiceHelper.getSceneResultJson(scene, Set.of(rostered, withDefault, matchedDefault)));
        assertEquals(Set.of("1", "2", "3"), results.keySet());
        assertNull(results.get("1").get("ruleResults"));
        // The param emp.hrpi_person.name is split into field emp.name and entityType hrpi_person;
        // grade has value type 1 and so reads B from inputParams; org.id is a literal.
        assertEquals(List.of(Map.of("field", "emp.name", "entityType", "hrpi_person", "fieldType", "string", "value", "roster"),
                Map.of("field", "grade", "fieldType", "string", "value", "B"),
                Map.of("field", "org.id", "fieldType", "string", "value", "11")), results.get("1").get("rosterResults"));
        assertEquals("P1", results.get("1").get("policyNumber"));
        // Policy 2 matched no rule and has returnDefault, so its default list comes back, with the
        // date still in dd.MM.yyyy as given.
        assertEquals(List.of(Map.of("field", "d", "fieldType", "date", "value", "05.03.2024")), results.get("2").get("defaultResults"));
        assertEquals("P2", results.get("2").get("policyNumber"));
        // Policy 3 also has returnDefault but matched rule 3, so it gets rule results and no
        // defaults.
        assertNull(results.get("3").get("defaultResults"));
        assertEquals(1, ruleResults(results.get("3")).size());
    }

    @Test
    void minFirstKeepsRulesOfTheDeepestOrgOnThePath() {
        SceneObject scene = new SceneObject();
        DynamicObject emp = entity(1L);
        emp.set("adminorg", entity(100L));
        scene.getInputParams().put("emp", emp);
        scene.getSupplyParams().put("adminOrg", 200L);
        // Each org id maps to its long number, the org numbers from the root down joined by "!";
        // org 100 sits under A, then B, then C.
        scene.getAdminOrgLongNumbers().put("100", "A!B!C");
        scene.getAdminOrgLongNumbers().put("200", "A!D");
        String result = "[" + item("a", "string", "2", "x", null) + "]";
        // FullMatch policy 1: the input org 100 is A!B!C; C has no rule, so every rule of B stays.
        match(scene, "11", "1", "1", "[\"A\"]", result);
        match(scene, "12", "1", "2", "[\"B\"]", result);
        // Rule 13 lists X and B; since B lies on the path, it counts as a rule of B.
        match(scene, "13", "1", "3", "[\"X\",\"B\"]", result);
        // Other mode, policy 2: its org 200 (A!D) comes from the supply params; lowest order of D.
        match(scene, "21", "2", "1", "[\"A\"]", result);
        match(scene, "22", "2", "3", "[\"D\"]", result);
        // Rules 23 and 24 tie at order 2, and only 23, the one added first, is expected.
        match(scene, "23", "2", "2", "[\"D\"]", result);
        match(scene, "24", "2", "2", "[\"D\"]", result);
        PolicyCache full = policy(1, "FullMatch");
        full.setMinFirst(true);
        // For policy 1 the org comes from the path emp.adminorg.id, which gives 100.
        full.setOrgParam("emp.adminorg.id");
        PolicyCache single = policy(2, "Priority");
        single.setMinFirst(true);
        single.setOrgParam("adminOrg");

        Map<String, Map<String, Object>> results = byId(RuleServiceHelper.getSceneResultJson(scene, Set.of(full, single)));
        assertEquals(List.of("12", "13"), designIds(results.get("1")));
        assertEquals(List.of("23"), designIds(results.get("2")));
    }

    private static List<String> designIds(Map<String, Object> policy) {
        return ruleResults(policy).stream().map(r -> (String) r.get("ruleDesignId")).collect(Collectors.toList());
    }

    private static List<Map<String, Object>> ruleResults(Map<String, Object> policy) {
        return (List<Map<String, Object>>) policy.get("ruleResults");
    }

    /**
     * Collectors.toMap throws IllegalStateException when two results share a policyId, so this
     * also checks that the ids are unique.
     */
    private static Map<String, Map<String, Object>> byId(List<Map<String, Object>> results) {
        return results.stream().collect(Collectors.toMap(r -> (String) r.get("policyId"), r -> r));
    }

    /**
     * A bare basedata object holding only an id, which is enough for paths ending in .id.
     */
    private static DynamicObject entity(long id) {
        DynamicObject object = new DynamicObject("bd");
        object.set("id", id);
        return object;
    }

    /**
     * The policy number is "P" plus the id, the same number that match() writes for that policy
     * id.
     */
    private static PolicyCache policy(long id, String mode) {
        PolicyCache policy = new PolicyCache();
        policy.setPolicyId(id);
        policy.setPolicyNumber("P" + id);
        policy.setMode(mode);
        return policy;
    }

    /** What a fired rule's consequence records: its result JSON and its entry in matchedRuleList. */
    private static void match(SceneObject scene, String designId, String policyId, String order, String orgNums, String resultJson) {
        // matchedResults and matchedRuleList are linked by this name; for example, design 5 gives
        // rule_t_a1_5.
        String name = "rule_t_a1_" + designId;
        scene.getMatchedResults().put(name, resultJson);
        Map<String, Object> matched = new HashMap<>();
        matched.put("ruleDrlName", name);
        matched.put("ruleDesignId", designId);
        matched.put("policyNumber", "P" + policyId);
        // orgNums is spliced in as a raw JSON array; match(scene, "1", "5", "1", "[]", ...) gives
        // {"pExt":{"policyId":"5"},"rExt":{"ruleOrder":"1"},"resultOrgNums":[]}.
        matched.put("extJSONStr", "{\"pExt\":{\"policyId\":\"" + policyId + "\"},\"rExt\":{\"ruleOrder\":\""
                + order + "\"},\"resultOrgNums\":" + orgNums + "}");
        scene.getMatchedRuleList().add(matched);
    }

    /**
     * Values are concatenated without escaping, so they must hold no quote or backslash; the
     * dateFormat key is written only when it is non-null.
     */
    private static String item(String fieldName, String fieldType, String valueType, String value, String dateFormat) {
        return "{\"fieldName\":\"" + fieldName + "\",\"fieldType\":\"" + fieldType + "\",\"valueType\":\"" + valueType
                + "\",\"value\":\"" + value + "\"" + (dateFormat == null ? "" : ",\"dateFormat\":\"" + dateFormat + "\"") + "}";
    }

    /**
     * This is the same as item but uses the param and paramType keys of PolicyCache result lists;
     * only the first dateFormat argument, if any, is written.
     */
    private static String param(String param, String paramType, String valueType, String value, String... dateFormat) {
        return "{\"param\":\"" + param + "\",\"paramType\":\"" + paramType + "\",\"valueType\":\"" + valueType
                + "\",\"value\":\"" + value + "\"" + (dateFormat.length == 0 ? "" : ",\"dateFormat\":\"" + dateFormat[0] + "\"") + "}";
    }

    /**
     * Wraps the items as {"resultList":[...]}, the form taken by the PolicyCache setters in this
     * test.
     */
    private static String resultList(String... items) {
        return "{\"resultList\":[" + String.join(",", items) + "]}";
    }
}
