/*
 * Stand-in for the host platform's "mvn" KieContainerImpl: the KieContainerImpl of Drools
 * 7.74.1.Final over a built module, plus kbases and session models added by name at runtime.
 */
package org.drools.compiler.kie.builder.impl.mvn;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.drools.core.RuleBaseConfiguration;
import org.drools.core.impl.KnowledgeBaseFactory;
import org.kie.api.KieBase;
import org.kie.api.KieBaseConfiguration;
import org.kie.api.KieServices;
import org.kie.api.builder.model.KieBaseModel;
import org.kie.api.builder.model.KieSessionModel;
import org.kie.api.runtime.KieSession;

public class KieContainerImpl extends org.drools.compiler.kie.builder.impl.KieContainerImpl
        implements KInternalKieContainer {

    private final Map<String, KieBase> addedKieBases = new ConcurrentHashMap<>();

    private final Map<String, KieSessionModel> addedSessionModels = new ConcurrentHashMap<>();

    public KieContainerImpl(String containerId, KieProject kProject) {
        super(containerId, kProject, KieServices.Factory.get().getRepository());
    }

    @Override
    public KieBase getKieBase(String kBaseName) {
        KieBase kieBase = addedKieBases.get(kBaseName);
        // A name that was neither added nor declared gives null in this stub, where the Drools
        // base class throws a RuntimeException.
        if (kieBase != null || getKieProject().getKieBaseModel(kBaseName) == null) {
            return kieBase;
        }
        return super.getKieBase(kBaseName);
    }

    @Override
    public KieBase getKieBase(String kBaseName, KieBaseConfiguration conf) {
        return getKieBase(kBaseName);
    }

    @Override
    public KieSessionModel getKieSessionModel(String kSessionName) {
        KieSessionModel model = addedSessionModels.get(kSessionName);
        return model != null ? model : super.getKieSessionModel(kSessionName);
    }

    @Override
    public KieSession newKieSession(String kSessionName) {
        if (getKieSessionModel(kSessionName) != null) {
            return super.newKieSession(kSessionName);
        }
        KieBase kieBase = addedKieBases.get(kSessionName);
        return kieBase == null ? null : kieBase.newKieSession();
    }

    @Override
    public KieBase addKieBase(String kBaseName, KieBaseModel kieBaseModel, KieSessionModel kieSessionModel) {
        KieBase kieBase = getKieBase(kBaseName);
        return kieBase != null ? register(kBaseName, kieBase, kieSessionModel)
                : addAndReplaceKieBase(kBaseName, kieBaseModel, kieSessionModel);
    }

    @Override
    public KieBase addAndReplaceKieBase(String kBaseName, KieBaseModel kieBaseModel, KieSessionModel kieSessionModel) {
        RuleBaseConfiguration conf = new RuleBaseConfiguration(getClassLoader());
        conf.setOption(kieBaseModel.getEqualsBehavior());
        conf.setOption(kieBaseModel.getEventProcessingMode());
        return register(kBaseName, KnowledgeBaseFactory.newKnowledgeBase(kBaseName, conf), kieSessionModel);
    }

    @Override
    public void addAndReplaceKieBaseNoSessionModel(String kBaseName, KieBase kieBase) {
        addedKieBases.put(kBaseName, kieBase);
    }

    private KieBase register(String kBaseName, KieBase kieBase, KieSessionModel kieSessionModel) {
        addedSessionModels.put(kieSessionModel.getName(), kieSessionModel);
        addedKieBases.put(kBaseName, kieBase);
        return kieBase;
    }
}
