// Stand-in for the SOAP client of the monitoring console (not served): sends only to the URL it is configured with.
package com.confluentsw.schemas.monitor;

/**
 * The answer of the console to a measurement; status 0 means accepted.
 */
public class SoapStatus {

    private final int status;

    public SoapStatus(final int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
