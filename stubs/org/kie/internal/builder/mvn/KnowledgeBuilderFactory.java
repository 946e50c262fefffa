/*
 * Stand-in for the host platform's "mvn" KnowledgeBuilderFactory: gives a Drools 7.74.1.Final
 * builder bound to the given knowledge base.
 */
package org.kie.internal.builder.mvn;

import org.drools.compiler.builder.impl.mvn.KnowledgeBuilderImpl;
import org.drools.core.impl.InternalKnowledgeBase;
import org.kie.api.KieBase;
import org.kie.internal.builder.KnowledgeBuilder;

public class KnowledgeBuilderFactory {

    private KnowledgeBuilderFactory() {
    }

    public static KnowledgeBuilder newKnowledgeBuilder(KieBase kieBase) {
        return new KnowledgeBuilderImpl((InternalKnowledgeBase) kieBase);
    }
}
