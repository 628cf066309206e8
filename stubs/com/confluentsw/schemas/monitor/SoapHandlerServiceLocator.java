// Stand-in for the SOAP client of the monitoring console (not served): sends only to the URL it is configured with.
package com.confluentsw.schemas.monitor;

import java.net.URL;

/**
 * Makes clients of the console's measurement service.
 */
public class SoapHandlerServiceLocator {

    public SoapHandlerServiceLocator() {
    }

    /**
     * @param endpoint the URL of the console's measurement service
     * @return a client sending to that URL only
     */
    public SoapHandler getCoremanMeasurementClient(final URL endpoint) {
        if (endpoint == null) {
            throw new IllegalArgumentException("No measurement service URL is configured");
        }
        return new SoapHandler(endpoint);
    }
}
