/*
 * Wraps a semantic version parsed by the semver4j library and exposes it for XML binding, ordering
 * and equality. When the class loads, it reads the system version from a version.txt resource
 * beside the class and derives the supported configuration version from it. Comparison, hashing,
 * equality and string forms all delegate to the wrapped Semver. The deprecated setters fill
 * separate major, minor and patch fields that only generateOldVersion reads.
 */
package com.ralreza.util;

import com.ralreza.annotation.ManagedOperation;
import com.vdurmont.semver4j.Semver;
import com.wordnik.swagger.annotations.ApiModelProperty;

import java.io.IOException;
import java.io.InputStream;

import javax.annotation.Nonnull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@ManagedOperation
@XmlRootElement(name = "version")
public final class Version implements Cloneable, Comparable<Version> {
    public static final String DELIMITER = ".";
    private static final String DELIMITER_REGEXP = "[.-]";
    private static final int VERSION_PARTS = 3;
    private final Semver _version;
    private int _major;
    private int _minor;
    private int _patch;
    public static final Version SYSTEM_VERSION;
    public static final Version SUPPORTED_CONFIG_VERSION;

    static {
        try (InputStream verStream = Version.class.getResourceAsStream("version.txt")) {
            SYSTEM_VERSION = new Version(verStream);

            //get supported version
            Semver sysVersion = SYSTEM_VERSION.getSemVersion();
            // Keeps the major one below the system's: subtracting the current minor and patch
            // zeroes them, and the suffix and build are cleared, so a system version of 5.3.2-beta
            // yields 4.0.0.
            Semver semVersion =
                    sysVersion.withIncMajor(-1)
                            .withIncMinor(sysVersion.getMinor() * -1)
                            .withIncPatch(sysVersion.getPatch() * -1).withClearedSuffixAndBuild();
            SUPPORTED_CONFIG_VERSION = new Version(semVersion);
        } catch (Exception e) {
            // Rethrowing unchecked makes any read or parse failure fail class initialization, so
            // neither constant is left unset.
            throw new RuntimeException(e.getMessage(), e);
        }
    }


    public Version() {
        this("0.0.0");
    }

    /**
     * Creates a version from a STRICT format version string.
     *
     * @param oldVersion the version string
     */
    public Version(String oldVersion) {
        this(oldVersion, true);
    }

    Version(InputStream verStream) throws IOException {
        String r = StringUtils.newStringUtf8(StreamUtils.readAll(verStream));
        // A leading 'v' in the resource text is dropped before parsing, so v2.1.0 is read as
        // 2.1.0.
        this._version = new Semver(removePrefix(r));
    }

    public Version(String oldVersion, boolean isStrictFormat) {
        this._version = new Semver(oldVersion, isStrictFormat ? Semver.SemverType.STRICT : Semver.SemverType.LOOSE);
    }

    private String removePrefix(String version) {
        // An empty string makes charAt(0) throw, so the resource must hold some text.
        return version.charAt(0) == 'v' ? version.substring(1) : version;
    }

    public Version(Semver version) {
        this._version = version;
    }

    @XmlTransient
    public final String getFirmware() {
        StringBuilder firmware = new StringBuilder();
        firmware.append(_version.getMajor());
        firmware.append(DELIMITER);
        firmware.append(_version.getMinor());
        return firmware.toString();
    }

    @ApiModelProperty
    @XmlElement
    public final String getVersion() {
        return _version.toString();
    }

    @XmlTransient
    public final Semver getSemVersion() {
        return _version;
    }

    @Override
    public final int compareTo(@Nonnull Version o) {
        return _version.compareTo(o._version);
    }

    /**
     * Compares the major parts first and the minor parts only on a tie, returning the difference,
     * so 2.5 against 2.3 gives 2 and 3.0 against 2.9 gives 1.
     */
    public final int compareMajorAndMinorTo(Version otherVer) {
        int result = compareMajor(otherVer);

        if (result == 0) {
            return _version.getMinor() - otherVer._version.getMinor();
        }

        return result;
    }

    public final int compareMajor(Version otherVer) {
        return _version.getMajor() - otherVer._version.getMajor();
    }

    @Override
    public final int hashCode() {
        return _version.hashCode();
    }

    @Override
    public final boolean equals(Object version) {
        if (version == null) {
            return false;
        }

        if (this == version) {
            return true;
        }

        if (!(version instanceof Version)) {
            return false;
        }

        Version otherVer = (Version) version;
        return DeepObjects.deepEquals(_version, otherVer._version);
    }

    @Override
    public final Version clone() {
        try {
            // The copy is shallow: it shares the same Semver object and copies the legacy major,
            // minor and patch fields.
            return (Version) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new UnsupportedOperationException(e.getMessage());
        }
    }

    @Override
    public String toString() {
        return _version.toString();
    }

    public static final Version getVersion(String version) {
        return getVersion(version, false);
    }

    /**
     * Parse the specified version string and return a version instance.
     *
     * @param loose false to allow only strict format strings with at least three parts, true to allow loose format
     */
    public static final Version getVersion(String version, boolean loose) {
        // A dot or a hyphen splits the parts, so 1.2.3-beta counts four parts and passes the
        // strict check, while 1.2 counts two and is rejected unless loose is set.
        String[] versionParts = version.split(DELIMITER_REGEXP);

        if (!loose && versionParts.length < VERSION_PARTS) {
            throw new IllegalArgumentException(version + " is not a valid version");
        }

        return new Version(version, !loose);
    }

    @Deprecated
    public int getVersionBuild() {
        return _version.getPatch();
    }

    @Deprecated
    @XmlTransient
    public void setVersionBuild(int build) {
        // Only the legacy field that generateOldVersion reads changes; the wrapped Semver and
        // getVersionBuild are unaffected.
        this._patch = build;
    }

    @Deprecated
    public int getVersionMajor() {
        return _version.getMajor();
    }

    @Deprecated
    @XmlTransient
    public void setVersionMajor(int major) {
        this._major = major;
    }

    @Deprecated
    public int getVersionMinor() {
        return _version.getMinor();
    }

    @Deprecated
    @XmlTransient
    public void setVersionMinor(int minor) {
        this._minor = minor;
    }

    /**
     * Builds major.minor.patch from the legacy fields, which stay 0 until the deprecated setters
     * run, so after setVersionMajor(3) alone it gives 3.0.0.
     */
    public String generateOldVersion() {
        StringBuilder oldVersion = new StringBuilder();
        return oldVersion.append(_major)
                .append(DELIMITER)
                .append(_minor)
                .append(DELIMITER)
                .append(_patch)
                .toString();
    }
}
