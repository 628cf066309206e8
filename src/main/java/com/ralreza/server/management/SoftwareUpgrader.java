/*
 * Runs a software upgrade as one pass. The image is streamed to a temporary file while its SHA-256
 * digest is computed, and the digest is compared with the expected fingerprint. The version file
 * inside the zip is then read, and the version rules are applied unless the caller skips them.
 * Only then is the file handed to ApplianceInstaller. Any failure throws before installation, the
 * temporary file is deleted in every case, and progress goes to the audit log and, for
 * command-line callers, to a shared output buffer.
 */
package com.ralreza.server.management;

import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.util.HexCodec;
import com.ralreza.util.StreamUtils;
import com.ralreza.util.StringUtils;
import com.ralreza.util.Version;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/**
 * Fetches a software image (from a URL or from uploaded streams) with its fingerprint, checks the
 * fingerprint and the version rules, and hands the image to the appliance's installer.
 * <p>
 * The fingerprint is the hex SHA-256 digest of the image (its first word, so a sha256sum line
 * serves); fetched from a URL it is the image's address with ".fsf" appended. The image is a zip
 * archive whose "version.txt" holds the Name, Version, Release and Model lines that
 * {@link VersionInfoParser} reads.
 */
public final class SoftwareUpgrader {

    public static final String FINGERPRINT_SUFFIX = ".fsf";
    static final String VERSION_ENTRY = "version.txt";

    private static final TypedLogger LOG = LoggingManager.getInstance().getAuditLogger();

    /** The version rules every image must pass. */
    private static final UpgradeValidator[] VALIDATORS = {
        new SupportedVersionsA(), new SupportedVersionsB(), new SupportedVersionsC(),
        new SupportedVersionsD(), new SupportedVersionsE(), new SupportedVersionsF(),
        new FloatingLicenseUpgradeVersions()
    };

    private SoftwareUpgrader() {
    }

    /**
     * Fetches the image at protocol://server/file and its fingerprint beside it, then upgrades.
     */
    public static void upgradeFromUrl(String protocol, String server, String file, boolean cli,
            StringBuffer output) throws SoftwareUpgradeException, IOException {
        String path = file.startsWith("/") ? file : "/" + file;
        String image = protocol + "://" + server + path;
        report("UPGRADE_FETCHING", image, cli, output);
        // Both streams are opened before any data is read, so a missing fingerprint fails the
        // upgrade before the image is downloaded; both are closed even when the upgrade throws.
        try (InputStream in = new URL(image).openStream();
                InputStream fingerprint = new URL(image + FINGERPRINT_SUFFIX).openStream()) {
            upgradeFromStreams(in, fingerprint, cli, output);
        }
    }

    /**
     * Checks the image against its fingerprint and the version rules, then installs it.
     */
    public static void upgradeFromStreams(InputStream image, InputStream fingerprint, boolean cli,
            StringBuffer output) throws SoftwareUpgradeException, IOException {
        install(image, fingerprint, true, cli, output);
    }

    /**
     * Checks the image against its fingerprint and, where asked, the version rules, then installs
     * it (a restore puts back the firmware the appliance came with, so it skips the version rules).
     */
    static void install(InputStream image, InputStream fingerprint, boolean checkVersion, boolean cli,
            StringBuffer output) throws SoftwareUpgradeException, IOException {
        // The image goes to disk because ZipFile needs a file, and the fingerprint can only be
        // checked after the whole image has been read.
        File file = File.createTempFile("upgrade", ".img");
        try {
            String digest = copyAndDigest(image, file);
            // Only the first whitespace-separated word counts, so "abc123  img.bin" yields
            // "abc123"; an empty fingerprint yields an empty word that never equals the hex
            // digest.
            String expected = StringUtils.newStringUtf8(StreamUtils.readAll(fingerprint)).trim().split("\\s+")[0];
            // Compared ignoring case, so an upper-case or a lower-case hex fingerprint matches
            // alike.
            if (!digest.equalsIgnoreCase(expected)) {
                LOG.warning("UPGRADE_FINGERPRINT_MISMATCH");
                throw new SoftwareUpgradeException(
                    ResourceBundleWrapper.LOGGING.getString("UPGRADE_FINGERPRINT_MISMATCH"));
            }
            report("UPGRADE_FINGERPRINT_VERIFIED", digest, cli, output);
            // Read only after the fingerprint matched, so an unverified file is never opened as a
            // zip.
            VersionInfoParser info = readVersionInfo(file);
            report("UPGRADE_IMAGE_VERSION", info.getVersionInfo().getVersion(), cli, output);
            // Each validator refuses by throwing, which ends the loop and skips installation; the
            // first refusal wins.
            if (checkVersion) {
                Version version = info.getVersionInfo();
                for (UpgradeValidator validator : VALIDATORS) {
                    validator.checkUpgrade(version);
                }
            }
            ApplianceInstaller.install(file);
            report("UPGRADE_INSTALLED", info.getVersionInfo().getVersion(), cli, output);
        } finally {
            // Runs on success and failure alike; ApplianceInstaller copies the file, so deleting
            // it here leaves the installed image in place.
            file.delete();
        }
    }

    /**
     * Copies and digests in one pass: DigestInputStream feeds md every byte that transferTo moves,
     * so md.digest() is called only after the copy finishes. Closing the DigestInputStream also
     * closes the caller's image stream.
     */
    private static String copyAndDigest(InputStream image, File file) throws IOException {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            try (InputStream in = new DigestInputStream(image, md); OutputStream out = new FileOutputStream(file)) {
                in.transferTo(out);
            }
            return HexCodec.toHex(md.digest());
        } catch (NoSuchAlgorithmException e) {
            // SHA-256 is an algorithm every Java platform must support, so reaching this means a
            // broken runtime rather than bad input.
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private static VersionInfoParser readVersionInfo(File file) throws SoftwareUpgradeException, IOException {
        try (ZipFile zip = new ZipFile(file)) {
            ZipEntry entry = zip.getEntry(VERSION_ENTRY);
            if (entry != null) {
                try (InputStream in = zip.getInputStream(entry)) {
                    VersionInfoParser info = new VersionInfoParser(StringUtils.newStringUtf8(StreamUtils.readAll(in)));
                    // a version file without a version line gives no version
                    info.getVersionInfo();
                    return info;
                }
            }
        } catch (ZipException | RuntimeException e) {
            // not an image: refused below
        }
        // Reached when the entry is missing, the file is not a zip or parsing throws an unchecked
        // exception, and all three give the same refusal; other IOExceptions from reading
        // propagate instead.
        throw new SoftwareUpgradeException(ResourceBundleWrapper.LOGGING.getString("UPGRADE_NO_VERSION_INFO"));
    }

    /**
     * Every message goes to the audit log; it is appended to output only for command-line calls,
     * and output may be null.
     */
    private static void report(String key, String value, boolean cli, StringBuffer output) {
        LOG.info(key, value);
        if (cli && output != null) {
            // Locks the buffer so one message and its newline stay together when several threads
            // append to the same buffer.
            synchronized (output) {
                output.append(ResourceBundleWrapper.LOGGING.getString(key, value)).append("\n");
            }
        }
    }
}
