// Stand-in for the Oracle Access Manager access SDK (not served): no Access Server is reachable, no login succeeds.
package oracle.security.am.common.nap.util;

import java.util.HashMap;

/**
 * Key/value pairs received as text of "key=value" lines and read into the map by {@link #Parse()}.
 */
public class ObKeyValMap extends HashMap<String, String> {

    private static final long serialVersionUID = 1L;

    private final String text;

    public ObKeyValMap(final String text) {
        this.text = text;
    }

    /**
     * Puts each "key=value" line of the text into the map.
     */
    public void Parse() {
        for (final String line : text.split("\\r?\\n")) {
            final int equals = line.indexOf('=');
            if (equals > 0) {
                put(line.substring(0, equals).trim(), line.substring(equals + 1).trim());
            }
        }
    }

    public String GetVal(final String key) {
        return get(key);
    }
}
