/*
 * Checks the version constants Version exposes and how configuration versions compare by major and
 * minor, and that the one-argument parser rejects strings with fewer than three parts.
 */
package com.ralreza.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class VersionTest {

  @Test
  public void systemVersionComesFromTheResourceAndSupportsTheMajorBefore() {
    assertEquals("1.0.0", Version.SYSTEM_VERSION.getVersion());
    assertEquals("0.0.0", Version.SUPPORTED_CONFIG_VERSION.getVersion());
  }

  @Test
  public void configurationVersionsCompareByMajorThenMinor() {
    Version exported = Version.getVersion("5.3.2");
    assertTrue(exported.compareMajorAndMinorTo(Version.getVersion("5.1.9")) > 0);
    assertTrue(exported.compareMajorAndMinorTo(Version.getVersion("6.0.0")) < 0);
    // 5.3.2 against 5.3.7 gives 0 because only major and minor take part in this comparison; the
    // patch number is ignored.
    assertEquals(0, exported.compareMajorAndMinorTo(Version.getVersion("5.3.7")));
    // With true as the second argument, the two-part 5.3 is accepted and its minor reads 3, where
    // the one-argument call in the next test throws.
    assertEquals(3, Version.getVersion("5.3", true).getSemVersion().getMinor().intValue());
  }

  @Test(expected = IllegalArgumentException.class)
  public void strictVersionsNeedThreeParts() {
    Version.getVersion("5.3");
  }
}
