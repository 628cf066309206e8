/*
 * Checks how ResourceBundleWrapper turns keys into text and how BundleStringResolver selects
 * properties from a plain ListResourceBundle by key prefix.
 */
package com.ralreza.util.resources;

import static org.junit.Assert.assertEquals;

import java.util.ListResourceBundle;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

public class ResourceBundleWrapperTest {

  @Test
  public void logMessagesAreTextWithTheirArguments() {
    // The expected text is built from the key: underscores become spaces, letters after the first
    // are lower case, and the argument follows a colon, so XS_ERROR_PSC_INIT with FipsManager
    // gives "Xs error psc init: FipsManager".
    assertEquals("Xs error psc init: FipsManager",
        ResourceBundleWrapper.LOGGING.getString("XS_ERROR_PSC_INIT", "FipsManager"));
    assertEquals("Xs info first run", ResourceBundleWrapper.LOGGING.getString("XS_INFO_FIRST_RUN"));
  }

  @Test
  public void primaryBundlesFallBackToTheCommonBundleAndMarkMissingKeys() {
    assertEquals("Portal api register: admin", ResourceBundleWrapper.CLI.getString("PORTAL_API_REGISTER", "admin"));
    // A key found in no bundle comes back as the key itself followed by " [MISSING RESOURCE]".
    assertEquals("NO_SUCH_KEY_ANYWHERE [MISSING RESOURCE]",
        ResourceBundleWrapper.CLI.getString("NO_SUCH_KEY_ANYWHERE"));
  }

  /** A plain list bundle, none of the project's own. */
  public static class PlainBundle extends ListResourceBundle {
    @Override
    protected Object[][] getContents() {
      return new Object[][] { { "mail", "on" }, { "mail.host", "smtp.example.org" }, { "mailer", "postfix" }, { "ftp.port", "21" } };
    }
  }

  @Test
  public void prefixLimitsThePropertiesOfAPlainBundle() {
    BundleStringResolver resolver = new BundleStringResolver(PlainBundle.class.getName());
    // The TreeMap sorts the keys so toString is stable; the prefix "mail" matches "mail" and
    // "mail.host" but not "mailer".
    Map<Object, Object> mail = new TreeMap<>(resolver.getPropertiesWithPrefix(Locale.ROOT, "mail"));
    assertEquals("{mail=on, mail.host=smtp.example.org}", mail.toString());
    // Without a prefix, all four entries of the bundle are returned.
    assertEquals(4, resolver.getProperties(Locale.ROOT).size());
  }
}
