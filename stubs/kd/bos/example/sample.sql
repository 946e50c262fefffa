-- Sample account of StartExample (tenant demo, account 1001): the kbase key "salary" and three
-- rules of policy 1 (P001), each one DRL text in the key's default package, as the rule designer
-- stores them. A matched rule records its result items and its policy (extJSONStr).
INSERT INTO t_brm_drlkbase (fkbasekey) VALUES ('salary');

INSERT INTO t_brm_drlrule (fid, fkbasekey, fpackagename, frulecontent) VALUES (101, 'salary', 'kd.bree.demo.a1001.salary',
'package kd.bree.demo.a1001.salary;

import kd.hr.bree.common.model.SceneObject;

rule "rule_demo_a1001_101"
when
    $scene : SceneObject(ruleType == "rule", inputParams["grade"] == "A")
then
    $scene.getMatchedResults().put("rule_demo_a1001_101", "[{\"fieldName\":\"level\",\"fieldType\":\"string\",\"valueType\":\"2\",\"value\":\"high\"},{\"fieldName\":\"bonus\",\"fieldType\":\"number\",\"valueType\":\"2\",\"value\":\"3000\"}]");
    java.util.Map matched = new java.util.HashMap();
    matched.put("ruleDrlName", "rule_demo_a1001_101");
    matched.put("ruleDesignId", "101");
    matched.put("policyNumber", "P001");
    matched.put("extJSONStr", "{\"pExt\":{\"policyId\":\"1\"},\"rExt\":{\"ruleOrder\":\"1\"},\"resultOrgNums\":[]}");
    $scene.getMatchedRuleList().add(matched);
end
');

INSERT INTO t_brm_drlrule (fid, fkbasekey, fpackagename, frulecontent) VALUES (102, 'salary', 'kd.bree.demo.a1001.salary',
'package kd.bree.demo.a1001.salary;

import kd.hr.bree.common.model.SceneObject;

rule "rule_demo_a1001_102"
when
    $scene : SceneObject(ruleType == "rule", inputParams["grade"] == "B")
then
    $scene.getMatchedResults().put("rule_demo_a1001_102", "[{\"fieldName\":\"level\",\"fieldType\":\"string\",\"valueType\":\"2\",\"value\":\"medium\"},{\"fieldName\":\"bonus\",\"fieldType\":\"number\",\"valueType\":\"2\",\"value\":\"1000\"}]");
    java.util.Map matched = new java.util.HashMap();
    matched.put("ruleDrlName", "rule_demo_a1001_102");
    matched.put("ruleDesignId", "102");
    matched.put("policyNumber", "P001");
    matched.put("extJSONStr", "{\"pExt\":{\"policyId\":\"1\"},\"rExt\":{\"ruleOrder\":\"2\"},\"resultOrgNums\":[]}");
    $scene.getMatchedRuleList().add(matched);
end
');

INSERT INTO t_brm_drlrule (fid, fkbasekey, fpackagename, frulecontent) VALUES (103, 'salary', 'kd.bree.demo.a1001.salary',
'package kd.bree.demo.a1001.salary;

import kd.hr.bree.common.model.SceneObject;

rule "rule_demo_a1001_103"
when
    $scene : SceneObject(ruleType == "rule", inputParams["dept"] == "sales")
then
    $scene.getMatchedResults().put("rule_demo_a1001_103", "[{\"fieldName\":\"salesRep\",\"fieldType\":\"string\",\"valueType\":\"1\",\"value\":\"name\"}]");
    java.util.Map matched = new java.util.HashMap();
    matched.put("ruleDrlName", "rule_demo_a1001_103");
    matched.put("ruleDesignId", "103");
    matched.put("policyNumber", "P001");
    matched.put("extJSONStr", "{\"pExt\":{\"policyId\":\"1\"},\"rExt\":{\"ruleOrder\":\"3\"},\"resultOrgNums\":[]}");
    $scene.getMatchedRuleList().add(matched);
end
');
