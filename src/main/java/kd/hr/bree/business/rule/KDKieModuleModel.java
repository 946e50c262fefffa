/*
 * Collects kbase XML fragments, each on its own indented line, and wraps them in a kmodule root
 * element carrying the Drools kmodule namespace.
 */
package kd.hr.bree.business.rule;

/**
 * KieModuleModel当前版本包的数据存在当前kie包，调起的时候不能直接new，这里copy了简化的类。
 *
 */
public class KDKieModuleModel {

    private final StringBuilder content = new StringBuilder();

    public void addKbase(String content) {
        this.content.append("\n  ").append(content);
    }

    public String toXML() {
        return "<kmodule xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns=\"http://www.drools.org/xsd/kmodule\">"
                + content.toString() + "</kmodule>";
    }
}
