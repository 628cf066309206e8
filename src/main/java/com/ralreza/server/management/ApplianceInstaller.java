/*
 * STAND-IN. Installing a software image onto the appliance is the device's own part (its
 * installer, partitions and boot loader), which this build does not have. Off an appliance
 * (SystemUtil.isAppliance(), as ApplianceManager decides it) this refuses; on an appliance it only
 * puts the checked image where the device's installer takes it at the next start.
 */
package com.ralreza.server.management;

import com.ralreza.util.SystemUtil;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Hands a checked software image to the appliance.
 */
final class ApplianceInstaller {

    /** Where the device's installer takes a new image at the next start. */
    static final String IMAGE_PATH = "/home/UpgradeFirmware.bin";

    /**
     * No instances; install is the only entry point.
     */
    private ApplianceInstaller() {
    }

    /**
     * The caller's file is copied, not moved, so the caller still owns it and may delete it once
     * this returns.
     */
    static void install(File image) throws SoftwareUpgradeException, IOException {
        // Checked before any file is touched, so off an appliance nothing is written to
        // IMAGE_PATH.
        if (!SystemUtil.isAppliance()) {
            throw new SoftwareUpgradeException(ResourceBundleWrapper.LOGGING.getString("UPGRADE_NOT_APPLIANCE"));
        }
        // REPLACE_EXISTING overwrites an image left from an earlier run instead of failing with
        // FileAlreadyExistsException.
        Files.copy(image.toPath(), new File(IMAGE_PATH).toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
