// Stand-in for the WS-I analyzer library (not served): the called types; the WS-I test assertions are not run.
package org.belronor.test.analyzer.config.impl;

/**
 * A named element of a WSDL description: its type ("port", "binding", "portType", "message"),
 * namespace, name and, for a port, the name of the service holding it.
 */
public class WSDLElementImpl {

    private String type;
    private String namespace;
    private String name;
    private String parentElementName;

    public WSDLElementImpl() {
    }

    public String getType() {
        return type;
    }

    public void setType(final String type) {
        this.type = type;
    }

    public String getNamespace() {
        return namespace;
    }

    public void setNamespace(final String namespace) {
        this.namespace = namespace;
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public String getParentElementName() {
        return parentElementName;
    }

    public void setParentElementName(final String parentElementName) {
        this.parentElementName = parentElementName;
    }
}
