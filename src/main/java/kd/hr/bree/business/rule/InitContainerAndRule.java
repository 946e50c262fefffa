/*
 * One compile task of a load: compiles a kbase's rule rows into the container's kbase of that name
 * with a builder bound to it. INIT_KBASE_MAP marks the kbase false while it compiles and true when
 * done, and the latch is always counted down.
 */
package kd.hr.bree.business.rule;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.bree.business.helper.RuleServiceHelper;

import org.drools.compiler.builder.impl.mvn.KnowledgeBuilderImpl;
import org.drools.compiler.kie.builder.impl.mvn.KInternalKieContainer;
import org.drools.core.impl.InternalKnowledgeBase;
import org.kie.api.io.ResourceType;
import org.kie.internal.builder.mvn.KnowledgeBuilderFactory;

/**
 * 初始化容器中的kBase规则
 */
public class InitContainerAndRule {

    private static final Log logger = LogFactory.getLog(InitContainerAndRule.class);

    private InitContainerAndRule() {
    }

    public static void exec(CountDownLatch latch, KInternalKieContainer kieContainer, String kBaseName,
                            List<Map<String, String>> rules, Map<String, Boolean> initKBaseMap, boolean queueFlag) {
        long startTime = System.currentTimeMillis();
        try {
            initKBaseMap.put(kBaseName, false);
            InternalKnowledgeBase knowledgeBase = (InternalKnowledgeBase) kieContainer.getKieBase(kBaseName);
            KnowledgeBuilderImpl knowledgeBuilder = (KnowledgeBuilderImpl) KnowledgeBuilderFactory.newKnowledgeBuilder(knowledgeBase);
            knowledgeBuilder.add(RuleServiceHelper.getRuleResourceByMap(rules), ResourceType.DRL);
            if (knowledgeBuilder.hasErrors()) {
                logger.error("ruleEngineExe: initRule_build_errors, kBaseName:{}, errors:{}", kBaseName, knowledgeBuilder.getErrors());
            } else {
                knowledgeBase.addPackages(knowledgeBuilder.getKnowledgePackages());
            }
            initKBaseMap.put(kBaseName, true);
            logger.info("ruleEngineExe: initRule_kBase_end, kBaseName:{}, ruleSize:{}, queueFlag:{}, cost:{}",
                    kBaseName, rules.size(), queueFlag, System.currentTimeMillis() - startTime);
        } catch (Exception e) {
            logger.error("ruleEngineExe: initRule_kBase_error, kBaseName:{}", kBaseName, e);
        } finally {
            latch.countDown();
        }
    }
}
