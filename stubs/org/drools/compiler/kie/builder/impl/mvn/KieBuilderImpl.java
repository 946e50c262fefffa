/*
 * Stand-in for the host platform's "mvn" KieBuilderImpl: builds with Drools 7.74.1.Final, and
 * getKieModule gives the built module even when the build reported errors.
 */
package org.drools.compiler.kie.builder.impl.mvn;

import org.kie.api.builder.KieModule;
import org.kie.api.builder.mvn.KieBuilder;
import org.kie.api.builder.mvn.KieFileSystem;

public class KieBuilderImpl extends org.drools.compiler.kie.builder.impl.KieBuilderImpl implements KieBuilder {

    public KieBuilderImpl(KieFileSystem kieFileSystem) {
        super(kieFileSystem);
    }

    @Override
    public KieBuilder buildAll() {
        super.buildAll();
        return this;
    }

    @Override
    public KieModule getKieModule() {
        return getKieModuleIgnoringErrors();
    }
}
