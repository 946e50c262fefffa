/*
 * The fact that a scene's rules match. The executors set ruleType to "targetRule", then "rule",
 * and the rules' conditions read it beside the input and supply parameters; the consequences fill
 * matchedResults (rule DRL name -> result JSON array text), matchedRuleList and targetResult.
 */
package kd.hr.bree.common.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 规则执行的场景对象
 */
public class SceneObject {

    private String ruleType;

    /**
     * 待匹配的目标
     */
    private final Set<String> toMatchTargetRule = new HashSet<>();

    /**
     * 命中规则的结果 ＜规则DRL名，结果JSON数组＞
     */
    private final Map<String, String> matchedResults = new HashMap<>();

    /**
     * 命中规则：ruleDrlName、ruleDesignId、policyNumber、extJSONStr
     */
    private final List<Map<String, Object>> matchedRuleList = new ArrayList<>();

    private final Map<String, Object> inputParams = new HashMap<>();

    private final Map<String, Object> supplyParams = new HashMap<>();

    /**
     * ＜行政组织ID，组织长编码 A!B!C＞
     */
    private final Map<String, String> adminOrgLongNumbers = new HashMap<>();

    /**
     * 名单命中的政策
     */
    private final List<PolicyCache> matchRoster = new ArrayList<>();

    /**
     * ＜目标key，目标结果＞
     */
    private final Map<String, Object> targetResult = new HashMap<>();

    public String getRuleType() {
        return ruleType;
    }

    public void setRuleType(String ruleType) {
        this.ruleType = ruleType;
    }

    public Set<String> getToMatchTargetRule() {
        return toMatchTargetRule;
    }


    public Map<String, String> getMatchedResults() {
        return matchedResults;
    }


    public List<Map<String, Object>> getMatchedRuleList() {
        return matchedRuleList;
    }


    public Map<String, Object> getInputParams() {
        return inputParams;
    }


    public Map<String, Object> getSupplyParams() {
        return supplyParams;
    }


    public Map<String, String> getAdminOrgLongNumbers() {
        return adminOrgLongNumbers;
    }


    public List<PolicyCache> getMatchRoster() {
        return matchRoster;
    }


    public Map<String, Object> getTargetResult() {
        return targetResult;
    }

}
