// Stand-in for the WS-I analyzer library (not served): the called types; the WS-I test assertions are not run.
package org.belronor.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers of the analyzer.
 */
public final class Utils {

    private static final Pattern ENCODING = Pattern.compile("^\\s*<\\?xml[^>]*?encoding\\s*=\\s*[\"']([^\"']+)[\"']");

    private Utils() {
    }

    /**
     * @return the encoding named by the XML declaration of the text, or "" when it names none
     */
    public static String getXMLEncoding(final String xml) {
        if (xml == null) {
            return "";
        }
        final Matcher matcher = ENCODING.matcher(xml);
        return matcher.find() ? matcher.group(1) : "";
    }
}
