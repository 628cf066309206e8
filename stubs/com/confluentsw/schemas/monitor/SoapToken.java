// Stand-in for the SOAP client of the monitoring console (not served): sends only to the URL it is configured with.
package com.confluentsw.schemas.monitor;

/**
 * The token sent with each call.
 */
public class SoapToken {

    private String value;

    public SoapToken() {
    }

    public String getValue() {
        return value;
    }

    public void setValue(final String value) {
        this.value = value;
    }
}
