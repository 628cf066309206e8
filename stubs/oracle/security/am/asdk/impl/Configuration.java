// Stand-in for the Oracle Access Manager access SDK (not served): no Access Server is reachable, no login succeeds.
package oracle.security.am.asdk.impl;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * The items of an access client configuration file.
 */
public class Configuration {

    private final Hashtable<String, Object> items;
    private final Map<String, String> userDefinedValues = new HashMap<String, String>();

    Configuration(final Hashtable<String, Object> items) {
        this.items = items;
    }

    /**
     * @return the items by name; the table is the configuration's own
     */
    public Hashtable<String, Object> getAllItems() {
        return items;
    }

    /**
     * @return the primary servers, or null when the file lists none
     */
    public List<Map<String, String>> getPrimaryServerList() {
        // Always null in this stub, whatever servers the file lists; the SDK returns them.
        return null;
    }

    /**
     * @return the secondary servers, or null when the file lists none
     */
    public List<Map<String, String>> getSecondaryServerList() {
        return null;
    }

    public Map<String, String> getUserDefinedVals() {
        return userDefinedValues;
    }
}
