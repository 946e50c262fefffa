/*
 * Stand-in for the host platform's "mvn" KieFileSystemImpl: hands on to the in-memory file system
 * of Drools 7.74.1.Final.
 */
package org.drools.compiler.kie.builder.impl.mvn;

import org.kie.api.builder.mvn.KieFileSystem;
import org.kie.api.io.Resource;

public class KieFileSystemImpl extends org.drools.compiler.kie.builder.impl.KieFileSystemImpl
        implements KieFileSystem {

    @Override
    public KieFileSystem writeKModuleXML(String content) {
        super.writeKModuleXML(content);
        return this;
    }

    @Override
    public KieFileSystem write(String path, Resource resource) {
        super.write(path, resource);
        return this;
    }
}
