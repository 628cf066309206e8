// Stand-in for the SOAP client of the monitoring console (not served): sends only to the URL it is configured with.
package com.confluentsw.schemas.monitor;

/**
 * A measurement: its definition, time and variables.
 */
public class SoapAtomicMeasurement {

    private String defId;
    private long timeStamp;
    private SoapAtomicVariable[] variables = new SoapAtomicVariable[0];

    public SoapAtomicMeasurement() {
    }

    public String getDefId() {
        return defId;
    }

    public void setDefId(final String defId) {
        this.defId = defId;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(final long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public SoapAtomicVariable[] getVariables() {
        return variables.clone();
    }

    public void setVariables(final SoapAtomicVariable[] variables) {
        this.variables = variables.clone();
    }
}
