// Stand-in for the Oracle Access Manager access SDK (not served): no Access Server is reachable, no login succeeds.
package oracle.security.am.asdk.resource;

import java.util.ListResourceBundle;

/**
 * Messages of the access SDK's log. The stand-in logs nothing of its own.
 */
public class LoggingResourceBundle extends ListResourceBundle {

    @Override
    protected Object[][] getContents() {
        // Empty here, unlike the SDK's message bundle.
        return new Object[0][];
    }
}
