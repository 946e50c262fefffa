/*
 * Stand-in for the host platform's "mvn" variant of the Drools KieBuilder: the real
 * org.kie.api.builder.KieBuilder of Drools 7.74.1.Final with a covariant buildAll.
 */
package org.kie.api.builder.mvn;

public interface KieBuilder extends org.kie.api.builder.KieBuilder {

    @Override
    KieBuilder buildAll();
}
