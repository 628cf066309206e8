// Stand-in for the build information bundle of the SiteMinder Java agent API (not served).

import java.util.ListResourceBundle;

/**
 * Build information of the agent API, read as the resource bundle "smagentapibuild".
 */
public class smagentapibuild extends ListResourceBundle {

    @Override
    protected Object[][] getContents() {
        return new Object[][] {
            {"PRODUCT_VERSION", "stand-in (no policy server)"},
        };
    }
}
