// Stand-in for the Oracle Access Manager access SDK (not served): no Access Server is reachable, no login succeeds.
package oracle.security.am.asdk.config;

import java.util.ArrayList;
import java.util.List;

/**
 * A parameter catalog: its value lists and other entries, in file order.
 */
public class ParamsCtlg {

    private final List<Object> content = new ArrayList<Object>();

    public List<Object> getContent() {
        return content;
    }
}
