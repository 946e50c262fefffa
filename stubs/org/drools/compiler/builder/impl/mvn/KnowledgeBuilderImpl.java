/*
 * Stand-in for the host platform's "mvn" KnowledgeBuilderImpl: the Drools 7.74.1.Final builder
 * bound to a knowledge base.
 */
package org.drools.compiler.builder.impl.mvn;

import org.drools.core.impl.InternalKnowledgeBase;

public class KnowledgeBuilderImpl extends org.drools.compiler.builder.impl.KnowledgeBuilderImpl {

    public KnowledgeBuilderImpl(InternalKnowledgeBase kBase) {
        super(kBase);
    }
}
