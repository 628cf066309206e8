/*
 * Holds a fixed catalogue of JDBC driver builds, each pairing a driver with a version string, a
 * checksum and a certified flag. The static initializer fills the catalogue once. findByChecksum
 * returns the first matching entry, and findByDriver collects every entry for one driver in
 * catalogue order. Equality and hashing use the driver, version and checksum but ignore the
 * certified flag.
 */
package com.ralreza.server.database;

import com.ralreza.util.DeepObjects;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Known JDBC driver versions, identified by the checksum of the driver file.
 */

final class DriverVersion
{
  
  /**
   * Insertion order fixes the scan order for both finders. Because this is a set, an entry equal
   * to one already present is not added again.
   */
  private static final Set<DriverVersion> KNOWN_VERSIONS = new LinkedHashSet<DriverVersion>();
  
  private final JdbcDriver driver;
  private final String version;
  private final String checksum;
  private final boolean certified;
  
  static
  {
    reload();
  }
  
  private DriverVersion(final JdbcDriver jdbcDriver,
                        final String version,
                        final String checksum,
                        final boolean certified)
  {
    this.driver = jdbcDriver;
    this.version = version;
    this.checksum = checksum;
    this.certified = certified;
  }
  
  /**
   * Clearing first means a repeat call rebuilds the catalogue instead of duplicating it. Certified
   * entries go in first, so if a legacy entry were equal to one of them, the certified entry is
   * the one kept.
   */
  private static void reload() {
    KNOWN_VERSIONS.clear();
    final Set<DriverVersion> cv = createCertifiedVersions();
    KNOWN_VERSIONS.addAll(cv);
    KNOWN_VERSIONS.addAll(createLegacyVersions());
  }
  
  private static final Set<DriverVersion> createCertifiedVersions()
  {
    final Set<DriverVersion> dv = new LinkedHashSet<DriverVersion>();
    dv.add(new DriverVersion(JdbcDriver.ORACLE   , "19.10.0.0"  , "6C2C0B66 B13F536F 8ADE21F1 A6ADED6B D9303270", true));
    dv.add(new DriverVersion(JdbcDriver.DB2      , "4.17.29"    , "7C65C48F 8894A17E AB64102E CF5B5EDE 14C29C6E", true));
    dv.add(new DriverVersion(JdbcDriver.JTDS     , "1.2.8"      , "111ABF08 F69F3509 23D34D64 267A67D7 367D4230", true));
    dv.add(new DriverVersion(JdbcDriver.MSJDBC   , "4.0"        , "ECC4BC5C 567954CD D1ACD3C5 985555C8 D0355BB0", true));
    dv.add(new DriverVersion(JdbcDriver.MARIADB  , "1.1.7"      , "77082656 88E31A28 26E8AF5C 333A8D86 2803DB7B", true));
    return dv;
  }
  
  private static final Set<DriverVersion> createLegacyVersions()
  {
    final Set<DriverVersion> dv = new LinkedHashSet<DriverVersion>();
    dv.add(new DriverVersion(JdbcDriver.ORACLE   , "9.0.2"      , "38EA94A5 CD6EB6F2 F5A25328 19229499 F796CAA8", false));
    dv.add(new DriverVersion(JdbcDriver.ORACLE   , "10.2.0.3"   , "D87755A2 D55C943A 82258B12 0A225F4A C50F7C4F", false));
    dv.add(new DriverVersion(JdbcDriver.ORACLE   , "12.1.0.1"   , "5D5D3E7A 6B217DDC 0C1C4C6D 14B352E8 B04453EF", false));
    dv.add(new DriverVersion(JdbcDriver.JTDS     , "1.2"        , "9C3D601B 6FBCA5E4 BF9179C2 96C0F85C B18CB83B", false));
    dv.add(new DriverVersion(JdbcDriver.DB2      , "3.62.56"    , "B68032BB 81F8BEEB 04EEB0AF E179644E E5EFD47A", false));
    return dv;
  }
  
  /**
   * Returns null when no catalogue entry matches. The first match in catalogue order wins, so
   * certified entries are found before legacy ones.
   */
  public static final DriverVersion findByChecksum(final String checksum)
  {
    DriverVersion driverVersion = null;
    for (final DriverVersion version : KNOWN_VERSIONS)
    {
      if (DeepObjects.deepEquals(checksum, version.getChecksum())) {
        driverVersion = version;
        break;
      }
    }
    return driverVersion;
  }
  
  /**
   * Never returns null, only a possibly empty set. For example, ORACLE yields its certified entry
   * followed by its three legacy entries, while MYSQL yields an empty set.
   */
  public static final Set<DriverVersion> findByDriver(final JdbcDriver driver)
  {
    final Set<DriverVersion> dv = new LinkedHashSet<DriverVersion>();
    for (final DriverVersion version : KNOWN_VERSIONS)
    {
      if (DeepObjects.deepEquals(driver, version.getDriver())) {
        dv.add(version);
      }
    }
    return dv;
  }
  
  public final JdbcDriver getDriver() {
    return driver;
  }
  
  public final String getVersion() {
    return version;
  }
  
  public final String getChecksum() {
    return checksum;
  }
  
  public final boolean isCertified() {
    return certified;
  }
  
  /**
   * Hashes the same three fields that equals compares, which keeps the two consistent when entries
   * sit in the catalogue set.
   */
  @Override
  public final int hashCode() {
    return DeepObjects.hashAll(driver, version, checksum);
  }
  
  @Override
  public final boolean equals(final Object that)
  {
    boolean equal = false;
    // The instanceof test also makes null compare unequal, so the method returns false.
    if (that instanceof DriverVersion)
    {
      final DriverVersion v = (DriverVersion) that;
      equal = DeepObjects.deepEquals(driver, v.driver)
          && DeepObjects.deepEquals(version, v.version)
          && DeepObjects.deepEquals(checksum, v.checksum);
    }
    return equal;
  }
  
  @Override
  public final String toString() {
    return driver + "(" + version + "," + checksum + ")";
  }
  
}
