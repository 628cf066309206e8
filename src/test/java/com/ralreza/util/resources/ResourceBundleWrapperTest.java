/*
 * Checks message lookup in the LOGGING and CLI bundles. Arguments are filled into the text, a key
 * absent from CLI is still found through the common bundle, and a key found nowhere comes back as
 * the key followed by [MISSING RESOURCE].
 */
package com.ralreza.util.resources;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ResourceBundleWrapperTest {

  @Test
  public void logMessagesAreTextWithTheirArguments() {
    assertEquals("Xs error psc init: FipsManager",
        ResourceBundleWrapper.LOGGING.getString("XS_ERROR_PSC_INIT", "FipsManager"));
    assertEquals("Xs info first run", ResourceBundleWrapper.LOGGING.getString("XS_INFO_FIRST_RUN"));
  }

  @Test
  public void primaryBundlesFallBackToTheCommonBundleAndMarkMissingKeys() {
    assertEquals("Portal api register: admin", ResourceBundleWrapper.CLI.getString("PORTAL_API_REGISTER", "admin"));
    assertEquals("NO_SUCH_KEY_ANYWHERE [MISSING RESOURCE]",
        ResourceBundleWrapper.CLI.getString("NO_SUCH_KEY_ANYWHERE"));
  }
}
