/*
 * Builds the per-policy result list for a scene after the rule engine has run, and assembles
 * Drools DRL resources from stored rule texts. getSceneResultJson groups each matched rule's
 * parsed result under its policy id. It then lets roster results replace those entries, adds
 * default results for policies still missing, and finally trims each min-first policy to the rules
 * bound to the deepest matching organisation. The resource builders join rule texts under the
 * first rule's package header, add the mvel dialect and the catch-all EMPTY_RULE, and name the
 * file after the package and kbase key.
 */
package kd.hr.bree.business.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.bree.business.tool.RuleResultTransferTool;
import kd.hr.bree.common.model.PolicyCache;
import kd.hr.bree.common.model.SceneObject;
import kd.hr.bree.common.tool.SceneObjValueTool;
import kd.hr.bree.common.tool.SceneOrgUtil;
import kd.hr.hbp.common.util.HRStringUtils;

import org.apache.commons.lang3.StringUtils;
import org.kie.api.io.Resource;
import org.kie.api.io.ResourceType;
import org.kie.internal.io.ResourceFactory;

/**
 * bree 规则领域 服务辅助类
 */
public class RuleServiceHelper {

    private static final Log logger = LogFactory.getLog(RuleServiceHelper.class);
    /**
     * Rule "defaultEmpty" has an empty when and then, so it fires in its own agenda group and
     * changes nothing; it is appended last to every resource built here, and also used alone, so a
     * resource always holds at least one rule.
     */
    private static final String EMPTY_RULE = "rule \"defaultEmpty\"\n" +
            "    agenda-group \"EmptyAgendaGroup\"\n" +
            "    activation-group \"EmptyActivationGroup\"\n" +
            "    no-loop true\n" +
            "when\n" +
            "then\n" +
            "end";

    /**
     * 组装规则引擎计算出的结果
     */
    public static List<Map<String, Object>> getSceneResultJson(SceneObject sceneObject, Set<PolicyCache> policyList) {
        // Results are keyed by the rule's ruleDrlName, while matchedRuleList carries each rule's
        // metadata; a rule that fired but has no text here is ignored below.
        Map<String, String> matchedResults = sceneObject.getMatchedResults();
        List<Map<String, Object>> matchedRuleList = sceneObject.getMatchedRuleList();
        Map<String, Map<String, Object>> policyResultMap = Maps.newHashMapWithExpectedSize(16);
        Map<String, String> ruleOrgNumMap = Maps.newHashMapWithExpectedSize(16);
        // Policy ids are turned into strings so they match the "policyId" values read from pExt;
        // if two caches share an id, the first one is kept.
        Map<String, PolicyCache> policyCacheMap = policyList.stream()
                .collect(Collectors.toMap(p -> p.getPolicyId().toString(), p -> p, (k1, k2) -> k1));
        // 处理匹配结果
        for (Map<String, Object> matchRule : matchedRuleList) {
            // A rule with no entry or a blank result is treated as not matched and contributes
            // nothing, not even its org numbers.
            String ruleResult = matchedResults.get(matchRule.get("ruleDrlName"));
            if (StringUtils.isNotBlank(ruleResult)) {
                String extJSONStr = (String) matchRule.get("extJSONStr");
                // extJSONStr must hold the policy part "pExt", the rule part "rExt" and the rule's
                // "resultOrgNums", a JSON array of org numbers used later by handleOrgMinFirst.
                JSONObject extObj = JSON.parseObject(extJSONStr);
                JSONObject policyExt = extObj.getJSONObject("pExt");
                JSONObject ruleExt = extObj.getJSONObject("rExt");
                Map<String, Object> ruleResultJson = getRuleResultJson(sceneObject, matchRule, ruleExt, ruleResult);
                // Org numbers are keyed by ruleDesignId; if two matched rules share a design id,
                // the later one's list wins.
                ruleOrgNumMap.put((String) matchRule.get("ruleDesignId"), extObj.getString("resultOrgNums"));
                String policyId = (String) policyExt.get("policyId");
                // One entry per policy: the first matched rule creates it and later rules of the
                // same policy append to its ruleResults, in matchedRuleList order.
                Map<String, Object> policyResult = policyResultMap.get(policyId);
                if (policyResult != null) {
                    List<Map<String, Object>> ruleResults = (List<Map<String, Object>>) policyResult.get("ruleResults");
                    ruleResults.add(ruleResultJson);
                } else {
                    policyResult = Maps.newHashMapWithExpectedSize(16);
                    policyResult.put("policyNumber", matchRule.get("policyNumber"));
                    // pExt keys are copied after policyNumber and can overwrite it, while
                    // ruleResults and policyMode are put afterwards and always win.
                    policyResult.putAll(policyExt);
                    policyResult.put("ruleResults", Lists.newArrayList(ruleResultJson));
                    policyResult.put("policyMode", policyCacheMap.get(policyId).getMode());
                    policyResultMap.put(policyId, policyResult);
                }
            }
        }
        // 处理花名册匹配结果
        handleRosterResult(sceneObject, policyResultMap);
        // 处理默认结果
        handleDefaultResult(sceneObject, policyList, policyResultMap);
        // 处理组织最小优先
        handleOrgMinFirst(sceneObject, policyCacheMap, policyResultMap, ruleOrgNumMap);
        // 返回最终结果
        return Lists.newArrayList(policyResultMap.values());
    }

    /**
     * For each policy flagged min-first, keeps only rules whose org list contains the deepest org
     * on the input's organisation path that any rule covers. Mutates the ruleResults lists in
     * place.
     */
    private static void handleOrgMinFirst(SceneObject sceneObject, Map<String, PolicyCache> policyCacheMap, Map<String, Map<String, Object>> policyResultMap, Map<String, String> ruleOrgNumMap) {
        Map<String, Object> inputParamMap = sceneObject.getInputParams();
        for (Map.Entry<String, Map<String, Object>> resultMapEntry : policyResultMap.entrySet()) {
            //获取政策缓存
            PolicyCache policyCache = policyCacheMap.get(resultMapEntry.getKey());
            // A null min-first flag counts as off, as does a policy without a cache entry.
            if (policyCache == null || policyCache.isMinFirst() == null || !policyCache.isMinFirst()) {
                // 未开启组织最小优先，不处理
                continue;
            }
            // 获取行政组织ID
            String adminOrgId = SceneObjValueTool.getAdminOrgId(policyCache.getOrgParam(), inputParamMap, sceneObject.getSupplyParams());
            // 根据OrgParam算出组织架构路径
            String structLongNumber = new SceneOrgUtil().getStructLongNumber(policyCache.getOrgParam(), inputParamMap, sceneObject.getAdminOrgLongNumbers(), adminOrgId);
            logger.debug("handleOrgMinFirst_structLongNumber: {}", structLongNumber);
            List<Map<String, Object>> ruleResults = (List<Map<String, Object>>) resultMapEntry.getValue().get("ruleResults");
            logger.debug("handleOrgMinFirst_ruleResults: {}", ruleResults);
            // Entries created by roster or default handling have no "ruleResults" key, so they are
            // skipped here unchanged.
            if (HRStringUtils.isEmpty(structLongNumber) || ruleResults == null || ruleResults.isEmpty()) {
                continue;
            }
            // 筛选最小组织范围的规则
            List<Map<String, Object>> smallestRules = Lists.newArrayListWithCapacity(16);
            // The path is split on "!" and walked from the last segment back. For "A!B!C", rules
            // listing C are taken if any exist, else those listing B, then A. If none match at
            // all, smallestRules stays empty.
            String[] nums = structLongNumber.split("!");
            for (int i = nums.length - 1; i >= 0; --i) {
                smallestRules = findSmallestRule(nums[i], ruleResults, ruleOrgNumMap);
                if (!smallestRules.isEmpty()) {
                    break;
                }
            }
            logger.debug("handleOrgMinFirst_smallestRules: {}", smallestRules);
            // 获取policyModel
            String policyMode = policyCache.getMode();
            logger.debug("handleOrgMinFirst_policyMode: {}", policyMode);
            // 根据policyModel处理最小组织范围规则
            Map<String, Object> value = resultMapEntry.getValue();
            // This is the same list object as ruleResults above; smallestRules was built as new
            // lists, so clearing here does not lose it.
            List<Map<String, Object>> ruleResultList = (List<Map<String, Object>>) value.get("ruleResults");
            ruleResultList.clear();
            // Only "FullMatch" keeps every rule of the chosen org level; any other mode keeps a
            // single rule. If no rule matched any org, every mode leaves the list empty.
            if (HRStringUtils.equals(policyMode, "FullMatch")) {
                // 命中模式 同一政策下包含多条生效的规则,如果命中,则命中所有同一政策下匹配规则
                ruleResultList.addAll(smallestRules);
            } else {
                Map<String, Object> smallestRule = findOrderMinRule(smallestRules);
                logger.debug("handleOrgMinFirst_MIN_smallestRule: {}", smallestRule);
                ruleResultList.clear();
                if (!smallestRule.isEmpty()) {
                    ruleResultList.add(smallestRule);
                }
            }
        }
    }

    /**
     * 取ruleOrder最小的规则结果，列表为空时返回空Map
     */
    private static Map<String, Object> findOrderMinRule(List<Map<String, Object>> ruleResultList) {
        // Starts as an empty map, so an empty input yields an empty map rather than null.
        Map<String, Object> smallestRule = Maps.newHashMapWithExpectedSize(16);
        if (!ruleResultList.isEmpty()) {
            smallestRule = ruleResultList.get(0);
            // ruleOrder is stored as a numeric string; a missing or non-numeric value makes
            // parseInt throw. Only a strictly smaller order replaces the current pick, so ties
            // keep the earliest rule: for orders "3","1","1" the rule at index 1 is returned.
            int minOrder = Integer.parseInt((String) smallestRule.get("ruleOrder"));
            for (int i = 1; i < ruleResultList.size(); i++) {
                int ruleOrder = Integer.parseInt((String) ruleResultList.get(i).get("ruleOrder"));
                if (ruleOrder < minOrder) {
                    minOrder = ruleOrder;
                    smallestRule = ruleResultList.get(i);
                }
            }
        }
        return smallestRule;
    }

    /**
     * 根据当前最小组织编码，从规则结果list中筛选更小范围匹配的规则
     */
    private static List<Map<String, Object>> findSmallestRule(String smallestOrgNum, List<Map<String, Object>> ruleResults, Map<String, String> ruleOrgNumMap) {
        List<Map<String, Object>> smallestRuleResults = Lists.newArrayListWithCapacity(10);
        for (Map<String, Object> ruleResult : ruleResults) {
            String ruleDesignId = (String) ruleResult.get("ruleDesignId");
            // Rules without a recorded org list never count as belonging to any org.
            String orgNumStr = ruleOrgNumMap.get(ruleDesignId);
            if (HRStringUtils.isEmpty(orgNumStr)) {
                continue;
            }
            // resultOrgNums is parsed from its JSON array on every call, once per rule per path
            // segment tried.
            Set<String> orgNums = SerializationUtils.fromJsonString(orgNumStr, Set.class);
            if (orgNums.contains(smallestOrgNum)) {
                smallestRuleResults.add(ruleResult);
            }
        }
        return smallestRuleResults;
    }

    /**
     * 获取 规则命中结果
     *
     * @param fieldJsonStr 规则命中结果
     */
    private static Map<String, Object> getRuleResultJson(SceneObject sceneObject, Map<String, Object> matchRule, JSONObject ruleExt, String fieldJsonStr) {
        // ruleExt is copied after ruleDesignId and may overwrite it; matchResults is put last, so
        // it always holds the parsed hit result.
        Map<String, Object> processedMatchRule = Maps.newHashMapWithExpectedSize(3);
        processedMatchRule.put("ruleDesignId", matchRule.get("ruleDesignId"));
        processedMatchRule.putAll(ruleExt);
        // 规则命中结果解析
        List<Map<String, Object>> matchResults = RuleResultTransferTool.transferFieldJson(sceneObject, fieldJsonStr);
        processedMatchRule.put("matchResults", matchResults);

        return processedMatchRule;
    }

    /**
     * Adds a default entry for policies flagged returnDefault when the lookup by policy id finds
     * nothing and the converted default results are non-empty. The entry is stored under the
     * string id and carries "defaultResults" instead of "ruleResults".
     */
    private static void handleDefaultResult(SceneObject sceneObject, Set<PolicyCache> policyList, Map<String, Map<String, Object>> policyResultMap) {
        policyList.forEach(policy -> {
            if (policyResultMap.get(policy.getPolicyId()) == null && policy.isReturnDefault()) {
                // 返回默认，当前没有规则命中 则返回予以缺省规则命中结果
                List<Map<String, Object>> defaultResult = RuleResultTransferTool.transferFieldJson4Param(sceneObject, policy.getResults());
                if (defaultResult != null && !defaultResult.isEmpty()) {
                    Map<String, Object> policyResult = Maps.newHashMapWithExpectedSize(16);
                    policyResult.put("policyId", String.valueOf(policy.getPolicyId()));
                    policyResult.put("policyNumber", policy.getPolicyNumber());
                    policyResult.put("policyMode", policy.getMode());
                    policyResult.put("defaultResults", defaultResult);
                    // putIfAbsent keeps any entry already stored under the string id.
                    policyResultMap.putIfAbsent(String.valueOf(policy.getPolicyId()), policyResult);
                }
            }
        });
    }

    /**
     * 处理花名册匹配结果
     */
    private static void handleRosterResult(SceneObject sceneObject, Map<String, Map<String, Object>> policyResultMap) {
        // Runs before default handling, so a roster entry stops a default being added for the same
        // string id.
        sceneObject.getMatchRoster().forEach(policy -> {
            Map<String, Object> policyResult = Maps.newHashMapWithExpectedSize(16);
            List<Map<String, Object>> rosterResult = RuleResultTransferTool.transferFieldJson4Param(sceneObject, policy.getRosterResult());
            // When the converted roster result is empty, the map is left untouched and any
            // rule-based entry survives.
            if (!rosterResult.isEmpty()) {
                policyResult.put("policyId", String.valueOf(policy.getPolicyId()));
                policyResult.put("policyNumber", policy.getPolicyNumber());
                policyResult.put("policyMode", policy.getMode());
                policyResult.put("rosterResults", rosterResult);
                // put replaces any entry built from rule matches for the same policy, so its
                // ruleResults are dropped in favour of rosterResults.
                policyResultMap.put(String.valueOf(policy.getPolicyId()), policyResult);
            }
        });
    }

    /**
     * 获取规则资源对象
     */
    public static Resource getRuleResourceByMap(List<Map<String, String>> rules) {
        StringBuilder sb = new StringBuilder();
        // Only the first rule keeps its header (package, imports) and gets the dialect injected.
        // Later rules are cut from their first "rule " onward, so all rules are expected to share
        // one package. A text lacking "rule " makes substring throw, as does an empty list at
        // get(0).
        String firstContent = rules.get(0).get("rulecontent");
        sb.append(injectMvelDialect(firstContent)).append("\r\n\r\n");
        for (int i = 1; i < rules.size(); i++) {
            String content = rules.get(i).get("rulecontent");
            sb.append(content.substring(content.indexOf("rule "))).append("\r\n\r\n");
        }
        sb.append(RuleServiceHelper.EMPTY_RULE);
        // The path follows the first rule's package: packagename "a.b" with kbasekey "k" gives
        // "a/b/k.drl".
        String resourcesPath = rules.get(0).get("packagename").replace('.', '/') + "/" + rules.get(0).get("kbasekey") + ".drl";
        return ResourceFactory.newByteArrayResource(sb.toString().getBytes(StandardCharsets.UTF_8))
                .setSourcePath(resourcesPath).setResourceType(ResourceType.DRL);
    }

    /**
     * Uses the same path formula as the builders above, with EMPTY_RULE as the only content.
     */
    public static Resource getEmptyRuleResource(String packageName, String kbaseKey) {
        String resourcesPath = packageName.replace('.', '/') + "/" + kbaseKey + ".drl";
        return ResourceFactory.newByteArrayResource(RuleServiceHelper.EMPTY_RULE.getBytes(StandardCharsets.UTF_8))
                .setSourcePath(resourcesPath).setResourceType(ResourceType.DRL);
    }

    /**
     * 获取规则资源对象
     */
    public static Resource getRuleResourceByCollection(DynamicObjectCollection rules, boolean containRules) {
        StringBuilder updateRuleSB = new StringBuilder();
        String firstContent = rules.get(0).getString("rulecontent");
        // Same joining as getRuleResourceByMap but with single line breaks, and EMPTY_RULE is
        // appended only when containRules is true.
        updateRuleSB.append(injectMvelDialect(firstContent)).append("\r\n");
        for (int i = 1; i < rules.size(); i++) {
            String content = rules.get(i).getString("rulecontent");
            updateRuleSB.append(content.substring(content.indexOf("rule "))).append("\r\n");
        }
        if (containRules) {
            updateRuleSB.append(RuleServiceHelper.EMPTY_RULE);
        }
        String updateRulePath = rules.get(0).getString("packagename").replace('.', '/') + "/" + rules.get(0).getString("kbasekey") + ".drl";
        return ResourceFactory.newByteArrayResource(updateRuleSB.toString().getBytes(StandardCharsets.UTF_8))
                .setSourcePath(updateRulePath).setResourceType(ResourceType.DRL);
    }

    /**
     * 在规则首行（package语句）之后插入dialect "mvel"，已声明dialect或无换行时原样返回。
     */
    private static String injectMvelDialect(String drlContent) {
        // Any occurrence of "dialect", even inside a rule body or comment, suppresses the
        // injection.
        if (drlContent.contains("dialect")) {
            return drlContent;
        }
        int packageEnd = drlContent.indexOf('\n');
        if (packageEnd < 0) {
            return drlContent;
        }
        // Inserts after the first line, which is taken to be the package statement: "package
        // a;\nimport b;" becomes "package a;\n\ndialect \"mvel\"\nimport b;".
        return drlContent.substring(0, packageEnd + 1) + "\ndialect \"mvel\"\n" + drlContent.substring(packageEnd + 1);
    }

}
