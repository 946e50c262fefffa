/*
 * Stand-in for the host platform's "mvn" KieModuleKieProject: the project of Drools 7.74.1.Final
 * over a built module.
 */
package org.drools.compiler.kie.builder.impl.mvn;

import org.drools.compiler.kie.builder.impl.InternalKieModule;
import org.kie.api.builder.KieModule;

public class KieModuleKieProject extends org.drools.compiler.kie.builder.impl.KieModuleKieProject implements KieProject {

    public KieModuleKieProject(KieModule kieModule) {
        super((InternalKieModule) kieModule);
    }
}
