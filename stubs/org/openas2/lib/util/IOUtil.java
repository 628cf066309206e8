// Stand-in for the stream helper of the older OpenAS2 library line (not served; the served openas2-server has no org.openas2.lib).
package org.openas2.lib.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stream helpers.
 */
public final class IOUtil {

    private IOUtil() {
    }

    /**
     * Reads the stream to its end; the stream stays open.
     *
     * @return all bytes read
     */
    public static byte[] toBytes(final InputStream in) throws IOException {
        return in.readAllBytes();
    }
}
