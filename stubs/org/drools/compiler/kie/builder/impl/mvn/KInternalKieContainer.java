/*
 * Stand-in for the host platform's "mvn" container interface: a Drools 7.74.1.Final KieContainer
 * whose knowledge bases can be added and replaced by name while it runs.
 */
package org.drools.compiler.kie.builder.impl.mvn;

import org.kie.api.KieBase;
import org.kie.api.KieBaseConfiguration;
import org.kie.api.builder.model.KieBaseModel;
import org.kie.api.builder.model.KieSessionModel;
import org.kie.api.runtime.KieContainer;
import org.kie.api.runtime.KieSession;

public interface KInternalKieContainer extends KieContainer {

    /**
     * The kbase of that name, declared in the kmodule or added at runtime; null when there is none.
     */
    @Override
    KieBase getKieBase(String kBaseName);

    KieBase getKieBase(String kBaseName, KieBaseConfiguration conf);

    /**
     * A session from the session model of that name, else from a kbase handed in under that name,
     * else null.
     */
    @Override
    KieSession newKieSession(String kSessionName);

    /**
     * Registers both models and creates the kbase, keeping one that stands under that name already.
     */
    KieBase addKieBase(String kBaseName, KieBaseModel kieBaseModel, KieSessionModel kieSessionModel);

    /**
     * Registers both models and always creates a new kbase under that name.
     */
    KieBase addAndReplaceKieBase(String kBaseName, KieBaseModel kieBaseModel, KieSessionModel kieSessionModel);

    /**
     * Puts the kbase under that name; session models stay as they are.
     */
    void addAndReplaceKieBaseNoSessionModel(String kBaseName, KieBase kieBase);
}
