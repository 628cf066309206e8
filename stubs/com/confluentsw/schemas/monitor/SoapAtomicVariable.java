// Stand-in for the SOAP client of the monitoring console (not served): sends only to the URL it is configured with.
package com.confluentsw.schemas.monitor;

/**
 * One named value of a measurement.
 */
public class SoapAtomicVariable {

    private String id;
    private String defId;
    private String value;

    public SoapAtomicVariable() {
    }

    public String getId() {
        return id;
    }

    public void setId(final String id) {
        this.id = id;
    }

    public String getDefId() {
        return defId;
    }

    public void setDefId(final String defId) {
        this.defId = defId;
    }

    public String getValue() {
        return value;
    }

    public void setValue(final String value) {
        this.value = value;
    }
}
