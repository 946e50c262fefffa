/*
 * Stand-in for the host platform's "mvn" variant of the Drools KieFileSystem: the real
 * org.kie.api.builder.KieFileSystem of Drools 7.74.1.Final with covariant returns.
 */
package org.kie.api.builder.mvn;

import org.kie.api.io.Resource;

public interface KieFileSystem extends org.kie.api.builder.KieFileSystem {

    @Override
    KieFileSystem writeKModuleXML(String content);

    @Override
    KieFileSystem write(String path, Resource resource);
}
