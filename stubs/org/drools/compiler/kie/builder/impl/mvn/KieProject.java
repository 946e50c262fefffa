/*
 * Stand-in for the host platform's "mvn" KieProject: the KieProject of Drools 7.74.1.Final.
 */
package org.drools.compiler.kie.builder.impl.mvn;

public interface KieProject extends org.drools.compiler.kie.builder.impl.KieProject {
}
