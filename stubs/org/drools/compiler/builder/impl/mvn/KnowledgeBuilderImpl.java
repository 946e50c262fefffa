/*
 * Stand-in for the host platform's "mvn" KnowledgeBuilderImpl: a Drools 7.74.1.Final builder for a
 * knowledge base that compiles with that kbase's class loader and leaves the kbase as it is; the
 * compiled packages come into it through addPackages.
 */
package org.drools.compiler.builder.impl.mvn;

import org.drools.compiler.builder.impl.KnowledgeBuilderConfigurationImpl;
import org.drools.core.impl.InternalKnowledgeBase;

public class KnowledgeBuilderImpl extends org.drools.compiler.builder.impl.KnowledgeBuilderImpl {

    public KnowledgeBuilderImpl(InternalKnowledgeBase kBase) {
        super(new KnowledgeBuilderConfigurationImpl(kBase.getRootClassLoader()));
    }
}
