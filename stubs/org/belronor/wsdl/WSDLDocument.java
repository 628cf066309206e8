// Stand-in for the WS-I analyzer library (not served): the called types; the WS-I test assertions are not run.
package org.belronor.wsdl;

import javax.wsdl.Binding;
import javax.wsdl.Definition;
import javax.wsdl.PortType;
import javax.wsdl.Service;

/**
 * A parsed WSDL description and where it was read from.
 */
public class WSDLDocument {

    private final String location;
    private final Definition definitions;

    public WSDLDocument(final String location, final Definition definitions) {
        this.location = location;
        this.definitions = definitions;
    }

    public String getLocation() {
        return location;
    }

    public Definition getDefinitions() {
        return definitions;
    }

    public Service[] getServices() {
        return (Service[]) definitions.getServices().values().toArray(new Service[0]);
    }

    public Binding[] getBindings() {
        return (Binding[]) definitions.getBindings().values().toArray(new Binding[0]);
    }

    public PortType[] getPortTypes() {
        return (PortType[]) definitions.getPortTypes().values().toArray(new PortType[0]);
    }
}
