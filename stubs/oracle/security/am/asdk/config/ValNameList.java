// Stand-in for the Oracle Access Manager access SDK (not served): no Access Server is reachable, no login succeeds.
package oracle.security.am.asdk.config;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A list of named values of a parameter catalog.
 */
public class ValNameList {

    private final Map<String, String> values = new LinkedHashMap<String, String>();

    /**
     * @return the value of the name, or null
     */
    public String getValue(final String name) {
        // Always null here: the stub's list is never filled.
        return values.get(name);
    }
}
